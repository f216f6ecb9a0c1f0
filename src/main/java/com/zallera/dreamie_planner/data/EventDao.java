package com.zallera.dreamie_planner.data;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;

import java.util.List;

public interface EventDao {
    /**
     * Range queries take dates as text, while the update queries below take times as long values.
     */
    Event[] getEventArrayBetween(String startDate, String endDate);

    List<Event> getEventsBetween(String startDate, String endDate);

    Event getEventById(long noteId);

    Event[] getDeletedEvents();

    String[] getMostUsedIcons(int limit);

    String[] getDistinctTitles();

    long insertEvent(Event event);

    int updateEvent(Event event);

    int deleteEvent(Event event);

    /**
     * done is passed as a byte rather than a boolean. The returned int is the count the
     * implementation reports.
     */
    int updateDone(long noteId, long updatedAt, byte done);

    LiveData<List<Event>> observeEvents(String origin, String startDate, String endDate);

    DataSource.Factory<Integer, Event> getPagedEvents();

    DataSource.Factory<Integer, Event> getPagedEventsBy(String origin, String startDate, String endDate);

    List<Event> getEventsList(String origin, String startDate, String endDate);

    Event[] getEventsArray();

    Event[] getEventsChangedSince(long updatedAt);

    long getMaxEventId();

    Event findEvent(long eventId);

    int deleteEvents(List<Long> ids);

    int countEvents();

    int deleteAllEvents();

    int stampEvent(long noteId, long updatedAt);

    int updateEventId(long noteId, long eventId);

    int markDeleted(long noteId);
}

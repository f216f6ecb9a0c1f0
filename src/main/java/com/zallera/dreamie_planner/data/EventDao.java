package com.zallera.dreamie_planner.data;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;

import java.util.List;

public interface EventDao {
    /**
     * Range queries take dates as text, while the count queries below take them as long values.
     */
    Event[] getEventArrayBetween(String startDate, String endDate);

    List<Event> getEventsBetween(String startDate, String endDate);

    Event getEventById(long eventId);

    Event[] getAllEvents();

    String[] getDistinctValues(int pad);

    String[] getDistinctNames();

    long insertEvent(Event event);

    int updateEvent(Event event);

    int deleteEvent(Event event);

    /**
     * shared is passed as a byte rather than a boolean. The returned int is the count the
     * implementation reports.
     */
    int updateStatus(long eventId, long status, byte shared);

    LiveData<List<Event>> observeEvents(String searchCriteria, String limitCriteria, String pages);

    DataSource.Factory<Integer, Event> getPagedEvents();

    DataSource.Factory<Integer, Event> getPagedEventsBy(String searchCriteria, String limitCriteria, String pages);

    List<Event> getEventsList(String startDate, String limitCriteria, String pages);

    Event[] getEventsArray();

    Event[] getEventsByGroup(long groupId);

    long getMaxEventId();

    Event findEvent(long eventId);

    int deleteEvents(List<Long> ids);

    int countEvents();

    int countActiveEvents();

    int countEventsByStatus(long startDate, long status);

    int countEventsInRange(long startDate, long endDate);

    int countEventsForGroup(long groupId);
}

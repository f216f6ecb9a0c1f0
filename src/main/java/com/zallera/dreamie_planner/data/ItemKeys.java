package com.zallera.dreamie_planner.data;

/**
 * Access to `repeat` rows (one Schedule per note_id), implemented by RepeatDaoImpl.
 */
public interface ItemKeys {
    int getPosition(Schedule schedule);

    long getKey(Schedule schedule);

    Schedule findByKey(long id);

    int getSortOrder(Schedule schedule);

    long getNextKey(long id);
}

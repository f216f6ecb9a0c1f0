package com.zallera.dreamie_planner.data;

/**
 * Receives counts and positions; implementers give the arguments meaning.
 */
public interface SelectionListener {
        void setCount(int count, int active);

        void setSize(int itemCount);

        void setRange(int position1, int position2);

        void setTriple(int position, int tmp, int position3);
    }

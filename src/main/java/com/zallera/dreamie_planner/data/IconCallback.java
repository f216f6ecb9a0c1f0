/*
 * Callback that sets a Drawable as the icon or clears it.
 */
package com.zallera.dreamie_planner.data;

import android.graphics.drawable.Drawable;

public interface IconCallback {

        void setIcon(Drawable updateIcon);

        void clearIcon();
    }

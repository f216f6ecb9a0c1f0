/*
 * Derives grid cell sizes, and how many icons fit in a cell, from the screen size, the action bar
 * height and dimension resources. getInstance reads the resources and the display once, then
 * computeLayout turns them into widths and counts held in static fields. The instance has no
 * fields of its own, so every getter reads the shared statics and sees any change made by refresh.
 * The first call must pass an Activity, because the display is read through its window manager.
 */
package com.zallera.dreamie_planner.data;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.zallera.dreamie_planner.R;

@SuppressWarnings("WeakerAccess")
public class GridMetrics {
    private static int screenWidth;
    private static int bodyHalfHeight;
    private static int seventhWidth;
    private static int fullGridWidth;
    private static int columnWidth;
    private static int thirdWidth;
    private static int quarterWidth;
    private static int paddedQuarterWidth;
    private static int cardGridWidth;

    private static int screenHeight;
    private static int sixColumnCount;
    private static int quarterPaddedCount;
    private static int seventhItemCount;
    private static int thirdItemCount;
    private static int quarterColumnCount;
    private static int bodyItemCount;

    private static GridMetrics instance;

    /**
     * Space one icon takes, including stroke and padding on both sides; every item count divides
     * by it.
     */
    private static int iconSlot;
    private static int strokeWidth;
    private static int fontSize;
    private static int actionBarHeight;

    private GridMetrics() {
    }

    /**
     * Widths round to the nearest pixel: on a 1080-pixel screen seventhWidth is 154, columnWidth
     * 180, thirdWidth 360 and quarterWidth 270, and with a 2-pixel stroke fullGridWidth is 1090
     * and cardGridWidth 1086.
     */
    private static void computeLayout() {
        seventhWidth = Math.round(screenWidth / 7f);
        columnWidth = Math.round(screenWidth / 6f);
        thirdWidth = Math.round(screenWidth / 3f);
        quarterWidth = Math.round(screenWidth / 4f);
        paddedQuarterWidth = Math.round(screenWidth / 4f);
        bodyHalfHeight = Math.round((screenHeight - actionBarHeight) / 2f);
        fullGridWidth = Math.round(columnWidth * 6 + strokeWidth * 5);
        cardGridWidth = Math.round(quarterWidth * 4 + strokeWidth * 3);

        // Counts use integer division: with columnWidth 180, fontSize 30 and iconSlot 36 this
        // gives 150 / 36 - 1 = 3; if less than one iconSlot remains after fontSize, the count is
        // -1.
        sixColumnCount = (columnWidth - fontSize) / iconSlot - 1;
        seventhItemCount = seventhWidth / iconSlot;
        quarterColumnCount = (quarterWidth - fontSize) / iconSlot - 1;
        thirdItemCount = thirdWidth / iconSlot;
        bodyItemCount = (bodyHalfHeight - fontSize) / iconSlot - 1;
        quarterPaddedCount = paddedQuarterWidth / iconSlot;
    }

    public static GridMetrics getInstance(Context context) {
        if (instance == null) {
            // Dimension resources
            int iconSize = context.getResources().getDimensionPixelSize(R.dimen.note_grid_icon_size);
            int iconPadding = context.getResources().getDimensionPixelOffset(R.dimen.note_grid_padding);
            // Resource sizes are read only on first use; refresh keeps these and re-reads only the
            // display and the action bar.
            strokeWidth = context.getResources().getDimensionPixelOffset(R.dimen.stroke_width);
            fontSize = context.getResources().getDimensionPixelSize(R.dimen.note_grid_font_size);
            int minItemHeight = context.getResources().getDimensionPixelOffset(R.dimen.note_item_min_height);
            iconSlot = iconSize + strokeWidth * 2 + iconPadding * 2;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            Activity activity = (Activity) context;
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Must come before computeLayout, which subtracts actionBarHeight to get
            // bodyHalfHeight; if the theme lacks actionBarSize the height keeps its previous
            // value, 0 on first use.
            readActionBarSize(context, displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;

            computeLayout();
            instance = new GridMetrics();
        }
        return instance;
    }

    private static void readActionBarSize(Context context, DisplayMetrics displayMetrics) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the attribute's packed dimension into pixels using the display density.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, displayMetrics);
        }
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public int getSeventhWidth() {
        return seventhWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getSeventhItemCount() {
        return seventhItemCount;
    }

    public int getSixColumnCount() {
        return sixColumnCount;
    }

    public int getThirdItemCount() {
        return thirdItemCount;
    }

    public int getQuarterColumnCount() {
        return quarterColumnCount;
    }

    public int getQuarterPaddedCount() {
        return quarterPaddedCount;
    }

    public int getBodyItemCount() {
        return bodyItemCount;
    }

    public int getQuarterWidth() {
        return quarterWidth;
    }

    public int getThirdWidth() {
        return thirdWidth;
    }

    public int getFullGridWidth() {
        return fullGridWidth;
    }

    public int getCardGridWidth() {
        return cardGridWidth;
    }

    public int getBodyHalfHeight() {
        return bodyHalfHeight;
    }

    public int getPaddedQuarterWidth() {
        return paddedQuarterWidth;
    }

    public void refresh(Context context) {
        // Recompute only when the display width has changed
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // A change in height alone, with the same width, leaves every derived value as it was.
        if (screenWidth != displayMetrics.widthPixels) {
            Utils.logDebug("Re sizing calculation");
            readActionBarSize(context, displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            computeLayout();
        }
    }
}

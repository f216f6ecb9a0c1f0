/*
 * Shows one page per calendar day in a ViewPager, covering the year before, the given year and the
 * year after, and opens on the date given to newInstance. The inner adapter turns each page index
 * into a date with one shared Calendar, and getInitialPosition does the reverse to pick the first
 * page. Each page change is posted to the pager's queue; when it runs, the page fragment is
 * fetched, its selection is cleared and the host activity is told the new day. The host must
 * implement SelectionListener, or onAttach throws.
 */
package com.zallera.dreamie_planner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zallera.dreamie_planner.data.SelectionListener;
import com.zallera.dreamie_planner.data.Utils;

import java.util.Calendar;

public class DailyPagerFragment extends Fragment implements ViewPager.OnPageChangeListener{

    /**
     * Set from the host context in onAttach and cleared in onDetach, so every use checks it for
     * null first.
     */
    private SelectionListener listener;

    /**
     * Read from the arguments in onCreate and used by DailyPagerAdapter: year is the middle of the
     * three years, and day and month only pick the first page.
     */
    private int day, month, year;
    private ViewPager viewPager;
    private DailyPagerAdapter pagerAdapter;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof SelectionListener) {
            listener = (SelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PagerInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Target of the runnable posted in onPageSelected.
     */
    private void dispatchPageSelected(int position) {
        // The posted call can come after onDestroyView has dropped the pager.
        if (viewPager != null) notifyPageSelected(position);
    }

    /**
     *
     * @param position Position of the page that received surface, and thus should be the current
     *                 List pager displayed, which is at <code>position</code> in adapter.
     */
    private void notifyPageSelected(int position) {
        // instantiateItem hands back the fragment the adapter already holds for this position, or
        // builds one through getItem.
        DayNoteListFragment dayDetailFragment = (DayNoteListFragment) pagerAdapter.instantiateItem(viewPager, position);
        // The fragment must carry the position it was made for; otherwise nothing is cleared or
        // reported.
        if (position != dayDetailFragment.pagerPosition) return;
        Utils.logDebug("Current pager "+dayDetailFragment.day+"/"+dayDetailFragment.month+"/"+dayDetailFragment.year);
        // Clears any selection on the day now shown before the host is told about that day.
        dayDetailFragment.clearSelection();
        if (listener != null) {
            listener.setDay(dayDetailFragment.day, dayDetailFragment.month, dayDetailFragment.year);
        }
    }
    public DailyPagerFragment() {
        // Required empty public constructor
    }

    /**
     * day is the day of the month, and month uses Calendar's zero-based numbering; both are
     * applied to a Calendar in getInitialPosition.
     */
    public static DailyPagerFragment newInstance(int day, int month, int year) {
        DailyPagerFragment fragment = new DailyPagerFragment();
        Bundle args = new Bundle();
        // The day of the month is stored under the "dateTime" key, and onCreate reads it back from
        // the same key.
        args.putInt("dateTime", day);
        args.putInt("month", month);
        args.putInt("year", year);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all three fields stay zero, and the adapter then builds its pages
        // around year zero.
        if (getArguments() != null) {
            day = getArguments().getInt("dateTime");
            month = getArguments().getInt("month");
            year = getArguments().getInt("year");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_pager_container, container, false);

        viewPager = v.findViewById(R.id.pager);
        // The child fragment manager makes the day pages belong to this fragment, not to the
        // activity.
        pagerAdapter = new DailyPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // The listener is added before setCurrentItem, so moving to the first page there is
        // reported through onPageSelected like any later swipe.
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(pagerAdapter.getInitialPosition());
        return v;
    }
    @Override
    public void onDestroyView() {
        Utils.logDebug("Destroy MonthFrag");
        // After this the pager and adapter are null; dispatchPageSelected checks for that when a
        // posted call arrives late.
        viewPager.removeOnPageChangeListener(this);
        viewPager = null;
        pagerAdapter = null;
        super.onDestroyView();
    }

    /**
     * Needs the view to exist, because it uses viewPager and pagerAdapter directly.
     */
    void clearCurrentSelection() {
        DayNoteListFragment dayDetailFragment = (DayNoteListFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
        Utils.logDebug("Current pager "+dayDetailFragment.day+"/"+dayDetailFragment.month+"/"+dayDetailFragment.year);
        dayDetailFragment.clearSelection();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Runs the work after the pager has finished handling the change, not while it is still
        // inside setCurrentItem or a swipe.
        viewPager.post(() -> dispatchPageSelected(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * An inner class, so it reads the outer day, month and year. Page indexes run from 0 to
     * getCount() - 1 across the three years in order.
     */
    private class DailyPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter{
        final int currentYearDays;
        final int nextYearDays;
        final int previousYearDays;

        /**
         * One Calendar shared by the constructor, getItem and getInitialPosition; each sets the
         * fields it needs before reading it.
         */
        final Calendar calendar = Calendar.getInstance();

        DailyPagerAdapter(FragmentManager fm) {
            // With this behaviour only the current page fragment is resumed; the others stay no
            // further than started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            calendar.set(Calendar.YEAR, year);
            // getActualMaximum of DAY_OF_YEAR is 365 or 366, depending on whether the year is a
            // leap year.
            currentYearDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            calendar.set(Calendar.YEAR, year - 1);
            previousYearDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            calendar.set(Calendar.YEAR, year + 1);
            nextYearDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            Utils.logDebug("DailyPagerAdapter " + year + " : " + previousYearDays + "/" + currentYearDays + "/" + nextYearDays);
        }

        @Override
        public int getCount() {
            // A leap year in the middle gives 365 + 366 + 365 = 1096 pages.
            return  previousYearDays + currentYearDays + nextYearDays;
        }

        @Override
        public Fragment getItem(int position) {
            setCalendarForPosition(position);
            return DayNoteListFragment.newInstance(position, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        }

        /**
         * Turns an index into a one-based day of the year plus a year. With 365 days before and
         * 366 in the middle, index 0 is day 1 of the year before, and index 365 becomes 366 - 365
         * = 1, which is day 1 of the middle year.
         */
        private void setCalendarForPosition(int position) {
            int adjustedPos = position + 1;

            if (adjustedPos <= previousYearDays) {
                calendar.set(Calendar.YEAR, year - 1);
            } else if (adjustedPos - previousYearDays <= currentYearDays) {
                adjustedPos -= previousYearDays;
                calendar.set(Calendar.YEAR, year);
            } else {
                adjustedPos -= (previousYearDays + currentYearDays);
                calendar.set(Calendar.YEAR, year + 1);
            }
            // YEAR is set first, so this day number is counted inside the chosen year.
            calendar.set(Calendar.DAY_OF_YEAR, adjustedPos);
        }

        /**
         * The reverse of setCalendarForPosition. The first of February is day 32 of the year, so
         * with 365 days before it gives 365 + 31 = 396, and setCalendarForPosition(396) maps back
         * to day 397 - 365 = 32 of the middle year.
         */
        int getInitialPosition() {
            int pos = previousYearDays;
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);
            pos += calendar.get(Calendar.DAY_OF_YEAR) - 1;

            Utils.logDebug("getInitDatePosition " + pos + "/" + getCount());
            return pos;
        }
    }
}

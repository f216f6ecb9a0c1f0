package com.zallera.dreamie_planner;

import static com.zallera.dreamie_planner.data.Utils.logDebug;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.WEEK_OF_YEAR;
import static java.util.Calendar.YEAR;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zallera.dreamie_planner.data.AppPreferences;
import com.zallera.dreamie_planner.data.GridMetrics;
import com.zallera.dreamie_planner.data.SelectionListener;

import java.util.Calendar;

/**
 * Fragment used to present a series of week views using a pager adapter.
 * Weeks allow jumping to next/previous week
 */
public class WeekFragment extends Fragment implements ViewPager.OnPageChangeListener {
	/**
	 * Shows a ViewPager of weeks spanning the previous, current and next year.
	 */
	private SelectionListener listener;
	private ViewPager pager;
	private WeekPagerAdapter adapter;
	private int week, year;

	/**
	 * Calls the fragment at the selected position to load its data and report its week
	 *
	 * @param selectedPosition target index selected
	 */
	private void notifyPageSelected(int selectedPosition) {
		WeekPagerFragment o = (WeekPagerFragment) adapter.instantiateItem(pager, selectedPosition);
		if (selectedPosition == o.pagerPosition) {
			logDebug("Current pager " + o.week + "/" + o.year);
			o.loadData();
			if (listener != null) {
				listener.setWeek(o.week, o.year);
			}
		}
	}

	private void dispatchPageSelected(int position) {
		// The posted call can come after onDestroyView has dropped the pager.
		if (pager != null) notifyPageSelected(position);
	}

	/**
	 * Posted from onCreateView so the initial page is set after the pager is attached.
	 */
	private final Runnable setPageRunnable = new Runnable() {
		@Override
		public void run() {
			pager.setCurrentItem(adapter.getInitWeekPosition());
		}
	};

	/**
	 * Create a new instance of the fragment
	 */
	public static WeekFragment newInstance(int week, int year) {
		WeekFragment fragment = new WeekFragment();
		Bundle args = new Bundle();
		args.putInt("week", week);
		args.putInt("year", year);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Ask for current week view to be refreshed
	 */
	private void refreshCurrentPage() {
		WeekPagerFragment o = (WeekPagerFragment) adapter.instantiateItem(pager, pager.getCurrentItem());
		if (pager.getCurrentItem() == o.pagerPosition) {
			logDebug("Current pager " + o.week + "/" + o.year);
			o.refreshGrid();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		// Reduce jumpy effect when fling at min/max pos
		pager.post(() -> dispatchPageSelected(position));
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Portrait / Landscape orientation
		GridMetrics metrics = GridMetrics.getInstance(getActivity());
		// The metrics are refreshed first, so the pager is resized to the new screen size.
		metrics.refresh(getActivity());
		logDebug("onConfigurationChanged " + metrics.getScreenWidth() + " x " + metrics.getScreenHeight());
		LinearLayout.LayoutParams pgParams = new LinearLayout.LayoutParams(metrics.getScreenWidth(),
				metrics.getScreenHeight());
		pager.setLayoutParams(pgParams);

		// Refresh grid related to active layouts or view mode
		refreshCurrentPage();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		if (context instanceof SelectionListener) {
			listener = (SelectionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement PagerInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			week = getArguments().getInt("week");
			year = getArguments().getInt("year");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_pager_container, container, false);
		pager = v.findViewById(R.id.pager);

		// Pager setup
		adapter = new WeekPagerAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
		pager.post(setPageRunnable);

		return v;
	}

	@Override
	public void onDestroyView() {
		logDebug("Destroy WeekFrag");
		// The pending post and the page listener are removed before the pager reference is
		// dropped.
		pager.removeCallbacks(setPageRunnable);
		pager.removeOnPageChangeListener(this);
		pager = null;
		adapter = null;
		super.onDestroyView();
	}

	/*
	Custom adapter used to get the right fragment at the right position
	 */
	private class WeekPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
		private Calendar calendar;
		final int firstDayOfWeek;
		final int weeksThisYear, weeksPrevYear, weeksNextYear;

		WeekPagerAdapter(FragmentManager fm) {
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			firstDayOfWeek = AppPreferences.getInstance(WeekFragment.this.getActivity()).getStartWeek();
			calendar = Calendar.getInstance();
			calendar.setFirstDayOfWeek(firstDayOfWeek);
			// Week counts come from this fragment's year, the year before and the year after;
			// after the two adds the calendar sits in the next year.
			calendar.set(YEAR, WeekFragment.this.year);
			weeksThisYear = calendar.getActualMaximum(WEEK_OF_YEAR);
			calendar.add(YEAR, -1);
			weeksPrevYear = calendar.getActualMaximum(WEEK_OF_YEAR);
			calendar.add(YEAR, 2);
			weeksNextYear = calendar.getActualMaximum(WEEK_OF_YEAR);
			logDebug("WeeklyPagerAdapter " + calendar.getTime().toString() + " : " + weeksPrevYear + "/" +
					weeksThisYear + "/" + weeksNextYear);
		}

		/**
		 * Compute the week of year and the year according to the position in pager list
		 *
		 * @param position the pager position
		 * @return an array of int containing the week of year and the year of the pager at
		 * position
		 */
		private int[] computeYearAndWeek(int position) {
			int p = position + 1;
			int y = WeekFragment.this.year;
			if (p <= weeksPrevYear) {
				y = WeekFragment.this.year - 1;
			} else if (p - weeksPrevYear <= weeksThisYear) {
				p -= weeksPrevYear;
			} else {
				p -= (weeksPrevYear + weeksThisYear);
				y = WeekFragment.this.year + 1;
			}
			return new int[]{p, y};
		}

		@Override
		public int getCount() {
			// Example: 52 + 53 + 52 = 157 pages.
			return weeksPrevYear + weeksThisYear + weeksNextYear;
		}

		@NonNull
		@Override
		public Fragment getItem(int position) {
			int[] yw = computeYearAndWeek(position);
			return WeekPagerFragment.newInstance(position, yw[0], yw[1]);
		}

		int getInitWeekPosition() {
			// Starts at the first page of the current year's block, then adds the selected week
			// minus one. This replaces the calendar the constructor used.
			int result = weeksPrevYear;

			// Adjust if weeksthisyear between weekthisyr and weekinitselect
			calendar = Calendar.getInstance();
			calendar.set(YEAR, WeekFragment.this.year);
			calendar.set(WEEK_OF_YEAR, WeekFragment.this.week);
			calendar.set(HOUR_OF_DAY, 0);
			calendar.set(MINUTE, 0);
			calendar.set(SECOND, 0);
			calendar.set(MILLISECOND, 0);
			logDebug("Start with " + calendar.getTime().toString());
			long selectedOne = calendar.get(DAY_OF_YEAR);
			calendar.set(DAY_OF_WEEK, firstDayOfWeek);
			result += (calendar.get(WEEK_OF_YEAR) - 1);
			if (calendar.get(DAY_OF_YEAR) > selectedOne) {
				// First day of that week falls after the selected day -> set result backward
				result--;
			}
			logDebug("End with " + calendar.getTime().toString());
			logDebug("getInitWeekPosition " + result + "/" + getCount() + " -> " + selectedOne + "/" + calendar
					.get(DAY_OF_YEAR));

			return result;
		}
	}
}

/*
 * Shows a full-screen dialog that previews one theme and lets the user apply it. The preview is a
 * six-week month grid styled with the theme, plus background images loaded on a worker thread.
 * Worker loops report each finished file through handler messages. The handlers count results
 * against imageCount, then hide the spinner, start the timer-driven image cycle or call
 * listener.onUpdate. The host activity must implement ActionModeCallback, and setTheme must come
 * before onCreateView, otherwise a catalog item with an empty name is previewed. onDetach cancels
 * timers, removes posted callbacks and nulls the shared fields, which the worker loops recheck on
 * each pass so they stop.
 */
package com.zallera.dreamie_planner;

import static com.zallera.dreamie_planner.data.Utils.logDebug;
import static com.zallera.dreamie_planner.data.Utils.logError;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallera.dreamie_planner.billing.Purchase;
import com.zallera.dreamie_planner.custom.DayCellAdapter;
import com.zallera.dreamie_planner.custom.MonthGridView;
import com.zallera.dreamie_planner.custom.WeekdayLabelAdapter;
import com.zallera.dreamie_planner.data.ActionModeCallback;
import com.zallera.dreamie_planner.data.AppTheme;
import com.zallera.dreamie_planner.data.CalendarDay;
import com.zallera.dreamie_planner.data.GridMetrics;
import com.zallera.dreamie_planner.data.IconCallback;
import com.zallera.dreamie_planner.data.ThemeBackgrounds;
import com.zallera.dreamie_planner.data.ThemeCatalog;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen dialog previewing one theme: a month grid styled with the theme, plus its background
 * images. Built-in "Light" and "Dark" load no images; a dark theme has 1 image, any other has 4
 * (see imageCount).
 */
public class ThemePreviewFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Read by worker threads on each loop pass, and cleared in onDetach so those loops return
	 * early.
	 */
	private AppTheme theme;
	private MonthGridView monthGrid;
	private ImageView previewImage;
	private ProgressBar applyProgress, loadingProgress;
	private Button applyButton;
	private RecyclerView weekDayList;
	private Timer refreshTimer;
	private TimerTask refreshTask;
	private Handler uiHandler;
	private ThemeDownloadHandler downloadHandler;
	private PreviewImageHandler imageHandler;
	private ActionModeCallback listener;
	private StorageReference storageRef;
	/**
	 * Index into backgrounds of the image currently shown by the cycle.
	 */
	private byte backgroundIndex;
	private ThemeBackgrounds themeFileStore;
	/**
	 * Null until startPreviewLoading and again after onDetach; the loader callback appends one
	 * decoded drawable per image.
	 */
	private List<Drawable> backgrounds = null;
	/**
	 * Holds one entry per theme file that ended up stored; only its size is read, by
	 * ThemeDownloadHandler.
	 */
	private List<Boolean> downloadedFlags;
	/**
	 * Set in onCreateView before any loader starts; both worker loops and both handlers depend on
	 * it.
	 */
	private int imageCount;
	/**
	 * Static so the static MonthBuildTask can read it as the slide-in offset.
	 */
	private static long gridHeight;
	private MonthBuildTask monthTask;

	/**
	 * Cycle through the preview background images
	 */
	private final Runnable cycleBackgroundRunnable = new Runnable() {
		@Override
		public void run() {
			if (previewImage != null) {
				// The index runs 0, 1, 2, 3, 0 and so on. The timer is only scheduled for non-dark
				// themes once all four images are in the list, so index 3 always exists.
				backgroundIndex++;
				if (backgroundIndex > 3) {
					backgroundIndex = 0;
				}

				logDebug("showBackground " + backgroundIndex);
				if (backgrounds != null) {
					previewImage.setImageDrawable(backgrounds.get(backgroundIndex));
				}
			}
		}
	};

	/**
	 * Runs on a worker thread. Every file that ends up stored adds one flag, and
	 * ThemeDownloadHandler applies the theme once the flag count equals imageCount. The drawable
	 * passed to setIcon is ignored here; only the count matters.
	 */
	private final Runnable downloadThemeRunnable = new Runnable() {
		@Override
		public void run() {
			IconCallback callback = new IconCallback() {
				@Override
				public void setIcon(Drawable d) {
					// Results arriving after onDetach find these fields null and are dropped.
					if (downloadedFlags != null && downloadHandler != null) {
						downloadedFlags.add(true);
						// Message 0 means one more file is ready; the handler decides whether the
						// count is complete.
						downloadHandler.sendEmptyMessage(0);
					}
				}

				@Override
				public void clearIcon() {
					if (downloadHandler != null) {
						// Message 1 makes the handler show the insufficient-memory toast.
						downloadHandler.sendEmptyMessage(1);
					}
				}
			};

			boolean cached;
			boolean available;
			String name;
			for (byte b = 0; b < imageCount; b++) {
				// onDetach clears these while this thread may still run; the loop stops then.
				AppTheme theme = ThemePreviewFragment.this.theme;
				StorageReference storageRef = ThemePreviewFragment.this.storageRef;
				Context context = getActivity();
				if (theme == null || storageRef == null || context == null) return;
				// The file name is the theme name plus a suffix chosen from the image index and
				// the dark flag.
				name = theme.themeName + themeFileStore.getThemeSuffix(b, theme.isDark());
				// Passing true checks the cached copy, and passing false checks the kept copy,
				// matching the branches below.
				cached = themeFileStore.hasCachedFile(context, name, true);
				available = themeFileStore.hasCachedFile(context, name, false);

				if (available) {
					// File permanently available
					callback.setIcon(null);
				} else if (cached) {
					// File available in cache
					// Move file from cache to permanent storage
					if (themeFileStore.moveCacheToFiles(context, name)) {
						callback.setIcon(null);
					} else {
						// When moving fails, the cached copy is deleted and the file is fetched
						// again, so a partial cache file is not reused.
						themeFileStore.deleteCache(context, name);
						themeFileStore.downloadTheme(context, name, storageRef, callback, false);
					}
				} else {
					// File not available yet
					themeFileStore.downloadTheme(context, name, storageRef, callback, false);
				}
			}
		}
	};

	/**
	 * Download background images used for theme preview - & anim
	 */
	private final Runnable loadBackgroundRunnable = new Runnable() {
		@Override
		public void run() {
			IconCallback callback = new IconCallback() {
				@Override
				public void setIcon(Drawable d) {
					// Only non-null drawables count toward imageCount.
					if (backgrounds != null && d != null) {
						backgrounds.add(d);
						imageHandler.sendEmptyMessage(0);
					}
				}

				@Override
				public void clearIcon() {
					if (imageHandler != null) {
						imageHandler.sendEmptyMessage(1);
					}
				}
			};

			Drawable d;
			String name;
			for (byte b = 0; b < imageCount; b++) {
				// onDetach clears these while this thread may still run; the loop stops then.
				AppTheme theme = ThemePreviewFragment.this.theme;
				StorageReference storageRef = ThemePreviewFragment.this.storageRef;
				Context context = getActivity();
				if (theme == null || storageRef == null || context == null) return;
				name = theme.themeName + themeFileStore.getThemeSuffix(b, theme.isDark());
				try {
					// Kept files are images: downloadTheme stores no other.
					if (themeFileStore.hasCachedFile(context, name, false)) {
						d = themeFileStore.getDrawable(context, name, false);
						callback.setIcon(d);
					} else if (themeFileStore.hasCachedFile(context, name, true)) {
						d = themeFileStore.getDrawable(context, name, true);
						callback.setIcon(d);
					} else {
						themeFileStore.downloadTheme(context, name, storageRef, callback, true);
					}
				} catch (OutOfMemoryError outOfMemoryError) {
					// Not enough memory to load the image
					callback.clearIcon();
				}
			}
		}
	};

	/*
	 * Loads the requested theme if necessary
	 */
	private void downloadThenApply() {
		// When isOffline reports true, the theme is applied at once without checking or fetching
		// files.
		if (themeFileStore.isOffline(getActivity())) {
			applyTheme();
		} else {
			// A new flag list and handler are made for each apply, so counts from an earlier
			// attempt never mix in; the handler holds them weakly.
			downloadedFlags = new ArrayList<>();
			downloadHandler = new ThemeDownloadHandler(getActivity(), imageCount, downloadedFlags, listener, theme);
			// The button stays hidden and the progress stays visible until the handler applies the
			// theme.
			applyButton.setVisibility(ViewGroup.GONE);
			applyProgress.setVisibility(ViewGroup.VISIBLE);
			Toast.makeText(getActivity(), getString(R.string.toast_downloading), Toast.LENGTH_SHORT).show();

			// File checks, moves and downloads run off the main thread.
			new Thread(downloadThemeRunnable).start();
		}
	}

	/*
	 * Apply theme without downloading again
	 */
	private void applyTheme() {
		if (listener != null) {
			listener.onUpdate(theme);
		}
	}

	/**
	 * Use this factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of fragment ThemePreviewFragment.
	 */
	public static ThemePreviewFragment newInstance() {
		return new ThemePreviewFragment();
	}

	private void startPreviewLoading() {
		// Prepare background animation
		storageRef = FirebaseStorage.getInstance().getReference();
		refreshTimer = new Timer();
		// Created on the main thread, since onCreateView calls this, so posts through it touch
		// views safely.
		uiHandler = new Handler();
		backgrounds = new ArrayList<>();
		// TimerTask runs on the Timer's own thread, so it only posts the cycle runnable to the
		// main thread.
		refreshTask = new TimerTask() {
			@Override
			public void run() {
				uiHandler.post(cycleBackgroundRunnable);
			}
		};
		// The handler gets weak references, so a late message does not keep the views or lists
		// alive.
		imageHandler = new PreviewImageHandler(getActivity(), imageCount, backgrounds, previewImage, refreshTimer, refreshTask,
				loadingProgress, theme.isDark());
		new Thread(loadBackgroundRunnable).start();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		logDebug("onDetach preview");

		if (refreshTask != null) {
			// The task and timer are cancelled first so no new cycle posts arrive while the fields
			// are being cleared.
			refreshTask.cancel();
			refreshTask = null;
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		if (downloadHandler != null) {
			// This removes only queued posts of these runnables; running worker threads end when
			// they see theme, storageRef or the activity as null.
			downloadHandler.removeCallbacks(downloadThemeRunnable);
			downloadHandler = null;
		}
		if (imageHandler != null) {
			imageHandler.removeCallbacks(loadBackgroundRunnable);
			imageHandler = null;
		}
		if (uiHandler != null) {
			uiHandler.removeCallbacks(cycleBackgroundRunnable);
			uiHandler = null;
		}
		// Drops the delayed grid build if the fragment detaches within its delay.
		monthGrid.removeCallbacks(buildMonthRunnable);

		listener = null;
		theme = null;

		monthGrid.removeAllViewsInLayout();
		monthGrid.destroyDrawingCache();
		previewImage.setImageDrawable(null);
		previewImage.destroyDrawingCache();
		backgrounds = null;
		downloadedFlags = null;
		storageRef = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Traitement spécial du bouton "Accueil"
		if (item.getItemId() == android.R.id.home) {
			// Fermer le dialog
			dismiss();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Init Grid / Weekday view layouts
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The month grid is built 200 ms after view creation, through buildMonthRunnable.
		monthGrid.postDelayed(buildMonthRunnable, 200L);
	}

	private final Runnable buildMonthRunnable = new Runnable() {
		@Override
		public void run() {
			// An earlier task is cancelled so only one result fills the grid; onPostExecute checks
			// isCancelled.
			if (monthTask != null) {
				monthTask.cancel(true);
			}

			// The activity serves as both the context and the lifecycle owner given to the day
			// adapter.
			monthTask = new MonthBuildTask(getActivity(), weekDayList, monthGrid, theme.themeName, getActivity());
			monthTask.execute();
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_theme_apply) {
			// The built-in Light and Dark themes and premium themes apply at once, with no
			// download.
			if (theme.themeName.equals("Light") || theme.themeName.equals("Dark") || theme.isPremium()) {
				applyTheme();
			} else {
				// Check for permission to apply theme
				if (listener.isEnabled() || theme.hasPurchaseInfo() || theme.isDark()) {
					downloadThenApply();
				} else {
					applyButton.setEnabled(false);
					listener.onRemove(theme);
				}
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface di) {
		// Skipped when onDetach has already cleared the listener.
		if (listener != null) {
			listener.onFinish();
		}
		super.onDismiss(di);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logDebug("onCreate ThemePreviewFragment");
		setStyle(STYLE_NORMAL, R.style.FullscreenDialog);

		// Catch theme selection or dismiss
		try {
			// The host returned by getActivity() must implement ActionModeCallback; any cast failure is
			// rethrown as ClassCastException.
			listener = (ActionModeCallback) getActivity();
		} catch (Exception e) {
			throw new ClassCastException(requireActivity().toString() + " must implement ThemeInteractionListener");
		}
	}

	String getThemeName() {
		if (theme != null) {
			return theme.themeName;
		} else {
			// Returns an empty string when no theme is set, for example after onDetach.
			return "";
		}
	}

	void onThemePurchased(Purchase purchase) {
		// Show the activate action
		if (purchase != null) {
			logDebug("onThemePurchased " + purchase.getSku());
			theme.setPurchase(purchase);
			if (theme.hasPurchaseInfo()) {
				String label = getString(R.string.btn_apply);
				applyButton.setText(label);
				applyButton.setEnabled(true);
			}
		} else {
			// Reactivate button
			if (applyButton != null) {
				applyButton.setEnabled(true);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clear menu - non utilise.
		menu.clear();
	}

	public void setTheme(AppTheme theme) {
		this.theme = theme;
	}

	/**
	 * Inflate the preview using the style of the previewed theme
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without setTheme, the catalog builds an item from an empty name, so later code can read
		// theme fields.
		ThemeCatalog catalog = ThemeCatalog.getInstance();
		if (theme == null) {
			theme = catalog.createItem(getActivity(), "");
		}

		// The inflater is cloned with the theme's style, so layout attributes resolve to the
		// previewed theme rather than the host's.
		View v = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), catalog.getStyleResource(theme.themeName, false)))
				.inflate(R.layout.fragment_theme_preview, container, false);

		// Toolbar setup
		Toolbar toolbar = v.findViewById(R.id.toolbar_dialog);
		toolbar.setTitle(getString(R.string.title_preview_theme));
		((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
		}
		setHasOptionsMenu(true);

		TextView title = v.findViewById(R.id.tv_theme_title_preview);
		applyButton = v.findViewById(R.id.btn_theme_apply);
		monthGrid = v.findViewById(R.id.gv_monthly);
		previewImage = v.findViewById(R.id.img_theme_preview);
		applyProgress = v.findViewById(R.id.pg_theme_apply);
		loadingProgress = v.findViewById(R.id.pg_theme_loading);
		weekDayList = v.findViewById(R.id.rv_week_day_preview);
		// Seven columns, one per weekday label.
		weekDayList.setLayoutManager(new GridLayoutManager(getActivity(), 7));

		GridMetrics metrics = GridMetrics.getInstance(getActivity());
		LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(metrics.getScreenWidth(),
				metrics.getFullGridWidth());
		// The grid is screen-wide and getFullGridWidth tall; that height is also kept for the
		// slide-in animation.
		monthGrid.setLayoutParams(gridParams);
		gridHeight = metrics.getFullGridWidth();

		applyButton.setOnClickListener(this);
		themeFileStore = ThemeBackgrounds.getInstance(getActivity());

		if (theme != null) {
			title.setText(theme.themeName);
			title.setTextColor(theme.getTextColor());
			// Must be set before startPreviewLoading, since its handler and loop capture
			// imageCount.
			imageCount = theme.isDark() ? 1 : 4;
			if (!theme.themeName.equals("Light") && !theme.themeName.equals("Dark")) {
				startPreviewLoading();
				// These conditions match the unlock test in onClick; when none holds, the button
				// shows theme.label instead.
				if (!listener.isEnabled() && !theme.hasPurchaseInfo() && !theme.isPremium() && !theme.isDark()) {
					applyButton.setText(theme.label);
				}
			} else {
				loadingProgress.setVisibility(View.GONE);
			}
		} else {
			title.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * Builds 42 day cells on a background thread, then fills the grids on the main thread. Views
	 * and context are held weakly, so a finished task does not keep a destroyed screen alive.
	 */
	private static class MonthBuildTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<Context> contextRef;
		private final WeakReference<RecyclerView> recyclerRef;
		private final WeakReference<MonthGridView> gridRef;
		private int month, year;
		private final String themeName;
		private List<CalendarDay> days;
		private CalendarDay currentDay;
		private final LifecycleOwner lifecycleOwner;

		MonthBuildTask(Context ctx, RecyclerView rcv, MonthGridView gridView, String themeName, LifecycleOwner lifecycleOwner) {
			this.contextRef = new WeakReference<>(ctx);
			this.recyclerRef = new WeakReference<>(rcv);
			this.gridRef = new WeakReference<>(gridView);
			this.themeName = themeName;
			this.lifecycleOwner = lifecycleOwner;
		}

		private void animateGridIn() {
			MonthGridView gridView = gridRef.get();
			if (gridView != null) {
				gridView.setAlpha(0f);
				// The grid starts gridHeight pixels above its place, transparent, then slides down
				// and fades in over 400 ms.
				gridView.setTranslationY(-gridHeight);
				gridView.setVisibility(View.VISIBLE);
				gridView.animate()
						.translationY(0f)
						.alpha(1f)
						.setDuration(400);
			}
		}

		@Override
		protected void onPreExecute() {
			// Get current month & year
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is zero-based, 0 for January to 11 for December.
			month = cal.get(Calendar.MONTH);
			year = cal.get(Calendar.YEAR);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			days = new ArrayList<>();
			// Start at the first day of the current month
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.YEAR, year);

			// Define previous & next month/year
			int prevMonth = (month > 0) ? (month - 1) : 11;
			int nextMonth = (month < 11) ? (month + 1) : 0;

			// Weekday of the first day and number of days in the month
			int firstDayOfMonth = calendar.get(Calendar.DAY_OF_WEEK);
			int lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

			// Fill the days for the previous month, weeks starting on Sunday
			calendar.set(Calendar.MONTH, prevMonth);
			if (month == 0) {
				calendar.set(Calendar.YEAR, year - 1);
			}
			// With Sunday equal to 1, offset is the number of leading cells. For example, a month
			// starting Wednesday (4) gives offset 3; with a 30-day previous month, the loop adds
			// days 28, 29 and 30.
			int offset = Math.abs(Calendar.SUNDAY - firstDayOfMonth);
			for (int i = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - offset; i < calendar.getActualMaximum(Calendar.DAY_OF_MONTH); ) {
				currentDay = new CalendarDay(++i, prevMonth, calendar.get(Calendar.YEAR), false);
				days.add(currentDay);
			}

			// Fill the days for the current month
			for (int j = 1; j <= lastDayOfMonth; j++) {
				currentDay = new CalendarDay(j, month, year, true);
				days.add(currentDay);
			}

			// Complete next month's days if necessary
			if (days.size() < 42) {
				int remaining = 42 - days.size();
				// The trailing days belong to the next year when the current month is December.
				calendar.set(Calendar.YEAR, month == 11 ? year + 1 : year);
				for (int k = 1; k <= remaining; k++) {
					currentDay = new CalendarDay(k, nextMonth, calendar.get(Calendar.YEAR), false);
					days.add(currentDay);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			Context context = contextRef.get();
			RecyclerView rcv = recyclerRef.get();
			MonthGridView grid = gridRef.get();

			// Nothing is shown if the task was cancelled or any weakly held object has been
			// collected.
			if (!isCancelled() && context != null && rcv != null && grid != null) {
				ThemeCatalog catalog = ThemeCatalog.getInstance();
				rcv.setAdapter(new WeekdayLabelAdapter(context));
				rcv.setVisibility(View.VISIBLE);
				try {
					grid.setAdapter(new DayCellAdapter(context, days, catalog.getStyleResource(themeName, false),
							lifecycleOwner));
					grid.updateLayout();

					// Display sortable month/day-name grid according to list order
					animateGridIn();
				} catch (Exception e) {
					logError(e.getMessage());
				}
			}
		}
	}

	/**
	 * Created on the main thread in downloadThenApply, so worker messages are handled there; each
	 * message rechecks the shared flag count.
	 */
	private static class ThemeDownloadHandler extends Handler {
		private final WeakReference<Context> contextRef;
		private final int expectedSize;
		private final WeakReference<List<Boolean>> flagsRef;
		private final WeakReference<ActionModeCallback> listenerRef;
		private final WeakReference<AppTheme> themeRef;

		ThemeDownloadHandler(Context c, int size, List<Boolean> flags, ActionModeCallback i, AppTheme t) {
			super();

			this.contextRef = new WeakReference<>(c);
			this.expectedSize = size;
			this.flagsRef = new WeakReference<>(flags);
			this.listenerRef = new WeakReference<>(i);
			this.themeRef = new WeakReference<>(t);
		}

		@Override
		public void handleMessage(@NonNull Message msg) {
			Context c = contextRef.get();
			List<Boolean> flags = flagsRef.get();
			ActionModeCallback listener = listenerRef.get();
			AppTheme theme = themeRef.get();

			if (msg.what == 1 && c != null) {
				// Error - not enough memory
				Toast.makeText(c, c.getResources().getString(R.string.toast_insufficient_memory), Toast.LENGTH_SHORT)
						.show();
			} else {
				// The theme is applied when the flag count reaches expectedSize. For example, a
				// non-dark theme applies on the message after its fourth stored file.
				if (flags != null && flags.size() == expectedSize && listener != null && theme != null) {
					// All items downloaded up to the last one, apply theme
					listener.onUpdate(theme);
				}
			}
		}
	}

	private static class PreviewImageHandler extends Handler {
		private final WeakReference<Context> contextRef;
		private final int expectedCount;
		private final WeakReference<List<Drawable>> drawablesRef;
		private final WeakReference<ImageView> imageRef;
		private final boolean singleImage;
		private final WeakReference<Timer> timerRef;
		private final WeakReference<TimerTask> taskRef;
		private final WeakReference<ProgressBar> progressRef;
		/**
		 * Makes sure the task is scheduled only once, since Timer.schedule throws
		 * IllegalStateException for a task that is already scheduled.
		 */
		private boolean scheduled;

		PreviewImageHandler(Context c, int size, List<Drawable> backgrounds, ImageView sourceImage, Timer timer,
		                    TimerTask task, ProgressBar pg, boolean singleImage) {
			super();

			this.contextRef = new WeakReference<>(c);
			this.drawablesRef = new WeakReference<>(backgrounds);
			this.imageRef = new WeakReference<>(sourceImage);
			this.timerRef = new WeakReference<>(timer);
			this.taskRef = new WeakReference<>(task);
			this.progressRef = new WeakReference<>(pg);
			this.expectedCount = size;
			this.singleImage = singleImage;
		}

		@Override
		public void handleMessage(@NonNull Message msg) {
			Context c = contextRef.get();
			if (msg.what == 1 && c != null) {
				// Error - not enough memory
				Toast.makeText(c, c.getResources().getString(R.string.toast_insufficient_memory), Toast.LENGTH_SHORT)
						.show();
			} else {
				List<Drawable> list = drawablesRef.get();
				// Nothing happens until every expected image has decoded; fewer images leave the
				// spinner showing.
				if (list != null && list.size() == expectedCount) {
					// All bg downloaded up to last one
					logDebug("Download preview done " + list.size() + "/" + expectedCount);
					Timer timer = timerRef.get();
					TimerTask task = taskRef.get();
					ProgressBar loading = progressRef.get();
					if (loading != null) {
						loading.setVisibility(View.GONE);
					}

					// Dark themes have a single image, which is shown directly with no cycling.
					if (singleImage) {
						ImageView previewImage = imageRef.get();
						if (previewImage != null) {
							previewImage.setImageDrawable(list.get(0));
						}
					} else {
						if (timer != null && task != null && !scheduled) {
							logDebug("schedule !");
							scheduled = true;
							// The first image change comes after 400 ms, then every 2000 ms.
							timer.schedule(task, 400, 2000);
						}
					}
				}
			}
		}
	}
}

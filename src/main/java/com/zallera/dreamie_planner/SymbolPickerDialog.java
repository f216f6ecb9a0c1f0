/*
 * Shows a full-screen dialog where the user picks an icon and a colour, with a preview image
 * tinted by the chosen colour. onCreateView reads the starting names from the newInstance
 * arguments or from saved state and resolves them to resource ids. onViewCreated gives seven grids
 * a column count that fits the screen width, then posts refreshRunnable, which starts
 * LoadSymbolsTask and draws the preview. The task resolves every name list to ids off the main
 * thread and attaches one adapter per grid, with this dialog as the callback. Taps come back
 * through onSelect and onColorSelect, which update the preview and pass the choice on to the host
 * activity.
 */
package com.zallera.dreamie_planner;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.zallera.dreamie_planner.custom.ColorSwatchAdapter;
import com.zallera.dreamie_planner.custom.SymbolAdapter;
import com.zallera.dreamie_planner.data.DialogCallback;
import com.zallera.dreamie_planner.data.GridMetrics;
import com.zallera.dreamie_planner.data.NoteRepository;
import com.zallera.dreamie_planner.data.RecurrenceHelper;
import com.zallera.dreamie_planner.data.Utils;

import java.lang.ref.WeakReference;

/**
 * Implements DialogCallback so the adapters report taps to the dialog first; the dialog then
 * forwards them to the host activity.
 */
public class SymbolPickerDialog extends DialogFragment
        implements DialogCallback {

    /**
     * The host activity, cast in onCreate and cleared in onDetach; every forward checks it for
     * null.
     */
    private DialogCallback listener;
    /**
     * Found in onCreateView, given layout managers in onViewCreated and given adapters by
     * LoadSymbolsTask, in that order.
     */
    private RecyclerView symbolsList,
            colorsList,
            feelingList,
            healthList,
            transportList,
            placeList,
            mostUsedList;
    /**
     * At most one task runs at a time; reloadAdapters and onDestroyView cancel the previous one.
     */
    private LoadSymbolsTask loadTask;
    /**
     * Number of grid columns, computed in onViewCreated; it is also passed to the repository when
     * most-used icons are loaded.
     */
    private int spanCount;
    /**
     * Resource ids for the preview; 0 means nothing has been resolved yet, which onCreateView
     * tests for.
     */
    private int iconRes;
    private int colorRes;
    private ImageView selectedImage;
    /**
     * Shared by every instance and filled when the class loads, so a dialog the system recreates
     * without newInstance has them too. LoadSymbolsTask reads these arrays directly.
     */
    private static String[] symbolNames = Utils.getCategoryIconNames(),
            feelingNames = Utils.getFaceIconNames(),
            colorNames = Utils.getPaletteNames(),
            transportNames = Utils.getTransportIconNames(),
            healthNames = Utils.getHealthIconNames(),
            placeNames = Utils.getPlaceIconNames();

    /**
     * Takes resource names, not ids; onCreateView resolves them later as "drawable" and "color" resources.
     */
    public static SymbolPickerDialog newInstance(String iconResource, String colorResource) {
        SymbolPickerDialog dialog = new SymbolPickerDialog();
        Bundle temporaryBundle = new Bundle();
        temporaryBundle.putString("icon", iconResource);
        temporaryBundle.putString("color", colorResource);
        dialog.setArguments(temporaryBundle);
        return dialog;
    }

    /**
     * Cancels any running task first, so an older task cannot attach its adapters after a newer
     * one; onPostExecute skips its work once cancelled.
     */
    private void reloadAdapters() {

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // The Application backs the task's NoteRepository, the activity is used for resource
        // lookups, and this dialog becomes the adapters' callback.
        loadTask = new LoadSymbolsTask(requireActivity().getApplication(), getActivity(),
                spanCount,
                colorsList,
                mostUsedList,
                feelingList,
                symbolsList,
                transportList,
                healthList,
                placeList,
                this);
        loadTask.execute();
    }

    /**
     * Runs from the view's message queue after onViewCreated has set every layout manager, so the
     * adapters reach lists that already have one. SRC_ATOP paints the colour only over the icon's own
     * pixels and keeps its transparent areas.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadAdapters();
            Drawable image = ContextCompat.getDrawable(requireActivity(), iconRes);
            selectedImage.setImageDrawable(image);
            selectedImage.setColorFilter(ContextCompat.getColor(getActivity(),
                    colorRes), PorterDuff.Mode.SRC_ATOP);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment adds the returned view itself.
        View view = inflater
                .inflate(R.layout.fragment_symbol_list_dialog, container, false);

        // Used in this method only to turn the starting names into resource ids.
        RecurrenceHelper rHelper = RecurrenceHelper.getInstance(getActivity());

        Toolbar toolbar = view.findViewById(R.id.toolbar_dialog);
        //Add title
        toolbar.setTitle(getString(R.string.title_select_icon));

        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        // After setSupportActionBar the activity's action bar is this dialog's toolbar, so the
        // close drawable shows as its home button.
        androidx.appcompat.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close);
        }
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        colorsList = view.findViewById(R.id.rv_colors);
        feelingList = view.findViewById(R.id.rv_feeling);
        symbolsList = view.findViewById(R.id.rv_symbols);

        placeList = view.findViewById(R.id.rv_place);
        healthList = view.findViewById(R.id.rv_health);
        transportList = view.findViewById(R.id.rv_transport);
        mostUsedList = view.findViewById(R.id.rv_most_use);
        selectedImage = view.findViewById(R.id.img_symbol_selected);

        // Stay empty when there are neither arguments nor saved state; the checks below then
        // resolve only ids that are still 0.
        String icon = "";
        String color = "";

        // The entries are removed after reading. If the view is built again, getString then
        // returns null, and a choice made through onSelect or onColorSelect survives, because a
        // non-zero id is not resolved again. A recreated dialog reads the names that
        // onSaveInstanceState kept.
        if (getArguments() != null && getArguments().containsKey("icon")) {
            icon = getArguments().getString("icon");
            color = getArguments().getString("color");
            getArguments().remove("icon");
            getArguments().remove("color");
        } else if (savedInstanceState != null) {
            icon = savedInstanceState.getString("icon");
            color = savedInstanceState.getString("color");
            savedInstanceState.remove("icon");
            savedInstanceState.remove("color");
        }
        // Resolves when there is a new non-empty name or when nothing is resolved yet. For
        // example, if onColorSelect stored a non-zero id and the view is built again, color is
        // null and colorRes is non-zero, so the chosen colour is kept.
        if (colorRes == 0 || (color != null && !color.isEmpty())) {
            colorRes = rHelper.getResourceId(getActivity(), color,
                    "color");
        }
        // Same rule as for the colour, looked up among drawables instead.
        if (iconRes == 0 || (icon != null && !icon.isEmpty())) {
            iconRes = rHelper.getResourceId(getActivity(), icon,
                    "drawable");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        GridMetrics grid = GridMetrics.getInstance(getActivity());

        // Width of one grid cell is the icon size plus the item spacing.
        int imageWidth = getResources().getDimensionPixelSize(R.dimen.icon_size);
        int widthWithPadding = getResources().getDimensionPixelOffset(R.dimen.list_item_spacing)
                + imageWidth;

        // Integer division drops any partial column. For example, a 1080 px wide screen with a 48
        // px icon and 12 px spacing gives 1080 / 60 = 18 columns.
        spanCount = grid.getScreenWidth()/widthWithPadding;

        // Each RecyclerView needs its own LayoutManager instance, because a manager cannot be
        // attached to two lists at once.
        GridLayoutManager colorManager = new GridLayoutManager(getActivity(), spanCount);
        GridLayoutManager symbolManager = new GridLayoutManager(getActivity(), spanCount);
        GridLayoutManager placeManager = new GridLayoutManager(getActivity(), spanCount);
        GridLayoutManager feelingManager = new GridLayoutManager(getActivity(), spanCount);
        GridLayoutManager healthManager = new GridLayoutManager(getActivity(), spanCount);
        GridLayoutManager transportManager = new GridLayoutManager(getActivity(), spanCount);
        GridLayoutManager mostUsedManager = new GridLayoutManager(getActivity(), spanCount);

        colorsList.setLayoutManager(colorManager);
        symbolsList.setLayoutManager(symbolManager);
        feelingList.setLayoutManager(feelingManager);
        placeList.setLayoutManager(placeManager);
        healthList.setLayoutManager(healthManager);
        transportList.setLayoutManager(transportManager);
        mostUsedList.setLayoutManager(mostUsedManager);

        // Posted rather than called, so it runs after this setup returns. onDestroyView removes
        // it, so it never fires after teardown.
        symbolsList.post(refreshRunnable);
    }


    /**
     * Lets the host clear its state before the fragment finishes dismissing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onClear();
        }
        super.onDismiss(dialog);
    }


    /**
     * Swaps the preview drawable and tints it again with the current colour, because the new
     * drawable does not carry the old filter. The chosen icon is then forwarded.
     */
    @Override
    public void onSelect(int symbolResource, String contentDescription) {
        iconRes = symbolResource;
        Drawable image = ContextCompat.getDrawable(requireActivity(), iconRes);
        selectedImage.setImageDrawable(image);
        selectedImage.setColorFilter(ContextCompat.getColor(getActivity(),
                colorRes), PorterDuff.Mode.SRC_ATOP);
        if (listener != null) {
            listener.onSelect(iconRes, contentDescription);
        }
    }

    /**
     * Only the filter changes; the preview keeps its current drawable.
     */
    @Override
    public void onColorSelect(int colorResource, String contentDescription) {
        colorRes = colorResource;
        selectedImage.setColorFilter(ContextCompat.getColor(requireActivity(),
                colorRes), PorterDuff.Mode.SRC_ATOP);
        if (listener != null) {
            listener.onColorSelect(colorRes, contentDescription);
        }
    }

    /**
     * Static, with weak references to the context, the lists and the callback, so a running task
     * does not keep a destroyed dialog or its views from being collected.
     */
    private static class LoadSymbolsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created on the main thread in the constructor and queried only in doInBackground.
         */
        private final NoteRepository noteRepository;
        private final WeakReference<DialogCallback> listenerRef;
        private final WeakReference<Context> contextRef;
        private final WeakReference<RecyclerView> symbolsRef,
                colorsRef,
                healthRef,
                transportRef,
                placeRef,
                feelingRef,
                mostUsedRef;
        /**
         * Built in doInBackground and handed to the lists in onPostExecute; they stay null when
         * the context or listener was gone.
         */
        private SymbolAdapter symbolAdapter,
                healthAdapter,
                transportAdapter,
                placeAdapter,
                feelingAdapter,
                mostUsedAdapter;
        private ColorSwatchAdapter colorAdapter;
        private final int spanCount;

        // only retain a weak reference to the activity
        LoadSymbolsTask(Application application,
                        Context context,
                        int symbolSpanCount,
                        RecyclerView colorsList,
                        RecyclerView mostUsedList,
                        RecyclerView feelingList,
                        RecyclerView symbolList,
                        RecyclerView transportList,
                        RecyclerView healthList,
                        RecyclerView placeList,
                        DialogCallback dialogCallback) {
            spanCount = symbolSpanCount;
            contextRef = new WeakReference<>(context);
            colorsRef = new WeakReference<>(colorsList);
            mostUsedRef = new WeakReference<>(mostUsedList);
            feelingRef = new WeakReference<>(feelingList);
            symbolsRef = new WeakReference<>(symbolList);
            transportRef = new WeakReference<>(transportList);
            healthRef = new WeakReference<>(healthList);
            placeRef = new WeakReference<>(placeList);
            listenerRef = new WeakReference<>(dialogCallback);
            noteRepository = new NoteRepository(application);
        }

        @Override
        protected Void doInBackground(Void... params) {

            Utils.logDebug("Loading colors and symbols");

            // Either reference may already be cleared; if so, no adapters are built and
            // onPostExecute leaves every list untouched.
            final Context context = contextRef.get();
            final DialogCallback listener = listenerRef.get();

            if (context != null && listener != null) {

                RecurrenceHelper rHelper = RecurrenceHelper.getInstance(context);

                // The length of this array sets the length of mostUsedSymbols below.
                String[] mostUsedNames = noteRepository.getMostUsedIcons(spanCount);
                // Each id array runs parallel to its names array: entry i of both describes the
                // same item, and the adapters receive both arrays together.
                int[] colorSymbols = new int[colorNames.length];
                int[] iconSymbols = new int[symbolNames.length];
                int[] feelingSymbols = new int[feelingNames.length];
                int[] placeSymbols = new int[placeNames.length];
                int[] healthSymbols = new int[healthNames.length];
                int[] transportSymbols = new int[transportNames.length];
                int[] mostUsedSymbols = new int[mostUsedNames.length];

                // Colours are looked up as "color" resources; every other list is looked up as
                // "drawable" resources.
                for (int i = 0; i < colorSymbols.length; i++) {
                    colorSymbols[i] =
                            rHelper.getResourceId(context, colorNames[i],
                                    "color");
                }
                for (int i = 0; i < mostUsedSymbols.length; i++) {
                    mostUsedSymbols[i] = rHelper.getResourceId(context, mostUsedNames[i],
                            "drawable");
                }
                for (int i = 0; i < iconSymbols.length; i++) {
                    iconSymbols[i] =
                            rHelper.getResourceId(context, symbolNames[i],
                                    "drawable");
                }
                for (int i = 0; i < feelingSymbols.length; i++) {
                    feelingSymbols[i] =
                            rHelper.getResourceId(context, feelingNames[i],
                                    "drawable");
                }
                for (int i = 0; i < placeSymbols.length; i++) {
                    placeSymbols[i] =
                            rHelper.getResourceId(context, placeNames[i],
                                    "drawable");
                }
                for (int i = 0; i < healthSymbols.length; i++) {
                    healthSymbols[i] =
                            rHelper.getResourceId(context, healthNames[i],
                                    "drawable");
                }
                for (int i = 0; i < transportSymbols.length; i++) {
                    transportSymbols[i] =
                            rHelper.getResourceId(context, transportNames[i],
                                    "drawable");
                }

                // All seven adapters share one listener, which is the dialog, so every tap reaches
                // onSelect or onColorSelect.
                colorAdapter =
                        new ColorSwatchAdapter(context, colorSymbols, colorNames, listener);
                mostUsedAdapter =
                        new SymbolAdapter(context, mostUsedSymbols, mostUsedNames, listener);
                symbolAdapter =
                        new SymbolAdapter(context, iconSymbols, symbolNames,
                                listener);
                feelingAdapter =
                        new SymbolAdapter(context, feelingSymbols, feelingNames,
                                listener);
                placeAdapter =
                        new SymbolAdapter(context, placeSymbols, placeNames,
                                listener);
                healthAdapter =
                        new SymbolAdapter(context, healthSymbols, healthNames,
                                listener);
                transportAdapter =
                        new SymbolAdapter(context, transportSymbols, transportNames,
                                listener);
            }
            return null;
        }

        /**
         * Runs on the main thread, so the lists can be changed here. A list gets its adapter, and
         * is made visible, only if its view is still reachable and its adapter was built.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isCancelled()) {
                RecyclerView colorsView = colorsRef.get();
                RecyclerView mostUsedView = mostUsedRef.get();
                RecyclerView feelingView = feelingRef.get();
                RecyclerView symbolView = symbolsRef.get();
                RecyclerView transportView = transportRef.get();
                RecyclerView healthView = healthRef.get();
                RecyclerView placeView = placeRef.get();

                if (colorsView != null && colorAdapter!=null) {
                    colorsView.setAdapter(colorAdapter);
                    colorsView.setVisibility(View.VISIBLE);
                }
                if (mostUsedView != null && mostUsedAdapter!=null) {
                    mostUsedView.setAdapter(mostUsedAdapter);
                    mostUsedView.setVisibility(View.VISIBLE);
                }
                if (feelingView != null && feelingAdapter!=null) {
                    feelingView.setAdapter(feelingAdapter);
                    feelingView.setVisibility(View.VISIBLE);
                }
                if (symbolView != null && symbolAdapter!=null) {
                    symbolView.setAdapter(symbolAdapter);
                    symbolView.setVisibility(View.VISIBLE);
                }
                if (transportView != null && transportAdapter!=null) {
                    transportView.setAdapter(transportAdapter);
                    transportView.setVisibility(View.VISIBLE);
                }
                if (healthView != null && healthAdapter!=null) {
                    healthView.setAdapter(healthAdapter);
                    healthView.setVisibility(View.VISIBLE);
                }
                if (placeView != null && placeAdapter!=null) {
                    placeView.setAdapter(placeAdapter);
                    placeView.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Applies the full-screen style before the dialog is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialog);

        // The object from getActivity() must implement DialogCallback; any other host fails here with a
        // ClassCastException naming it.
        try {
            listener = (DialogCallback) getActivity();
        } catch (Exception e) {
            throw new ClassCastException(
                    requireActivity().toString()
                            + " must implement SymbolDialogInteractionListener");
        }
    }

    /**
     * Stores entry names, not ids, under the same "icon" and "color" keys that onCreateView reads
     * back and resolves again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("icon", getResources().getResourceEntryName(iconRes));
        outState.putString("color", getResources().getResourceEntryName(colorRes));
    }

    /**
     * Removes any items already in the menu, so the toolbar shows only the close button.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    /**
     * Returns whatever super returns, even after the home item has dismissed the dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item carries the close icon set in onCreateView. The item is still passed on to super
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            dismiss();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Drops the host reference so later taps or a dismissal do not call back into a detached
     * activity.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Required by DialogCallback; the dialog only sends onClear to its host and does not handle it
     * itself.
     */
    @Override
    public void onClear() {
        //Do nothing
    }

    /**
     * Cancels the loader, releases the preview drawable and removes a refreshRunnable that may
     * still be pending, so nothing touches the views after they are destroyed.
     */
    @Override
    public void onDestroyView() {
        Utils.logDebug("Destroy Symbol Dialog");

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        selectedImage.setImageDrawable(null);
        symbolsList.removeCallbacks(refreshRunnable);
        super.onDestroyView();
    }
}

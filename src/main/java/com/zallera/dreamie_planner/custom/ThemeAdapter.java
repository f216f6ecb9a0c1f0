/*
 * Shows each AppTheme as a row coloured from the theme, with its name, a price label and a preview
 * image. Each bind of a theme other than Light or Dark starts a thread that runs loadImage.
 * loadImage reads the preview from the ThemeBackgrounds cache or downloads it through the Firebase
 * Storage root reference, stores it in theme.background, and signals a Handler on the main looper.
 * The Handler shows the image only if the row still holds that theme. A tap passes the row's theme
 * to the ActionModeCallback, and the check mark follows the static selectedTheme.
 */
package com.zallera.dreamie_planner.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallera.dreamie_planner.R;
import com.zallera.dreamie_planner.data.ActionModeCallback;
import com.zallera.dreamie_planner.data.AppTheme;
import com.zallera.dreamie_planner.data.IconCallback;
import com.zallera.dreamie_planner.data.ThemeBackgrounds;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.List;

/**
 * Shows the available themes with their preview image and price.
 */

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
    private final Context context;
    private final ActionModeCallback themeListener;
    private final List<AppTheme> themes;
    private final ThemeBackgrounds imageCache;
    private final StorageReference storageRef;
    /**
     * Because it is static, one selection is shared by every ThemeAdapter instance.
     * setSelectedTheme does not refresh any rows, so the caller has to notify the adapter for the
     * check mark to move.
     */
    private static String selectedTheme;

    public ThemeAdapter(Context context, List<AppTheme> themes, ActionModeCallback themeListener) {
        this.context = context;
        this.themes = themes;
        this.themeListener = themeListener;
        imageCache = ThemeBackgrounds.getInstance(context);
        storageRef = FirebaseStorage.getInstance().getReference();
    }

    /**
     * Runs on the worker thread started in onBindViewHolder, so decoding the cached file and
     * starting the download stay off the main thread.
     */
    private void loadImage(AppTheme theme, Handler handler) {
        if (imageCache.hasPreviewFile(context, theme.themeName)) {
            try {

                theme.background = imageCache.getPreviewDrawable(context, theme.themeName);

                handler.sendEmptyMessage(0);
            } catch (OutOfMemoryError e) {
                // handleMessage ignores the message code, so after an OutOfMemoryError the spinner
                // is still hidden and whatever theme.background held is shown.
                handler.sendEmptyMessage(1);
            }
        } else {
            IconCallback callback = new IconCallback() {

                @Override
                public void setIcon(Drawable drawable) {
                    theme.background = drawable;
                    handler.sendEmptyMessage(0);
                }

                @Override
                public void clearIcon() {
                    // Clearing background makes the row show no preview rather than one from an
                    // earlier load.
                    theme.background = null;
                    handler.sendEmptyMessage(0);
                }
            };
            imageCache.downloadPreview(context, theme.themeName, storageRef, callback);
        }
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder holder, int position) {

        AppTheme theme = themes.get(position);
        // A load still running for the theme the row showed before finds another theme here.
        holder.itemView.setTag(theme);

        holder.itemView.setBackgroundColor(theme.getBgColor());
        holder.titleView.setText(theme.themeName);
        holder.textContainer.setBackgroundColor(theme.getPrimaryColor());

        holder.titleView.setTextColor(theme.getActionIconColor());
        holder.priceView.setTextColor(theme.getActionIconColor());
        // Light and Dark have no preview: the spinner and the image are hidden and the price is
        // blank.
        if (theme.themeName.equals("Light") || theme.themeName.equals("Dark")) {
            holder.progressBar.setVisibility(View.GONE);
            holder.backgroundView.setVisibility(View.GONE);
            holder.priceView.setText("");

        } else {
            // For the price text, isDark gives label_free, a theme without purchase info shows its
            // label, and a theme with purchase info shows nothing.
            if (theme.isDark()) {
                holder.priceView.setText(context.getResources().getString(R.string.label_free));
            } else if (!theme.hasPurchaseInfo()) {
                holder.priceView.setText(theme.label);
            } else {
                holder.priceView.setText("");
            }

            @SuppressLint("HandlerLeak") Handler handler = new Handler(context.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    // This is an identity check against the tag set at the top of the bind; a
                    // message for a theme the row no longer shows is dropped.
                    if (holder.itemView.getTag() != theme) return;
                    holder.progressBar.setVisibility(View.GONE);
                    holder.backgroundView.setVisibility(View.VISIBLE);
                    holder.backgroundView.setImageDrawable(theme.background);
                }
            };

            // A new thread starts on every bind, even when theme.background is already set, so
            // scrolling back to a row loads its preview again.
            Runnable runnable = () -> loadImage(theme, handler);
            Thread thread = new Thread(runnable);
            thread.start();
        }
        // While selectedTheme is null, equals returns false and no row shows the check.
        if (theme.themeName.equals(selectedTheme)) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThemeViewHolder(LayoutInflater.from(parent.getContext()), parent);
    }

    public void setSelectedTheme(String themeName) {
        selectedTheme = themeName;
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }


    class ThemeViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final ImageView backgroundView;
        final ImageView checkView;
        final ProgressBar progressBar;
        final LinearLayout textContainer;
        final TextView priceView;

        ThemeViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_theme, parent, false));

            titleView = itemView.findViewById(R.id.tv_theme_title);
            backgroundView = itemView.findViewById(R.id.img_theme_bg);
            checkView = itemView.findViewById(R.id.img_theme_check);
            progressBar = itemView.findViewById(R.id.pg_theme_item);
            textContainer = itemView.findViewById(R.id.ly_theme_text);
            priceView = itemView.findViewById(R.id.tv_theme_price);


            itemView.setOnClickListener(view -> onItemClick(view));
        }

        private void onItemClick(View view) {
            int position = getAdapterPosition();
            // The theme is looked up at tap time from the holder's current adapter position.
            themeListener.onAdd(themes.get(position));
        }
    }


}

/*
 * Keeps theme images on the device and fetches missing ones from Firebase Storage under themes/,
 * using the same file name remotely and locally. Previews go to the cache folder and applied
 * backgrounds to the files folder, and moveCacheToFiles moves a downloaded cached image across.
 * Downloads report through IconCallback, and a file that fails or does not decode is deleted, so
 * hasCachedFile stays false for it. The class holds no state, so its single instance only shares
 * these helpers.
 */
package com.zallera.dreamie_planner.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.storage.StorageReference;

import java.io.File;

/**
 * Theme images: previews and backgrounds, downloaded from the storage folder "themes/" into the
 * app's cache (previewed) or files folder (applied themes).
 */
public class ThemeBackgrounds {
    private static final String REMOTE_FOLDER = "themes/";
    private static final String PREVIEW_SUFFIX = "_preview.png";
    /**
     * Created on first use; the context passed to getInstance is not kept.
     */
    private static ThemeBackgrounds instance;

    private ThemeBackgrounds() {
    }

    public static ThemeBackgrounds getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeBackgrounds();
        }
        return instance;
    }

    /**
     * Name ending of background number index; a single-image theme has one background.
     */
    public String getThemeSuffix(byte index, boolean single) {
        // Index 0 gives _bg1.png and index 3 gives _bg4.png; with single set, the result is
        // _bg.png whatever the index.
        return single ? "_bg.png" : "_bg" + (index + 1) + ".png";
    }

    private File getFile(Context context, String name, boolean cache) {
        return new File(cache ? context.getCacheDir() : context.getFilesDir(), name);
    }

    public boolean hasCachedFile(Context context, String name, boolean cache) {
        return getFile(context, name, cache).exists();
    }

    /**
     * @return the image, or null when the file is missing or not an image
     */
    public Drawable getDrawable(Context context, String name, boolean cache) {
        // decodeFile returns null for a missing or undecodable file, and that null is passed on.
        Bitmap bitmap = BitmapFactory.decodeFile(getFile(context, name, cache).getPath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public boolean hasPreviewFile(Context context, String themeName) {
        return hasCachedFile(context, themeName + PREVIEW_SUFFIX, true);
    }

    public Drawable getPreviewDrawable(Context context, String themeName) {
        return getDrawable(context, themeName + PREVIEW_SUFFIX, true);
    }

    public void downloadPreview(Context context, String themeName, StorageReference storageRef, IconCallback callback) {
        downloadTheme(context, themeName + PREVIEW_SUFFIX, storageRef, callback, true);
    }

    /**
     * Stores the file, then hands its image to callback.setIcon; a failed download or a file that
     * is no image is removed and ends in callback.clearIcon.
     */
    public void downloadTheme(Context context, String name, StorageReference storageRef, IconCallback callback,
                              boolean cache) {
        File file = getFile(context, name, cache);
        // The remote path is the local name under themes/, for example a preview of theme ocean is
        // themes/ocean_preview.png; the listeners run on the main thread.
        storageRef.child(REMOTE_FOLDER + name).getFile(file)
                .addOnSuccessListener(snapshot -> {
                    // Decoding the stored file checks that it is an image before the callback gets
                    // it.
                    Drawable drawable = getDrawable(context, name, cache);
                    if (drawable != null) {
                        callback.setIcon(drawable);
                    } else {
                        file.delete();
                        callback.clearIcon();
                    }
                })
                .addOnFailureListener(e -> {
                    Utils.logError(e.getMessage());
                    file.delete();
                    callback.clearIcon();
                });
    }

    public boolean moveCacheToFiles(Context context, String name) {
        // renameTo returns false when the cached file is missing or cannot be moved, and nothing
        // is moved then.
        return getFile(context, name, true).renameTo(getFile(context, name, false));
    }

    public void deleteCache(Context context, String name) {
        getFile(context, name, true).delete();
    }

    /**
     * Removes the backgrounds kept in the files folder for a theme that is not owned.
     */
    public void deleteUnpurchasedThemes(Context context, String themeName) {
        // Tries the four numbered backgrounds, _bg1.png to _bg4.png; a missing file just fails to
        // delete, and a single-image _bg.png is not touched.
        for (byte i = 0; i < 4; i++) {
            getFile(context, themeName + getThemeSuffix(i, false), false).delete();
        }
    }

    public boolean isOffline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline, as does having no active network.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }
}

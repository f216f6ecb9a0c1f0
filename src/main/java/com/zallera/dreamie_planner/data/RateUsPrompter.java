/*
 * Decides off the main thread whether to ask for a rating, then shows the dialog on the thread
 * that scheduled the check. scheduleRateCheck counts notes on a new thread and posts the result in
 * a Message to RateDialogHandler. The handler shows the dialog only when more than 20 notes exist
 * and its context is still reachable; either button records the request as answered and logs the
 * choice.
 */
package com.zallera.dreamie_planner.data;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import com.zallera.dreamie_planner.R;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class RateUsPrompter {

    public void scheduleRateCheck(final Application application, final Context context) {
        // The handler binds to the calling thread's Looper when built, so this must be called on a
        // thread that has one, such as the main thread.
        final RateDialogHandler handler = new RateDialogHandler(context);
        Runnable runnable = () -> {
            NoteRepository repository = new NoteRepository(application);
            Bundle msgData = new Bundle();
            // Strictly more than 20: 21 notes sets true, exactly 20 sets false.
            msgData.putBoolean("isFreqUse", repository.countNotes() > 20);

            Message message = new Message();
            message.setData(msgData);
            handler.sendMessage(message);
        };
        new Thread(runnable).start();
    }

    private static class RateDialogHandler extends Handler {
        /**
         * Held weakly so the pending check does not keep the context alive; once it is collected,
         * no dialog appears.
         */
        private final WeakReference<Context> contextRef;

        RateDialogHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        private void showRateDialog() {
            Context context = contextRef.get();
            if (context != null) {
                AppPreferences pref = AppPreferences.getInstance(context.getApplicationContext());
                AnalyticsLogger logger = AnalyticsLogger.getInstance(context.getApplicationContext());
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                builder.setView(LayoutInflater.from(context).inflate(R.layout.dialog_rate_us, null));
                builder.setPositiveButton(R.string.btn_rate, (dialogInterface, i) -> {
                    pref.setRequestRating();
                    logger.logRateUs(true);

                    try {
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
                    } catch (Exception e) {
                        Utils.logError(e.getMessage());
                    }
                });

                builder.setNegativeButton(R.string.btn_no_thx, (dialogInterface, i) -> {
                    pref.setRequestRating();
                    logger.logRateUs(false);
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle msgData = msg.getData();
            if (msgData.getBoolean("isFreqUse")) {
                showRateDialog();
            }
        }
    }
}

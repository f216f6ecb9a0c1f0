// Stand-in for Firebase Analytics (not served here): keeps and logs the events it is given, and
// drops them while collection is off. Nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<Pair<String, Bundle>> events = new ArrayList<>();
    private boolean enabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * The setting is held in memory only, whereas Firebase Analytics keeps it across app sessions.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!enabled) return;
        Log.d("FirebaseAnalytics", name + " " + params);
        events.add(new Pair<>(name, params));
    }

    /** The events kept so far, oldest first. */
    public synchronized List<Pair<String, Bundle>> getEvents() {
        return new ArrayList<>(events);
    }
}

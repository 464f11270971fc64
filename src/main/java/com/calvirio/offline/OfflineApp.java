/*
 * An Application subclass whose onCreate, on Android 4.4 only, sets the default preference
 * "pref_key_concurrency" to "low" once, then builds a Google Analytics tracker with automatic
 * activity reports.
 */
package com.calvirio.offline;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class OfflineApp extends Application {
    private Tracker tracker;

    private void initTracker() {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        googleAnalytics.enableAutoActivityReports(this);
        tracker = googleAnalytics.newTracker(R.xml.tracker);
        tracker.b(true);
    }

    private void lowerConcurrencyOnKitKat() {
        // The check is an exact match, so other API levels never have the preference changed.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean lowered = prefs.getBoolean("kitkat_concurrency_lowered", false);
            // The flag is set in the same edit, so later launches leave any value the user picks
            // afterwards untouched.
            if (!lowered) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pref_key_concurrency", "low");
                editor.putBoolean("kitkat_concurrency_lowered", true);
                // commit writes synchronously, so both values are stored before tracker setup
                // begins.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lowerConcurrencyOnKitKat();
        initTracker();
    }
}

/*
 * Stand-in for Google Play services analytics, which no registry here serves. It holds only the
 * members that OfflineApp calls, and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void enableAutoActivityReports(Application application) {
    }

    /**
     * configResId is ignored here; the real method loads tracker settings from that XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

/*
 * Stand-in for Google Play services analytics' tracker, which no registry here serves. It holds
 * only the member that OfflineApp calls, under the name it calls, and records nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
    public void b(boolean enabled) {
    }
}

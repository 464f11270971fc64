/*
 * Prints what the app shows at launch. It resolves the launcher activity from the package manager
 * rather than naming it, starts it after AppTasks.hold and runs its tasks. It then writes the
 * application class, the activity class and the visible screen content to standard output. print
 * walks the view tree depth first and skips any view that is not VISIBLE, together with its
 * children.
 */
package com.calvirio.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): the host creates OfflineApp, then opens the manifest's launcher
 * activity; this prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTasks.hold();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest decides the class; asSubclass fails if that component is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        AppTasks.runAll();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text prints its text; an empty TextView is not a ViewGroup, so it
        // reaches the id case below.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        } else if (view.getId() != View.NO_ID) {
            // Views without text or children print only when they carry an id, as their class and
            // resource entry name.
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + view.getResources().getResourceEntryName(view.getId()));
        }
    }
}

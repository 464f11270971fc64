/*
 * Checks the first screen of a fresh start: the application is OfflineApp, and the item list,
 * titled "Items", shows its empty view and add button with the progress bar gone.
 */
package com.calvirio.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calvirio.offline.activities.ItemListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsOnTheEmptyItemList() {
        AppTasks.hold();
        ItemListActivity activity = Robolectric.setupActivity(ItemListActivity.class);
        // runAll comes before the checks because the progress bar is only expected gone once the
        // list's loading task has ended.
        AppTasks.runAll();

        assertTrue(RuntimeEnvironment.getApplication() instanceof OfflineApp);
        assertEquals("Items", activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.activity_item_list_empty_view).getVisibility());
        assertEquals(View.GONE,
                activity.findViewById(R.id.activity_item_list_progressbar).getVisibility());
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.activity_item_list_add_btn).getVisibility());
    }
}

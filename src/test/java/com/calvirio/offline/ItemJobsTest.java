/*
 * Drives the item screens under Robolectric: the list with its rows and broadcasts, and the edit
 * form reached by the add button, a share intent or a long press. It also covers removal from the
 * form's menu, and checks each result in the database through ItemMapper. Each test calls
 * AppTasks.hold first so the activities' AsyncTasks wait until runAll, which must follow every
 * setup or click whose result is checked. storeItem, row and text are package-visible, so
 * DownloadJobsTest reuses them.
 */
package com.calvirio.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvirio.offline.activities.EditItemActivity;
import com.calvirio.offline.activities.ItemListActivity;
import com.calvirio.offline.domain.Item;
import com.calvirio.offline.domain.Page;
import com.calvirio.offline.persistance.ItemMapper;
import com.calvirio.offline.persistance.PageMapper;
import com.calvirio.offline.utils.PageFilesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * Jobs on items: list, add, share a link in, edit and remove, through the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {
    private Context mApp;
    private ItemMapper mItemMapper;

    @Before
    public void setUp() {
        AppTasks.hold();
        mApp = RuntimeEnvironment.getApplication();
        mItemMapper = new ItemMapper(mApp);
    }

    /**
     * Inserts through a fresh mapper; insert gives the item its id, which later lookups and
     * intents rely on.
     */
    static Item storeItem(Context context, String url, String title) {
        Item item = new Item();
        item.setUrl(url);
        item.setTitle(title);
        new ItemMapper(context).insert(item);
        return item;
    }

    static View row(ItemListActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.activity_item_list_items_view);
        // The list has no children until it is measured and laid out, here at a fixed 480 by 800;
        // getChildAt then indexes only the rows this layout built.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private ActivityController<ItemListActivity> openList() {
        ActivityController<ItemListActivity> controller =
                Robolectric.buildActivity(ItemListActivity.class).setup();
        AppTasks.runAll();
        return controller;
    }

    private EditItemActivity openStarted(Activity from) {
        // Takes the next activity the source asked to start; asserting its class catches a click
        // that opened a different screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(EditItemActivity.class.getName(), intent.getComponent().getClassName());
        EditItemActivity edit = Robolectric.buildActivity(EditItemActivity.class, intent).setup().get();
        AppTasks.runAll();
        return edit;
    }

    private void save(EditItemActivity edit) {
        // runAll follows the click so the save's task ends before any toast, finish or stored
        // value is checked.
        edit.findViewById(R.id.activity_edit_item_save_btn).performClick();
        AppTasks.runAll();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static Spinner spinner(Activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    @Test
    public void listShowsItemsNewestFirstAndFollowsBroadcasts() {
        storeItem(mApp, "http://old.test/a", "Old");
        // Stored after "Old", and the list is expected to put it first.
        Item downloading = storeItem(mApp, "http://new.test/b?c=d", "New");
        // Status 1 with 1 of 4 pages done: its row should read "1/4 done" with the progress bar
        // and cancel button showing and the download button gone.
        downloading.setStatus(1);
        downloading.setTotalPagesCount(4);
        downloading.setDonePagesCount(1);
        mItemMapper.update(downloading);

        ItemListActivity list = openList().get();

        View first = row(list, 0);
        assertEquals("New", text(first, R.id.view_list_item_title));
        assertEquals("new.test", text(first, R.id.view_list_item_site));
        assertEquals("1/4 done", text(first, R.id.view_list_item_count));
        assertEquals(View.VISIBLE, first.findViewById(R.id.view_list_item_progressbar).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.view_list_item_cancel_btn).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.view_list_item_download_btn).getVisibility());
        View second = row(list, 1);
        assertEquals("Old", text(second, R.id.view_list_item_title));
        // A status-0 item with no pages shows the page-count form rather than the done fraction.
        assertEquals("0 web pages", text(second, R.id.view_list_item_count));
        assertEquals(View.VISIBLE, second.findViewById(R.id.view_list_item_download_btn).getVisibility());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mApp);
        // A counts broadcast for the item's id URI updates its row to "3/5 done" without reloading
        // the list; idling the main looper delivers it.
        broadcasts.sendBroadcast(new Intent("broadcast_item_pages_count_changed")
                .setData(downloading.getIDAsUri())
                .putExtra("extra_item_total_pages_count", 5)
                .putExtra("extra_item_done_pages_count", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3/5 done", text(row(list, 0), R.id.view_list_item_count));

        // Status 2 switches the row to the finished form, which shows the done count of 3 from the
        // earlier broadcast as "3 web pages" and brings back the download button.
        broadcasts.sendBroadcast(new Intent("broadcast_item_status_changed")
                .setData(downloading.getIDAsUri()).putExtra("extra_item_status", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 web pages", text(row(list, 0), R.id.view_list_item_count));
        assertEquals(View.VISIBLE,
                row(list, 0).findViewById(R.id.view_list_item_download_btn).getVisibility());
    }

    @Test
    public void addButtonOpensTheFormAndSaveInsertsTheItem() {
        ActivityController<ItemListActivity> controller = openList();
        controller.get().findViewById(R.id.activity_item_list_add_btn).performClick();
        EditItemActivity edit = openStarted(controller.get());

        // An empty URL and an unparseable one get the same toast; the form stays open and nothing
        // is inserted.
        field(edit, R.id.activity_edit_item_url).setText("");
        save(edit);
        assertEquals("Url is not valid!", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        field(edit, R.id.activity_edit_item_url).setText("not a url");
        save(edit);
        assertEquals("Url is not valid!", ShadowToast.getTextOfLatestToast());
        assertTrue(mItemMapper.findAll(null, null, null, null).isEmpty());

        field(edit, R.id.activity_edit_item_url).setText("http://site.test/");
        field(edit, R.id.activity_edit_item_title).setText("Site");
        ((CheckBox) edit.findViewById(R.id.activity_edit_item_include_images)).setChecked(false);
        // Spinner position 2 is stored as depth 2, while position 0 of the links spinner stores
        // 10: each spinner holds its own value list, so a position is not the stored number.
        spinner(edit, R.id.activity_edit_item_spinner_max_link_depth).setSelection(2);
        spinner(edit, R.id.activity_edit_item_spinner_max_links_per_page).setSelection(0);
        save(edit);

        assertEquals("Item saved", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        ArrayList<Item> items = mItemMapper.findAll(null, null, null, null);
        assertEquals(1, items.size());
        Item item = items.get(0);
        assertEquals("http://site.test/", item.getUrl());
        assertEquals("Site", item.getTitle());
        assertFalse(item.getIncludeImages());
        assertEquals(2, item.getMaxLinkDepth());
        assertEquals(10, item.getMaxLinksPerPage());
        // A new item starts at status 0 with a positive creation time set by the save.
        assertEquals(0, item.getStatus());
        assertTrue(item.getCreatedAt() > 0);

        // Pausing and resuming makes the list load again, so the new item shows without reopening
        // the screen.
        controller.pause().resume();
        AppTasks.runAll();
        assertEquals("Site", text(row(controller.get(), 0), R.id.view_list_item_title));
    }

    @Test
    public void sharedLinkOpensTheFilledForm() {
        // Resolving this plain-text share with URL and title first checks that it reaches the edit
        // form.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://shared.test/page")
                .putExtra(Intent.EXTRA_TITLE, "Shared");
        ResolveInfo target = mApp.getPackageManager()
                .resolveActivity(share, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(EditItemActivity.class.getName(), target.activityInfo.name);

        EditItemActivity edit = Robolectric.buildActivity(EditItemActivity.class, share).setup().get();
        assertEquals("http://shared.test/page", field(edit, R.id.activity_edit_item_url).getText().toString());
        assertEquals("Shared", field(edit, R.id.activity_edit_item_title).getText().toString());
        // Defaults for a shared link are "1" for depth and "50" links per page; the spinner
        // entries are strings.
        assertEquals("1", spinner(edit, R.id.activity_edit_item_spinner_max_link_depth).getSelectedItem());
        assertEquals("50", spinner(edit, R.id.activity_edit_item_spinner_max_links_per_page).getSelectedItem());
        save(edit);

        Item item = mItemMapper.findAll(null, null, null, null).get(0);
        assertEquals("http://shared.test/page", item.getUrl());
        assertEquals("Shared", item.getTitle());
    }

    @Test
    public void longPressOpensTheItemAndSaveUpdatesIt() {
        Item stored = storeItem(mApp, "http://site.test/", "Before");
        // 25 is stored so the form has to preselect that exact entry rather than a default.
        stored.setMaxLinksPerPage(25);
        mItemMapper.update(stored);
        ItemListActivity list = openList().get();
        ListView listView = (ListView) list.findViewById(R.id.activity_item_list_items_view);
        // Calls the long-click listener directly with position 0 and id 0, as a press on the first
        // row would.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row(list, 0), 0, 0);
        EditItemActivity edit = openStarted(list);

        assertEquals("Before", field(edit, R.id.activity_edit_item_title).getText().toString());
        assertEquals("1", spinner(edit, R.id.activity_edit_item_spinner_max_link_depth).getSelectedItem());
        assertEquals("25", spinner(edit, R.id.activity_edit_item_spinner_max_links_per_page).getSelectedItem());
        field(edit, R.id.activity_edit_item_title).setText("After");
        spinner(edit, R.id.activity_edit_item_spinner_max_link_depth).setSelection(3);
        save(edit);

        assertTrue(edit.isFinishing());
        ArrayList<Item> items = mItemMapper.findAll(null, null, null, null);
        assertEquals(1, items.size());
        assertEquals("After", items.get(0).getTitle());
        assertEquals(3, items.get(0).getMaxLinkDepth());
        // The update keeps the original creation time; only the fields edited in the form change.
        assertEquals(stored.getCreatedAt(), items.get(0).getCreatedAt());
    }

    @Test
    public void removeDeletesTheItemItsPagesAndFiles() throws Exception {
        Item item = storeItem(mApp, "http://site.test/", "Site");
        PageMapper pageMapper = new PageMapper(mApp);
        PageFilesManager files = new PageFilesManager(mApp);
        // Makes the item's directory and two page files by hand, so removal can be checked on disk
        // without a download.
        files.getItemDir(item.getID()).mkdirs();
        for (String url : new String[]{"http://site.test/", "http://site.test/a"}) {
            Page page = new Page();
            page.setItemID(item.getID());
            page.setUrl(url);
            page.setStatus(2);
            pageMapper.insert(page);
            assertTrue(files.getPageFile(item.getID(), page.getID()).createNewFile());
        }

        Intent intent = new Intent(mApp, EditItemActivity.class).putExtra("extra_item_id", item.getID());
        EditItemActivity edit = Robolectric.buildActivity(EditItemActivity.class, intent).setup().get();
        AppTasks.runAll();
        // runAll lets the removal's task finish before anything is checked.
        shadowOf(edit).clickMenuItem(R.id.action_remove);
        AppTasks.runAll();

        assertTrue(edit.isFinishing());
        assertNull(mItemMapper.find(item.getID()));
        assertTrue(pageMapper.findAll(null, null, null, null).isEmpty());
        // Removal takes away the item row, every page row and the item's directory with its files.
        assertFalse(files.getItemDir(item.getID()).exists());

        // A form opened without an item id also finishes when remove is chosen.
        EditItemActivity fresh = Robolectric.setupActivity(EditItemActivity.class);
        shadowOf(fresh).clickMenuItem(R.id.action_remove);
        assertTrue(fresh.isFinishing());
    }
}

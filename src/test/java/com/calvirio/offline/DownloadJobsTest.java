/*
 * Exercises the download service and the reader end to end under Robolectric. Each test stores an
 * item and starts the service with a download intent. It then pumps the main looper until the
 * service stops itself or posts a failure notification, and checks the page rows, saved files,
 * counts and status. RendererShadow stands in for page loading: the links map set in setUp decides
 * which pages the crawl finds, and the failing and hanging sets decide which loads error or never
 * finish. AppTasks.hold must run before any activity starts, and tearDown clears the shadow's
 * static state so it does not carry into the next test.
 */
package com.calvirio.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.calvirio.offline.activities.ItemActivity;
import com.calvirio.offline.activities.ItemListActivity;
import com.calvirio.offline.domain.Item;
import com.calvirio.offline.domain.Page;
import com.calvirio.offline.persistance.ItemMapper;
import com.calvirio.offline.persistance.PageMapper;
import com.calvirio.offline.services.ItemDownloadService;
import com.calvirio.offline.utils.PageFilesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Download, cancel, dismiss and read: the app's list, service and reader, with the test shadow
 * in the WebView renderer's place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RendererShadow.class)
public class DownloadJobsTest {
    /**
     * Start URL of every stored item; the links map keys pages by this prefix, so "a" to "d"
     * become full page URLs such as SITE + "a".
     */
    private static final String SITE = "http://site.test/";

    private Context mApp;
    private ItemMapper mItemMapper;
    private PageMapper mPageMapper;
    /**
     * Built on the first delivered start intent and reused after it, so a second command in one
     * test reaches the same service instance; tearDown destroys it.
     */
    private ServiceController<ItemDownloadService> mService;

    @Before
    public void setUp() {
        AppTasks.hold();
        mApp = RuntimeEnvironment.getApplication();
        mItemMapper = new ItemMapper(mApp);
        mPageMapper = new PageMapper(mApp);
        // The start page links to a, b and c, and page a links to d. With depth 1 and two links
        // per page, the first test expects the start page, a and b; d lies one level deeper.
        RendererShadow.sLinks.put(SITE, Arrays.asList(SITE + "a", SITE + "b", SITE + "c"));
        RendererShadow.sLinks.put(SITE + "a", Arrays.asList(SITE + "d"));
    }

    @After
    public void tearDown() {
        RendererShadow.sLinks.clear();
        RendererShadow.sFailing.clear();
        RendererShadow.sHanging.clear();
        RendererShadow.sLastView = null;
        // Null when the test never delivered a start command, as in readerOfAnUnknownItemCloses.
        if (mService != null) {
            mService.destroy();
        }
    }

    /**
     * download passes only the item's id URI, so the crawl limits are written back with update
     * rather than left on the in-memory object.
     */
    private Item storeItem(int depth, int linksPerPage) {
        Item item = ItemJobsTest.storeItem(mApp, SITE, "Site");
        item.setMaxLinkDepth(depth);
        item.setMaxLinksPerPage(linksPerPage);
        mItemMapper.update(item);
        return item;
    }

    /** Hands the service the intent the app started last, as Android would. */
    private void deliverStartedService() {
        // Robolectric only records startService calls, so the service sees a command only when
        // this takes the recorded intent and delivers it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (mService == null) {
            mService = Robolectric.buildService(ItemDownloadService.class, intent).create();
        }
        mService.withIntent(intent).startCommand(0, 1);
    }

    /** Lets the service's worker and the main thread run until done holds, within a bound. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Caps the wait at 600 rounds of 100 ms simulated time, so a stuck job fails the assert
        // below instead of hanging; the short real sleep lets the service's worker post before the
        // next idle.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
        }
        // Checked once more after the loop so a wait that ran out of rounds fails here.
        assertTrue(done.getAsBoolean());
    }

    private boolean stopped() {
        // True once the service called stopSelf; the tests take it as the sign that the job ended.
        return shadowOf(mService.get()).isStoppedBySelf();
    }

    private Notification failure(Item item) {
        NotificationManager manager =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failure notification is found by the item's id as tag and id 2; null means none is
        // showing, which the retry test uses to see it removed.
        return shadowOf(manager).getNotification(String.valueOf(item.getID()), 2);
    }

    private void download(Item item) {
        // Builds the download intent directly, skipping the list screen, and delivers it at once.
        mApp.startService(new Intent(mApp, ItemDownloadService.class)
                .setAction("action_download").setData(item.getIDAsUri()));
        deliverStartedService();
    }

    private ArrayList<Page> pages(Item item) {
        // Pages are ordered by id; the first test shows that index 0 is then the start page.
        return mPageMapper.findAll(null, "item_id = ?", new String[]{String.valueOf(item.getID())}, "id");
    }

    private int savedFiles(Item item) {
        // File.list returns null when the item's directory does not exist, counted here as zero
        // files.
        String[] files = new PageFilesManager(mApp).getItemDir(item.getID()).list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void downloadButtonSavesThePagesToTheItemsDepthAndLinks() throws Exception {
        // Depth 1 and two links per page: the start page plus its first two links.
        Item item = storeItem(1, 2);
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        AppTasks.runAll();
        // The row's download button works through the list's AsyncTask, so runAll lets it finish
        // before the status is read.
        ItemJobsTest.row(list, 0).findViewById(R.id.view_list_item_download_btn).performClick();
        AppTasks.runAll();
        // The item is already at status 1 here, before the service has received the started intent
        // below.
        assertEquals(1, mItemMapper.find(item.getID()).getStatus());
        deliverStartedService();
        runUntil(this::stopped);

        ArrayList<Page> pages = pages(item);
        assertEquals(3, pages.size());
        PageFilesManager files = new PageFilesManager(mApp);
        for (int i = 0; i < 3; i++) {
            Page page = pages.get(i);
            // Expected URL by index: 0 is SITE, 1 is SITE + "a", 2 is SITE + "b", taken from "ab"
            // at i - 1.
            assertEquals(i == 0 ? SITE : SITE + "ab".charAt(i - 1), page.getUrl());
            // Each page row is expected at status 2 and to have its saved file on disk.
            assertEquals(2, page.getStatus());
            assertTrue(files.getPageFile(item.getID(), page.getID()).isFile());
        }
        Item stored = mItemMapper.find(item.getID());
        assertEquals(2, stored.getStatus());
        assertEquals(3, stored.getTotalPagesCount());
        assertEquals(3, stored.getDonePagesCount());
        // Idling delivers the service's broadcasts to the open list, whose row then reads the
        // finished form "3 web pages".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 web pages",
                ItemJobsTest.text(ItemJobsTest.row(list, 0), R.id.view_list_item_count));
    }

    @Test
    public void startPageWithoutLinksEndsTheCrawl() throws Exception {
        // With no links for any page, even depth 2 yields only the start page, and the item still
        // ends at status 2.
        RendererShadow.sLinks.clear();
        Item item = storeItem(2, 50);
        download(item);
        runUntil(this::stopped);

        assertEquals(1, pages(item).size());
        assertEquals(2, mItemMapper.find(item.getID()).getStatus());
    }

    @Test
    public void failedLinkFailsTheItemAndADownloadAgainKeepsSavedPages() throws Exception {
        // Only b fails, so the start page and a are saved and b keeps its row without a file: 3
        // pages, 2 files.
        RendererShadow.sFailing.add(SITE + "b");
        Item item = storeItem(1, 2);
        download(item);
        runUntil(() -> failure(item) != null);

        assertEquals(3, mItemMapper.find(item.getID()).getStatus());
        assertEquals("Failed to download some of the links",
                failure(item).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A failed job does not stop the service, which is why runUntil waits on the notification
        // here.
        assertFalse(stopped());
        assertEquals(3, pages(item).size());
        assertEquals(2, savedFiles(item));

        // sFailing still holds b, yet the second run ends at status 2 with no new rows, no new
        // files and no failure notification.
        download(item);
        runUntil(this::stopped);
        assertEquals(2, mItemMapper.find(item.getID()).getStatus());
        assertEquals(3, pages(item).size());
        assertEquals(2, savedFiles(item));
        assertNull(failure(item));
    }

    @Test
    public void cancelButtonStopsTheJobAtTheNextProgress() throws Exception {
        // The start page never finishes loading on its own, so the job stays mid-load until the
        // test fires progress by hand.
        RendererShadow.sHanging.add(SITE);
        Item item = storeItem(1, 2);
        // Stored at status 1 so the list row shows its cancel button.
        item.setStatus(1);
        mItemMapper.update(item);
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        AppTasks.runAll();
        download(item);
        // Waits for the service's WebView to begin the hanging load; that view is the one driven
        // below.
        runUntil(() -> RendererShadow.sLastView != null);
        WebView loading = RendererShadow.sLastView;

        View cancel = ItemJobsTest.row(list, 0).findViewById(R.id.view_list_item_cancel_btn);
        // The click sets the item to status 3 at once and records another service intent, which is
        // delivered below.
        cancel.performClick();
        AppTasks.runAll();
        assertEquals(3, mItemMapper.find(item.getID()).getStatus());
        deliverStartedService();
        // Progress on the stalled load is where the job notices the cancel; only after it does the
        // canceled notification appear.
        shadowOf(loading).getWebChromeClient().onProgressChanged(loading, 40);
        runUntil(() -> failure(item) != null);

        assertEquals(3, mItemMapper.find(item.getID()).getStatus());
        assertEquals("Item download canceled",
                failure(item).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void dismissingTheFailureForgetsTheJob() throws Exception {
        RendererShadow.sFailing.add(SITE);
        Item item = storeItem(1, 2);
        download(item);
        runUntil(() -> failure(item) != null);

        // Sends the notification's delete intent back as a start command, as swiping it away
        // would; the check is that the service then stops itself.
        mApp.startService(shadowOf(failure(item).deleteIntent).getSavedIntent());
        deliverStartedService();
        runUntil(this::stopped);
    }

    @Test
    public void readerLoadsSavedCopiesAndTheNetworkOtherwise() throws Exception {
        Item item = storeItem(1, 2);
        download(item);
        runUntil(this::stopped);
        ArrayList<Page> pages = pages(item);
        PageFilesManager files = new PageFilesManager(mApp);
        // File URIs of the start page and of a, the first linked page, which the reader is
        // expected to load.
        String start = Uri.fromFile(files.getPageFile(item.getID(), pages.get(0).getID())).toString();
        String linked = Uri.fromFile(files.getPageFile(item.getID(), pages.get(1).getID())).toString();

        Intent open = new Intent(mApp, ItemActivity.class).putExtra("extra_item_id", item.getID());
        ItemActivity reader = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
        AppTasks.runAll();
        WebView view = (WebView) reader.findViewById(R.id.activity_item_offline_web_view);
        assertEquals(start, shadowOf(view).getLastLoadedUrl());

        // Returns true: the reader loads a's saved file in place of the network URL.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, SITE + "a"));
        assertEquals(linked, shadowOf(view).getLastLoadedUrl());
        // Up navigation returns to the start page's saved file.
        shadowOf(reader).clickMenuItem(android.R.id.home);
        assertEquals(start, shadowOf(view).getLastLoadedUrl());

        // c was not saved, since two links per page keep only a and b, so with a network present
        // the reader loads the plain URL.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, SITE + "c");
        assertEquals(SITE + "c", shadowOf(view).getLastLoadedUrl());
        ConnectivityManager connectivity =
                (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request for d, which was never saved, ends in a toast and
        // the view stays on c.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, SITE + "d");
        assertEquals("Not available offline", ShadowToast.getTextOfLatestToast());
        assertEquals(SITE + "c", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void readerOfAnUnknownItemCloses() {
        // No item is stored in this test, so id 42 matches nothing.
        Intent open = new Intent(mApp, ItemActivity.class).putExtra("extra_item_id", 42L);
        ItemActivity reader = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
        AppTasks.runAll();

        assertEquals("Can't find item!", ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());
    }
}

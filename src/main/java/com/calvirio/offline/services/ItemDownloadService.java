/*
 * Runs a foreground service that downloads items for offline reading. Each intent names an item
 * through the authority of its data URI. A download request creates or reuses a job and queues it
 * on a single-thread executor. Each job clears the item's old pages and then crawls depth-first
 * from the item's URL: it posts every page load to the main thread, blocks until the load task
 * signals completion, and then follows that page's links. Progress and status go out as local
 * broadcasts. A failed or canceled item keeps its job and shows a notification, and the service
 * stops itself once no job is pending and none is kept.
 */
package com.calvirio.offline.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.calvirio.offline.R;
import com.calvirio.offline.domain.Item;
import com.calvirio.offline.domain.Page;
import com.calvirio.offline.persistance.ItemMapper;
import com.calvirio.offline.persistance.PageMapper;
import com.calvirio.offline.persistance.Schema;
import com.calvirio.offline.utils.Const;
import com.calvirio.offline.utils.IOUtils;
import com.calvirio.offline.utils.PageFilesManager;
import com.calvirio.offline.views.BaseWebView;
import com.calvirio.offline.views.WorkerWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ItemDownloadService extends Service{

    /**
     * These are the actions handleIntent understands; each intent must carry the item id as the
     * authority of its data URI.
     */
    public static final String ACTION_DOWNLOAD = "action_download";
    public static final String ACTION_CANCEL_DOWNLOAD = "action_cancel_download";
    public static final String ACTION_DISMISS_DOWNLOAD = "action_dismiss_download";

    private static final String TAG = "ItemDownloadService";

    /**
     * With one thread, queued jobs run strictly one after another, and only one page load is in
     * flight at a time.
     */
    private static final int NUM_OF_THREADS = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;
    private static final int NOTIFICATION_ID = 2;

    /**
     * Successful jobs are removed in notifyJobDone. Failed or canceled jobs stay here so a new
     * download request can rerun them, or the failure notification's dismiss intent can remove
     * them.
     */
    private ArrayList<ItemDownloadJob> mJobsList = new ArrayList<>();
    private LocalBroadcastManager mLocalBroadcastManager;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ThreadPoolExecutor mExecutor;
    /**
     * Counts jobs handed to the executor and not yet finished; it is changed under
     * synchronized(this). Together with an empty mJobsList, a count of zero decides when the
     * service stops.
     */
    private int mPendingJobs = 0;

    //region lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Core and maximum pool size are both one and the queue is unbounded, so extra jobs wait
        // instead of being rejected.
        mExecutor = new ThreadPoolExecutor(NUM_OF_THREADS, NUM_OF_THREADS,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, new LinkedBlockingQueue<Runnable>());
        // The notification id must be non-zero for startForeground; it differs from
        // NOTIFICATION_ID so the per-item failure notifications never replace this one.
        startForeground(FOREGROUND_NOTIFICATION_ID, getServiceNotification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_NOT_STICKY means a killed service is not recreated unless intents are pending, so
        // handleIntent is never called with a null intent after a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "service is stopping");
        stopForeground(true);
        mExecutor.shutdown();
        super.onDestroy();
    }
    //endregion

    private void handleIntent(Intent intent){
        // The id is parsed from the URI authority, so a data URI whose authority is "42" selects
        // item 42; a non-numeric authority makes Long.valueOf throw NumberFormatException.
        Uri itemUri = intent.getData();
        long itemId = Long.valueOf(itemUri.getAuthority());
        if(intent.getAction().equals(ACTION_DOWNLOAD)){
            // An existing job is rerun only after it has finished. A request for a job that is
            // still queued or running is ignored, so one item's job is never in the executor queue
            // twice.
            ItemDownloadJob job = findJob(itemId);
            if(job != null){
                if(job.isDone()){
                    // reset leaves mOldPagesDeleted set, so a rerun keeps the pages stored earlier
                    // and skips those already marked done.
                    job.reset();
                    Log.i(TAG, "re-downloading item (id: " + itemId + " )");
                    execJob(job);
                }
            }
            else {
                job = new ItemDownloadJob(itemId);
                mJobsList.add(job);
                Log.i(TAG, "downloading item (id: " + itemId + " )");
                execJob(job);
            }
        }
        else if(intent.getAction().equals(ACTION_CANCEL_DOWNLOAD)){
            cancelJob(itemId);
        }
        else if(intent.getAction().equals(ACTION_DISMISS_DOWNLOAD)){
            dismissJob(itemId);
        }
    }

    /**
     * Clears any earlier failure notification for this item, which is tagged with the item id. The
     * job is then counted as pending before it is queued, so the decrement in notifyJobDone always
     * has a matching increment.
     */
    private void execJob(ItemDownloadJob job){
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(String.valueOf(job.getID()), NOTIFICATION_ID);
        synchronized (this){
            ++mPendingJobs;
        }
        mExecutor.execute(job);
    }

    /**
     * Builds the notification that startForeground shows for the service's whole lifetime.
     */
    private Notification getServiceNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Downloading items");

        return builder.build();
    }

    /**
     * Runs when a failure notification is swiped away. Only finished jobs are removed, and the
     * service stops if that left nothing pending or kept.
     */
    private void dismissJob(long id){
        ItemDownloadJob job = findJob(id);
        if(job != null && job.isDone()){
            mJobsList.remove(job);
            if(mPendingJobs == 0 && mJobsList.size() == 0){
                stopSelf();
            }
        }
        else{
            Log.i(TAG, "dismiss: can't find job");
        }
    }

    /**
     * Only sets the job's flag. The running job notices it at its next processPage call or the
     * next WebView progress callback, so a page already saving may still finish.
     */
    private void cancelJob(long id){
        ItemDownloadJob job = findJob(id);
        if(job != null && !job.isCanceled()){
            job.cancel();
        }
        else{
            Log.i(TAG, "cancel: can't find job");
        }
    }

    /**
     * Posted tasks run on the main looper, the thread WebView requires.
     */
    private void runOnMainThread(Runnable task){
        mMainHandler.post(task);
    }

    /**
     * Called on the executor thread at the end of every job run. A successful item drops its job
     * and its notification. A failed or canceled item keeps its job and gets a notification tagged
     * with the item id; deleting that notification sends ACTION_DISMISS_DOWNLOAD back to this
     * service.
     */
    private void notifyJobDone(ItemDownloadJob job){
        long id = job.getID();
        Item item = job.getItem();
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(item.getStatus() == Const.STATUS_DONE){
            Log.i(TAG, "item done?!");
            mJobsList.remove(job);
            manager.cancel(String.valueOf(id), NOTIFICATION_ID);
        }
        else{
            Log.i(TAG, "item failed (id: " + String.valueOf(id) + " )");
            Intent deleteIntent = new Intent(this, getClass());
            deleteIntent.setAction(ACTION_DISMISS_DOWNLOAD);
            deleteIntent.setData(new Uri.Builder().scheme(Const.ITEM_SCHEME).authority(String.valueOf(id)).build());
            // PendingIntents with different data URIs are distinct, so each item gets its own
            // dismiss intent; FLAG_CANCEL_CURRENT replaces an earlier one for the same item.
            PendingIntent pendingDeleteIntent =
                    PendingIntent.getService(this, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder notifBuilder =  new NotificationCompat.Builder(this);
            notifBuilder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(job.getItem().getUrl())
                    .setProgress(0,0,false)
                    .setDeleteIntent(pendingDeleteIntent);
            String failureMsg;
            if(job.isCanceled()){
                failureMsg = "Item download canceled";
                notifBuilder.setContentText(failureMsg).setTicker(failureMsg);
            } else{
                failureMsg = "Failed to download some of the links";
                notifBuilder.setContentText(failureMsg).setTicker("Failed to download item");
            }
            manager.notify(String.valueOf(id), NOTIFICATION_ID, notifBuilder.build());
        }

        sendItemStatusChangedBroadcast(item);

        // The decrement and the stop check share execJob's lock. A kept failed job also blocks
        // stopping, so the service stays alive while its notification can still be dismissed.
        synchronized (this){
            --mPendingJobs;
            if(mPendingJobs == 0 && mJobsList.size() == 0){
                stopSelf();
            }
        }
    }

    /**
     * Linear search by item id; returns null when the item has no job.
     */
    private ItemDownloadJob findJob(long id){
        for (ItemDownloadJob job : mJobsList) {
            if (job.getID() == id) {
                return job;
            }
        }
        return null;
    }

    /**
     * Local broadcasts stay inside the app; listeners match the item by the intent's data URI and
     * read the status extra.
     */
    private void sendItemStatusChangedBroadcast(Item item){
        Intent intent = new Intent();
        intent.setData(item.getIDAsUri());
        intent.setAction(Const.BROADCAST_ITEM_STATUS_CHANGED);
        intent.putExtra(Const.EXTRA_ITEM_STATUS, item.getStatus());
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends both page counters together so listeners can show progress such as 3 of 7 pages done.
     */
    private void sendItemPageCountChangeBroadcast(Item item){
        Intent intent = new Intent();
        intent.setData(item.getIDAsUri());
        intent.setAction(Const.BROADCAST_ITEM_PAGES_COUNT_CHANGED);
        intent.putExtra(Const.EXTRA_ITEM_TOTAL_PAGES_COUNT, item.getTotalPagesCount());
        intent.putExtra(Const.EXTRA_ITEM_DONE_PAGES_COUNT, item.getDonePagesCount());
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * One item's download, run on the executor thread. For each page it hands a WebPageLoadTask to
     * the main thread and blocks on that task's monitor until markDone wakes it, then continues
     * the crawl.
     */
    private class ItemDownloadJob implements Runnable{

        private ItemMapper mItemMapper;
        private PageMapper mPageMapper;
        private Item mItem;
        private long mID;
        private boolean mDone = false;
        private boolean mCanceled = false;
        /**
         * Set once the first run has deleted the item's stored pages; reset leaves it set, so
         * reruns keep those pages.
         */
        private boolean mOldPagesDeleted = false;
        /**
         * Set when any page can't be created or fetched, which ends the whole item in
         * STATUS_ERROR.
         */
        private boolean mPageFailed = false;
        private PageFilesManager mPageFilesManager;

        public ItemDownloadJob(long id){
            mID = id;
            mPageFilesManager = new PageFilesManager(ItemDownloadService.this);
            mItemMapper = new ItemMapper(ItemDownloadService.this);
            mPageMapper = new PageMapper(ItemDownloadService.this);
        }

        @Override
        public void run() {
            // The item is reread on every run. If it is missing, all work is skipped but the job
            // is still marked done and reported.
            mItem = mItemMapper.find(mID);
            if(mItem != null){
                mItem.setStatus(Const.STATUS_STARTED);
                if(!mOldPagesDeleted){
                    // Deletes every stored page row of this item. The counters are then zeroed and
                    // broadcast so listeners show the fresh start.
                    ArrayList<Page> oldPages =
                            mPageMapper.findAll(null, Schema.Page.COL_ITEM_ID + " = " + " ? ",
                                    new String[]{String.valueOf(mItem.getID())}, null);
                    mPageMapper.deleteAll(oldPages);
                    mOldPagesDeleted = true;
                    mItem.setTotalPagesCount(0);
                    mItem.setDonePagesCount(0);
                    sendItemPageCountChangeBroadcast(mItem);
                }
                File itemDir = mPageFilesManager.getItemDir(mItem.getID());
                // mkdirs returns false when the directory already exists, and isDirectory covers
                // that case; only a directory that can't be created skips the crawl.
                if(itemDir.mkdirs() || itemDir.isDirectory()){
                    processPage(mItem.getUrl(), mItem.getMaxLinkDepth());
                }
                else{
                    Log.i(TAG, "failed to create dir: " + itemDir.getAbsolutePath());
                    mItem.setStatus(Const.STATUS_ERROR);
                }
                // One failed page or a cancel marks the whole item as an error, even if other
                // pages were saved.
                if(!mPageFailed && !mCanceled){
                    mItem.setStatus(Const.STATUS_DONE);
                }
                else{
                    mItem.setStatus(Const.STATUS_ERROR);
                }
                mItemMapper.update(mItem);
                sendItemStatusChangedBroadcast(mItem);
            }
            // Setting mDone before notifyJobDone lets handleIntent rerun or dismiss the job from
            // this point on.
            mDone = true;
            notifyJobDone(this);
        }

        /**
         * Depth-first crawl in which depth counts the link levels still to follow. With a maximum
         * depth of 1, the start page is saved and then each followed link is loaded with depth 0,
         * so those pages are saved but none of their links are followed.
         */
        private void processPage(String url, int depth) {
            if(mCanceled){
                return;
            }
            // Pages are looked up by url and item. A url that was already saved in this crawl is
            // reported as done and not loaded again, which stops cycles between pages that link to
            // each other.
            Page page = findOrCreatePage(url);
            if(page != null){
                if(page.getStatus() == Const.STATUS_DONE){
                    Log.i(TAG, "page already done: " + url);
                }
                else{
                    // Each page about to load raises the total under the item lock; only
                    // total_pages_count is written, and the change is broadcast.
                    synchronized (mItem){
                        mItem.setTotalPagesCount(mItem.getTotalPagesCount() + 1);
                    }
                    mItemMapper.update(mItem, new String[]{Schema.Item.COL_TOTAL_PAGES_COUNT});
                    sendItemPageCountChangeBroadcast(mItem);
                    // The load runs on the main thread while this thread waits on the task's
                    // monitor. isDone is checked inside the same lock that markDone holds, so a
                    // completion that happens before wait is entered is not missed.
                    final WebPageLoadTask pageLoad = new WebPageLoadTask(page);
                    runOnMainThread(pageLoad);
                    synchronized (pageLoad) {
                        if (!pageLoad.isDone()) {
                            try {
                                pageLoad.wait();
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    // Saves the DONE or ERROR status that the load task set before the page is
                    // counted.
                    mPageMapper.update(page);
                    if(page.getStatus() == Const.STATUS_DONE){
                        synchronized (mItem){
                            mItem.setDonePagesCount(mItem.getDonePagesCount() + 1);
                        }
                        mItemMapper.update(mItem, new String[]{Schema.Item.COL_TOTAL_PAGES_COUNT, Schema.Item.COL_DONE_PAGES_COUNT});
                        sendItemPageCountChangeBroadcast(mItem);
                        if(depth > 0){
                            // The urls come in document order from the injected script. With 5
                            // links allowed per page and 3 urls found, all 3 are followed; with 10
                            // found, only the first 5.
                            ArrayList<String> urls = pageLoad.getUrls();
                            --depth;
                            for (int i = 0; i < mItem.getMaxLinksPerPage() && i < urls.size(); ++i) {
                                processPage(urls.get(i), depth);
                            }
                        }
                    }
                    else{
                        mPageFailed = true;
                    }
                }
            }
            else{
                // A page row that could not be inserted counts as a failed page.
                mPageFailed = true;
            }
        }

        /**
         * Returns the stored page for this url and item, or inserts a new one; returns null only
         * when that insert fails.
         */
        private Page findOrCreatePage(String url){
            Page page = mPageMapper.findBy(Schema.Page.COL_URL + " = " + " ? " + " AND "
                    + Schema.Page.COL_ITEM_ID + " = " + " ? ", new String[]{url, String.valueOf(mID)}, null);
            if(page != null){
                return page;
            }
            else{
                page = new Page();
                page.setItemID(mID);
                page.setUrl(url);
                if(mPageMapper.insert(page)){
                    return page;
                }
                return null;
            }
        }

        public Item getItem(){
            return mItem;
        }

        public long getID(){
            return mID;
        }

        /**
         * processPage and the load manager's progress callback both poll this flag.
         */
        public void cancel(){
            mCanceled = true;
        }

        public boolean isCanceled(){
            return  mCanceled;
        }

        public boolean isDone(){
            return mDone;
        }

        public void reset(){
            mDone = false;
            mCanceled = false;
            mPageFailed = false;
        }

        /**
         * Loads one page in a WebView on the main thread. Completion is signaled through markDone
         * from whichever path ends the load: no network, timeout, load error, cancel, a failed
         * save, or the arrival of the link list.
         */
        private class WebPageLoadTask implements Runnable {

            private boolean mDone = false;
            private ArrayList<String> mUrls = new ArrayList<>();
            private Page mPage;
            private WorkerWebView mWorkerWebView;

            public WebPageLoadTask(Page page){
                mPage = page;
            }

            @Override
            public void run() {
                // Without a network, the page fails at once and the waiting job resumes without
                // creating a WebView.
                if(IOUtils.isNetworkStatusAvailable(ItemDownloadService.this)){
                    Log.i(TAG, "worker before load");
                    mWorkerWebView = new WorkerWebView(ItemDownloadService.this);
                    mWorkerWebView.setManager(new WorkerWebViewManager());
                    mWorkerWebView.addJavascriptInterface(new OfflineInterface(), "OfflineInterface");
                    // When the item excludes images, the WebView does not load network images at
                    // all.
                    mWorkerWebView.getSettings().setBlockNetworkImage(!mItem.getIncludeImages());
                    mWorkerWebView.loadUrl(mPage.getUrl());
                }
                else{
                    Log.i(TAG, "worker no connection");
                    mPage.setStatus(Const.STATUS_ERROR);
                    markDone();
                }
            }

            public boolean isDone(){
                return mDone;
            }

            /**
             * Synchronized so the flag change and notifyAll reach the job thread waiting in
             * processPage under the same lock.
             */
            public synchronized void markDone(){
                mDone = true;
                notifyAll();
            }

            public ArrayList<String> getUrls(){
                return mUrls;
            }

            /**
             * Target of the JavaScript bridge, registered under the name the injected script calls
             * through window.OfflineInterface.
             */
            private class OfflineInterface {
                @JavascriptInterface
                public void setUrls(String urls) {
                    // Called on a JavaScript bridge thread, not the main thread, so WebView
                    // cleanup is posted to the main thread. The urls arrive joined by single
                    // spaces; a page without links gives an empty string and leaves the list
                    // empty.
                    if (!urls.isEmpty()) {
                        mUrls = new ArrayList<>(Arrays.asList(urls.split(" ")));
                    }
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mWorkerWebView != null){
                                mWorkerWebView.removeJavascriptInterface("OfflineInterface");
                                mWorkerWebView.tearDown();
                                mWorkerWebView = null;
                            }
                            markDone();
                        }
                    });
                }
            }

            /**
             * Drives one load through BaseWebView callbacks: a 90-second timeout from loadUrl, a
             * 500 ms settle delay after each finish before saving, and then the link script.
             * mIsActive turns false once some path has ended the load, so later callbacks and
             * delayed runnables do nothing.
             */
            private class WorkerWebViewManager extends BaseWebView.Manager{

                /**
                 * Run through loadUrl after a successful save. It walks the anchors backwards and
                 * unshifts each visible one whose href starts with http and is neither
                 * fragment-only nor a duplicate, which keeps document order. It then passes the
                 * list space-joined to setUrls.
                 */
                private static final String GET_URLS_JS = "javascript: " +
                        "var nodeIsVisible = function(node){\n" +
                        "    var style = getComputedStyle(node);\n" +
                        "    var rect = node.getBoundingClientRect(node);\n" +
                        "    var parentNode = node.parentNode;\n" +
                        "    if(parentNode == document.body){\n" +
                        "      parentNode = null;\n" +
                        "    }\n" +
                        "    return  style.getPropertyValue(\"display\").toLowerCase() != 'none' &&\n" +
                        "            style.getPropertyValue(\"visibility\").toLowerCase() != 'hidden' &&\n" +
                        "            ((node.childNodes.length > 0 && style.getPropertyValue(\"overflow\") != \"hidden\") || (rect.width > 1 && rect.height > 1)) &&\n" +
                        "            (!parentNode || (parentNode && nodeIsVisible(parentNode)));\n" +
                        "  }; " +
                        "var anchors = Array.prototype.slice.call(document.getElementsByTagName('a')); " +
                        "var badLinks = Array.prototype.slice.call(document.querySelectorAll(\"a[href^='#']\")); " +
                        "var urls = [], currentLink, currentUrl; " +
                        "for(var i = anchors.length - 1; i >= 0; --i){" +
                            " " +
                            "    currentLink = anchors[i];" +
                            " " +
                            "    currentUrl = currentLink.href.trim();" +
                            "    if(currentUrl && currentUrl.indexOf('http') == 0 && badLinks.indexOf(currentLink) == -1 && urls.indexOf(currentUrl) == -1 && nodeIsVisible(currentLink))" +
                                "{" +
                                "        urls.unshift(currentUrl);" +
                                "     }" +
                            "}" +
                            "window.OfflineInterface.setUrls(urls.join(' '));";

                private boolean mIsLoading = false;
                private boolean mIsActive = true;
                /**
                 * Created on the main thread, where the manager is built, so the delayed runnables
                 * also run there.
                 */
                private Handler mHandler = new Handler();

                @Override
                public void onLoadUrlCalled(String url) {
                    synchronized (this){
                        mIsLoading = true;
                    }
                    // The page fails after 90000 ms only if it is still loading and no other path
                    // has ended it.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (WorkerWebViewManager.this){
                                if(mIsActive && mIsLoading){
                                    mIsActive = false;
                                    Log.i(TAG, "worker load timeout");
                                    mPage.setStatus(Const.STATUS_ERROR);
                                    mWorkerWebView.tearDown();
                                    mWorkerWebView = null;
                                    markDone();
                                }
                            }
                        }
                    }, 90000);
                }

                @Override
                public void onLoadStart(String url, Bitmap favicon) {
                    Log.i(TAG, "worker load start: " + url);
                    synchronized (this){
                        mIsLoading = true;
                    }
                }

                @Override
                public void onLoadFinish(String url) {
                    Log.i(TAG, "worker load finished");
                    synchronized (this){
                        mIsLoading = false;
                    }
                    Log.i(TAG, "verifying pending is zero");
                    // The 500 ms delay lets a load that starts right after this finish, such as a
                    // redirect, set mIsLoading again; the save is then left to that later finish.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "inside run");
                            synchronized (WorkerWebViewManager.this){
                                Log.i(TAG, "inside sync");
                                if(mIsActive && !mIsLoading){
                                    Log.i(TAG, "worker before save");
                                    final File savedTo = mPageFilesManager.getPageFile(mPage.getItemID(), mPage.getID());
                                    mWorkerWebView.saveWebArchive(savedTo.getAbsolutePath(), false, new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            // saveWebArchive reports the saved filename, or null
                                            // on failure. On success, the page is marked done and
                                            // the link script runs, and markDone comes later from
                                            // setUrls.
                                            if(value != null){
                                                Log.i(TAG, "worker save: " + value);
                                                mPage.setStatus(Const.STATUS_DONE);
                                                mWorkerWebView.loadUrl(GET_URLS_JS);
                                            }
                                            else{
                                                Log.i(TAG, "worker save error: " + savedTo.getAbsolutePath());
                                                mPage.setStatus(Const.STATUS_ERROR);
                                                mWorkerWebView.tearDown();
                                                mWorkerWebView = null;
                                                markDone();
                                            }
                                            // Set in both branches so the timeout, a repeated
                                            // finish and the cancel check no longer act.
                                            mIsActive = false;
                                        }
                                    });
                                }
                            }
                        }
                    }, 500);
                }

                @Override
                public void onLoadProgressChange(int newProgress) {
                    // A cancel is noticed only while the page reports progress, and it ends the
                    // load as a failed page.
                    if(mIsActive && ItemDownloadJob.this.isCanceled()){
                        mIsActive = false;
                        Log.i(TAG,"worker canceled");
                        mPage.setStatus(Const.STATUS_ERROR);
                        mWorkerWebView.tearDown();
                        mWorkerWebView = null;
                        markDone();
                    }
                }

                @Override
                public void onLoadError(int errorCode, String description, String failingUrl) {
                    Log.i(TAG, "worker error");
                    synchronized (this){
                        mIsLoading = false;
                        mIsActive = false;
                    }
                    mPage.setStatus(Const.STATUS_ERROR);
                    mWorkerWebView.tearDown();
                    mWorkerWebView = null;
                    markDone();
                }
            }
        }
    }
}

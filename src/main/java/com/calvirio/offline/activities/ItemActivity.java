/*
 * Shows a saved item's pages in a web view, preferring stored copies over the network. onCreate
 * wires OfflineWebViewManager into the web view and looks up the item from the id in the launch
 * intent; once found, loadUrl searches for a finished page row with that URL and item and loads
 * its local file, falling back to the live URL only when the network is up. The manager sends http
 * links back through loadUrl, serves local files as web archives on older Android, and drives the
 * progress bar. mCurrentUrl and mBackStack together give the Up button a history.
 */
package com.calvirio.offline.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calvirio.offline.R;
import com.calvirio.offline.domain.Item;
import com.calvirio.offline.domain.Page;
import com.calvirio.offline.persistance.PageMapper;
import com.calvirio.offline.tasks.FindItemTask;
import com.calvirio.offline.utils.Const;
import com.calvirio.offline.utils.IOUtils;
import com.calvirio.offline.utils.PageFilesManager;
import com.calvirio.offline.views.BaseWebView;
import com.calvirio.offline.views.OfflineWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Stack;

public class ItemActivity extends ActionBarActivity {
    private static final String TAG = "ItemActivity";

    private Item mItem;
    private FindItemTask mFindItemTask;

    private OfflineWebView mOfflineWebView;
    private ProgressBar mProgressBar;

    private PageMapper mPageMapper;
    private PageFilesManager mPageFilesManager;

    /**
     * URLs left behind by navigation, newest on top; entries may be file URLs of stored pages or
     * web URLs, whichever the web view reported as loading.
     */
    private Stack<String> mBackStack;
    /**
     * Set by onLoadStart to the URL the web view last began loading; stays null until the first
     * load starts, so the first page is never pushed.
     */
    private String mCurrentUrl;

    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        mActionBar = getSupportActionBar();
        mActionBar.setHomeButtonEnabled(true);

        mPageFilesManager = new PageFilesManager(this);

        mOfflineWebView = (OfflineWebView) findViewById(R.id.activity_item_offline_web_view);
        mOfflineWebView.setManager(new OfflineWebViewManager());

        mProgressBar = (ProgressBar) findViewById(R.id.activity_item_progressbar);
        // Progress runs from 0 to 100, matching the percentages passed to onLoadProgressChange.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        mPageMapper = new PageMapper(this);

        mBackStack = new Stack<String>();

        loadItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        // With an empty stack Up gets the default handling. Otherwise the newest entry is popped
        // and loaded directly into the web view, bypassing loadUrl so the popped URL is not pushed
        // again.
        if (itemId == android.R.id.home && mBackStack.size() > 0) {
            String url = mBackStack.pop();

            mOfflineWebView.loadUrl(url);

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void loadItem() {
        mFindItemTask = new FindItemTask(this, new FindItemTask.FindItemListener() {
            @Override
            public void onItemFound(Item item) {
                mItem = item;

                loadUrl(mItem.getUrl());
                mActionBar.setTitle(mItem.getTitle());
            }

            @Override
            public void onItemNotFound() {
                Toast.makeText(ItemActivity.this, "Can't find item!", Toast.LENGTH_SHORT).show();
                ItemActivity.this.finish();
            }
        });

        mFindItemTask.execute(getIntent().getLongExtra(Const.EXTRA_ITEM_ID, Const.NOT_ID));
    }

    private void loadUrl(String url) {
        // Only pages with the done status are used; URL, item id and status are bound as string
        // arguments.
        Page page = mPageMapper.findBy("url =  ?  AND item_id =  ?  AND status =  ? ",
                new String[]{
                        url,
                        String.valueOf(mItem.getID()),
                        String.valueOf(Const.STATUS_DONE)
                }, null);

        if (page != null) {
            File f = mPageFilesManager.getPageFile(page.getItemID(), page.getID());

            // A page row whose file is absent is only logged, and control falls through to the
            // network branch below.
            if (f.isFile()) {
                String fileUrl = Uri.fromFile(f).toString();

                // Pushed before loading so Up returns to the page being left.
                if(mCurrentUrl != null){
                    mBackStack.push(mCurrentUrl);
                }

                mOfflineWebView.loadUrl(fileUrl);

                return;
            } else {
                Log.i(TAG, "didn't find file: " + f.getAbsolutePath());
            }
        } else {
            Log.i(TAG, "didn't find page");
        }

        // With no stored copy, the live URL is loaded only when online; offline, a toast appears
        // and nothing is pushed, so the web view and history stay as they were.
        if (IOUtils.isNetworkStatusAvailable(this)) {
            if(mCurrentUrl != null){
                mBackStack.push(mCurrentUrl);
            }

            mOfflineWebView.loadUrl(url);
        } else {
            Toast.makeText(this, "Not available offline", Toast.LENGTH_SHORT).show();
        }
    }

    private class OfflineWebViewManager extends BaseWebView.Manager {

        @Override
        public boolean shouldOverrideUrlLoading(String url) {
            boolean success = false;
            // The "http" prefix covers both http and https; such links go through loadUrl so a
            // stored copy is preferred, and true reports the load as handled. Other schemes, such
            // as file URLs, return false.
            if (url.startsWith("http")) {
                loadUrl(url);
                success = true;
            }

            return success;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(String url) {

            WebResourceResponse response = null;

            // On API < 19, local files are served directly as web archives
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && 0 == url.indexOf("file://")) {
                String mimeType = "application/x-webarchive-xml";
                String pathString = Uri.parse(url).getPath();
                Log.i(TAG, "trying to load web archive: " + pathString);
                try {
                    // The open stream goes to the response as its body; a missing file is logged
                    // and leaves the response null.
                    FileInputStream is = new FileInputStream(pathString);
                    response = new WebResourceResponse(mimeType, "UTF-8", is);
                } catch (FileNotFoundException e) {
                    Log.i(TAG, "can't find file: " + pathString);
                }
            }

            return response;
        }

        @Override
        public void onShowFullScreenView(View view, WebChromeClient.CustomViewCallback callback) {
            Toast.makeText(ItemActivity.this, "Full screen is not supported", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onHideFullScreenView() {
        }

        @Override
        public void onLoadStart(String url, Bitmap favicon) {
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);

            // Recorded here so the next loadUrl can push it; for a stored page this is the file
            // URL, not the original web URL.
            mCurrentUrl = url;
        }

        @Override
        public void onLoadProgressChange(int newProgress) {
            mProgressBar.setProgress(newProgress);
        }

        @Override
        public void onLoadFinish(String url) {
            mProgressBar.setProgress(100);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLoadError(int errorCode, String description, String failingUrl) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
}

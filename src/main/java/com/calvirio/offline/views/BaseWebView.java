package com.calvirio.offline.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Base class for web views in the application.
 */
public abstract class BaseWebView extends WebView {

    /**
     * Class to implement to be able use {@link BaseWebView}.
     */
    public static class Manager {

        /**
         * Give a chance for the manager to customize URL loading behavior.
         *
         * @param url the URL to load.
         * @return true to prevent loading the URL in the current WebView, false to load the URL in the current WebView.
         */
        public boolean shouldOverrideUrlLoading(String url) {
            //will load all urls in the same web view.
            return false;
        }

        /**
         * Intercept the URL loading, and return the cached page.
         *
         * @param url the url to load.
         * @return the cached page, null to load the page from online.
         */
        public WebResourceResponse shouldInterceptRequest(String url) {
            return null;
        }

        /**
         * Gives a chance to the manager to add the passed {@link View} to it's layout.
         *
         * @param view     is the {@link View} that should be shown in full screen.
         * @param callback is the callback used to hide the view.
         */
        public void onShowFullScreenView(View view, WebChromeClient.CustomViewCallback callback) {
            //the view will not be displayed.
        }

        /**
         * Gives a chance to the manager to remove the previously added full screen view, if any.
         */
        public void onHideFullScreenView() {
        }

        /**
         * Called when page started loading.
         *
         * @param url     the url of the page being loaded.
         * @param favicon the icon of the page being loaded.
         */
        public void onLoadStart(String url, Bitmap favicon) {
        }

        /**
         * Called when loading progress change.
         *
         * @param progress between 0 and 100.
         */
        public void onLoadProgressChange(int progress) {
        }

        /**
         * Called when page finished loading.
         *
         * @param url the url of the page that finished loading.
         */
        public void onLoadFinish(String url) {
        }

        /**
         * Called when an error occurred during loading the page.
         *
         * @param errorCode   the error code.
         * @param description the error description.
         * @param failingUrl  the url that failed to load.
         */
        public void onLoadError(int errorCode, String description, String failingUrl) {
        }

        /**
         * Called when this web view was no more usable.
         */
        public void onTearDown() {
        }

        /**
         * Called before the URL passed to {@link BaseWebView#loadUrl(String)} is loaded.
         *
         * @param url the URL to be load.
         */
        public void onLoadUrlCalled(String url) {

        }
    }

    /**
     * Forwards full screen and progress events to the manager when one is set.
     */
    protected class BaseWebChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mManager != null)
                mManager.onShowFullScreenView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            if (mManager != null)
                mManager.onHideFullScreenView();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress runs from 0 to 100.
            if (mManager != null)
                mManager.onLoadProgressChange(newProgress);
        }
    }

    protected class BaseWebViewClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // With a manager set, its result is returned as is, so null means the page loads from
            // the network.
            if (mManager != null)
                return mManager.shouldInterceptRequest(url);
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Without a manager every URL stays in this view.
            return mManager != null && mManager.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (mManager != null)
                mManager.onLoadStart(url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mManager != null)
                mManager.onLoadFinish(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (mManager != null)
                mManager.onLoadError(errorCode, description, failingUrl);
        }

        /**
         * Any certificate error cancels the load; the manager is not told.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            //pages with invalid certificates are not loaded
            handler.cancel();
        }
    }

    /**
     * May be null; every callback checks it, and tearDown() clears it.
     */
    protected Manager mManager;

    public BaseWebView(Context context) {
        super(context);
        init();
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setManager(Manager manager) {
        this.mManager = manager;
    }

    /**
     * Releases any resources ({@link Manager},...) used by this web view and also frees some memory.
     * <p/>
     * <p>This view will no more usable after this call.</p>
     */
    public void tearDown() {
        // Order matters: loading stops and the view pauses before history and child views are
        // cleared.
        stopLoading();
        onPause();
        clearHistory();
        setVisibility(View.GONE);
        removeAllViews();
        destroyDrawingCache();
        // freeMemory() is only called before API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            freeMemory();
        }
        // onTearDown() is called once; clearing the manager afterwards keeps later callbacks from
        // reaching it.
        if (mManager != null) {
            mManager.onTearDown();
            this.mManager = null;
        }
    }

    @Override
    public void loadUrl(String url) {
        // The manager sees the URL before loading starts.
        if (mManager != null)
            mManager.onLoadUrlCalled(url);
        super.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void init() {
        // Skipped in the layout editor, where the web settings and clients are not set up.
        if (!isInEditMode()) {
            setDrawingCacheBackgroundColor(0x00000000);
            setFocusableInTouchMode(true);
            setFocusable(true);
            setAnimationCacheEnabled(false);
            setDrawingCacheEnabled(true);
            setWillNotCacheDrawing(false);
            setAlwaysDrawnWithCacheEnabled(true);

            // Enable Visibility of Scrollers and disable Horizontal Scrolling.
            setScrollbarFadingEnabled(true);
            // Only vertical scrolling remains; the scrollbar fades when idle.
            setHorizontalScrollBarEnabled(false);
            // Set Web Chrome Client to get full screen views and progress updates
            setWebChromeClient(createWebChromeClient());

            // Set Web View Client to handle page loads and SSL errors
            setWebViewClient(createWebViewClient());

            // Set Web View Settings
            WebSettings webSettings = getSettings();
            // Pages use JavaScript, DOM storage and databases; the lint warning on JavaScript is
            // suppressed above.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
        }
    }

    /**
     * Subclasses may override this to supply their own client; it is called from init().
     */
    protected BaseWebChromeClient createWebChromeClient() {
        return new BaseWebChromeClient();
    }

    protected BaseWebViewClient createWebViewClient() {
        return new BaseWebViewClient();
    }
}

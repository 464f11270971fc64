package com.calvirio.offline;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the WebView renderer's part, which Robolectric does not have: a page load reports start,
 * progress and finish (or an error) to the view's clients, a web archive is a small file, and the
 * link script answers with the links the test gave for the page.
 */
@Implements(WebView.class)
public class RendererShadow extends ShadowWebView {
    /** Links on each page, by URL. */
    public static final Map<String, List<String>> sLinks = new HashMap<>();
    /** Pages whose load fails. */
    public static final Set<String> sFailing = new HashSet<>();
    /** Pages that start loading and do not finish on their own. */
    public static final Set<String> sHanging = new HashSet<>();
    /** The view that loaded a page last. */
    public static WebView sLastView;

    @RealObject
    private WebView mView;
    private String mPageUrl;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // The link script runs as a javascript: URL. It is answered with the page's links joined
        // by spaces, or an empty string when the test gave none.
        if (url.startsWith("javascript:")) {
            List<String> links = sLinks.get(mPageUrl);
            Object bridge = getJavascriptInterface("OfflineInterface");
            try {
                // The bridge is the app's object registered as OfflineInterface. Reflection
                // reaches setUrls whatever the access of the bridge's class.
                java.lang.reflect.Method setUrls = bridge.getClass().getMethod("setUrls", String.class);
                setUrls.setAccessible(true);
                setUrls.invoke(bridge, links == null ? "" : String.join(" ", links));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return;
        }
        // Only real page loads set the page that the next script and archive refer to.
        mPageUrl = url;
        sLastView = mView;
        getWebViewClient().onPageStarted(mView, url, null);
        if (sFailing.contains(url)) {
            // On failure, an error is reported in place of progress and finish.
            getWebViewClient().onReceivedError(mView, -2, "failed", url);
        } else if (!sHanging.contains(url)) {
            getWebChromeClient().onProgressChanged(mView, 100);
            getWebViewClient().onPageFinished(mView, url);
        }
    }

    @Implementation
    protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
        try (FileWriter archive = new FileWriter(basename)) {
            archive.write("archive of " + mPageUrl);
        } catch (IOException e) {
            // A write failure reports null to the callback, as a failed save does.
            basename = null;
        }
        callback.onReceiveValue(basename);
    }
}

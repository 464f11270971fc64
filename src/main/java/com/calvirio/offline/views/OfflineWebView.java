package com.calvirio.offline.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Offline variant of {@link BaseWebView}.
 */
public class OfflineWebView extends BaseWebView {

    /**
     * Default constructor.
     *
     * @see BaseWebView
     */
    public OfflineWebView(Context context) {
        // Adds no behaviour; BaseWebView's init() sets it up.
        super(context);
    }

    /**
     * Default constructor.
     *
     * @see BaseWebView
     */
    public OfflineWebView(Context context, AttributeSet attrs) {
        // Used when inflated from XML.
        super(context, attrs);
    }

    /**
     * Default constructor.
     *
     * @see BaseWebView
     */
    public OfflineWebView(Context context, AttributeSet attrs, int defStyle) {
        // Passes the style attribute on to BaseWebView.
        super(context, attrs, defStyle);
    }
}

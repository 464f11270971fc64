package com.calvirio.offline.domain;

import com.calvirio.offline.utils.Const;

/**
 * A downloaded web page of an item; its saved file is named after its id.
 */
public class Page extends DomainObject {
    /**
     * Id of the item this page belongs to; the page's saved file sits in that item's directory.
     */
    private long mItemID;

    private String mUrl;

    /**
     * Status 2 is saved and 3 is failed; 0 is the default for a new page.
     */
    private int mStatus = Const.STATUS_NOT_STARTED;

    public long getItemID() {
        return mItemID;
    }

    public void setItemID(long itemID) {
        mItemID = itemID;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }
}

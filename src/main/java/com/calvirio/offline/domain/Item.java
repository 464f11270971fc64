/*
 * Plain in-memory record of one download item, mirroring a row of the items table as read and
 * written by ItemMapper. Fields start at the values a new item gets: empty title, images included,
 * link depth 1, 50 links per page, STATUS_NOT_STARTED and zero page counts.
 */
package com.calvirio.offline.domain;

import android.net.Uri;

import com.calvirio.offline.utils.Const;

public class Item extends DomainObject {
    private String mUrl;

    private String mTitle = "";

    private boolean mIncludeImages = true;

    private int mMaxLinkDepth = 1;

    private int mMaxLinksPerPage = 50;

    private int mStatus = Const.STATUS_NOT_STARTED;

    /**
     * Epoch milliseconds; ItemMapper.insert sets it from the current time, and it is 0 until then.
     */
    private long mCreatedAt;

    /**
     * Together with mDonePagesCount, feeds the done/total text a list row shows while downloading.
     */
    private int mTotalPagesCount = 0;

    private int mDonePagesCount = 0;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean getIncludeImages() {
        return mIncludeImages;
    }

    public void setIncludeImages(boolean includeImages) {
        mIncludeImages = includeImages;
    }

    public int getMaxLinkDepth() {
        return mMaxLinkDepth;
    }

    public void setMaxLinkDepth(int maxLinkDepth) {
        mMaxLinkDepth = maxLinkDepth;
    }

    public int getMaxLinksPerPage() {
        return mMaxLinksPerPage;
    }

    public void setMaxLinksPerPage(int maxLinksPerPage) {
        mMaxLinksPerPage = maxLinksPerPage;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long createdAt) {
        mCreatedAt = createdAt;
    }

    public Uri getIDAsUri() {
        return new Uri.Builder().scheme("item").authority(String.valueOf(mID)).build();
    }

    public int getTotalPagesCount() {
        return mTotalPagesCount;
    }

    public void setTotalPagesCount(int count) {
        mTotalPagesCount = count;
    }

    public int getDonePagesCount() {
        return mDonePagesCount;
    }

    public void setDonePagesCount(int count) {
        mDonePagesCount = count;
    }
}

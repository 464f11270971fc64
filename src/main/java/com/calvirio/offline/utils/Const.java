/*
 * Shared constants: a sentinel id for items that are not saved yet, an item URL scheme, four
 * status codes from 0 to 3, and string names for broadcast actions and intent extras.
 */
package com.calvirio.offline.utils;

/**
 * Abstract with only static members, so it cannot be instantiated and its values are read as
 * Const.NAME.
 */
public abstract class Const {

    /**
     * Id which indicates that the item is not saved.
     */
    public static final long NOT_ID = -1;

    /* SCHEME */
    public static final String ITEM_SCHEME = "item://";

    /* STATUS */
    public static final int STATUS_NOT_STARTED = 0;
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_ERROR = 3;

    /* BROADCAST */
    public static final String BROADCAST_ITEM_STATUS_CHANGED = "broadcast_item_status_changed";
    public static final String BROADCAST_ITEM_PAGES_COUNT_CHANGED = "broadcast_item_pages_count_changed";

    /* EXTRA */
    public static final String EXTRA_ITEM_ID = "extra_item_id";
    public static final String EXTRA_ITEM_STATUS = "extra_item_status";
    public static final String EXTRA_ITEM_DONE_PAGES_COUNT = "extra_item_done_pages_count";
    public static final String EXTRA_ITEM_TOTAL_PAGES_COUNT = "extra_item_total_pages_count";
}

/*
 * Holds the database name, schema version and the table and column names that the persistence code
 * shares, so every query and mapper refers to one set of constants. Item rows describe a download
 * request with its limits and page counters, and Page rows record each fetched URL and its status,
 * linked to their item through item_id.
 */
package com.calvirio.offline.persistance;

public abstract class Schema {
    public static final String DB = "offline";
    public static final int VERSION = 1;

    /**
     * Base of each table holder, so every table inherits the same id column name.
     */
    static public abstract class Table{
        public static final String COL_ID = "id";
    }

    static public abstract class Item extends Table{
        public static final String TABLE = "items";
        public static final String COL_URL = "url";
        public static final String COL_TITLE = "title";
        public static final String COL_STATUS = "status";
        public static final String COL_TOTAL_PAGES_COUNT = "total_pages_count";
        public static final String COL_DONE_PAGES_COUNT = "done_pages_count";
        public static final String COL_MAX_LINKS_PER_PAGE = "max_links_per_page";
        public static final String COL_MAX_LINK_DEPTH = "max_link_depth";
        public static final String COL_INCLUDE_IMAGES = "include_images";
        public static final String COL_CREATED_AT = "created_at";
    }

    static public abstract class Page extends Table{
        public static final String TABLE = "pages";
        public static final String COL_STATUS = "status";
        public static final String COL_URL = "url";
        public static final String COL_ITEM_ID = "item_id";
    }
}

/*
 * Maps Item objects to the items table and adds item-specific steps around the generic operations.
 * Inserting stamps the creation time; deleting an item also deletes its pages through PageMapper
 * and then its directory from PageFilesManager, but only after the item row itself was removed.
 * Reads copy each column present in the cursor into an Item, and the write methods decide which
 * columns each statement sets.
 */
package com.calvirio.offline.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.calvirio.offline.domain.Item;
import com.calvirio.offline.domain.Page;
import com.calvirio.offline.utils.PageFilesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ItemMapper extends DataMapper<Item> {
    public ItemMapper(Context context) {
        super(context);
    }

    @Override
    public boolean insert(Item item) {
        // Keeps the earlier value so a failed insert leaves the item as it was, for example 0 on a
        // new item.
        long prevCreatedAt = item.getCreatedAt();
        item.setCreatedAt(Calendar.getInstance().getTimeInMillis());
        boolean isSuccessful = super.insert(item);
        if (!isSuccessful) {
            item.setCreatedAt(prevCreatedAt);
        }
        return isSuccessful;
    }

    @Override
    public boolean delete(Item item) {
        // The item row must go first; when that returns false, no pages or files are removed.
        boolean result = super.delete(item);
        if (result) {
            // Clean up all associated pages
            PageMapper pageMapper = new PageMapper(mContext);
            // Still works after super.delete because markDeleted keeps the ID; each page goes
            // through PageMapper.delete so its file is removed as well.
            ArrayList<Page> pages = pageMapper.findAll(null, "item_id =  ? ",
                    whereArgsOf(item.getID()), null);
            pageMapper.deleteAll(pages);

            // Remove the item's directory
            PageFilesManager manager = new PageFilesManager(mContext);
            // Removed only if it is a directory; the result of File.delete is ignored and does not
            // change this method's result.
            File itemDir = manager.getItemDir(item.getID());
            if (itemDir.isDirectory()) {
                itemDir.delete();
            }
        }
        return result;
    }

    protected String getTableName() {
        return "items";
    }

    protected Item buildObject(Cursor c) {
        Item item = new Item();

        // Each column is read only if the cursor has it, so findAll with columns {"id", "title"}
        // gives items whose status stays STATUS_NOT_STARTED and whose counts stay 0.
        int index = c.getColumnIndex("id");
        if (index != -1) {
            item.setID(c.getLong(index));
        }

        index = c.getColumnIndex("url");
        if (index != -1) {
            item.setUrl(c.getString(index));
        }

        index = c.getColumnIndex("title");
        if (index != -1) {
            item.setTitle(c.getString(index));
        }

        index = c.getColumnIndex("include_images");
        if (index != -1) {
            // Stored as 0 or 1, so only 1 reads as true.
            item.setIncludeImages(1 == c.getInt(index));
        }

        index = c.getColumnIndex("max_link_depth");
        if (index != -1) {
            item.setMaxLinkDepth(c.getInt(index));
        }

        index = c.getColumnIndex("max_links_per_page");
        if (index != -1) {
            item.setMaxLinksPerPage(c.getInt(index));
        }

        index = c.getColumnIndex("status");
        if (index != -1) {
            item.setStatus(c.getInt(index));
        }

        index = c.getColumnIndex("total_pages_count");
        if (index != -1) {
            item.setTotalPagesCount(c.getInt(index));
        }

        index = c.getColumnIndex("done_pages_count");
        if (index != -1) {
            item.setDonePagesCount(c.getInt(index));
        }

        index = c.getColumnIndex("created_at");
        if (index != -1) {
            item.setCreatedAt(c.getLong(index));
        }
        return item;
    }

    protected ContentValues getInsertValues(Item item) {
        ContentValues values = new ContentValues();
        values.put("url", item.getUrl());
        values.put("title", item.getTitle());
        // Put as a Boolean, which SQLite keeps as 1 or 0.
        values.put("include_images", item.getIncludeImages());
        values.put("max_link_depth", item.getMaxLinkDepth());
        values.put("max_links_per_page", item.getMaxLinksPerPage());
        values.put("status", item.getStatus());
        values.put("total_pages_count", item.getTotalPagesCount());
        values.put("done_pages_count", item.getDonePagesCount());
        // Only inserts write created_at; neither update method sets it, so the creation time stays
        // as first stored.
        values.put("created_at", item.getCreatedAt());
        return values;
    }

    /**
     * Writes every column except id and created_at.
     */
    protected ContentValues getUpdateValues(Item item) {
        ContentValues values = new ContentValues();
        values.put("url", item.getUrl());
        values.put("title", item.getTitle());
        values.put("include_images", item.getIncludeImages());
        values.put("max_link_depth", item.getMaxLinkDepth());
        values.put("max_links_per_page", item.getMaxLinksPerPage());
        values.put("status", item.getStatus());
        values.put("total_pages_count", item.getTotalPagesCount());
        values.put("done_pages_count", item.getDonePagesCount());
        return values;
    }

    /**
     * Each recognised name is removed from updateCols as it is used; names not listed here,
     * including id and created_at, are ignored, so {"status", "foo"} writes only status and leaves
     * "foo" in the list.
     */
    protected ContentValues getUpdateValues(Item item, ArrayList<String> updateCols) {
        ContentValues values = new ContentValues();
        if (updateCols.remove("url")) {
            values.put("url", item.getUrl());
        }
        if (updateCols.remove("title")) {
            values.put("title", item.getTitle());
        }
        if (updateCols.remove("include_images")) {
            values.put("include_images", item.getIncludeImages());
        }
        if (updateCols.remove("max_link_depth")) {
            values.put("max_link_depth", item.getMaxLinkDepth());
        }
        if (updateCols.remove("max_links_per_page")) {
            values.put("max_links_per_page", item.getMaxLinksPerPage());
        }
        if (updateCols.remove("status")) {
            values.put("status", item.getStatus());
        }
        if (updateCols.remove("total_pages_count")) {
            values.put("total_pages_count", item.getTotalPagesCount());
        }
        if (updateCols.remove("done_pages_count")) {
            values.put("done_pages_count", item.getDonePagesCount());
        }
        return values;
    }
}

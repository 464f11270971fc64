/*
 * Maps Page objects to the pages table, each row linked to its item by item_id. Deleting a page
 * removes its row first and, only when that succeeds, the stored file that PageFilesManager names
 * for the item and page IDs. The remaining methods convert between cursor rows, ContentValues and
 * Page fields, as ItemMapper does for items.
 */
package com.calvirio.offline.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.calvirio.offline.domain.Page;
import com.calvirio.offline.utils.PageFilesManager;

import java.io.File;
import java.util.ArrayList;

public class PageMapper extends DataMapper<Page> {
    public PageMapper(Context context) {
        super(context);
    }

    @Override
    public boolean delete(Page page) {
        boolean result = super.delete(page);
        if (result) {
            PageFilesManager manager = new PageFilesManager(mContext);
            File pageFile = manager.getPageFile(page.getItemID(), page.getID());
            // Deleted only if a regular file is there; the outcome of File.delete does not affect
            // the returned result.
            if (pageFile.isFile()) {
                pageFile.delete();
            }
        }
        return result;
    }

    protected String getTableName() {
        return "pages";
    }

    /**
     * Columns missing from the cursor are skipped, leaving those fields as a new Page has them.
     */
    protected Page buildObject(Cursor c) {
        Page page = new Page();

        int index = c.getColumnIndex("id");
        if (index != -1) {
            page.setID(c.getLong(index));
        }

        index = c.getColumnIndex("item_id");
        if (index != -1) {
            page.setItemID(c.getLong(index));
        }

        index = c.getColumnIndex("url");
        if (index != -1) {
            page.setUrl(c.getString(index));
        }

        index = c.getColumnIndex("status");
        if (index != -1) {
            page.setStatus(c.getInt(index));
        }
        return page;
    }

    /**
     * Never includes id, so SQLite assigns the row id that DataMapper.insert then copies onto the
     * page.
     */
    protected ContentValues getInsertValues(Page page) {
        ContentValues values = new ContentValues();
        values.put("item_id", page.getItemID());
        values.put("url", page.getUrl());
        values.put("status", page.getStatus());
        return values;
    }

    /**
     * Writes all three data columns, never id.
     */
    protected ContentValues getUpdateValues(Page page) {
        ContentValues values = new ContentValues();
        values.put("item_id", page.getItemID());
        values.put("url", page.getUrl());
        values.put("status", page.getStatus());
        return values;
    }

    /**
     * Names are consumed from updateCols as matched; any other name, including id, writes nothing.
     */
    protected ContentValues getUpdateValues(Page page, ArrayList<String> updateCols) {
        ContentValues values = new ContentValues();
        if (updateCols.remove("item_id")) {
            values.put("item_id", page.getItemID());
        }
        if (updateCols.remove("url")) {
            values.put("url", page.getUrl());
        }
        if (updateCols.remove("status")) {
            values.put("status", page.getStatus());
        }
        return values;
    }
}

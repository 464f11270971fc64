/*
 * Builds page file paths from the app's external files directory downward: an items folder, one
 * folder per item id, and one file per page id.
 */
package com.calvirio.offline.utils;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class PageFilesManager {
    public static final String ITEMS_DIR = "items";

    private Context mContext;

    public PageFilesManager(Context context) {
        mContext = context;
    }

    public File getItemsDirLocationDir() {
        return mContext.getExternalFilesDir(null);
    }

    public File getItemsDirPath() {
        return new File(getItemsDirLocationDir(), ITEMS_DIR);
    }

    public File getItemDir(long id) {
        return new File(getItemsDirPath(), String.valueOf(id));
    }

    public File getPageFile(long itemID, long pageID) {
        // For item 5 and page 3 on KITKAT or later, this gives <external files dir>/items/5/3.mht;
        // earlier versions get .xml instead.
        return new File(getItemDir(itemID), String.valueOf(pageID) + getExtension());
    }

    public String getExtension() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? ".mht" : ".xml";
    }
}

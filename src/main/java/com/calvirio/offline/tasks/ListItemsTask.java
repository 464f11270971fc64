package com.calvirio.offline.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.calvirio.offline.domain.Item;
import com.calvirio.offline.persistance.ItemMapper;

import java.util.ArrayList;

/**
 * Loads every item, newest id first, off the main thread.
 */
public class ListItemsTask extends AsyncTask<Void, Void, ArrayList<Item>> {
    public interface ListItemsListener {
        void onItemsList(ArrayList<Item> items);
    }

    private volatile boolean mIsActive = true;

    private ListItemsListener mListener;
    private volatile Context mContext;

    public ListItemsTask(Context context, ListItemsListener listener) {
        mListener = listener;
        mContext = context;
    }

    @Override
    protected ArrayList<Item> doInBackground(Void... params) {
        ArrayList<Item> items = null;
        // When cancelled before starting, items stays null instead of becoming an empty list.
        // The context is read before the flag: cancel() clears the flag before the context, so
        // a context it has already cleared is never used.
        Context context = mContext;
        if (mIsActive) {
            ItemMapper itemMapper = new ItemMapper(context);
            // No selection or grouping arguments; only the ordering is set.
            items = itemMapper.findAll(null, null, null, "id DESC ");
        }
        return items;
    }

    @Override
    protected void onPostExecute(ArrayList<Item> items) {
        // onItemsList may receive null; it is never called once cancel() has run.
        if (mIsActive && mListener != null) {
            mListener.onItemsList(items);
        }
    }

    /**
     * Stops delivery and releases the listener and context.
     */
    public void cancel() {
        mIsActive = false;
        mListener = null;
        mContext = null;
    }
}

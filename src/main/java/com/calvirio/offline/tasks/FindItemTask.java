package com.calvirio.offline.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.calvirio.offline.domain.Item;
import com.calvirio.offline.persistance.ItemMapper;

/**
 * Looks up one item by id off the main thread; a null result is reported as not found.
 */
public class FindItemTask extends AsyncTask<Long, Void, Item> {
    public interface FindItemListener {
        void onItemFound(Item item);

        void onItemNotFound();
    }

    private volatile boolean mIsActive = true;

    private FindItemListener mListener;
    private volatile Context mContext;

    public FindItemTask(Context context, FindItemListener listener) {
        mListener = listener;
        mContext = context;
    }

    @Override
    protected Item doInBackground(Long... params) {
        Item item = null;
        // A cancelled task never queries, so item stays null.
        // The context is read before the flag: cancel() clears the flag before the context, so
        // a context it has already cleared is never used.
        Context context = mContext;
        if (mIsActive) {
            ItemMapper itemMapper = new ItemMapper(context);
            item = itemMapper.find(params[0]);
        }
        return item;
    }

    @Override
    protected void onPostExecute(Item item) {
        // Checked on the main thread, so a cancel() between the lookup and this point silences
        // both callbacks.
        if (mIsActive && mListener != null) {
            if (item != null) {
                mListener.onItemFound(item);
            } else {
                mListener.onItemNotFound();
            }
        }
    }

    /**
     * Releases the listener and context; callbacks stop after this call.
     */
    public void cancel() {
        mIsActive = false;
        mListener = null;
        mContext = null;
    }
}

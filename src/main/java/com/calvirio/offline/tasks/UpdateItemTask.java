package com.calvirio.offline.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.calvirio.offline.domain.Item;
import com.calvirio.offline.persistance.ItemMapper;

/**
 * Updates one item off the main thread and tells the listener whether the update succeeded.
 */
public class UpdateItemTask extends AsyncTask<Item, Void, Item> {
    public interface UpdateItemListener {
        void onItemUpdate(Item item);

        void onItemUpdateFail(Item item);
    }

    private volatile boolean mIsActive = true;

    private boolean mUpdated = false;

    private volatile Context mContext;
    private UpdateItemListener mListener;

    public UpdateItemTask(Context context, UpdateItemListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Item doInBackground(Item... params) {
        Item item = params[0];
        // Skipped once cancel() has run, leaving mUpdated false.
        // The context is read before the flag: cancel() clears the flag before the context, so
        // a context it has already cleared is never used.
        Context context = mContext;
        if (mIsActive) {
            ItemMapper itemMapper = new ItemMapper(context);
            mUpdated = itemMapper.update(item);
        }
        return item;
    }

    @Override
    protected void onPostExecute(Item item) {
        // No callback after cancel(), even when the update already happened.
        if (mIsActive && mListener != null) {
            if (mUpdated) {
                mListener.onItemUpdate(item);
            } else {
                mListener.onItemUpdateFail(item);
            }
        }
    }

    /**
     * Releases the listener and context; nothing is reported afterwards.
     */
    public void cancel() {
        mIsActive = false;
        mListener = null;
        mContext = null;
    }
}

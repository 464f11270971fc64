package com.calvirio.offline.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.calvirio.offline.domain.Item;
import com.calvirio.offline.persistance.ItemMapper;

/**
 * Runs one ItemMapper delete off the main thread and reports the outcome to the listener on the
 * main thread.
 */
public class DeleteItemTask extends AsyncTask<Item, Void, Item> {
    public interface DeleteItemListener {
        void onItemDelete(Item item);

        void onItemDeleteFail(Item item);
    }

    private volatile boolean mIsActive = true;

    private boolean mDeleted = false;

    private volatile Context mContext;
    private DeleteItemListener mListener;

    public DeleteItemTask(Context context, DeleteItemListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Item doInBackground(Item... params) {
        Item item = params[0];
        // Skips the delete when cancel() ran first, so a cancelled task leaves the item in place
        // and reports nothing.
        // The context is read before the flag: cancel() clears the flag before the context, so
        // a context it has already cleared is never used.
        Context context = mContext;
        if (mIsActive) {
            ItemMapper itemMapper = new ItemMapper(context);
            mDeleted = itemMapper.delete(item);
        }
        return item;
    }

    @Override
    protected void onPostExecute(Item item) {
        // After cancel() no callback fires, even when the delete already succeeded.
        if (mIsActive && mListener != null) {
            if (mDeleted) {
                mListener.onItemDelete(item);
            } else {
                mListener.onItemDeleteFail(item);
            }
        }
    }

    /**
     * Clears the context and listener so the task holds no reference to them once cancelled.
     */
    public void cancel() {
        mIsActive = false;
        mListener = null;
        mContext = null;
    }
}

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

    private boolean mIsActive = true;

    private boolean mDeleted = false;

    private Context mContext;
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
        if (mIsActive) {
            ItemMapper itemMapper = new ItemMapper(mContext);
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

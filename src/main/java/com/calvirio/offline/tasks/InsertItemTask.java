package com.calvirio.offline.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.calvirio.offline.domain.Item;
import com.calvirio.offline.persistance.ItemMapper;

/**
 * Inserts one item off the main thread and tells the listener whether the insert succeeded.
 */
public class InsertItemTask extends AsyncTask<Item, Void, Item> {
    public interface InsertItemListener {
        void onItemInsert(Item item);

        void onItemInsertFail(Item item);
    }

    private volatile boolean mIsActive = true;

    private boolean mInserted = false;

    private volatile Context mContext;
    private InsertItemListener mListener;

    public InsertItemTask(Context context, InsertItemListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Item doInBackground(Item... params) {
        Item item = params[0];
        // Nothing is written once cancel() has run; mInserted then stays false.
        // The context is read before the flag: cancel() clears the flag before the context, so
        // a context it has already cleared is never used.
        Context context = mContext;
        if (mIsActive) {
            ItemMapper itemMapper = new ItemMapper(context);
            mInserted = itemMapper.insert(item);
        }
        return item;
    }

    @Override
    protected void onPostExecute(Item item) {
        // A cancelled task reports neither success nor failure, even if the row was inserted.
        if (mIsActive && mListener != null) {
            if (mInserted) {
                mListener.onItemInsert(item);
            } else {
                mListener.onItemInsertFail(item);
            }
        }
    }

    /**
     * Drops the listener and context so they are not kept alive by a running task.
     */
    public void cancel() {
        mIsActive = false;
        mListener = null;
        mContext = null;
    }
}

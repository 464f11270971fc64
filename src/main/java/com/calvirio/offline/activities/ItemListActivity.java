/*
 * Lists all saved items, opening ItemActivity on tap and EditItemActivity on long press or from
 * the add button. Items are reloaded in the background on each resume into mItems, the list the
 * adapter was built on, and while the screen is in the foreground a local broadcast receiver
 * updates the status and page counts of the matching item in place. The receiver is registered in
 * onResume and unregistered in onPause, so broadcasts sent while paused are not received, and the
 * next reload brings the items up to date.
 */
package com.calvirio.offline.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calvirio.offline.R;
import com.calvirio.offline.adapters.ItemsArrayAdapter;
import com.calvirio.offline.domain.Item;
import com.calvirio.offline.tasks.ListItemsTask;
import com.calvirio.offline.utils.Const;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

public class ItemListActivity extends ActionBarActivity {
    private static final String TAG = "ItemListActivity";
    private ListItemsTask mListItemsTask;

    private FloatingActionButton mAddButton;
    private ProgressBar mProgressBar;

    private ListView mItemsListView;
    /**
     * The adapter was built on this same list; loadItems and the receiver change it in place and
     * then notify the adapter, so it must not be replaced with a new list.
     */
    private ArrayList<Item> mItems;

    private BroadcastReceiver mItemStatusChangeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);

        getSupportActionBar().setTitle(getString(R.string.title_activity_item_list));

        mAddButton = (FloatingActionButton) findViewById(R.id.activity_item_list_add_btn);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemListActivity.this, EditItemActivity.class);
                ItemListActivity.this.startActivity(intent);
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.activity_item_list_progressbar);

        mItemsListView = (ListView) findViewById(R.id.activity_item_list_items_view);
        mItemsListView.setEmptyView(findViewById(R.id.activity_item_list_empty_view));
        mItems = new ArrayList<Item>();
        mItemsListView.setAdapter(new ItemsArrayAdapter(this, mItems));
        mItemsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(ItemListActivity.this, EditItemActivity.class);
                // The row position indexes mItems directly. Returning true consumes the long
                // press, so it does not also count as a tap.
                intent.putExtra(Const.EXTRA_ITEM_ID, mItems.get(position).getID());
                ItemListActivity.this.startActivity(intent);

                return true;
            }
        });

        mItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ItemListActivity.this, ItemActivity.class);
                intent.putExtra(Const.EXTRA_ITEM_ID, mItems.get(position).getID());
                ItemListActivity.this.startActivity(intent);
            }
        });

        mItemStatusChangeReceiver = new ItemChangeReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(Const.BROADCAST_ITEM_STATUS_CHANGED);
        intentFilter.addDataScheme("item");
        LocalBroadcastManager.getInstance(this).registerReceiver(mItemStatusChangeReceiver,
                intentFilter);

        intentFilter = new IntentFilter(Const.BROADCAST_ITEM_PAGES_COUNT_CHANGED);
        intentFilter.addDataScheme("item");
        LocalBroadcastManager.getInstance(this).registerReceiver(mItemStatusChangeReceiver,
                intentFilter);


        // Reloading on every resume shows edits and deletions made in EditItemActivity once the
        // user returns.
        loadItems();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mItemStatusChangeReceiver);
    }

    private void loadItems() {
        mListItemsTask = new ListItemsTask(this, new ListItemsTask.ListItemsListener() {
            @Override
            public void onItemsList(ArrayList<Item> items) {
                // Cleared and refilled rather than reassigned so the adapter keeps seeing the same
                // list.
                mItems.clear();
                mItems.addAll(items);
                ArrayAdapter adapter = (ArrayAdapter) mItemsListView.getAdapter();
                adapter.notifyDataSetChanged();

                // Hidden after the first load finishes; later reloads never show it again.
                mProgressBar.setVisibility(View.GONE);
            }
        });

        mListItemsTask.execute();
    }

    /**
     * Receives broadcasts about status and page count changes in items
     * Item id is the authority part of the data
     */
    private class ItemChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long id = Long.valueOf(intent.getData().getAuthority());

            Item item = null;
            // Linear search by id; a broadcast for an id not in the current list, for example one
            // arriving before the first load finishes, changes nothing.
            for (Item i : mItems) {
                if (i.getID() == id) {
                    item = i;
                    break;
                }
            }

            if (item != null) {
                if (intent.getAction().equals(Const.BROADCAST_ITEM_STATUS_CHANGED)) {
                    // The item's current value is the default, so a missing extra leaves that
                    // field unchanged.
                    item.setStatus(intent.getIntExtra(Const.EXTRA_ITEM_STATUS, item.getStatus()));
                } else if (intent.getAction().equals(Const.BROADCAST_ITEM_PAGES_COUNT_CHANGED)) {
                    item.setTotalPagesCount(intent.getIntExtra(Const.EXTRA_ITEM_TOTAL_PAGES_COUNT,
                            item.getTotalPagesCount()));
                    item.setDonePagesCount(intent.getIntExtra(Const.EXTRA_ITEM_DONE_PAGES_COUNT,
                            item.getDonePagesCount()));
                }

                // update list adapter
                ArrayAdapter adapter = (ArrayAdapter) mItemsListView.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Screen for creating, editing and deleting one saved item: a URL, a title, an include-images flag
 * and two numeric limits picked from spinners. onCreate binds the form and either loads a stored
 * item by id in the background or starts from a new Item, pre-filled from shared text when
 * launched with a send action. The form stays hidden behind the progress bar until
 * updateUIFromItem copies mItem into the widgets. Saving copies the widgets back into mItem,
 * checks the URL, then runs an update or an insert task chosen by the item's id, and the activity
 * closes when the task reports success.
 */
package com.calvirio.offline.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.calvirio.offline.R;
import com.calvirio.offline.domain.Item;
import com.calvirio.offline.tasks.DeleteItemTask;
import com.calvirio.offline.tasks.FindItemTask;
import com.calvirio.offline.tasks.InsertItemTask;
import com.calvirio.offline.tasks.UpdateItemTask;
import com.calvirio.offline.utils.Const;
import com.melnykov.fab.FloatingActionButton;

public class EditItemActivity extends ActionBarActivity {

    private FindItemTask mFindItemTask;
    private UpdateItemTask mUpdateItemTask;
    private InsertItemTask mInsertItemTask;
    private DeleteItemTask mDeleteItemTask;

    /**
     * The one item the form edits; a loaded item replaces it whole, and updateItemFromUI
     * overwrites its fields just before each save.
     */
    private Item mItem;

    private EditText mUrlEditText;
    private EditText mTitleEditText;
    private CheckBox mIncludeImagesCheckbox;
    private Spinner mMaxLinkDepthSpinner;
    private Spinner mMaxLinksPerPageSpinner;

    private FloatingActionButton mSaveButton;
    private ViewGroup mItemControlsContainer;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_activity_edit_item));

        mUrlEditText = (EditText) findViewById(R.id.activity_edit_item_url);
        mTitleEditText = (EditText) findViewById(R.id.activity_edit_item_title);
        mIncludeImagesCheckbox = (CheckBox) findViewById(R.id.activity_edit_item_include_images);

        mMaxLinkDepthSpinner = (Spinner) findViewById(R.id.activity_edit_item_spinner_max_link_depth);
        // Spinner entries are strings from a resource array; updateUIFromItem selects by the
        // number's string form and updateItemFromUI parses the selection with Integer.valueOf, so
        // every entry must be a plain integer.
        ArrayAdapter<CharSequence> maxLinkDepthAdapter = ArrayAdapter
                .createFromResource(this, R.array.max_link_depth_values, android.R.layout.simple_spinner_item);
        maxLinkDepthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMaxLinkDepthSpinner.setAdapter(maxLinkDepthAdapter);

        mMaxLinksPerPageSpinner = (Spinner) findViewById(R.id.activity_edit_item_spinner_max_links_per_page);
        ArrayAdapter<CharSequence> maxLinksPerPageAdapter = ArrayAdapter
                .createFromResource(this, R.array.max_links_per_page_values, android.R.layout.simple_spinner_item);
        maxLinksPerPageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMaxLinksPerPageSpinner.setAdapter(maxLinksPerPageAdapter);


        mSaveButton = (FloatingActionButton) findViewById(R.id.activity_edit_item_save_btn);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveItem();

            }
        });

        mItemControlsContainer = (ViewGroup) findViewById(R.id.activity_edit_item_controls_container);
        // Kept hidden until there is an item to show; updateUIFromItem makes it visible and hides
        // the progress bar.
        mItemControlsContainer.setVisibility(View.GONE);

        mProgressBar = (ProgressBar) findViewById(R.id.activity_edit_item_progressbar);

        // A fresh item means insert; saveItem and removeItem tell it apart from a stored one only
        // by comparing its id with Const.NOT_ID.
        mItem = new Item();

        if (getIntent().hasExtra(Const.EXTRA_ITEM_ID)) {
            long id = getIntent().getLongExtra(Const.EXTRA_ITEM_ID,
                    Const.NOT_ID);
            loadItem(id);
        } else {
            String action = getIntent().getAction();

            if (action != null) {
                if (action.equals(Intent.ACTION_SEND)) {
                    // Shared URL and title go straight into the item; the user can still edit them
                    // before saving, and saveItem validates the URL.
                    mItem.setUrl(getIntent().getStringExtra(Intent.EXTRA_TEXT));
                    mItem.setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
                }
            }

            updateUIFromItem();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the remove action is handled here; every other item, including home, is passed to
        // the default handling and its result returned.
        boolean success = true;
        int id = item.getItemId();

        if (id == R.id.action_remove) {
            removeItem();
        }else{
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    private void loadItem(long id) {
        // Runs asynchronously; on success the found item replaces mItem and is shown. On not found
        // nothing happens, so the form stays hidden and the progress bar keeps showing.
        mFindItemTask = new FindItemTask(this, new FindItemTask.FindItemListener() {
            @Override
            public void onItemFound(Item item) {
                mItem = item;

                updateUIFromItem();
            }

            @Override
            public void onItemNotFound() {
            }
        });

        mFindItemTask.execute(id);
    }

    private void updateUIFromItem() {
        mItemControlsContainer.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);

        mUrlEditText.setText(mItem.getUrl());
        mTitleEditText.setText(mItem.getTitle());
        mIncludeImagesCheckbox.setChecked(mItem.getIncludeImages());
        // The stored number is turned into a string and looked up among the adapter's entries,
        // e.g. a depth of 2 becomes "2"; ArrayAdapter.getPosition gives -1 for a value that is not
        // an entry.
        mMaxLinkDepthSpinner.setSelection(
                ((ArrayAdapter)mMaxLinkDepthSpinner.getAdapter()).
                        getPosition(String.valueOf(mItem.getMaxLinkDepth())));
        mMaxLinksPerPageSpinner.setSelection(
                ((ArrayAdapter)mMaxLinksPerPageSpinner.getAdapter()).
                        getPosition(String.valueOf(mItem.getMaxLinksPerPage())));
    }

    private void saveItem() {
        // Widgets are copied into mItem first so both the URL check and the task see what the user
        // typed.
        updateItemFromUI();

        // URLUtil.isValidUrl returns false for null or empty text and for text without a
        // recognised scheme prefix, so nothing is saved and only the toast appears.
        if (URLUtil.isValidUrl(mItem.getUrl())) {
            // A stored id means update, otherwise insert; update success closes silently, insert
            // success shows "Item saved" first, and either failure leaves the screen open so the
            // user can retry.
            if (mItem.getID() != Const.NOT_ID) {
                // update
                mUpdateItemTask = new UpdateItemTask(this, new UpdateItemTask.UpdateItemListener() {
                    @Override
                    public void onItemUpdate(Item item) {
                        EditItemActivity.this.finish();
                    }

                    @Override
                    public void onItemUpdateFail(Item item) {
                        Toast.makeText(EditItemActivity.this, "Failed to save item",
                                Toast.LENGTH_SHORT).show();
                    }
                });

                mUpdateItemTask.execute(mItem);
            } else {
                // insert
                mInsertItemTask = new InsertItemTask(this, new InsertItemTask.InsertItemListener() {
                    @Override
                    public void onItemInsert(Item item) {
                        Toast.makeText(EditItemActivity.this, "Item saved",
                                Toast.LENGTH_SHORT).show();

                        EditItemActivity.this.finish();
                    }

                    @Override
                    public void onItemInsertFail(Item item) {
                        Toast.makeText(EditItemActivity.this, "Failed to save item",
                                Toast.LENGTH_SHORT).show();
                    }
                });

                mInsertItemTask.execute(mItem);
            }
        } else {
            Toast.makeText(this, "Url is not valid!", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateItemFromUI() {
        mItem.setUrl(mUrlEditText.getText().toString());
        mItem.setTitle(mTitleEditText.getText().toString());
        mItem.setIncludeImages(mIncludeImagesCheckbox.isChecked());
        // Reads the selected entry's text and parses it; this needs a selected entry, which a
        // non-empty spinner has by default.
        mItem.setMaxLinkDepth(Integer.valueOf(mMaxLinkDepthSpinner.getSelectedItem().toString()));
        mItem.setMaxLinksPerPage(Integer.valueOf(mMaxLinksPerPageSpinner.getSelectedItem().toString()));
    }

    private void removeItem() {
        // An unsaved item has nothing to delete, so the screen just closes; a stored one is
        // deleted in the background and the screen closes only on success.
        if(mItem.getID() != Const.NOT_ID){
            mDeleteItemTask = new DeleteItemTask(this, new DeleteItemTask.DeleteItemListener() {
                @Override
                public void onItemDelete(Item item) {
                    EditItemActivity.this.finish();
                }

                @Override
                public void onItemDeleteFail(Item item) {
                    Toast.makeText(EditItemActivity.this, "Failed to remove item",
                            Toast.LENGTH_SHORT).show();
                }
            });

            mDeleteItemTask.execute(mItem);
        }else{
            finish();
        }
    }
}

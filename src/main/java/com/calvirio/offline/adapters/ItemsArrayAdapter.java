/*
 * Binds each Item to a list row and lets the user start or cancel its download from that row. Rows
 * show a progress bar, a cancel button and a done/total count while the item's status is
 * STATUS_STARTED, and a download button with a page count otherwise. Each button first changes the
 * item's status in memory, writes it through UpdateItemTask, and only after the write succeeds
 * sends ItemDownloadService an intent naming the item by a URI. A failed write puts the old status
 * back and shows a toast.
 */
package com.calvirio.offline.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvirio.offline.R;
import com.calvirio.offline.domain.Item;
import com.calvirio.offline.services.ItemDownloadService;
import com.calvirio.offline.tasks.UpdateItemTask;
import com.calvirio.offline.utils.Const;

import java.util.List;

public class ItemsArrayAdapter extends ArrayAdapter<Item> {
    public ItemsArrayAdapter(Context context, List<Item> items) {
        super(context, R.layout.view_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows handed back by the list are reused, so every text, visibility and listener below
        // must be set again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.view_list_item, null);
        }
        TextView titleView = (TextView) convertView.findViewById(R.id.view_list_item_title);
        TextView siteView = (TextView) convertView.findViewById(R.id.view_list_item_site);
        final Item item = getItem(position);
        titleView.setText(item.getTitle());
        // Shows only the authority part of the item's URL, that is the host with any user info or
        // port, not its path.
        siteView.setText(Uri.parse(item.getUrl()).getAuthority());

        TextView countView = (TextView) convertView.findViewById(R.id.view_list_item_count);
        final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.view_list_item_progressbar);
        final ImageButton downloadButton = (ImageButton) convertView.findViewById(R.id.view_list_item_download_btn);
        final ImageButton cancelButton = (ImageButton) convertView.findViewById(R.id.view_list_item_cancel_btn);
        // Status 1: download in progress
        if (item.getStatus() == Const.STATUS_STARTED) {
            cancelButton.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // For example 3 done pages of 10 reads "3/10 done"; in any other status only the done
            // count is shown, as "3 web pages".
            countView.setText(item.getDonePagesCount() + "/" + item.getTotalPagesCount() + " done");
        } else {
            cancelButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            countView.setText(item.getDonePagesCount() + " web pages");
        }

        // Listeners are replaced on every bind, so a recycled row's buttons act on the item now at
        // this position, captured in the final local.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable the button while the item is being updated in the DB.
                downloadButton.setEnabled(false);
                downloadButton.setAlpha(0.5f);

                // If fail, then we will reset this status to this previous status.
                final int prevStatus = item.getStatus();
                // Set before the task runs so the row written to the database carries
                // STATUS_STARTED; the item is the same object held in the adapter's list.
                item.setStatus(Const.STATUS_STARTED);
                UpdateItemTask updateTask = new UpdateItemTask(getContext(), new UpdateItemTask.UpdateItemListener() {
                    @Override
                    public void onItemUpdate(Item item) {
                        // Runs only after the status is stored, so the service is started for an
                        // item whose row already says started.
                        Intent intent = new Intent(getContext(), ItemDownloadService.class);
                        intent.setAction(ItemDownloadService.ACTION_DOWNLOAD);
                        // Addresses the item as a URI with scheme Const.ITEM_SCHEME and the item
                        // ID as authority, so item 12 gets authority "12".
                        intent.setData(new Uri.Builder().scheme(Const.ITEM_SCHEME).authority(String.valueOf(item.getID())).build());
                        getContext().startService(intent);

                        downloadButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.VISIBLE);
                        downloadButton.setEnabled(true);
                        downloadButton.setAlpha(1f);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onItemUpdateFail(Item item) {
                        // Puts back the status captured before the click so the in-memory item
                        // again matches the database; the row's layout was never switched, so only
                        // the button needs restoring.
                        item.setStatus(prevStatus);
                        Toast.makeText(getContext(), "Failed to download item", Toast.LENGTH_SHORT).show();
                        downloadButton.setEnabled(true);
                        downloadButton.setAlpha(1f);
                    }
                });
                // Update the item status in the database
                updateTask.execute(item);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dimmed and disabled while the update runs so a second tap cannot start another
                // write for the same item.
                cancelButton.setEnabled(false);
                cancelButton.setAlpha(0.5f);

                final int prevStatus = item.getStatus();
                // Status 3: canceled
                item.setStatus(Const.STATUS_ERROR);
                // Same flow as download: once the new status is stored, ItemDownloadService gets
                // ACTION_CANCEL_DOWNLOAD for the item's URI and the row returns to the download
                // layout.
                UpdateItemTask updateTask = new UpdateItemTask(getContext(), new UpdateItemTask.UpdateItemListener() {
                    @Override
                    public void onItemUpdate(Item item) {
                        Intent intent = new Intent(getContext(), ItemDownloadService.class);
                        intent.setAction(ItemDownloadService.ACTION_CANCEL_DOWNLOAD);
                        intent.setData(new Uri.Builder().scheme(Const.ITEM_SCHEME).authority(String.valueOf(item.getID())).build());
                        getContext().startService(intent);

                        downloadButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.GONE);
                        cancelButton.setEnabled(true);
                        cancelButton.setAlpha(1f);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onItemUpdateFail(Item item) {
                        item.setStatus(prevStatus);
                        Toast.makeText(getContext(), "Failed to cancel item", Toast.LENGTH_SHORT).show();
                        cancelButton.setEnabled(true);
                        cancelButton.setAlpha(1f);
                    }
                });
                updateTask.execute(item);
            }
        });
        // Restores the cancel button on each bind, since a recycled row may still show it dimmed
        // and disabled from a cancel started on another item.
        cancelButton.setEnabled(true);
        cancelButton.setAlpha(1f);

        return convertView;
    }
}

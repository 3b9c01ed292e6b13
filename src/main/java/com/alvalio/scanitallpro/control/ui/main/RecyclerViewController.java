/*
 * Wraps a RecyclerView with a DocumentListAdapter and switches it between a two-column grid and a
 * vertical list when the shared ResultDispatcher sends action 24 or 25 to listener id 20. Both
 * layout managers and both spacing decorations are built once in the constructor and reused on
 * every switch. Reading the selected documents and replacing the item list both go straight to the
 * adapter.
 */
package com.alvalio.scanitallpro.control.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.control.logging.ItemDecorations.BottomSpacingDecoration;
import com.alvalio.scanitallpro.control.logging.ItemDecorations.GridSpacingDecoration;
import com.alvalio.scanitallpro.model.ScanItem;

import java.util.ArrayList;

/*
    This class provides a simple API for managing the RecyclerView's items and
    adjusting the number of columns and padding depending on the current view mode
 */
class RecyclerViewController {
    private RecyclerView recyclerView;
    private DocumentListAdapter adapter;

    private GridLayoutManager gridLayoutManager;
    private GridSpacingDecoration gridSpacingDecoration;
    private BottomSpacingDecoration listSpacingDecoration;
    private LinearLayoutManager linearLayoutManager;

    RecyclerViewController(final Context context,
                           final RecyclerView recyclerView,
                           ResultDispatcher dispatcher) {
        this.recyclerView = recyclerView;

        // The adapter gets the same dispatcher, so it can exchange actions with the rest of the
        // screen over that channel.
        adapter = new DocumentListAdapter(context, recyclerView, dispatcher);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());

        // One pixel size, read from resources, is shared by the grid and the list decorations, so
        // both modes use the same gap.
        final int spacing = context.getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
        // The column count 2 given to the decoration has to match the span count of
        // gridLayoutManager below, or the computed gaps will not line up with the columns.
        gridSpacingDecoration = new GridSpacingDecoration(spacing, 2);
        listSpacingDecoration = new BottomSpacingDecoration(context, spacing);
        gridLayoutManager = new GridLayoutManager(context, 2);
        linearLayoutManager = new LinearLayoutManager(context);

        // Any other action sent to id 20 falls through the switch and leaves the layout as it is.
        dispatcher.addListener(new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 20;
            }

            @Override
            public void onResult(int action, Bundle extras) {
                switch (action) {
                    // 24: grid layout, 25: list layout
                    case 24:
                        // Both decorations are removed before one is added back, so switching 24,
                        // 25, 24 still leaves exactly one decoration attached.
                        recyclerView.removeItemDecoration(gridSpacingDecoration);
                        recyclerView.removeItemDecoration(listSpacingDecoration);
                        recyclerView.addItemDecoration(gridSpacingDecoration);
                        recyclerView.setLayoutManager(gridLayoutManager);
                        break;
                    case 25:
                        recyclerView.removeItemDecoration(gridSpacingDecoration);
                        recyclerView.removeItemDecoration(listSpacingDecoration);
                        recyclerView.addItemDecoration(listSpacingDecoration);
                        recyclerView.setLayoutManager(linearLayoutManager);
                        break;
                }
            }
        });
    }

    /**
     * The selection state lives in the adapter, so this only asks the adapter for it.
     */
    ArrayList<ScanItem> getSelectedDocuments() {
        return adapter.getSelectedDocuments();
    }

    public void setItems(ArrayList<ScanItem> items) {
        adapter.setDocuments(items);
    }
}

/*
 * Wires a page-list RecyclerView to its PageListAdapter and switches it between a two-column grid
 * and a vertical list when results 24 and 25 arrive under id 20. Layout managers and spacing
 * decorations are built once in the constructor and reused on every switch. The remaining methods
 * pass straight through to the adapter or the view.
 */
package com.alvalio.scanitallpro.control.ui.page_list;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.ItemDecorations.BottomSpacingDecoration;
import com.alvalio.scanitallpro.control.logging.ItemDecorations.GridSpacingDecoration;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.model.ScanItem;

import java.util.ArrayList;

class PageListController {

    private PageListAdapter adapter;
    private RecyclerView recyclerView;

    private GridLayoutManager gridLayoutManager;
    private GridSpacingDecoration gridDecoration;
    private BottomSpacingDecoration listDecoration;
    private LinearLayoutManager linearLayoutManager;
    PageListController(Context context, RecyclerView recyclerView, ResultDispatcher dispatcher) {
        this.recyclerView = recyclerView;

        // The adapter registers its own dispatcher listeners, including one for id 20, so the same
        // 24 or 25 result updates its viewType as well as the layout here.
        adapter = new PageListAdapter(context, this.recyclerView, dispatcher);
        this.recyclerView.setAdapter(adapter);

        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // One pixel spacing value from resources feeds both decorations; the same 2 is passed to
        // GridSpacingDecoration and used as the grid's span count.
        int space = context.getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
        gridDecoration = new GridSpacingDecoration(space,2);
        listDecoration = new BottomSpacingDecoration(context,space);
        gridLayoutManager = new GridLayoutManager(context, 2);

        linearLayoutManager = new LinearLayoutManager(context);

        // No layout manager is set in the constructor; the view gets one only when the first 24 or
        // 25 result arrives.
        dispatcher.addListener(new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 20;
            }

            @Override
            public void onResult(int resultId, Bundle data) {

                switch (resultId) {
                    case 24:
                        // Both decorations are removed before one is added, so repeated switches
                        // never stack spacing.
                        PageListController.this.recyclerView.removeItemDecoration(gridDecoration);
                        PageListController.this.recyclerView.removeItemDecoration(listDecoration);
                        PageListController.this.recyclerView.addItemDecoration(gridDecoration);
                        PageListController.this.recyclerView.setLayoutManager(gridLayoutManager);
                        break;
                    case 25:
                        PageListController.this.recyclerView.removeItemDecoration(gridDecoration);
                        PageListController.this.recyclerView.removeItemDecoration(listDecoration);
                        PageListController.this.recyclerView.addItemDecoration(listDecoration);
                        PageListController.this.recyclerView.setLayoutManager(linearLayoutManager);
                        break;
                }

            }
        });

    }

    /**
     * Returns the adapter's sorted copy, not its live selection.
     */
    ArrayList<ScanItem> getSelectedPages() {
        return adapter.getSelectedPages();
    }


    void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    public void setDocumentItems(ScanItem document, ArrayList<ScanItem> list) {
        adapter.setDocumentItems(document, list);
    }

    void setAnimateItems(ArrayList<ScanItem> list) {
        adapter.setAnimateItems(list);
    }
}

/*
 * Shows one document's pages in a RecyclerView and keeps the page list, the selection and the
 * display mode in step with the rest of the screen through a ResultDispatcher. The constructor
 * registers three listeners: id 10 sets selectionMode, id 20 handles select-none, select-all and
 * the grid/list switch, and id 40 refreshes or removes pages by file name. Row holders send taps,
 * long presses, checkbox clicks and drag-handle touches back into the adapter, which publishes
 * selection counts as result 22 under id 20. An ItemTouchHelper reorders items during a drag and
 * saves the new order when the drag ends. setDocumentItems must supply the document before any row
 * action or removal, since those read document.
 */
package com.alvalio.scanitallpro.control.ui.page_list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.ViewUtils;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.control.ui.page_preview.PagePreviewActivity;
import com.alvalio.scanitallpro.model.FileSorter;
import com.alvalio.scanitallpro.model.ScanItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Adapter for one document's pages. items holds the pages in display order, and getItemViewType(int) treats
 * index items.size() as the ad slot. selectionMode is 11 (tap opens the preview, long press starts
 * selection), 12 (tap toggles the checkbox) or 13 (drag handles shown).
 */
class PageListAdapter extends RecyclerView.Adapter {

    /**
     * Read by the holders' click and long-press handlers and by bindPage, and changed only by the
     * id-10 listener, which stores whatever result id it receives.
     */
    private int selectionMode = 11;
    private ArrayList<ScanItem> items = new ArrayList<>();
    /**
     * Holds ScanItem references taken from items and is tested with contains; pages removed
     * through result 42 are also dropped from here.
     */
    private ArrayList<ScanItem> selectedItems = new ArrayList<>();
    /**
     * Pages that play the scale animation the next time they are bound; bindPage matches them by
     * reference, not by equals.
     */
    private ArrayList<ScanItem> animateItems = new ArrayList<>();
    private ScanItem document;
    private ResultDispatcher dispatcher;
    private RecyclerView recyclerView;
    private android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper;
    /**
     * showArgs and selectionArgs are single bundles reused for every dispatch, so each dispatch
     * overwrites the keys written by the one before.
     */
    private Bundle showArgs;
    private Bundle selectionArgs;
    private FirebaseAnalytics analytics;

    PageListAdapter(final Context context, final RecyclerView recyclerView,
                    final ResultDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        this.recyclerView = recyclerView;

        android.support.v7.widget.helper.ItemTouchHelper.Callback callback = new android.support.v7.widget.helper.ItemTouchHelper.Callback() {

            // Set by onMove and read in clearView, so the order is saved only when at least one
            // move happened during the gesture.
            boolean dragged = false;

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // drag state, in all four directions
                final int dragFlags = 51;
                // Only drag flags are set, so the helper never starts a swipe and onSwiped can
                // stay empty.
                return makeFlag(android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int swipeDir) {

            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                dragged = true;

                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();

                // Either holder may report -1 when it has no current adapter position; true is
                // then returned without touching items.
                if (fromPosition == -1 || toPosition == -1) {
                    return true;
                }

                //Lock position of the AdView item!
                if (toPosition == items.size() || fromPosition == items.size())
                    return true;

                // Moves the dragged page one step at a time so every page in between shifts by
                // one. For example, a move from 1 to 3 swaps indices 1 and 2, then 2 and 3,
                // leaving the dragged page at 3 and the former pages 2 and 3 at 1 and 2. Each swap
                // also exchanges the two pages' getPageCount values through setPageOrder.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        final ScanItem a = items.get(i);
                        final ScanItem b = items.get(i + 1);

                        final int pageOrder = a.getPageCount();
                        a.setPageOrder(b.getPageCount());
                        b.setPageOrder(pageOrder);
                        Collections.swap(items, i, i + 1);
                    }
                } else {
                    // Same stepwise swap in the other direction; a move from 4 to 2 swaps 4 with
                    // 3, then 3 with 2.
                    for (int i = fromPosition; i > toPosition; i--) {
                        ScanItem a = items.get(i);
                        ScanItem b = items.get(i - 1);

                        int pageOrder = a.getPageCount();
                        a.setPageOrder(b.getPageCount());
                        b.setPageOrder(pageOrder);
                        Collections.swap(items, i, i - 1);
                    }
                }

                // A single move notification covers the whole shift; row contents such as page
                // numbers are refreshed only when the drag ends.
                PageListAdapter.this.notifyItemMoved(fromPosition, toPosition);

                return true;
            }


            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // clearView runs when the drag gesture ends, after any number of onMove calls.
                super.clearView(recyclerView, viewHolder);
                if (dragged) {
                    try {
                        // Writes each page's getPageCount value back through setPageCount, then
                        // rebuilds the document preview. An IOException is only printed, and the
                        // list is still refreshed.
                        for (ScanItem scanItem : items) {
                            scanItem.setPageCount(scanItem.getPageCount());
                        }

                        document.updatePreviewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Rebinds every row so page numbers and thumbnails match the saved order.
                    PageListAdapter.this.notifyDataSetChanged();
                }
                // Reset at the end of every gesture, so the next gesture saves only if it moves
                // something.
                dragged = false;
            }
        };

        itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        ResultDispatcher.ResultListener resultListener = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 10;
            }

            @Override
            public void onResult(int resultId, Bundle data) {
                // The result id itself becomes the mode (11, 12 or 13), and all rows are rebound
                // so checkboxes, drag handles and action buttons follow it.
                selectionMode = resultId;
                notifyDataSetChanged();
            }
        };

        ResultDispatcher.ResultListener selectedItemResult = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 20;
            }

            @Override
            public void onResult(int resultId, Bundle data) {
                // Results 21 and 23 clear or fill the selection and republish the counts. Results
                // 24 and 25 only record the layout kind here; PageListController registers a
                // listener with the same id that swaps the layout manager for them.
                switch (resultId) {
                    case 21:
                        selectedItems.clear();
                        // Counts go out as result 22 under id 20 in the shared selectionArgs
                        // bundle.
                        selectionArgs.putInt("NUM_ITEM_SELECTED", 0);
                        selectionArgs.putInt("KEY_NUM_ITEM_TOTAL", items.size());
                        dispatcher.setResultAndNotify(20, 22, selectionArgs);
                        break;
                    case 23:
                        selectedItems.clear();
                        // Select-all runs after the clear, so no page is added twice and the
                        // selected count equals items.size().
                        selectedItems.addAll(items);
                        selectionArgs.putInt("NUM_ITEM_SELECTED", selectedItems.size());
                        selectionArgs.putInt("KEY_NUM_ITEM_TOTAL", items.size());
                        dispatcher.setResultAndNotify(20, 22, selectionArgs);
                        break;
                    case 24:
                        viewType = GRID_VIEW_TYPE;

                        break;
                    case 25:
                        viewType = LIST_VIEW_TYPE;

                        break;
                }
            }
        };

        ResultDispatcher.ResultListener removedItemResult = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 40;
            }

            @Override
            public void onResult(int resultId, Bundle data) {
                // Pages are identified by file name; a null or empty list does nothing.
                ArrayList<String> pageIds = data.getStringArrayList("ACTION_RECYCLER_VIEW_NOTIFY_ITEM_ID_LIST_KEY");
                int startIndex = -1;
                if (pageIds != null && pageIds.size() > 0) {
                    switch (resultId) {
                        case 41:
                            // Case 41 only calls notifyItemChanged(i) for matching rows. It removes nothing from
                            // items or selectedItems.
                            for (int i = 0; i < items.size(); i++) {
                                for (String pageId : pageIds) {
                                    if (pageId.equals(items.get(i).getFileName())) {
                                        notifyItemChanged(i);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 42:
                            for (String pageId : pageIds) {
                                // Each id removes at most one page, searched from the end.
                                // startIndex keeps the index of the first page removed, counted in
                                // the list as it stood at that moment.
                                for (int i = items.size() - 1; i >= 0; i--) {
                                    if (pageId.equals(items.get(i).getFileName())) {
                                        if (startIndex < 0) startIndex = i;

                                        // Dropped from selectedItems first, while items.get(i)
                                        // still returns the page.
                                        selectedItems.remove(items.get(i));
                                        items.remove(i);
                                        break;
                                    }
                                }
                            }
                            try {
                                // Files are deleted for all listed ids, including any not found in
                                // items. A failure is only printed, after the list has already
                                // changed.
                                document.deleteChildren(pageIds);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // When the last page is gone, this asks for the empty document to be
                            // deleted through result 51 under id 50. This break skips the count
                            // update below.
                            if (items.size() == 0) {
                                ArrayList<String> removedDocId = new ArrayList<>();
                                removedDocId.add(document.getFileName());

                                Bundle args = new Bundle();
                                args.putStringArrayList("ACTION_ACTIVITY_DELETE_EMPTY_DOCUMENT_ID_LIST_KEY", removedDocId);

                                dispatcher.setResultAndNotify(50, 51, args);
                                break;
                            } else {
                                int from = data.getInt("ACTION_RECYCLER_VIEW_NOTIFY_FROM_KEY");
                                // When from is 1 and there is a single id, the removal is
                                // animated, and 800 ms later the rows from startIndex on are
                                // rebound to refresh their contents. Any other removal rebinds
                                // everything at once.
                                if (from == 1
                                        && pageIds.size() <= 1) {
                                    notifyItemRemoved(startIndex);
                                    final int position = startIndex;
                                    recyclerView.getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Exactly 9 remaining rows triggers a full rebind
                                            // instead of a range. Otherwise, for example, removing
                                            // index 2 of 5 rebinds positions 2 and 3 of the
                                            // remaining 4.
                                            if (getItemCount() == 9) {
                                                notifyDataSetChanged();
                                            } else {
                                                notifyItemRangeChanged(position, getItemCount() - position);
                                            }
                                        }
                                    }, 800);
                                } else {
                                    notifyDataSetChanged();
                                }

                            }
                            // Published after both the animated branch and the full-refresh
                            // branch, but not after the empty-document branch.
                            selectionArgs.putInt("NUM_ITEM_SELECTED", selectedItems.size());
                            selectionArgs.putInt("KEY_NUM_ITEM_TOTAL", items.size());
                            dispatcher.setResultAndNotify(20, 22, selectionArgs);
                            break;
                    }
                }
            }
        };

        // The listeners read selectionArgs only when they are invoked, so creating it after
        // registration works as long as no result arrives before the constructor finishes.
        this.dispatcher.addListener(selectedItemResult);
        this.dispatcher.addListener(resultListener);
        this.dispatcher.addListener(removedItemResult);

        showArgs = new Bundle();
        selectionArgs = new Bundle();
        analytics = FirebaseAnalytics.getInstance(context);

    }


    private static final int GRID_VIEW_TYPE = 0;
    private static final int LIST_VIEW_TYPE = 1;

    /**
     * Starts at -1 and is set to GRID_VIEW_TYPE or LIST_VIEW_TYPE only by results 24 and 25.
     */
    private int viewType = -1;

    @Override
    public int getItemViewType(int position) {
        // The ad type follows the current layout kind, so an ad row takes the grid or list shape
        // of the rows around it.
        if (position == items.size()) return viewType == GRID_VIEW_TYPE ? PageViewHolder.TYPE_ADS_GRID : PageViewHolder.TYPE_ADS_LIST;

        return viewType;
    }


    private void playScaleAnimation(View v) {
        Animation animation = AnimationUtils.loadAnimation(recyclerView.getContext(), R.anim.scale_center);
        v.startAnimation(animation);
    }

    /**
     * Callers must check contains first, as the checkbox and the row click do, or clear the list
     * first, as the long press does, because add does not skip duplicates.
     */
    private void selectItem(int position) {
        selectedItems.add(items.get(position));
        selectionArgs.putInt("NUM_ITEM_SELECTED", selectedItems.size());
        selectionArgs.putInt("KEY_NUM_ITEM_TOTAL", items.size());
        dispatcher.setResultAndNotify(20, 22, selectionArgs);
    }

    /**
     * Removes one equal entry and republishes the counts the same way as selectItem.
     */
    private void deselectItem(int position) {
        selectedItems.remove(items.get(position));
        selectionArgs.putInt("NUM_ITEM_SELECTED", selectedItems.size());
        selectionArgs.putInt("KEY_NUM_ITEM_TOTAL", items.size());
        dispatcher.setResultAndNotify(20, 22, selectionArgs);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPageViewHolder(parent, viewType);
    }

    public PageViewHolder createPageViewHolder(ViewGroup parent, int viewType) {
        View root;
        // Types 0 and 1 get page layouts with an event listener. Any other type gets an ad layout
        // and a holder with no listener; that layout is chosen by the adapter's viewType field,
        // not by the parameter.
        if (viewType == GRID_VIEW_TYPE) {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_page_list_recycler_view_grid_item, parent, false);
        } else if (viewType == LIST_VIEW_TYPE) {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_page_list_recycler_view_list_item, parent, false);
        } else {

            if (this.viewType == GRID_VIEW_TYPE) {
                root = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_facebook_grid, parent, false);
                return new PageViewHolder(this, root, null);
            }

            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_ads_facebook_list, parent, false);
            return new PageViewHolder(this, root, null);
        }
        // One listener per holder. It reads document and items at event time, so it sees the
        // current list.
        PageViewHolder.ItemEventListener onClickListener = new PageViewHolder.ItemEventListener() {
            @Override
            public void onItemAction(int actionId, int position) {
                // Both ids go into the shared showArgs before dispatch. The more-menu goes out as
                // result 31 and save-as-PDF as result 32, both under id 30, each after an
                // analytics event.
                showArgs.putString("KEY_ACTION_SHOW_DOCUMENT_ID", document.getFileName());
                showArgs.putString("KEY_ACTION_SHOW_PAGE_ID", items.get(position).getFileName());
                Bundle bundle;
                switch (actionId) {
                    case R.id.btMore:
                        bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PAGE_LIST_VIEW_ITEM_MORE");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        dispatcher.setResultAndNotify(30, 31, showArgs);
                        break;
                    case R.id.btSaveAsPDF:
                        bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PAGE_LIST_VIEW_ITEM_SAVE_PDF");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        dispatcher.setResultAndNotify(30, 32, showArgs);
                        break;
                }
            }

            @Override
            public void onStartDrag(PageViewHolder holder) {
                // Starts the helper's drag directly, without waiting for a long press.
                itemTouchHelper.startDrag(holder);
            }
        };
        return new PageViewHolder(this, root, onClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPage((PageViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Stops any scale animation so a recycled view does not carry it into another row.
        releaseHolder((PageViewHolder) holder);
    }

    public void releaseHolder(PageViewHolder holder) {
        holder.stopAnimation();
    }

    static class PageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView pageNumberView;
        TextView nameView;
        TextView timeView;
        ImageView thumbnailView;
        ImageView dragHandle;
        CheckBox checkBox;
        View actionContainer;

        View container;

        private PageListAdapter adapter;
        private ItemEventListener listener;

        static final int TYPE_ADS_LIST = 2;
        static final int TYPE_ADS_GRID = 3;

        /**
         * Views missing from a layout come back null from findViewById. btSaveAsPDF and dragHandle
         * are null-checked here and timeView in bindPage; the rest are used as found.
         */
        PageViewHolder(final PageListAdapter adapter, View itemView, final ItemEventListener listener) {
            super(itemView);

            container = itemView.findViewById(R.id.item_layout_container);
            this.adapter = adapter;
            this.listener = listener;

            pageNumberView = (TextView) itemView.findViewById(R.id.tvPageNum);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
            timeView = (TextView) itemView.findViewById(R.id.tvTime);
            thumbnailView = (ImageView) itemView.findViewById(R.id.imageView);
            dragHandle = (ImageView) itemView.findViewById(R.id.imgDragHandler);


            View actionView = itemView.findViewById(R.id.btMore);
            actionView.setOnClickListener(this);

            actionView = itemView.findViewById(R.id.btSaveAsPDF);
            if (actionView != null)
                actionView.setOnClickListener(this);

            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 means the holder has no current adapter position, and the click is then
                    // ignored.
                    int position = getAdapterPosition();
                    if (position != -1) {

                        ScanItem scanItem = adapter.items.get(position);
                        // Toggles by membership, then sets the checkbox explicitly, so its state
                        // follows selectedItems rather than the tap's own toggle.
                        if (!adapter.selectedItems.contains(scanItem)) {
                            adapter.selectItem(position);
                            checkBox.setChecked(true);
                        } else {
                            adapter.deselectItem(position);
                            checkBox.setChecked(false);

                        }
                    }
                }
            });
            actionContainer = itemView.findViewById(R.id.actionContainer);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1) {
                        // Only in normal mode. It starts a new selection with this page and asks
                        // for checkbox mode as result 12 under id 10. Returning true consumes the
                        // press, so no click follows.
                        if (adapter.selectionMode == 11) {
                            adapter.selectedItems.clear();
                            adapter.selectItem(position);
                            adapter.dispatcher.setResultAndNotify(10, 12, null);
                        }
                    }
                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1) {
                        // Mode 12 toggles the page the same way the checkbox does, mode 11 opens
                        // the preview at this page, and mode 13 ignores taps.
                        if (adapter.selectionMode == 12) {
                            ScanItem scanItem = adapter.items.get(position);
                            if (!adapter.selectedItems.contains(scanItem)) {
                                adapter.selectItem(position);
                                checkBox.setChecked(true);
                            } else {
                                adapter.deselectItem(position);
                                checkBox.setChecked(false);

                            }
                        } else if (adapter.selectionMode == 11) {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PAGE_LIST_VIEW_ITEM_CLICK");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                            adapter.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                            Intent intent = new Intent(adapter.recyclerView.getContext(), PagePreviewActivity.class);
                            intent.putExtra("INTENT_KEY_DOCUMENT_ID", adapter.document.getFileName());
                            intent.putExtra("INTENT_KEY_START_PAGE_ID", adapter.items.get(position).getFileName());
                            adapter.recyclerView.getContext().startActivity(intent);
                        }
                    }
                }
            });

            if (dragHandle != null) {
                dragHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The drag starts on the first touch of the handle. Returning false leaves
                        // the event to other handlers.
                        if (android.support.v4.view.MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            listener.onStartDrag(PageViewHolder.this);
                        }
                        return false;
                    }
                });
            }
        }

        void stopAnimation() {
            container.clearAnimation();
        }

        /**
         * Handles btMore and btSaveAsPDF, passing the tapped view's id so the listener can tell
         * them apart.
         */
        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position != -1)
                listener.onItemAction(v.getId(), position);
        }

        interface ItemEventListener {
            void onItemAction(int actionId, int position);

            void onStartDrag(PageViewHolder viewHolder);
        }
    }
    ////////////////////////////////Adapter methods\\\\\\\\\\\\\\\\\\\\//////////////////////////
    public void bindPage(PageViewHolder holder, int position) {
        if (position == -1) return;

        ScanItem page = items.get(position);
        holder.pageNumberView.setText(page.formatIndex());

        holder.nameView.setText(page.getDisplayName());
        if (holder.timeView != null) {
            holder.timeView.setText(ViewUtils.formatDate(page.getLastModified(), recyclerView.getContext().getString(R.string.time_format)));
        }
        // Picasso loads the preview file scaled to the view and cropped to fill it.
        Picasso.with(recyclerView.getContext()).load(page.getPreviewFile()).fit().centerCrop().into(holder.thumbnailView);
        // Mode 11 also unchecks the box, mode 12 checks it from selectedItems, and mode 13 hides
        // it but leaves its checked state as it was.
        switch (selectionMode) {
            case 11:
                holder.checkBox.setVisibility(View.GONE);
                holder.dragHandle.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
                holder.actionContainer.setVisibility(View.VISIBLE);
                break;
            case 12:
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.dragHandle.setVisibility(View.GONE);
                holder.actionContainer.setVisibility(View.GONE);

                if (selectedItems.contains(page)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);

                }
                break;
            case 13:
                holder.dragHandle.setVisibility(View.VISIBLE);
                holder.actionContainer.setVisibility(View.GONE);

                holder.checkBox.setVisibility(View.GONE);
                break;
        }

        if (animateItems.size() > 0) {
            Iterator<ScanItem> iterator = animateItems.iterator();
            while (iterator.hasNext()) {
                // Matches by reference. A matched page animates once and is removed, and 900 ms
                // later the whole list is cleared, so pages bound after that delay do not animate.
                if (page == iterator.next()) {
                    playScaleAnimation(holder.container);
                    iterator.remove();
                    if (recyclerView.getHandler() != null) {
                        recyclerView.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animateItems.clear();
                            }
                        }, 900);
                    }
                    break;
                }
            }

        }

    }

    public void setDocumentItems(ScanItem scanItem, ArrayList<ScanItem> list) {
        document = scanItem;
        // Copies the list, so later changes to the caller's list do not change what the adapter
        // shows; selectedItems is left as it is.
        items = new ArrayList<>(list);
        notifyDataSetChanged();

    }

    void setAnimateItems(ArrayList<ScanItem> list) {
        // The list is kept by reference, and bindPage removes entries from it.
        animateItems = list;
    }

    /**
     * Returns a copy sorted with FileSorter's ALPHA_ASC comparator, so the order does not depend
     * on selection order and the adapter's own list is not handed out.
     */
    ArrayList<ScanItem> getSelectedPages() {
        ArrayList<ScanItem> pages = new ArrayList<>(selectedItems);
        Collections.sort(pages, FileSorter.comparatorFor(FileSorter.ALPHA_ASC));
        return pages;
    }

}

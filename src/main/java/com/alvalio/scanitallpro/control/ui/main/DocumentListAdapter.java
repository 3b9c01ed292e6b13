/*
 * Backs the main document list: it holds the ScanItem rows shown in the RecyclerView, draws each
 * row with a grid or list layout, and tracks which rows are checked. It talks to the rest of the
 * screen only through the shared ResultDispatcher. Listeners on channels 10, 20 and 40 take in
 * selection-mode changes, select and deselect all, layout switches, and row update or removal
 * requests. The adapter sends selection counts back on channel 20, per-row actions on channel 30,
 * and a notice on channel 50 once the list becomes empty. documents and selectedDocuments are the
 * shared state, and every selection change rereads both sizes before it reports. A row tap either
 * toggles the row in multi selection or opens the page list for that document.
 */
package com.alvalio.scanitallpro.control.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.ViewUtils;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.control.ui.page_list.PageListActivity;
import com.alvalio.scanitallpro.model.FileSorter;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import java.io.IOException;
import java.util.ArrayList;

class DocumentListAdapter extends RecyclerView.Adapter<DocumentListAdapter.DocumentViewHolder> {

    /**
     * Returned by getItemViewType for every position, so all rows share one layout: 0 inflates the
     * grid item and any other value, including this starting -1, inflates the list item. Channel
     * 20 codes 24 and 25 set it.
     */
    private int viewType = -1;
    // selection mode: 11 = single selection, 12 = multi selection
    private int selectionMode = 11;
    /**
     * Rows in display order, and adapter positions index straight into this list. setDocuments
     * replaces it with a copy, while the removal path of channel 40 trims it in place.
     */
    private ArrayList<ScanItem> documents;
    /**
     * Checked rows, matched by ScanItem equality through contains and remove. getSelectedDocuments
     * hands out this same list.
     */
    private ArrayList<ScanItem> selectedDocuments;
    private ResultDispatcher actionDispatcher;
    private RecyclerView recyclerView;
    /**
     * One Bundle reused for every count report on channel 20; each report overwrites
     * NUM_ITEM_SELECTED and KEY_NUM_ITEM_TOTAL before it is sent.
     */
    private Bundle selectionArgs;
    /**
     * One Bundle reused for every per-row action on channel 30; only KEY_ACTION_SHOW_DOCUMENT_ID
     * is written, holding the clicked row's file name.
     */
    private Bundle itemArgs;
    /**
     * Bound to the thread that builds the adapter, and used for the 500 ms delays before removals
     * and before the empty-list notice.
     */
    private Handler handler;
    private FirebaseAnalytics analytics;

    DocumentListAdapter(Context context, final RecyclerView recyclerView, final ResultDispatcher actionDispatcher) {

        documents = new ArrayList<>();
        selectedDocuments = new ArrayList<>();

        handler = new Handler();

        this.actionDispatcher = actionDispatcher;
        this.recyclerView = recyclerView;

        // On channel 10 the request code itself becomes the new mode. The full rebind then shows
        // or hides every checkbox and action container to match.
        ResultDispatcher.ResultListener changeSelectionModeListener = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 10;
            }

            @Override
            public void onResult(int requestCode, Bundle args) {
                selectionMode = requestCode;
                notifyDataSetChanged();
            }
        };

        // Codes 23 and 21 rebuild the selection and report the new counts back on channel 20 with
        // code 22. Codes 25 and 24 only change viewType. Code 22 matches no case, so the adapter's
        // own reports trigger nothing here.
        ResultDispatcher.ResultListener controlPanelListener = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 20;
            }

            @Override
            public void onResult(int requestCode, Bundle args) {
                switch (requestCode) {
                    case 23: {
                        // select all
                        selectedDocuments.clear();
                        selectedDocuments.addAll(documents);
                        selectionArgs.putInt("NUM_ITEM_SELECTED", selectedDocuments.size());
                        selectionArgs.putInt("KEY_NUM_ITEM_TOTAL", documents.size());
                        actionDispatcher.setResultAndNotify(20, 22, selectionArgs);
                        break;
                    }
                    case 21: {
                        // deselect all
                        selectedDocuments.clear();
                        selectionArgs.putInt("NUM_ITEM_SELECTED", 0);
                        selectionArgs.putInt("KEY_NUM_ITEM_TOTAL", documents.size());
                        actionDispatcher.setResultAndNotify(20, 22, selectionArgs);
                        break;
                    }
                    case 25: {
                        // No notify call follows, so the new value is only seen when
                        // getItemViewType is next consulted.
                        viewType = 1;
                        break;
                    }
                    case 24: {
                        viewType = 0;
                        break;
                    }
                }
            }
        };

        // Rows are named by file name in the ID list. Code 41 redraws them. Code 42 removes them
        // from documents and the selection, deletes them through the storage root, and reports
        // fresh counts. FROM_KEY picks how the removal is shown: 3 scrolls and waits, 1 animates a
        // single row, and any other value rebinds the whole list.
        ResultDispatcher.ResultListener notifyListener = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 40;
            }

            @Override
            public void onResult(int requestCode, Bundle args) {
                final ArrayList<String> ids = args.getStringArrayList("ACTION_RECYCLER_VIEW_NOTIFY_ITEM_ID_LIST_KEY");
                if (ids != null && ids.size() > 0) {
                    // positions holds the indexes of the rows whose names are in ids. If none are
                    // still present, the request returns before any removal or deletion, so a
                    // request for rows already gone does nothing.
                    final ArrayList<Integer> positions = FileSorter.indexesByName(documents, ids);
                    if (positions.size() == 0) {
                        return;
                    }
                    switch (requestCode) {
                        case 41: {
                            for (int each : positions) {
                                notifyItemChanged(each);
                            }
                            break;
                        }
                        case 42: {
                            final int from = args.getInt("ACTION_RECYCLER_VIEW_NOTIFY_FROM_KEY");
                            // Source 3 scrolls smoothly to the first match, then waits 500
                            // ms before removing rows and deleting files. position is captured
                            // from the first match before that wait.
                            if (from == 3) {
                                recyclerView.smoothScrollToPosition(positions.get(0));
                                final int position = positions.get(0);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (String id : ids) {
                                            // Scanning backward with a break removes at most one
                                            // row per id, the last one with that name. For
                                            // example, ids ["b"] and rows [a, b, c]: index 2
                                            // misses, index 1 matches and is removed, leaving [a,
                                            // c].
                                            for (int i = documents.size() - 1; i >= 0; i--) {
                                                if (id.equals(documents.get(i).getFileName())) {
                                                    // The selection is trimmed together with the row, so
                                                    // later count reports never include a removed
                                                    // document.
                                                    selectedDocuments.remove(documents.get(i));
                                                    documents.remove(i);
                                                    break;
                                                }
                                            }
                                        }
                                        try {
                                            // Files are deleted only after the in-memory rows are
                                            // gone. An IOException is only printed, and the rows
                                            // stay removed either way.
                                            StorageManager.getInstance().getRootItem().deleteChildren(ids);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // Only the position captured from the first match is
                                        // announced as removed.
                                        notifyItemRemoved(position);
                                        // Once the last row is gone, channel 50 gets code 51 half
                                        // a second later.
                                        if (documents.size() == 0) {
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DocumentListAdapter.this.actionDispatcher.setResultAndNotify(50, 51, null);
                                                }
                                            }, 500);
                                        }
                                    }
                                }, 500);
                            } else {
                                // This is the same removal as the delayed branch, run at once.
                                for (String id : ids) {
                                    for (int i = documents.size() - 1; i >= 0; i--) {
                                        if (id.equals(documents.get(i).getFileName())) {
                                            selectedDocuments.remove(documents.get(i));
                                            documents.remove(i);
                                            break;
                                        }
                                    }
                                }
                                try {
                                    StorageManager.getInstance().getRootItem().deleteChildren(ids);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Source 1 animates the removal only when exactly one row matched.
                                // Any other source rebinds the whole list.
                                if (from == 1) {
                                    if (positions.size() == 1) {
                                        notifyItemRemoved(positions.get(0));
                                    }
                                } else {
                                    notifyDataSetChanged();
                                }
                                if (documents.size() == 0) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            DocumentListAdapter.this.actionDispatcher.setResultAndNotify(50, 51, null);
                                        }
                                    }, 500);
                                }
                            }
                            // These counts are posted at once, so on the source 3 path they are
                            // read before the delayed removal has run.
                            selectionArgs.putInt("NUM_ITEM_SELECTED", selectedDocuments.size());
                            selectionArgs.putInt("KEY_NUM_ITEM_TOTAL", documents.size());
                            actionDispatcher.setResultAndNotify(20, 22, selectionArgs);
                            break;
                        }
                    }
                }
            }
        };

        this.actionDispatcher.addListener(controlPanelListener);
        this.actionDispatcher.addListener(changeSelectionModeListener);
        this.actionDispatcher.addListener(notifyListener);

        itemArgs = new Bundle();
        selectionArgs = new Bundle();

        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Adds the row at position to the selection and reports the selected and total counts on
     * channel 20 with code 22. Every caller checks contains or clears the list first, so no item
     * is added twice.
     */
    private void selectItem(int position){
        selectedDocuments.add(documents.get(position));
        selectionArgs.putInt("NUM_ITEM_SELECTED", selectedDocuments.size());
        selectionArgs.putInt("KEY_NUM_ITEM_TOTAL", documents.size());
        actionDispatcher.setResultAndNotify(20, 22, selectionArgs);
    }

    /**
     * Removes the first equal entry and reports counts the same way. If the item was not selected,
     * the list is unchanged but a report is still sent.
     */
    private void deselectItem(int position){
        selectedDocuments.remove(documents.get(position));
        selectionArgs.putInt("NUM_ITEM_SELECTED", selectedDocuments.size());
        selectionArgs.putInt("KEY_NUM_ITEM_TOTAL", documents.size());
        actionDispatcher.setResultAndNotify(20, 22, selectionArgs);
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        DocumentViewHolder.OnItemActionListener listener;

        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main_recycler_view_grid_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main_recycler_view_list_item, parent, false);
        }

        listener = new DocumentViewHolder.OnItemActionListener() {
            @Override
            public void onAction(int actionId, int position) {

                // The file name goes into the shared itemArgs before dispatch, so channel 30
                // listeners read the clicked document from it: 31 comes from btMore and 32 from
                // btSaveAsPDF. Any other id writes the name but sends nothing.
                ScanItem data = documents.get(position);
                itemArgs.putString("KEY_ACTION_SHOW_DOCUMENT_ID", data.getFileName());

                switch (actionId) {
                    case R.id.btMore: {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "DOC_LIST_VIEW_ITEM_MORE");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        actionDispatcher.setResultAndNotify(30, 31, itemArgs);
                        break;
                    }
                    case R.id.btSaveAsPDF: {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "DOC_LIST_VIEW_ITEM_SAVE_PDF");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        actionDispatcher.setResultAndNotify(30, 32, itemArgs);
                        break;
                    }
                }
            }
        };

        return new DocumentViewHolder(this, view, listener);
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int position) {
        // -1 is RecyclerView's no-position value; nothing is bound for it.
        if (position == -1) {
            return;
        }

        holder.nameView.setText(documents.get(position).getLabel());
        holder.timeView.setText(ViewUtils.formatDate(documents.get(position).getLastModified(), recyclerView.getContext().getString(R.string.time_format)));

        // findViewById returns null when a layout lacks the id, so the page count is only set
        // where tvNum exists.
        if (holder.pagesView != null) {
            // The page count is passed twice: once to choose the plural form and once as the
            // number filled into it.
            holder.pagesView.setText(recyclerView.getContext().getResources().getQuantityString(R.plurals.numberOfPages, documents.get(position).getPageCount(), documents.get(position).getPageCount()));
        }

        if (documents.get(position).getPreviewFile() != null) {
            // Picasso loads the preview asynchronously, scaled to fill the image view and
            // center-cropped.
            Picasso.with(recyclerView.getContext())
                    .load(documents.get(position).getPreviewFile())
                    .fit()
                    .centerCrop()
                    .into(holder.thumbnailView);
        }

        // Mode 11 hides and unchecks the box and shows the row buttons. Mode 12 shows the box,
        // hides the buttons, and sets the check from selectedDocuments, so a recycled view never
        // keeps another row's check. Any other mode leaves both as they were.
        switch (selectionMode) {
            case 11: {
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setChecked(false);
                holder.actionContainer.setVisibility(View.VISIBLE);
                break;
            }
            case 12: {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.actionContainer.setVisibility(View.GONE);
                if (selectedDocuments.contains(documents.get(position))) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
                break;
            }
        }
    }

    void setDocuments(ArrayList<ScanItem> documents) {
        // The caller's list is copied so its later changes do not alter the rows. The existing
        // selection is left untouched.
        this.documents = new ArrayList<>(documents);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    /**
     * Finds the row's views once and wires its clicks. Each handler reads getAdapterPosition at
     * click time and ignores -1, which a row gets when it has no current position, for example
     * during removal.
     */
    static class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView;
        TextView timeView;
        TextView pagesView;
        ImageView thumbnailView;
        CheckBox checkBox;
        View actionContainer;
        private DocumentListAdapter adapter;
        private OnItemActionListener listener;

        @Override
        public void onClick(View v) {
            // Forwards the clicked button's id and the current position to the listener made in
            // onCreateViewHolder.
            final int position = getAdapterPosition();
            if (position == -1) {
                return;
            }
            listener.onAction(v.getId(), position);
        }

        // Provide a suitable constructor (depends on the kind of dataset)
        DocumentViewHolder(final DocumentListAdapter adapter, View itemView, OnItemActionListener listener) {
            super(itemView);

            this.adapter = adapter;
            this.listener = listener;

            nameView = itemView.findViewById(R.id.tvName);
            timeView = itemView.findViewById(R.id.tvTime);
            pagesView = itemView.findViewById(R.id.tvNum);
            thumbnailView = itemView.findViewById(R.id.imageView);

            // btMore and btSaveAsPDF are wired only when the inflated layout contains them.
            View moreButton = itemView.findViewById(R.id.btMore);
            if (moreButton != null) {
                moreButton.setOnClickListener(this);
            }

            View saveAsPdfButton = itemView.findViewById(R.id.btSaveAsPDF);
            if (saveAsPdfButton != null) {
                saveAsPdfButton.setOnClickListener(this);
            }

            checkBox = itemView.findViewById(R.id.checkBox);
            // Toggles selection by ScanItem equality, then sets the box explicitly so it always
            // matches selectedDocuments.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1) {
                        ScanItem item = DocumentViewHolder.this.adapter.documents.get(position);
                        if (!DocumentViewHolder.this.adapter.selectedDocuments.contains(item)) {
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

            // Long press works only in mode 11. It replaces the selection with this row and
            // switches channel 10 to mode 12, whose listener rebinds every row with a checkbox. It
            // returns true in every case, so the long press is consumed.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (position == -1 || DocumentViewHolder.this.adapter.selectionMode != 11) {
                        return true;
                    }
                    // Clearing first means the new selection starts at exactly one item, so the
                    // report sent by selectItem reads 1 selected out of documents.size().
                    adapter.selectedDocuments.clear();
                    adapter.selectItem(position);
                    DocumentViewHolder.this.adapter.actionDispatcher.setResultAndNotify(10, 12, null);
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == -1) {
                        return;
                    }

                    // In mode 12, tapping the row toggles it the same way the checkbox does and
                    // never opens the document.
                    if (DocumentViewHolder.this.adapter.selectionMode == 12) {
                        ScanItem item = DocumentViewHolder.this.adapter.documents.get(position);
                        if (!DocumentViewHolder.this.adapter.selectedDocuments.contains(item)) {
                            adapter.selectItem(position);
                            checkBox.setChecked(true);
                        } else {
                            adapter.deselectItem(position);
                            checkBox.setChecked(false);
                        }
                        return;
                    }

                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "DOC_LIST_VIEW_ITEM_CLICK");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                    adapter.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                    ScanItem value = DocumentViewHolder.this.adapter.documents.get(position);

                    // Opens the page list for this document by file name. FLAG_ACTIVITY_CLEAR_TOP
                    // brings back an instance already in the task by clearing any activities above
                    // it.
                    Intent intent = new Intent(adapter.recyclerView.getContext(), PageListActivity.class);
                    intent.putExtra("INTENT_KEY_DOCUMENT_ID", value.getFileName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    adapter.recyclerView.getContext().startActivity(intent);
                }
            });
        }

        /**
         * Receives the id of the clicked button and the row's adapter position at the moment of
         * the click.
         */
        interface OnItemActionListener {

            void onAction(int actionId, int position);

        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it send no count report.
     */
    ArrayList<ScanItem> getSelectedDocuments() {
        return selectedDocuments;
    }
}

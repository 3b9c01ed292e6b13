/*
 * Shows every document from the storage root, sorted by the saved sort preference, so the user can
 * pick where the selected pages of a source document should go. onCreate reads the source
 * document, the page names and the mode from the intent and fills the shared fields. The adapter
 * reports a tapped row back through CopyMoveListener. onItemClick then copies the pages into the
 * chosen document, or copies and deletes them for a move, on a background task. When that
 * succeeds, it opens the page list of the target document; in every case the activity then
 * finishes.
 */
package com.alvalio.scanitallpro.control.ui.copy_move;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.ItemDecorations;
import com.alvalio.scanitallpro.control.logging.PrefsHelper;
import com.alvalio.scanitallpro.control.logging.ViewUtils;
import com.alvalio.scanitallpro.control.ui.page_list.PageListActivity;
import com.alvalio.scanitallpro.model.FileSorter;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class CopyMoveActivity extends AppCompatActivity implements CopyMoveListener
{
    public static final String
            KEY_DOCUMENT_ID = "KEY_DOCUMENT_ID",
            KEY_PAGE_ID_LIST = "KEY_PAGE_ID_LIST";

    /**
     * Only copy has a constant; mode compares against it alone, so any other value read from the
     * intent acts as a move.
     */
    public static final int
            TYPE_COPY = 0;

    ArrayList<ScanItem> selectedPages = new ArrayList<>();
    ScanItem document;
    int mode;

    ArrayList<ScanItem> documents;
    RecyclerView recyclerView;

    private Handler handler;
    private ProgressDialog progressDialog;
    /**
     * Set on the first tap and never cleared, since the activity finishes once the task ends.
     */
    private boolean working;

    @Override
    public void onItemClick(int id, final int position)
    {
        // Only the first tap starts the work; the screen closes when it is done.
        if (working)
            return;
        working = true;
        new AsyncTask<Void, Void, Intent>() {
            // Read by the delayed runnable and written in finishWith, both on the main thread, so
            // a task that already ended never shows the dialog.
            boolean finished = false;

            @Override
            protected void onPreExecute() {
                // The spinner appears only if the work is still running after 500 ms, so quick
                // copies never flash a dialog.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!finished && progressDialog != null)
                            progressDialog.show();
                    }
                }, 500);
            }

            @Override
            protected Intent doInBackground(Void... voids) {
                // Runs off the main thread; the file copying and deleting all happen here.
                return buildIntent();
            }

            @Override
            protected void onPostExecute(Intent intent) {
                finishWith(intent);
            }

            Intent buildIntent() {
                try {
                    ArrayList<ScanItem> copiedPages;
                    ScanItem targetDocument = documents.get(position);
                    // A mode of 0 copies; every other mode takes the move branch.
                    if (mode == TYPE_COPY) { // copy pages

                        copiedPages = targetDocument.copyChildren(selectedPages);

                    } else { // move pages

                        // A move is a copy into the target followed by deleting the originals from
                        // the source document by file name.
                        copiedPages = targetDocument.copyChildren(selectedPages);

                        ArrayList<String> toDelete = new ArrayList<>();
                        for(ScanItem sourcePage : selectedPages)
                            toDelete.add(sourcePage.getFileName());
                        document.deleteChildren(toDelete);

                        // When a move leaves the source document with no pages, the document
                        // itself is removed from the root item.
                        if (document.getChildren().size() == 0) {
                            toDelete = new ArrayList<>();
                            toDelete.add(document.getFileName());
                            StorageManager.getInstance().getRootItem().deleteChildren(toDelete);
                        }
                    }

                    // succeed
                    ArrayList<String> addedPages = new ArrayList<>();
                    // The file names of the new copies, not the originals, go to the page list
                    // under its added-page key.
                    for(ScanItem copiedPage : copiedPages)
                        addedPages.add(copiedPage.getFileName());

                    Intent intent = new Intent(CopyMoveActivity.this, PageListActivity.class);
                    intent.putExtra("INTENT_KEY_DOCUMENT_ID", targetDocument.getFileName());
                    intent.putStringArrayListExtra("INTENT_KEY_ADD_NEW_PAGE_ID_LIST", addedPages);
                    // If a PageListActivity is already in the back stack, the activities above it
                    // are cleared and that instance receives this intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    return intent;

                } catch (IOException e) {
                    e.printStackTrace();
                    // failed

                    return null;
                }
            }

            // Runs from onPostExecute on the main thread; finished is set first so a pending
            // delayed show does nothing.
            void finishWith(Intent intent) {
                finished = true;

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if(intent != null)
                    startActivity(intent);

                // Finishes on both success and failure, which is why working never needs
                // resetting.
                finish();
            }
        }.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copying and moving write page files, so without write permission the screen closes at
        // once.
        if(PermissionChecker.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            finish();
            return;
        }

        Intent intent = getIntent();
        if(intent == null)
        {
            finish();
            return;
        }

        handler = new Handler();

        // prepare UI
        setContentView(R.layout.activity_copy_move);

        // load value of preference
        int sortBy = PrefsHelper.getInt(this, "KEY_SORT_BY", FileSorter.MODIFIED_DESC);

        // load document list
        documents = new ArrayList<>(StorageManager.getInstance().getRootItem().getChildren());
        // Row positions in the adapter index this sorted list, and buildIntent reads the target
        // with the same position, so both must share this one list.
        Collections.sort(documents, FileSorter.comparatorFor(sortBy));

        // load selected pages
        mode = intent.getIntExtra("TYPE", TYPE_COPY);
        // documentId names the source document, looked up among the root's children; the page
        // names are then resolved inside it.
        String documentId = intent.getStringExtra(KEY_DOCUMENT_ID);
        document = StorageManager.getInstance().getRootItem().findChildByName(documentId);

        ArrayList<String> pages = intent.getStringArrayListExtra(KEY_PAGE_ID_LIST);
        // Names not found in the source document are skipped, and selectedPages keeps the order of
        // the remaining names.
        for(String page : pages)
        {
            ScanItem item = document.findChildByName(page);
            if(item != null)
                selectedPages.add(item);
        }

        // setup toolbar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            // The title follows the same rule as buildIntent: 0 is copy, anything else is move.
            if(mode == TYPE_COPY)
                actionBar.setTitle(R.string.copy_to);
            else
                actionBar.setTitle(R.string.move_to);
        }

        // initialize views
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The source document's file name lets the adapter highlight that row; this activity
        // receives the row taps.
        CopyMoveAdapter adapter = new CopyMoveAdapter(this, document.getFileName(), documents, this);
        recyclerView.setAdapter(adapter);

        ItemDecorations.DividerItemDecoration divider = new ItemDecorations.DividerItemDecoration(this);
        recyclerView.addItemDecoration(divider);

        // Built here but shown only by the delayed runnable in onItemClick, and it cannot be
        // cancelled by the user.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_title));
    }

    /**
     * Binds each document in the sorted list to a row with name, date, page count and thumbnail,
     * and forwards taps to the listener.
     */
    public static class CopyMoveAdapter extends RecyclerView.Adapter {

        Context context;
        String documentId;
        ArrayList<ScanItem> documents;

        CopyMoveListener listener;

        CopyMoveAdapter(Context context, String documentId, ArrayList<ScanItem> documentList, CopyMoveListener listener)
        {
            this.context = context;
            this.documentId = documentId;
            this.documents = documentList;

            this.listener = listener;
        }

        @Override
        public int getItemCount()
        {
            return documents.size();
        }

        public CopyMoveViewHolder inflateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_copy_move_recycler_view_list_item, parent, false);
            return new CopyMoveViewHolder(v, listener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindItem((CopyMoveViewHolder) holder, position);
        }

        public void bindItem(CopyMoveViewHolder holder, int position)
        {
            // Both branches set a color because rows are recycled; a row that once showed the
            // source document would otherwise keep the accent color.
            if (documentId != null && documentId.equals(documents.get(position).getFileName()))
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            else
                holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.textItemNormal));
            holder.nameView.setText(documents.get(position).getDisplayName());

            holder.timeView.setText(ViewUtils.formatDate(documents.get(position).getLastModified(),
                    context.getString(R.string.time_format)));

            // findViewById returns null when the row layout has no tvNum view, and then the count
            // is skipped.
            if (holder.countView != null)
                holder.countView.setText(context.getResources().getQuantityString(R.plurals.numberOfPages,
                        documents.get(position).getPageCount(), documents.get(position).getPageCount()));

            // A thumbnail is loaded only when the document has one; otherwise a recycled row's
            // image is cleared.
            if (documents.get(position).getPreviewFile() != null)
                Picasso.with(context).load(documents.get(position).getPreviewFile())
                        .fit().centerCrop().into(holder.thumbnailView);
            else {
                // Cancelling first stops an earlier load for this recycled view from filling it
                // after it is cleared.
                Picasso.with(context).cancelRequest(holder.thumbnailView);
                holder.thumbnailView.setImageDrawable(null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return inflateViewHolder(parent, viewType);
        }

        /**
         * Holds the row's views, looked up once per inflated row, and sends each tap to the
         * listener.
         */
        static class CopyMoveViewHolder extends RecyclerView.ViewHolder
        {
            TextView nameView, timeView, countView;
            ImageView thumbnailView;

            CopyMoveListener listener;

            CopyMoveViewHolder(View itemView, CopyMoveListener listener)
            {
                super(itemView);

                this.listener = listener;
                nameView = itemView.findViewById(R.id.tvName);
                timeView = itemView.findViewById(R.id.tvTime);
                countView = itemView.findViewById(R.id.tvNum);
                thumbnailView = itemView.findViewById(R.id.imageView);

                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The position is read at tap time, so it reflects the row's current place
                        // in the document list, which buildIntent uses as the target index.
                        CopyMoveViewHolder.this.listener.onItemClick(v.getId(), getAdapterPosition());
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The toolbar's up arrow behaves like the back key and returns without copying
            // anything.
            onBackPressed();
            break;
        }

        return super.onOptionsItemSelected(item);
    }
}

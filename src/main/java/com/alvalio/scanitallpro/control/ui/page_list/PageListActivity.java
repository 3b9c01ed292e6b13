/*
 * Screen that shows the pages of one stored document as a grid or a list, with selection,
 * reordering, export and new-page actions. onCreate closes the screen unless storage write
 * permission, an intent and a matching document are all present. It then restores the saved view
 * type and sort order, builds the toolbars, dialogs, PageListController and MultiPageActionMenu,
 * and registers listeners on one ResultDispatcher under ids 10, 20, 50, 60 and 80. Clicks and menu
 * choices become (id, action, extras) notifications on that dispatcher, and the listeners and
 * controllers react to them, which keeps the toolbars, the bottom sheet and the list in step.
 * onResume re-sorts and reloads the pages each time, and once per launch animates any pages named
 * in the intent and scrolls to the first of them.
 */
package com.alvalio.scanitallpro.control.ui.page_list;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.dialog.OnDialogResultListener;
import com.alvalio.scanitallpro.control.ui.dialog.SaveAsDialog;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.control.ui.crop.CropBorderActivity;
import com.alvalio.scanitallpro.control.ui.main.MainActivity;
import com.alvalio.scanitallpro.control.logging.PrefsHelper;
import com.alvalio.scanitallpro.control.logging.ViewUtils;
import com.alvalio.scanitallpro.model.FileSorter;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import java.util.ArrayList;
import java.util.Collections;

public class PageListActivity extends AppCompatActivity
        implements PopupMenu.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener,
        OnDialogResultListener {
    /**
     * Found in onCreate by the id in the intent, and checked for null there, so every later
     * callback can use it.
     */
    ScanItem document;
    /**
     * Ids of pages just added, taken from the launch intent; onResume uses them once and then sets
     * this back to null.
     */
    ArrayList<String> pendingNewPageIds = null;
    private TextView selectedCountText;
    private CheckBox selectAllCheckBox;

    private SaveAsDialog documentExporter;

    private PopupMenu moreActionMenu;
    private Dialog sortDialog;
    private ProgressDialog progressDialog;

    private Handler handler;
    private ResultDispatcher actionDispatcher;
    private PageListController recyclerViewController;
    private MultiPageActionMenu bottomSheetController;
    private PageActionBottomSheet pageActionSheet;

    private View normalToolbar;
    private View selectFileToolbar;
    private View changePositionToolbar;

    private TextView startScanningTooltip;
    private TextView exportPdfTooltip;

    /**
     * 0 sends action 24 and 1 sends action 25 on dispatcher id 20; it is saved under
     * KEY_PAGE_LIST_VIEW_TYPE.
     */
    private int viewType;
    /**
     * A FileSorter order code, saved under KEY_PAGE_LIST_SORT_BY; it defaults to
     * FileSorter.ALPHA_ASC.
     */
    private int sortBy;
    /**
     * Only the value 1 lets onResume show the tooltips; an intent without the extra gives 0.
     */
    private int startActivityFrom;

    /**
     * Sorts the list returned by getChildren in place with the current order, then hands it with
     * its document to the controller.
     */
    private void refreshPages() {
        ArrayList<ScanItem> pages = document.getChildren();
        Collections.sort(pages, FileSorter.comparatorFor(sortBy));
        recyclerViewController.setDocumentItems(document, pages);
    }

    /**
     * A stored counter picks which tooltip to show and stops the tooltips after three showings in
     * total. For example, count 0 shows the scanning tooltip, 1 the export tooltip, 2 the scanning
     * one again, and from 3 on nothing.
     */
    private void showTooltips(){
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.tooltip);
        // When the animation ends, both tooltips are hidden, whichever one was showing.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startScanningTooltip.setVisibility(View.GONE);
                exportPdfTooltip.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        int shownCount = PrefsHelper.getInt(this, "PREF_KEY_PAGE_LIST_SHOW_TOOLTIP_NUM", 0);
        if (shownCount < 3) {
            if (shownCount % 2 == 0) {
                startScanningTooltip.setVisibility(View.VISIBLE);
                startScanningTooltip.startAnimation(animation);
            }else {
                exportPdfTooltip.setVisibility(View.VISIBLE);
                exportPdfTooltip.startAnimation(animation);
            }

            // The count goes up only when a tooltip was actually shown, so it stops at 3.
            PrefsHelper.putInt(this, "PREF_KEY_PAGE_LIST_SHOW_TOOLTIP_NUM", ++shownCount);
        }
    }

    /**
     * Only `requestCode == 2` (the sort dialog) is handled. In that case resultCode carries the
     * chosen sort order. It is saved so onCreate restores it next time.
     */
    @Override
    public void onResult(int requestCode, int resultCode, int where,
                         String value) {
        switch (requestCode) {
            // sort-by dialog
            case 2:
                sortBy = resultCode;
                PrefsHelper.putInt(this, "KEY_PAGE_LIST_SORT_BY", sortBy);
                // Runs the same sort as refreshPages, but with the order just picked, so the list
                // changes at once.
                final ArrayList<ScanItem> newPages = document.getChildren();
                Collections.sort(newPages, FileSorter.comparatorFor(sortBy));
                recyclerViewController.setDocumentItems(document, newPages);
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_view_as:
                // Flips between 0 and 1. The new value is saved and then sent to id 20, so the
                // layout changes at once and the choice is restored by the next onCreate.
                viewType = (viewType == 0) ? 1 : 0;
                PrefsHelper.putInt(this, "KEY_PAGE_LIST_VIEW_TYPE", viewType);

                if (viewType == 0) {
                    actionDispatcher.setResultAndNotify(20, 24, null);
                } else {
                    actionDispatcher.setResultAndNotify(20, 25, null);
                }

                // The menu title and icon show the mode the next click will switch to, and they
                // change after a 500 ms delay. viewType is read when the runnable runs, so a
                // second toggle within that delay is reflected too.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (viewType == 0) {
                            menuItem.setTitle(R.string.view_as_list);
                            menuItem.setIcon(R.drawable.ic_view_list_24dp);
                        } else {
                            menuItem.setTitle(R.string.view_as_grid);
                            menuItem.setIcon(R.drawable.ic_view_grid_24dp);
                        }
                    }
                }, 500);

                break;
            case R.id.menu_sort:
                sortDialog.show();
                break;
            // Sends action 21, the same action the unchecked select-all box sends, and then
            // switches the toolbar to selection mode 12.
            case R.id.menu_select:
                actionDispatcher.setResultAndNotify(20, 21, null);
                actionDispatcher.setResultAndNotify(10, 12, null);
                break;
            case R.id.menu_change_page_position:
                // Only the toolbar mode changes here; the list reacts through its own listeners,
                // if any.
                actionDispatcher.setResultAndNotify(10, 13, null);
                break;
        }

        // True is returned for every item, including ids that none of the cases match.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // file picker
            case 111:
                // Id 70 listeners get action 71 whether or not the pick succeeded; an empty path
                // marks a cancelled pick.
                Bundle bundle = new Bundle();

                if (resultCode == RESULT_OK) {
                    bundle.putString("ACTION_ON_ACTIVITY_RESULT_FILE_PICKER_FILE_PATH_KEY", data.getData().getPath());
                } else {
                    bundle.putString("ACTION_ON_ACTIVITY_RESULT_FILE_PICKER_FILE_PATH_KEY", "");
                }

                actionDispatcher.setResultAndNotify(70, 71, bundle);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // leave the select or reorder mode before closing the screen
        if (actionDispatcher.getResult(10) != 11) {
            actionDispatcher.setResultAndNotify(10, 11, null);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_select_all:
                // A click on the row does not toggle the checkbox itself, so it is toggled here;
                // after that the code follows the same steps as a direct click on the checkbox.
                selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());

                if (selectAllCheckBox.isChecked()) {
                    actionDispatcher.setResultAndNotify(20, 23, null);
                } else {
                    actionDispatcher.setResultAndNotify(20, 21, null);
                }
                actionDispatcher.setResultAndNotify(10, 12, null);
                break;
            case R.id.toolbar_select_all_checkbox:
                // The checkbox has already toggled itself by the time this click arrives, so its
                // new state is read as it is.
                if (selectAllCheckBox.isChecked()) {
                    actionDispatcher.setResultAndNotify(20, 23, null);
                } else {
                    actionDispatcher.setResultAndNotify(20, 21, null);
                }
                actionDispatcher.setResultAndNotify(10, 12, null);
                break;
            case R.id.toolbar_more_action:
                moreActionMenu.show();
                break;
            case R.id.btCamera:
                // Without camera permission the request goes out with code 101, and
                // onRequestPermissionsResult opens the camera screen once the permission is
                // granted.
                if (android.support.v4.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            101);
                    return;
                }

                Intent intent = new Intent(this, CropBorderActivity.class);
                // KEY_ACTION_NEW_FROM is 1 for the camera button and 2 for the import button; both
                // pass the document's file name as its id.
                intent.putExtra("KEY_ACTION", 1);
                intent.putExtra("KEY_ACTION_NEW_FROM", 1);
                intent.putExtra("KEY_DOCUMENT_ID", document.getFileName());
                startActivity(intent);
                break;
            case R.id.toolbar_import_image:
                Intent intent1 = new Intent(this, CropBorderActivity.class);
                intent1.putExtra("KEY_ACTION", 1);
                intent1.putExtra("KEY_ACTION_NEW_FROM", 2);
                intent1.putExtra("KEY_DOCUMENT_ID", document.getFileName());
                startActivity(intent1);
                break;
            case R.id.toolbar_save_as:
                // The export dialog gets every page of the document, not just the selected ones.
                documentExporter.show(document.getChildren());
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without permission to write external storage, the screen closes before any layout is
        // set.
        if (android.support.v4.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_page_list);
        handler = new Handler();
        // The dispatcher is created before the dialogs and controllers below, because each of them
        // is given it.
        actionDispatcher = new ResultDispatcher();

        final String documentId = intent.getStringExtra("INTENT_KEY_DOCUMENT_ID");
        // findChildByName returns null for a document the root does not hold, and the screen then
        // closes.
        document = StorageManager.getInstance().getRootItem().findChildByName(documentId);
        if (document == null) {
            finish();
            return;
        }
        // A missing extra gives 0, which turns off the tooltips in onResume.
        startActivityFrom = intent.getIntExtra("INTENT_KEY_START_ACTIVITY_FROM", 0);

        viewType = PrefsHelper.getInt(this, "KEY_PAGE_LIST_VIEW_TYPE", 0);
        sortBy = PrefsHelper.getInt(this, "KEY_PAGE_LIST_SORT_BY", FileSorter.ALPHA_ASC);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            normalToolbar = toolbar.findViewById(R.id.main_toolbar_normal);
            selectFileToolbar = toolbar.findViewById(R.id.main_toolbar_select_file);
            changePositionToolbar = toolbar.findViewById(R.id.main_toolbar_change_position);

            TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            if (document != null) {
                toolbarTitle.setText((document.getLabel()));
            }

            selectedCountText = (TextView) toolbar.findViewById(R.id.toolbar_item_selected_title);

            View v = toolbar.findViewById(R.id.toolbar_more_action);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            // The popup is anchored to the more-action button and aligned to its end edge.
            moreActionMenu = new PopupMenu(this, v, Gravity.END);
            moreActionMenu.getMenuInflater().inflate(
                    R.menu.activity_page_list_toolbar_more_action,
                    moreActionMenu.getMenu());

            ViewUtils.forceShowPopupIcons(moreActionMenu);
            moreActionMenu.setOnMenuItemClickListener(this);

            // The first item of the more-action menu is treated as the view-as item, and its label
            // is set to match the restored viewType.
            MenuItem viewTypeItem = moreActionMenu.getMenu().getItem(0);
            if (viewTypeItem != null) {
                if (viewType == 0) {
                    viewTypeItem.setTitle(R.string.view_as_list);
                    viewTypeItem.setIcon(R.drawable.ic_view_list_24dp);
                } else {
                    viewTypeItem.setTitle(R.string.view_as_grid);
                    viewTypeItem.setIcon(R.drawable.ic_view_grid_24dp);
                }
            }

            toolbar.findViewById(R.id.toolbar_select_all).setOnClickListener(this);
            selectAllCheckBox = (CheckBox) toolbar.findViewById(R.id.toolbar_select_all_checkbox);
            selectAllCheckBox.setOnClickListener(this);

            v = toolbar.findViewById(R.id.toolbar_import_image);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            v = toolbar.findViewById(R.id.toolbar_save_as);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        startScanningTooltip = (TextView) findViewById(R.id.tooltip_start_scanning);
        exportPdfTooltip = (TextView) findViewById(R.id.tooltip_export_pdf);

        // The sort dialog starts with the current order selected and reports the choice back
        // through this activity's onResult.
        SortByDialog sortByDialog = new SortByDialog(this, sortBy, this);
        sortDialog = sortByDialog.createDialog();
        documentExporter = new SaveAsDialog(this, handler, actionDispatcher);
        pageActionSheet = new PageActionBottomSheet(this, actionDispatcher, handler);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerViewController = new PageListController(this,recyclerView, actionDispatcher);
        // The starting layout is sent right after PageListController is created, using the same 0
        // to 24 and 1 to 25 mapping as the view-as menu item.
        if (viewType == 0) {
            actionDispatcher.setResultAndNotify(20, 24, null);
        } else {
            actionDispatcher.setResultAndNotify(20, 25, null);
        }

        // This may be null when the intent carries no new pages; onResume checks for that.
        pendingNewPageIds = intent.getStringArrayListExtra("INTENT_KEY_ADD_NEW_PAGE_ID_LIST");

        View bottomSheet = findViewById(R.id.bottom_sheet_select_file);
        if (bottomSheet != null) {
            // The sheet controller gets the page controller and the dispatcher, so actions on
            // several selected pages can reach the list and the rest of the screen.
            bottomSheetController = new MultiPageActionMenu(
                    this, document, bottomSheet, actionDispatcher, recyclerViewController, handler);
        }

        // Each toolbar mode shows exactly one of the three toolbars, and only selection mode 12
        // expands the bottom sheet.
        final ResultDispatcher.ResultListener toolbarListener = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 10;
            }

            @Override
            public void onResult(int action, Bundle extras) {
                switch (action) {
                    // 11: normal, 12: selecting pages, 13: changing page position
                    case 11:
                        normalToolbar.setVisibility(View.VISIBLE);
                        selectFileToolbar.setVisibility(View.GONE);
                        changePositionToolbar.setVisibility(View.GONE);
                        bottomSheetController.setSheetState(BottomSheetBehavior.STATE_COLLAPSED);
                        break;
                    case 12:
                        normalToolbar.setVisibility(View.GONE);
                        selectFileToolbar.setVisibility(View.VISIBLE);
                        changePositionToolbar.setVisibility(View.GONE);
                        bottomSheetController.setSheetState(BottomSheetBehavior.STATE_EXPANDED);
                        break;
                    case 13:
                        normalToolbar.setVisibility(View.GONE);
                        selectFileToolbar.setVisibility(View.GONE);
                        changePositionToolbar.setVisibility(View.VISIBLE);
                        bottomSheetController.setSheetState(BottomSheetBehavior.STATE_COLLAPSED);
                        break;
                }
            }
        };

        final ResultDispatcher.ResultListener selectionListener = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 20;
            }

            @Override
            public void onResult(int action, Bundle extras) {
                switch (action) {
                    case 22:
                        // Action 22 carries the counts of selected and total items. For example, 2
                        // of 5 selected shows the plural text for 2 and leaves the select-all box
                        // unchecked, while 5 of 5 checks it.
                        int numItemSelected = extras.getInt("NUM_ITEM_SELECTED");
                        int numItemTotal = extras.getInt("KEY_NUM_ITEM_TOTAL");

                        selectedCountText.setText(getResources().getQuantityString(R.plurals.numberOfItemSelected,
                                numItemSelected, numItemSelected));
                        selectAllCheckBox.setChecked(numItemSelected == numItemTotal);
                        break;
                    // Action 26 on id 20 closes the screen.
                    case 26:
                        finish();
                        break;
                }
            }
        };

        final ResultDispatcher.ResultListener finishListener = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 50;
            }

            @Override
            public void onResult(int action, Bundle extras) {
                switch (action) {
                    case 51:
                        // Goes back to MainActivity with FLAG_ACTIVITY_CLEAR_TOP and passes along
                        // the list of ids of empty documents to delete, then closes this screen.
                        final Intent goToHomeScreenIntent = new Intent(PageListActivity.this, MainActivity.class);
                        goToHomeScreenIntent.putStringArrayListExtra(
                                "INTENT_KEY_DELETE_DOCUMENT_ID_LIST",
                                extras.getStringArrayList("ACTION_ACTIVITY_DELETE_EMPTY_DOCUMENT_ID_LIST_KEY"));
                        goToHomeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(goToHomeScreenIntent);
                        finish();
                        break;
                }
            }
        };

        final ResultDispatcher.ResultListener progressListener = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 60;
            }

            @Override
            public void onResult(int action, Bundle extras) {
                switch (action) {
                    // Action 61 shows the spinner, and any other action on id 60 hides it if it is
                    // showing.
                    case 61:
                        if (progressDialog != null) {
                            progressDialog.show();
                        }
                        break;
                    default:
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.hide();
                        }
                        break;
                }
            }
        };

        final ResultDispatcher.ResultListener toastListener = new ResultDispatcher.ResultListener() {
            @Override
            public int getId() {
                return 80;
            }

            @Override
            public void onResult(int action, Bundle extras) {
                // A positive string resource id takes priority. The plain-string message is used
                // only when no such id is present (the default is -1), and an empty string shows
                // no toast.
                int messageRes = extras.getInt("ACTION_ACTIVITY_SHOW_TOAST_RES_MESSAGE_KEY", -1);

                if (messageRes > 0) {
                    Toast.makeText(getApplicationContext(), messageRes, Toast.LENGTH_LONG).show();
                    return;
                }

                String message = extras.getString("ACTION_ACTIVITY_SHOW_TOAST_STRING_MESSAGE_KEY", null);
                if (message != null && message.length() > 0) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        };

        // The listeners are added only after the starting layout has been sent, so none of them
        // saw that first notification.
        actionDispatcher.addListener(toolbarListener);
        actionDispatcher.addListener(selectionListener);
        actionDispatcher.addListener(finishListener);
        actionDispatcher.addListener(progressListener);
        actionDispatcher.addListener(toastListener);

        // Records mode 11 as the current toolbar mode using setResult rather than
        // setResultAndNotify, so the back-press check starts out in normal mode.
        actionDispatcher.setResult(10, 11);

        FloatingActionButton cameraButton = (FloatingActionButton) findViewById(R.id.btCamera);
        if (cameraButton != null) {
            cameraButton.setOnClickListener(this);
        }

        // The spinner cannot be cancelled by the user, so only notifications on id 60 or onDestroy
        // close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.progress_title));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dialogs that are still showing are dismissed here so they do not outlive the activity's
        // window.
        if (sortDialog != null && sortDialog.isShowing()) {
            sortDialog.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Both sheet helpers were given the dispatcher and the handler, and release is called on
        // each one that was created.
        if (pageActionSheet != null) {
            pageActionSheet.release();
        }

        if (bottomSheetController != null) {
            bottomSheetController.release();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press shows a toast above the pressed view, and returning true stops it from also
        // counting as a click.
        ViewUtils.showToastAboveView(this, view);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super
                .onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        switch (requestCode) {
            // Once the permission is granted, this starts the same camera intent the camera button
            // would have started.
            case 101:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this,CropBorderActivity.class);
                    intent.putExtra("KEY_ACTION", 1);
                    intent.putExtra("KEY_ACTION_NEW_FROM", 1);
                    intent.putExtra("KEY_DOCUMENT_ID", document.getFileName());
                    startActivity(intent);
                } else {
                    Toast.makeText(this,R.string.camera_permission_denied,Toast.LENGTH_LONG).show();
                }
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The pages are reloaded on every resume, so changes made on other screens show up when
        // the user comes back.
        refreshPages();

        if (pendingNewPageIds != null && pendingNewPageIds.size() > 0) {
            // Tooltips appear only when new pages arrived and the screen was started with
            // INTENT_KEY_START_ACTIVITY_FROM equal to 1.
            if(startActivityFrom == 1){
                showTooltips();
            }

            // Collects the pages whose file names are in the pending ids, in list order, and
            // remembers the index of the first one. For example, children [a, b, c, d] with
            // pending ids [d, b] give newPages [b, d] and position 1.
            final ArrayList<ScanItem> allPages = document.getChildren();
            final ArrayList<ScanItem> newPages = new ArrayList<>();
            int firstNewPagePosition = -1;
            for (int i = 0; i < allPages.size(); i++) {
                for (String newId : pendingNewPageIds) {
                    if (newId.equals(allPages.get(i).getFileName())) {
                        newPages.add(allPages.get(i));

                        if (firstNewPagePosition < 0) {
                            firstNewPagePosition = i;
                        }

                        // Stops at the first matching id, so a page named twice in the pending ids
                        // is added only once.
                        break;
                    }
                }
            }

            recyclerViewController.setAnimateItems(newPages);

            if (firstNewPagePosition >= 0) {
                recyclerViewController.scrollToPosition(firstNewPagePosition);
            }

            // Setting this to null stops later resumes from animating and scrolling to the same
            // pages again.
            pendingNewPageIds = null;
        }
    }
}

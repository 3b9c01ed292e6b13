/*
 * Runs the main document list screen. onCreate wires up the toolbar, search view, drawer, sort
 * dialog, bottom sheet and camera button, and each resume reloads the stored document tree.
 * Toolbar mode, selection counts, empty-folder, progress and toast updates all pass through one
 * ResultDispatcher. That dispatcher is shared with the list controller, the action sheet and the
 * selection handler: a caller posts an action id on a channel id (10, 20, 50, 60 or 80) and the
 * listeners registered in onCreate update the views. onResume needs storage permission first; then
 * checkAndUpdateApp imports any legacy folder once before onResumeWork loads the list. Preferences
 * keep the sort order, view type, tooltip count, resume count and rating-prompt state across
 * launches.
 */
package com.alvalio.scanitallpro.control.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.DebugLog;
import com.alvalio.scanitallpro.control.logging.PrefsHelper;
import com.alvalio.scanitallpro.control.logging.ViewUtils;
import com.alvalio.scanitallpro.control.ui.crop.CropBorderActivity;
import com.alvalio.scanitallpro.control.ui.dialog.CommonDialogBuilder;
import com.alvalio.scanitallpro.control.ui.dialog.CpuUtils;
import com.alvalio.scanitallpro.control.ui.dialog.OnDialogResultListener;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.control.ui.licenses.ActivityLicense;
import com.alvalio.scanitallpro.control.ui.settings.SettingActivity;
import com.alvalio.scanitallpro.model.FileSorter;
import com.alvalio.scanitallpro.model.LegacyImporter;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        PopupMenu.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener,
        OnDialogResultListener {

    /**
     * The two tooltip views that checkAndShowTooltip alternates between; the tooltip animation
     * hides both when it ends.
     */
    private TextView scanningTooltip;
    private TextView importTooltip;

    /**
     * Shared event hub passed to the list controller, the action sheet and the selection handler.
     * Its channel 10 also holds the current toolbar mode, which onBackPressed,
     * onOptionsItemSelected and onResumeWork read back with getResult(10).
     */
    private ResultDispatcher actionDispatcher;
    private FloatingActionButton cameraFab;
    /**
     * Set true by each onCreate and cleared by onResumeWork. While it is true, a tooltip is still
     * due and onQueryTextChange does not search, so clearing the query in onResume cannot replace
     * the list before it is loaded.
     */
    private boolean needsRefresh = false;
    /**
     * Document ids taken from the launching intent's extra; onResumeWork posts them once on
     * channel 40 and then sets this back to null.
     */
    private ArrayList<String> pendingDeletedIds = null;

    private Handler handler;

    private RecyclerViewController listController;
    private View emptyFolderContainer;
    private View normalToolbar;
    private View selectFileToolbar;
    private TextView selectedCountTitle;
    private TextView toolbarTitle;
    private View moreActionView;
    private View importImageView;
    private View emptySearchResult;
    private SearchView searchView;
    private CheckBox selectAllCheckBox;

    private PopupMenu moreMenu;
    private Dialog sortDialog;
    private ActionBar actionBar;
    private DrawerLayout drawerLayout;
    /**
     * Created only when the layout contains the bottom sheet; the toolbar-mode listener collapses
     * or expands it.
     */
    private SelectionActionHandler bottomSheetController;

    private ProgressDialog progressDialog;
    /**
     * Shown only while the legacy import in checkAndUpdateApp runs; its isShowing state also keeps
     * a second import from starting.
     */
    private ProgressDialog updateProgressDialog;

    private DocumentActionSheet documentActionSheet;
    /**
     * Counts quick taps on the toolbar title; a lastTitleTapTime of -1 means no tap run is in
     * progress.
     */
    private int titleTapCount = 0;
    private long lastTitleTapTime = -1;
    /**
     * Sort key passed to FileSorter.comparatorFor; read from preferences in onCreate and replaced
     * through onResult.
     */
    private int sortBy;
    /**
     * Document layout, 0 or 1, flipped by the view-as menu entry and saved under
     * KEY_DOCUMENT_VIEW_TYPE.
     */
    private int viewType;

    private Dialog rateDialog;

    /**
     * Builds and shows the rating prompt. Later and any dismissal both store the current time, so
     * onResume waits another week before asking again. The store button also sets the clicked
     * flag, which makes the check in onResume skip the prompt.
     */
    private void showRateDialog(final Context context) {
        CommonDialogBuilder builder = new CommonDialogBuilder(context);
        builder.setTitle(R.string.awesome);
        builder.setMessage(R.string.if_you_enjoy_using_this_app);
        builder.setLeftButton(R.string.later, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRateShownTime(context);
            }
        });
        builder.setRightButton(R.string.google_play, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPlayStore();
                PrefsHelper.putBoolean(context, "KEY_PREFERENCE_RATE_CLICKED", true);
            }
        });
        // The dismiss listener also fires when onPause or onDestroy dismisses the dialog, so
        // leaving the screen with the prompt open counts as a showing.
        rateDialog = builder.getDialog();
        rateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                saveRateShownTime(context);
            }
        });
        rateDialog.show();
    }

    /**
     * Records when the prompt was last answered or dismissed; onResume measures the one-week wait
     * from this value.
     */
    private void saveRateShownTime(Context context) {
        PrefsHelper.putLong(context, "KEY_PREFERENCE_RATE_SHOWED_TIME",
                System.currentTimeMillis());
    }

    /**
     * Reads the children of the storage root, sorts that list in place with the comparator for
     * sortBy, and hands it to the list controller. The empty-folder view and the sort menu entry
     * are switched depending on whether any item exists.
     */
    private void loadData() {
        DebugLog.log("MainActivity:  loadData");
        ArrayList<ScanItem> data = StorageManager.getInstance().getRootItem().getChildren();
        // Position 2 depends on the order in the menu resource; emptyFolderListener uses the same
        // index.
        MenuItem sort = moreMenu.getMenu().getItem(2);

        if (data.size() > 0) {
            Collections.sort(data, FileSorter.comparatorFor(sortBy));
            listController.setItems(data);
            emptyFolderContainer.setVisibility(View.GONE);
            sort.setVisible(true);
        } else {
            // The empty list is still passed on so that rows shown earlier are cleared.
            listController.setItems(data);
            emptyFolderContainer.setVisibility(View.VISIBLE);
            sort.setVisible(false);
        }
    }

    /**
     * Shows one of two tooltips on each call, chosen by a stored counter, and stops after four
     * showings. Counts 0, 1, 2 and 3 show scanning, import, scanning, import; from 4 on nothing is
     * shown.
     */
    private void checkAndShowTooltip() {
        DebugLog.log("MainActivity:  checkAndShowTooltip");
        // One animation object serves whichever tooltip is shown, and its end callback hides both
        // views.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.tooltip);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scanningTooltip.setVisibility(View.GONE);
                importTooltip.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        int count = PrefsHelper.getInt(this, "PREF_KEY_MAIN_ACTIVITY_SHOW_TOOLTIP_NUM", 0);
        if (count < 4) {
            if (count % 2 == 0) {
                scanningTooltip.setVisibility(View.VISIBLE);
                scanningTooltip.startAnimation(anim);
            } else {
                importTooltip.setVisibility(View.VISIBLE);
                importTooltip.startAnimation(anim);
            }
            // The counter is only written while it is below 4, so it stays at 4 afterwards.
            PrefsHelper.putInt(this, "PREF_KEY_MAIN_ACTIVITY_SHOW_TOOLTIP_NUM", count + 1);
        }
    }

    /**
     * Prepares storage and runs the one-time legacy migration. It returns true only when the
     * migration flag was already set before this call. When the flag was not set, onResumeWork
     * runs from here instead, directly or after the background import, so onResume must not run it
     * again. A storage failure shows a toast and returns false, and the list is not loaded on that
     * resume.
     */
    private boolean checkAndUpdateApp() {
        DebugLog.log("MainActivity:  checkAndUpdateApp");
        // Read before any work is done; the return value uses this old value even after the flag
        // is written below.
        int updated = PrefsHelper.getInt(this, "PREF_KEY_APP_UPDATED", 0);

        try {
            StorageManager.initStorage(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.check_app_permission, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The update dialog is up while an import runs, so a resume meanwhile starts no second one.
        if (updated == 0 && !updateProgressDialog.isShowing()) {
            // Legacy data folder inside the app's private files directory. If it is missing there
            // is nothing to import, and the flag is set at once.
            File oldRoot = new File(getFilesDir() + File.separator + "ScanItAll");

            if (oldRoot.exists()) {
                DebugLog.log("MainActivity:  checkAndUpdateApp: async update old file");
                // The import runs off the main thread behind the non-cancelable update dialog. The
                // flag is written only in onPostExecute, so an import that never reaches that
                // point runs again on a later resume while the folder still exists.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        updateProgressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        DebugLog.log("MainActivity:  checkAndUpdateApp: async doInBackground");
                        LegacyImporter.importLegacy(getApplicationContext());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void dummy) {
                        DebugLog.log("MainActivity:  checkAndUpdateApp: async onPostExecute");
                        // The dialog may already be gone, for example after onDestroy dismissed
                        // it, so it is dismissed only if it is still showing.
                        if (updateProgressDialog.isShowing()) {
                            updateProgressDialog.dismiss();
                        }
                        // Loading runs only after the import has finished, so it reads storage as
                        // the import left it.
                        onResumeWork();
                        PrefsHelper.putInt(MainActivity.this,
                                "PREF_KEY_APP_UPDATED", 1);
                    }
                }.execute();
            } else {
                DebugLog.log("MainActivity:  checkAndUpdateApp: oldRoot.exists() = false");
                onResumeWork();
                PrefsHelper.putInt(MainActivity.this,
                        "PREF_KEY_APP_UPDATED", 1);
            }

        }
        return updated != 0;
    }

    /**
     * Shared tail of each resume that has storage ready. It shows the tooltip once per creation,
     * reloads the folder unless the toolbar is in search mode, and forwards the ids passed in by
     * the launching intent.
     */
    private void onResumeWork() {
        DebugLog.log("MainActivity:  onResumeWork");
        if (needsRefresh) {
            checkAndShowTooltip();
            needsRefresh = false;
        }
        // check if it's in search mode (14) or not
        int searching = actionDispatcher.getResult(10);
        // In search mode (14) the list holds search results, and reloading the folder here
        // would replace them.
        if (searching != 14) {
            loadData();
        }

        // check if need to get deleted id and refresh corresponding item
        if (pendingDeletedIds != null && pendingDeletedIds.size() > 0) {
            // The ids go out on channel 40 as action 42 with from-key 3. The field is cleared
            // afterwards so that a later resume does not send them again.
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("ACTION_RECYCLER_VIEW_NOTIFY_ITEM_ID_LIST_KEY", pendingDeletedIds);
            bundle.putInt("ACTION_RECYCLER_VIEW_NOTIFY_FROM_KEY", 3);
            actionDispatcher.setResultAndNotify(40, 42, bundle);
            pendingDeletedIds = null;
        }
    }

    /**
     * Opens this app's store page, first through the market URI and, if no activity handles that,
     * through the web page. If neither opens, the error is only logged and the user sees nothing.
     */
    private void openPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback from SortByDialog, which got this activity as its listener in onCreate. Request 2
     * carries the chosen sort key as resultCode; the key is saved and the list is reloaded at
     * once. Other request codes are ignored.
     */
    @Override
    public void onResult(int requestCode, int resultCode, int where, String value) {
        switch (requestCode) {
            case 2: // sort dialog
                sortBy = resultCode;
                PrefsHelper.putInt(this, "KEY_SORT_BY", sortBy);
                loadData();
                break;
            default:
                break;
        }
    }

    /**
     * Each entry starts its own screen or intent. Whatever was picked, the drawer is closed and
     * true is returned, so the entry counts as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.nav_share) {
            // Shares the store web link as plain text through a chooser; if no activity can handle
            // it, the error is only logged.
            try {
                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                i.setType("text/plain");
                startActivity(Intent.createChooser(i, getString(R.string.share)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_rate) {
            openPlayStore();
        } else if (id == R.id.nav_contact_us) {
            // Opens a mail composer for the support address through a chooser.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto: support@mail.example"));
            startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_us)));
        } else if (id == R.id.nav_licenses) {
            startActivity(new Intent(this, ActivityLicense.class));
        } else if (id == R.id.nav_policy) {
            // Opens the privacy policy page in a browser.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://policy.example/apps-policy/scanitall-privacy-policy/")));
        }

        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Handles the toolbar's more menu. Select posts action 21 on channel 20 and then switches the
     * toolbar to selecting mode 12. View-as flips viewType between 0 and 1, saves it and tells the
     * list, with 24 for 0 and 25 for 1, the same mapping onCreate uses. Sort opens the dialog
     * built in onCreate.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_select:
                actionDispatcher.setResultAndNotify(20, 21, null);
                actionDispatcher.setResultAndNotify(10, 12, null);
                break;
            case R.id.menu_view_as:
                viewType = (viewType == 0) ? 1 : 0;

                PrefsHelper.putInt(this, "KEY_DOCUMENT_VIEW_TYPE", viewType);

                if (viewType == 0) {
                    actionDispatcher.setResultAndNotify(20, 24, null);
                } else {
                    actionDispatcher.setResultAndNotify(20, 25, null);
                }
                // The title and icon change 500 ms later. The runnable reads viewType when it
                // runs, so after two quick toggles both runnables leave the item matching the
                // latest value.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewType == 0) {
                            item.setTitle(R.string.view_as_list);
                            item.setIcon(R.drawable.ic_view_list_24dp);
                        } else {
                            item.setTitle(R.string.view_as_grid);
                            item.setIcon(R.drawable.ic_view_grid_24dp);
                        }
                    }
                }, 500L);
                break;
            case R.id.menu_sort:
                sortDialog.show();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Request 111 is the file picker. Channel 70 gets action 71 in every case: on success the
     * bundle holds the path part of the returned URI, and for any other result it holds an empty
     * string, so the listener sees "" when nothing was picked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // file picker result
        if (requestCode == 111) {

            Bundle bundle = new Bundle();

            if (resultCode == Activity.RESULT_OK) {
                bundle.putString("ACTION_ON_ACTIVITY_RESULT_FILE_PICKER_FILE_PATH_KEY", data.getData().getPath());

            } else {
                bundle.putString("ACTION_ON_ACTIVITY_RESULT_FILE_PICKER_FILE_PATH_KEY", "");
            }
            actionDispatcher.setResultAndNotify(70, 71, bundle);
        }
    }

    /**
     * Back undoes one layer at a time. An open search closes first; then any toolbar mode other
     * than normal (11) returns to normal; only in normal mode does the default back handling run.
     * For example, in selecting mode with search closed, the first press returns to normal and the
     * second leaves the screen.
     */
    @Override
    public void onBackPressed() {
        // close search on back press

        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            // go back to normal mode if needed
            int result = actionDispatcher.getResult(10);
            if (result != 11) {
                actionDispatcher.setResultAndNotify(10, 11, null);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Routes clicks from the toolbar views, the title and the camera button, all of which were
     * registered in onCreate.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        DebugLog.log("Click ID: " + id);

        switch (id) {
            case R.id.toolbar_select_all:
                // A click on the surrounding view does not go through the checkbox's own toggle,
                // so the checkbox is flipped here before acting on its new state. Checked posts 23
                // on channel 20 and unchecked posts 21.
                selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
                if (selectAllCheckBox.isChecked()) {
                    actionDispatcher.setResultAndNotify(20, 23, null);
                } else {
                    actionDispatcher.setResultAndNotify(20, 21, null);
                }
                // In both cases the toolbar is then put into selecting mode.
                actionDispatcher.setResultAndNotify(10, 12, null);
                break;
            case R.id.toolbar_select_all_checkbox:
                // the checkbox has already toggled itself
                if (selectAllCheckBox.isChecked()) {
                    actionDispatcher.setResultAndNotify(20, 23, null);
                } else {
                    actionDispatcher.setResultAndNotify(20, 21, null);
                }
                actionDispatcher.setResultAndNotify(10, 12, null);
                break;
            case R.id.toolbar_import_image:
                // Starts a new document from an imported image; KEY_ACTION_NEW_FROM is 2 here and
                // 1 for the camera.
                Intent intent = new Intent(this, CropBorderActivity.class);
                intent.putExtra("KEY_ACTION", 2);
                intent.putExtra("KEY_ACTION_NEW_FROM", 2);
                startActivity(intent);
                break;
            case R.id.toolbar_more_action:
                moreMenu.show();
                break;
            case R.id.toolbar_title:
                // Hidden version display. With taps at 0 s and 1.0 s the count is 1 and then 2. A
                // tap 2.0 s after the previous one is more than 1500 ms later, so the count resets
                // to 0 before being increased to 1. The fifteenth quick tap in a row shows the
                // package name, version name and version code in a long toast and resets both
                // fields.
                if (lastTitleTapTime < 0) {
                    lastTitleTapTime = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() - lastTitleTapTime > 1500) {
                    titleTapCount = 0;
                }

                ++titleTapCount;
                lastTitleTapTime = System.currentTimeMillis();

                {
                    if (titleTapCount == 15) {
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            Toast.makeText(getApplicationContext(),
                                    pInfo.packageName
                                            + "  version " + pInfo.versionName
                                            + "\nVersion code " + pInfo.versionCode
                                            + "\nAppmaker - Build on 21 Nov, 2016", Toast.LENGTH_LONG).show();
                        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        titleTapCount = 0;
                        lastTitleTapTime = -1;
                    }
                }
                break;
            case R.id.btCamera: {
                // Without camera permission only the request is made. onRequestPermissionsResult
                // with code 101 starts the same capture screen once permission is granted.
                int hasCameraPermission = android.support.v4.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA);
                if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 101);
                } else {
                    Intent i2 = new Intent(this, CropBorderActivity.class);
                    i2.putExtra("KEY_ACTION", 2);
                    i2.putExtra("KEY_ACTION_NEW_FROM", 1);
                    startActivity(i2);
                }
            }

            break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the whole screen. When the activity is started from the launcher into a task where
     * it is not the root, it finishes at once and creates no views or dialogs. Android then goes
     * to onDestroy without calling onResume, which is why onDestroy checks each field for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.log("MainActivity:  onCreate");
        super.onCreate(savedInstanceState);

        // finish if this activity is not the task root but was started from the launcher
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
        } else {
            // Marks this creation, so the next onResumeWork shows a tooltip and onResume clears
            // any search query.
            needsRefresh = true;

            int hasWriteExternalStoragePermission = android.support.v4.content.PermissionChecker.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasCameraPermission = android.support.v4.content.PermissionChecker.checkSelfPermission(this,
                    Manifest.permission.CAMERA);

            // Camera is added to the request only when storage is also missing. If storage is
            // already granted, camera permission is asked for later, at the first camera-button
            // click. Request 102 is answered in onRequestPermissionsResult.
            List<String> permissions = new ArrayList<>();
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                        102);
            }

            // init default setting to check number of CPU core and default configuration
            PreferenceManager.setDefaultValues(this, R.xml.pref_settings, false);

            // The core count is stored on every creation.
            int coreCount = CpuUtils.getCoreCount();
            PrefsHelper.putInt(getApplicationContext(), "KEY_CPU_CORES", coreCount);

            // First run only: devices with two cores or fewer get pref_quality "1", while others
            // keep the default from pref_settings. The done flag stops this from overwriting a
            // value the user sets later.
            boolean setDefaultQuality = PrefsHelper.getBoolean(this, "PREF_KEY_SETTING_DEFAULT_SET_QUALITY", false);
            if (!setDefaultQuality) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScanItAllApplication.getAppContext());
                SharedPreferences.Editor edit = prefs.edit();
                if (coreCount <= 2) {
                    edit.putString("pref_quality", "1");
                }
                edit.apply();
                PrefsHelper.putBoolean(this, "PREF_KEY_SETTING_DEFAULT_SET_QUALITY", true);
            }
            setContentView(R.layout.activity_main_with_drawer);

            // Created on the main thread, so the runnables posted by the menu, the search close
            // and the two helper classes run there.
            handler = new Handler();
            actionDispatcher = new ResultDispatcher();
            sortBy = PrefsHelper.getInt(this, "KEY_SORT_BY", FileSorter.MODIFIED_DESC);
            viewType = PrefsHelper.getInt(this, "KEY_DOCUMENT_VIEW_TYPE", 0);
            emptyFolderContainer = findViewById(R.id.folder_empty_container);

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            listController = new RecyclerViewController(this, recyclerView, actionDispatcher);
            // The view type is announced on channel 20 right after the controller exists, using
            // the same 24 and 25 mapping as onMenuItemClick.
            if (viewType == 0) {
                actionDispatcher.setResultAndNotify(20, 24, null);
            } else {
                actionDispatcher.setResultAndNotify(20, 25, null);
            }

            Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();

            if (actionBar != null) {
                // The custom toolbar_title view draws the title, so the built-in title is hidden
                // and the home button shows the drawer icon.
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
            }

            // setup toolbar
            if (toolbar != null) {
                normalToolbar = toolbar.findViewById(R.id.main_toolbar_normal);
                selectFileToolbar = toolbar.findViewById(R.id.main_toolbar_select_file);

                // normal toolbar
                toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
                moreActionView = toolbar.findViewById(R.id.toolbar_more_action);
                moreActionView.setOnClickListener(this);
                moreActionView.setOnLongClickListener(this);
                // The popup is anchored to the more button at its end edge;
                // ViewUtils.forceShowPopupIcons is applied once, before any showing.
                moreMenu = new PopupMenu(this, moreActionView, Gravity.END);
                moreMenu.getMenuInflater().inflate(R.menu.activity_main_toolbar_more_action, moreMenu.getMenu());
                ViewUtils.forceShowPopupIcons(moreMenu);

                moreMenu.setOnMenuItemClickListener(this);
                // The view-as entry is taken by position 0, and the sort entry by position 2 in
                // loadData and emptyFolderListener. Reordering the menu resource breaks these lookups. The
                // title and icon pairing must match the one in onMenuItemClick.
                MenuItem item = moreMenu.getMenu().getItem(0);
                if (item != null) {
                    if (viewType == 0) {
                        item.setTitle(R.string.view_as_list);
                        item.setIcon(R.drawable.ic_view_list_24dp);
                    } else {
                        item.setTitle(R.string.view_as_grid);
                        item.setIcon(R.drawable.ic_view_grid_24dp);
                    }
                }

                // select file toolbar
                toolbar.findViewById(R.id.toolbar_select_all).setOnClickListener(this);
                // Clicks on the checkbox and on the surrounding select_all view reach onClick with
                // different ids and are handled separately there.
                selectAllCheckBox = (CheckBox) toolbar.findViewById(R.id.toolbar_select_all_checkbox);
                selectAllCheckBox.setOnClickListener(this);

                importImageView = toolbar.findViewById(R.id.toolbar_import_image);
                importImageView.setOnClickListener(this);
                importImageView.setOnLongClickListener(this);

                selectedCountTitle = (TextView) toolbar.findViewById(R.id.toolbar_item_selected_title);

                emptySearchResult = findViewById(R.id.search_empty_result);
                searchView = (SearchView) findViewById(R.id.toolbar_search);
                searchView.setOnLongClickListener(this);
                // The hint text and the searchable configuration of this activity are attached
                // here; typing is handled by the query listener below.
                searchView.setQueryHint(getApplicationContext().getResources()
                        .getString(R.string.search));
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Closing the search restores the views that mode 14 hid, shows the camera
                        // button after 500 ms, reloads the full folder and returns to mode 11.
                        // Returning false lets SearchView collapse as usual.
                        importImageView.setVisibility(View.VISIBLE);
                        moreActionView.setVisibility(View.VISIBLE);
                        toolbarTitle.setVisibility(View.VISIBLE);
                        emptySearchResult.setVisibility(View.GONE);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cameraFab.setVisibility(View.VISIBLE);
                            }
                        }, 500);
                        loadData();
                        actionDispatcher.setResultAndNotify(10, 11, null);
                        return false;
                    }
                });

                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // switch to search mode
                        actionDispatcher.setResultAndNotify(10, 14, null);
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves a submit to SearchView's default handling;
                        // results are already shown while typing.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        DebugLog.log("mSearchView.onQueryTextChange :" + newText);
                        // Filters on each change through StorageManager.searchByName and shows the
                        // empty-result view when nothing matches. It is skipped while needsRefresh
                        // is set or before the controller exists.
                        if (!needsRefresh && listController != null) {
                            ArrayList<ScanItem> matchedResult = StorageManager.getInstance().searchByName(newText);
                            listController.setItems(matchedResult);
                            emptySearchResult.setVisibility(matchedResult.size() > 0 ? View.GONE : View.VISIBLE);
                        }
                        return true;
                    }
                });

                // change the cursor of SearchView
                AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

                // Sets TextView's private cursor field by reflection to give the search box its
                // own cursor drawable. If the field cannot be reached, the exception is logged and
                // the default cursor stays.
                try {
                    Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                    mCursorDrawableRes.setAccessible(true);
                    mCursorDrawableRes.set(searchTextView, R.drawable.text_cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TextView title = (TextView) findViewById(R.id.toolbar_title);
                if (title != null) {
                    title.setOnClickListener(this);
                }
            }

            scanningTooltip = (TextView) findViewById(R.id.tooltip_start_scanning);
            importTooltip = (TextView) findViewById(R.id.tooltip_import_image);

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

            if (navigationView != null) {
                navigationView.setNavigationItemSelectedListener(this);
                try {
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // The drawer header shows the app name plus the first three characters of
                    // versionName; for "2.4.1" the title ends in " v2.4".
                    String versionTitle = getString(R.string.app_name) + " v" + versionName.substring(0, 3);
                    TextView tvDrawerTitle = (TextView) navigationView.getHeaderView(0)
                            .findViewById(R.id.tvDrawerTitle);

                    if (tvDrawerTitle != null) {
                        tvDrawerTitle.setText(versionTitle);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The dialog opens on the saved sortBy and reports the user's choice back through
            // onResult.
            SortByDialog sortByDialog = new SortByDialog(this, sortBy, this);
            sortDialog = sortByDialog.buildDialog();

            documentActionSheet = new DocumentActionSheet(this, actionDispatcher, handler);

            View bottomSheet = findViewById(R.id.bottom_sheet_main_select_file);
            if (bottomSheet != null) {
                bottomSheetController = new SelectionActionHandler(this, bottomSheet, actionDispatcher, listController, handler);
            }

            // toolbar mode: 11 normal, 12 selecting, 14 searching
            ResultDispatcher.ResultListener toolbarListener = new ResultDispatcher.ResultListener() {
                @Override
                public int getId() {
                    return 10;
                }

                @Override
                public void onResult(int actionId, Bundle data) {
                    // Mode 11 shows the normal toolbar layout, restores the menu icon and unlocks
                    // the drawer. Mode 12 shows the selection layout and locks the drawer closed.
                    // Mode 14 keeps the normal layout but hides its import, more and title views,
                    // the empty-folder view and the camera button, and locks the drawer. onClose
                    // undoes the mode 14 changes.
                    switch (actionId) {
                        case 11:
                            normalToolbar.setVisibility(View.VISIBLE);
                            selectFileToolbar.setVisibility(View.GONE);
                            // The normal mode collapses the sheet and the selecting mode expands it.
                            bottomSheetController.setSheetState(BottomSheetBehavior.STATE_COLLAPSED);
                            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                            break;
                        case 14:
                            importImageView.setVisibility(View.GONE);
                            moreActionView.setVisibility(View.GONE);
                            toolbarTitle.setVisibility(View.GONE);
                            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                            emptyFolderContainer.setVisibility(View.GONE);
                            cameraFab.setVisibility(View.GONE);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            break;
                        case 12:
                            normalToolbar.setVisibility(View.GONE);
                            selectFileToolbar.setVisibility(View.VISIBLE);
                            bottomSheetController.setSheetState(BottomSheetBehavior.STATE_EXPANDED);
                            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            break;
                        default:
                            break;
                    }
                }
            };

            // selection count changes
            ResultDispatcher.ResultListener selectionListener = new ResultDispatcher.ResultListener() {
                @Override
                public int getId() {
                    return 20;
                }

                @Override
                public void onResult(int actionId, Bundle data) {
                    // Action 22 carries the selected and total counts. The title uses a plural
                    // string, and the checkbox is checked only when the two counts are equal: 3 of
                    // 3 checks it, while 2 of 3 clears it. Other actions on this channel are
                    // ignored.
                    if (actionId == 22) {
                        int numSelected = data.getInt("NUM_ITEM_SELECTED");
                        int totalItem = data.getInt("KEY_NUM_ITEM_TOTAL");
                        if (selectedCountTitle != null) {
                            selectedCountTitle.setText(getResources()
                                    .getQuantityString(R.plurals.numberOfItemSelected, numSelected, numSelected));
                        }
                        selectAllCheckBox.setChecked(numSelected == totalItem);
                    }
                }
            };

            // folder became empty
            ResultDispatcher.ResultListener emptyFolderListener = new ResultDispatcher.ResultListener() {
                @Override
                public int getId() {
                    return 50;
                }

                @Override
                public void onResult(int actionId, Bundle data) {
                    // Shows the empty view and hides the sort entry, matching the empty branch of
                    // loadData.
                    if (actionId == 51) {
                        emptyFolderContainer.setVisibility(View.VISIBLE);
                        moreMenu.getMenu().getItem(2).setVisible(false);
                    }
                }
            };

            // progress dialog visibility
            ResultDispatcher.ResultListener progressListener = new ResultDispatcher.ResultListener() {
                @Override
                public int getId() {
                    return 60;
                }

                @Override
                public void onResult(int actionId, Bundle data) {
                    // hide, rather than dismiss, keeps the same dialog for the next 61; onDestroy
                    // is where it is dismissed.
                    if (actionId == 61) {
                        if (progressDialog != null) {
                            progressDialog.show();
                        }
                    } else { // any other action hides the progress dialog
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.hide();
                        }
                    }
                }
            };

            // toast messages
            ResultDispatcher.ResultListener toastListener = new ResultDispatcher.ResultListener() {
                @Override
                public int getId() {
                    return 80;
                }

                @Override
                public void onResult(int actionId, final Bundle data) {
                    // Export tasks send this from their worker thread, and a Toast needs the main
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A resource id greater than 0 takes precedence; otherwise a non-empty
                            // plain string is shown, and a bundle with neither shows nothing.
                            // Callers must pass a bundle, because data is read without a null
                            // check.
                            int resId = data.getInt("ACTION_ACTIVITY_SHOW_TOAST_RES_MESSAGE_KEY", -1);
                            if (resId > 0) {
                                Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
                            } else {
                                String msg = data.getString("ACTION_ACTIVITY_SHOW_TOAST_STRING_MESSAGE_KEY", null);
                                if (msg != null && msg.length() > 0) {
                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                }

            };

            actionDispatcher.addListener(toolbarListener);
            actionDispatcher.addListener(selectionListener);
            actionDispatcher.addListener(emptyFolderListener);
            actionDispatcher.addListener(progressListener);
            actionDispatcher.addListener(toastListener);
            // Starts channel 10 at normal mode 11, so getResult(10) has a value in onBackPressed
            // and onResumeWork before any mode change is posted.
            actionDispatcher.setResult(10, 11);

            cameraFab = (FloatingActionButton) findViewById(R.id.btCamera);
            cameraFab.setOnClickListener(this);

            // Null when the launching intent has no such extra; onResumeWork checks for that.
            pendingDeletedIds = getIntent().getStringArrayListExtra("INTENT_KEY_DELETE_DOCUMENT_ID_LIST");

            String progressMessage = getString(R.string.progress_title);
            // Spinner used by channel 60. It is indeterminate and cannot be cancelled by back or
            // an outside touch, so it stays until the channel hides it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(progressMessage);

            String updateMessage = getString(R.string.update_app);
            // Same setup for the legacy import; only checkAndUpdateApp shows and dismisses this
            // dialog.
            updateProgressDialog = new ProgressDialog(this);
            updateProgressDialog.setIndeterminate(true);
            updateProgressDialog.setCancelable(false);
            updateProgressDialog.setCanceledOnTouchOutside(false);
            updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            updateProgressDialog.setMessage(updateMessage);

            try {
                // Temporary files are cleaned on each creation; a failure is only logged.
                ScanItem.cleanTempFiles();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Stores the first-launch time once; later creations keep the original value.
            long firstTimeInstall = PrefsHelper.getLong(getApplicationContext(), "KEY_PREFERENCE_FIRST_TIME_INSTALL", 0L);
            if (firstTimeInstall == 0) {
                PrefsHelper.putLong(getApplicationContext(),
                        "KEY_PREFERENCE_FIRST_TIME_INSTALL", System.currentTimeMillis());
            }
        }
    }

    /**
     * Dismisses any dialogs still on screen and releases the two helper objects. Each null check
     * covers the early finish path in onCreate, where none of them were created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (sortDialog != null && sortDialog.isShowing()) {
            sortDialog.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
            updateProgressDialog.dismiss();
        }

        if (documentActionSheet != null) {
            documentActionSheet.release();
        }

        if (bottomSheetController != null) {
            bottomSheetController.dispose();
        }

        if (rateDialog != null) {
            rateDialog.dismiss();
        }
    }

    /**
     * A long press on the more, import and search views shows their hint above the view; returning
     * true consumes the press.
     */
    @Override
    public boolean onLongClick(View v) {
        ViewUtils.showToastAboveView(this, v);
        return true;
    }

    /**
     * Home follows the same order as back, but in normal mode it opens the drawer instead of
     * leaving. The call to super still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                } else {
                    // go back to normal mode if needed
                    int result = actionDispatcher.getResult(10);
                    if (result != 11) {
                        actionDispatcher.setResultAndNotify(10, 11, null);
                    } else {
                        drawerLayout.openDrawer(Gravity.START);
                    }
                }
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismissing here also fires the rate dialog's dismiss listener, so the week's wait restarts
     * when the user leaves with the prompt open.
     */
    @Override
    public void onPause() {
        if (rateDialog != null) {
            rateDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Code 102 answers the startup request. If storage was denied, a toast is shown and the
     * activity finishes; the loop stops at the first storage entry. Code 101 answers the
     * camera-button request and opens the capture screen when permission is granted, otherwise it
     * shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 102: {
                if (permissions.length > 0 && grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; ++i) {
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(this, R.string.external_storage_permission_denied, Toast.LENGTH_LONG).show();
                                finish();
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, CropBorderActivity.class);
                    intent.putExtra("KEY_ACTION", 2);
                    intent.putExtra("KEY_ACTION_NEW_FROM", 1);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }

            default: {
            }
        }
    }

    /**
     * Each resume clears a search query left from before on a fresh creation, loads data when
     * storage permission is held, counts resumes and may show the rating prompt. When
     * checkAndUpdateApp returns false, it has already run onResumeWork itself, will run it after
     * its import, or failed to open storage.
     */
    @Override
    protected void onResume() {
        DebugLog.log("MainActivity:  onResume");
        super.onResume();

        if (needsRefresh) {
            // setQuery fires onQueryTextChange, but needsRefresh is still true here, so no search
            // replaces the list.
            searchView.setQuery("", false);
            searchView.clearFocus();
        }

        int hasWriteExternalStoragePermission = android.support.v4.content.PermissionChecker.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            if (checkAndUpdateApp()) {
                onResumeWork();
            }
        }

        // check times of resume herein
        int time = PrefsHelper.getInt(getApplicationContext(), "KEY_PREFERENCE_NO_RESUME", 0);
        // The counter stops at 10. The first resume reads 0 and stores 1, and the tenth reads 9
        // and stores 10; from the eleventh on, time reads 10 and the prompt becomes possible.
        if (time < 10) {
            PrefsHelper.putInt(getApplicationContext(), "KEY_PREFERENCE_NO_RESUME", time + 1);
        }
        long lastRateTime = PrefsHelper.getLong(getApplicationContext(), "KEY_PREFERENCE_RATE_SHOWED_TIME", 0L);
        boolean rateClicked = PrefsHelper.getBoolean(getApplicationContext(), "KEY_PREFERENCE_RATE_CLICKED", false);
        // if needed then show rate dialog when start up
        if (!rateClicked && System.currentTimeMillis() - lastRateTime > DateUtils.WEEK_IN_MILLIS && time >= 10) {
            // Shown when the store button was never pressed, more than a week has passed since the
            // prompt was last shown or dismissed (a stored 0 counts as never), and at least ten
            // earlier resumes were counted.
            showRateDialog(this);
        }
    }
}

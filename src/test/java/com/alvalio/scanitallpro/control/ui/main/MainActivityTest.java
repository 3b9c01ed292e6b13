/*
 * Exercises the main document list on Robolectric, with the print service replaced by PrintShadow
 * so the print adapter can be laid out directly. Documents are written to storage with doc; launch
 * then resets the StorageManager singleton and starts MainActivity as a new process would, reading
 * them back from disk. Helpers reach menus, dialogs and private fields by reflection and drive the
 * paused main looper. rows reads the names the list has laid out. Tests cover import of the old
 * folder layout, sorting, search, selection mode, the per-document sheet, exports and the rate
 * dialog.
 */
package com.alvalio.scanitallpro.control.ui.main;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.AsyncTask;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.PrefsHelper;
import com.alvalio.scanitallpro.model.BaseFile;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.control.ui.page_list.PageListTest;
import com.alvalio.scanitallpro.model.StorageManager;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PrintShadow.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The root item read in setUp. doc adds documents through it, and launch then reads them from
     * disk.
     */
    private ScanItem root;
    /**
     * Set by each launch; the row, click, menu and started helpers all work on it.
     */
    private MainActivity activity;
    private RecyclerView list;

    /** The print service: keeps the adapter handed to it. */
    @Implements(PrintManager.class)
    public static class PrintShadow {
        /**
         * Static, so it holds the adapter from the latest print in this process; each print
         * overwrites it.
         */
        static PrintDocumentAdapter adapter;

        /**
         * Replaces PrintManager.print: nothing is printed, the adapter is kept and a null job is
         * returned, so printedPages can lay the document out itself.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // the FileProvider caches its roots once per process
        ((java.util.Map<?, ?>) field(FileProvider.class, "sCache")).clear();
        PageListTest.storage();
        // the root folder is process-wide: each test starts from an empty one
        root = StorageManager.getInstance().getRootItem();
        // Names are collected first and deleted in one call, rather than removing children while
        // iterating them.
        ArrayList<String> names = new ArrayList<>();
        for (ScanItem item : root.getChildren()) names.add(item.getFileName());
        root.deleteChildren(names);
    }

    /**
     * Each colour becomes one 20x30 page whose file gets the given modified time. That time sets
     * the date shown and the newest-first order. No colours gives a document with no pages.
     */
    private ScanItem doc(String name, long time, int... pageColors) throws IOException {
        ScanItem doc = root.addChild(BaseFile.DOC_TYPE, null, null, null);
        doc.setName(name);
        for (int color : pageColors) {
            Bitmap page = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
            page.eraseColor(color);
            doc.addChild(BaseFile.PAGE_TYPE, page, null, null).getFile().setLastModified(time);
        }
        return doc;
    }

    /** Starts the app as a new process does, reading the documents from storage. */
    private ActivityController<MainActivity> launch(Intent intent) throws Exception {
        // Clearing the singleton makes the next getInstance build the tree again from storage, as
        // in a new process, so documents written by doc are read back.
        Field instance = StorageManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Lets the work posted during startup run before the views are read.
        idle();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler_view);
        return controller;
    }

    private ActivityController<MainActivity> launch() throws Exception {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static void idle() {
        // Runs every task on the paused main looper that is due now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int ms) {
        // Advances the main looper's clock by ms, running tasks posted with delays up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> rows() {
        // A second passes first, so delayed list updates have run.
        wait(1000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.tvName));
        // Only laid-out children are read, so their count must match the adapter: every document
        // has to be on screen.
        assertEquals(list.getAdapter().getItemCount(), names.size());
        return names;
    }

    private View row(String name) {
        // Looks only at laid-out rows; a row that is missing or off screen fails with
        // AssertionError.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.tvName).equals(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String selected() {
        return ((TextView) activity.findViewById(R.id.toolbar_item_selected_title)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Object field(Object owner, String name) throws Exception {
        // When owner is a Class, its own declared field is read as a static field; otherwise the
        // field comes from the owner's runtime class. Fields of superclasses are not found.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The popup menu behind a "more" button of the toolbar or of the selection sheet. */
    private static Menu menu(Object owner) throws Exception {
        // Reads the PopupMenu in the owner's moreMenu field, so its items can be used without
        // showing the popup.
        return ((PopupMenu) field(owner, "moreMenu")).getMenu();
    }

    private static void pick(Menu menu, int id) {
        // Runs the item's action as a tap would, then lets the posted work finish.
        menu.performIdentifierAction(id, 0);
        idle();
    }

    private Intent started() {
        // Sharing goes through a chooser, so the intent inside it is returned and tests check the
        // real share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private static AlertDialog dialog() {
        // The latest dialog must be an AppCompat AlertDialog, or the cast fails.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens a document's action sheet and taps one of its buttons. */
    private void sheet(String name, int button) {
        row(name).findViewById(R.id.btMore).performClick();
        idle();
        // The sheet's tvName must show the document's name, which proves the sheet belongs to the
        // tapped row.
        assertEquals(name, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvName));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /** Enters selection mode from the toolbar menu and taps the given rows. */
    private void select(String... names) throws Exception {
        // With no names given, selection mode opens with nothing selected.
        pick(menu(activity), R.id.menu_select);
        for (String name : names) row(name).performClick();
        idle();
    }

    private static int printedPages() {
        // onLayout is called with default attributes and no extras. The callback stores the page
        // count, and -1 remains if layout does not finish before onLayout returns.
        final int[] pages = {-1};
        PrintShadow.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        pages[0] = info.getPageCount();
                    }
                }, null);
        return pages[0];
    }

    private static List<String> streams(Intent send) {
        List<String> names = new ArrayList<>();
        // Keeps only the last path segment of each shared Uri, sorted so tests do not depend on
        // the order of the streams.
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) names.add(uri.getLastPathSegment());
        return sorted(names);
    }

    @Test
    public void launchCreatesStorageListsDocumentsAndTapOpensOne() throws Exception {
        // With the data folder gone, launch must create the root folder, show the empty state and
        // hide sorting from the menu.
        BaseFile.deleteRecursive(new File(StorageManager.dataDir));
        launch();
        assertTrue(new File(StorageManager.rootDir).isDirectory());
        assertTrue(shown(R.id.folder_empty_container));
        assertFalse(menu(activity).findItem(R.id.menu_sort).isVisible());

        // The time is cut to a whole minute, so 10:37:42.5 becomes 10:37:00 and the row's
        // minute-precision date matches exactly. Two days back keeps both documents in the past.
        long day = 24 * 3600 * 1000L, time = System.currentTimeMillis() / 60000 * 60000 - 2 * day;
        // Notes is a day newer than Trip, so newest first puts it on top.
        ScanItem trip = doc("Trip", time, Color.RED, Color.BLUE);
        doc("Notes", time + day, Color.GREEN);
        launch();
        assertFalse(shown(R.id.folder_empty_container));
        assertTrue(menu(activity).findItem(R.id.menu_sort).isVisible());
        // newest first, in a grid
        assertEquals(asList("Notes", "Trip"), rows());
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        View row = row("Trip");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)), text(row, R.id.tvTime));
        // Trip's two pages show as "2 pages".
        assertEquals("2 pages", text(row, R.id.tvNum));
        ImageView thumbnail = row.findViewById(R.id.imageView);
        // The thumbnail loads off the main thread, so this tries up to 50 rounds of a real 20 ms
        // sleep plus 300 ms of looper time.
        for (int i = 0; i < 50 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(20);
            wait(300);
        }
        Bitmap shown = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The centre must be red, the colour of Trip's first page, not the blue of its second.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);

        // Tapping the row opens the page list for that document's id.
        row.performClick();
        Intent open = started();
        assertEquals(".control.ui.page_list.PageListActivity", open.getComponent().getShortClassName());
        assertEquals(trip.getFileName(), open.getStringExtra("INTENT_KEY_DOCUMENT_ID"));
    }

    @Test
    public void firstRunImportsOldDocumentsUnderTheUpdateSpinner() throws Exception {
        // Builds the old layout: a document folder under files/ScanItAll holding its image, with a
        // JSON config in .config.
        File old = new File(app.getFilesDir(), "ScanItAll/Receipt");
        assertTrue(new File(old, ".config").mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(old, "scan.jpg"))) {
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        try (FileWriter out = new FileWriter(new File(old, ".config/config_scan.json"))) {
            out.write("{pageNum:1,rotate:0,flip:0,filterMode:4,brightness:0,contrast:0,saturation:0,cropPoints:[]}");
        }
        // The screen is created, started and resumed but not yet made visible, and the update
        // spinner is already up at that point.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().start().resume();
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals(app.getString(R.string.update_app), shadowOf(spinner).getMessage().toString());
        // Once the screen is visible and the looper idle, the import has run and the spinner is
        // gone.
        controller.visible();
        idle();
        assertFalse(spinner.isShowing());
        activity = controller.get();
        list = activity.findViewById(R.id.recycler_view);
        assertEquals(Collections.singletonList("Receipt"), rows());
        // The old ScanItAll folder is removed. The page takes its file name without the extension
        // as display name, and keeps filterMode from the old config.
        assertFalse(old.getParentFile().exists());
        ScanItem page = root.getChildren().get(0).getChildren().get(0);
        assertEquals("scan", page.getDisplayName());
        assertEquals(4, page.readConfig().filterMode);
    }

    @Test
    public void oldDocumentsThatFailToImportStayOnDisk() throws Exception {
        File old = new File(app.getFilesDir(), "ScanItAll/Receipt");
        // the page's original cannot be copied: a folder stands in its place
        assertTrue(new File(old, ".config/original_scan.jpg").mkdirs());
        // An empty scan.jpg sits beside the blocked original.
        assertTrue(new File(old, "scan.jpg").createNewFile());
        launch();
        // The failed import leaves the old file where it was.
        assertTrue(new File(old, "scan.jpg").exists());
    }

    @Test
    public void viewAsAndSortOrderAreKeptAcrossLaunches() throws Exception {
        // Three documents a minute apart, beta newest and gamma oldest, so their names sort
        // differently from their dates.
        long time = System.currentTimeMillis();
        doc("beta", time, Color.RED);
        doc("Alpha", time - 60000, Color.RED);
        doc("gamma", time - 120000, Color.RED);
        launch();
        // The view-as item switches the grid to a list and retitles itself to offer the grid back;
        // 600 ms lets the switch finish.
        pick(menu(activity), R.id.menu_view_as);
        wait(600);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(app.getString(R.string.view_as_grid), menu(activity).findItem(R.id.menu_view_as).getTitle());
        // Sort by name in ascending order, applied with the dialog's positive button.
        pick(menu(activity), R.id.menu_sort);
        dialog().findViewById(R.id.rbSortByAlphabet).performClick();
        dialog().findViewById(R.id.rbgOrderByAsc).performClick();
        ok();
        assertEquals(asList("Alpha", "beta", "gamma"), rows());

        // After a relaunch the layout, menu title and sort order are all as they were left, so
        // they are stored beyond the activity.
        launch();
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(app.getString(R.string.view_as_grid), menu(activity).findItem(R.id.menu_view_as).getTitle());
        assertEquals(asList("Alpha", "beta", "gamma"), rows());
        pick(menu(activity), R.id.menu_sort);
        // The sort dialog reopens with the stored choices checked.
        assertEquals(R.id.rbSortByAlphabet, ((RadioGroup) dialog().findViewById(R.id.rbgSortBy)).getCheckedRadioButtonId());
        assertEquals(R.id.rbgOrderByAsc, ((RadioGroup) dialog().findViewById(R.id.rbgOrderBy)).getCheckedRadioButtonId());
        dialog().findViewById(R.id.rbgOrderByDes).performClick();
        ok();
        // A descending name sort reverses the list.
        assertEquals(asList("gamma", "beta", "Alpha"), rows());
        pick(menu(activity), R.id.menu_sort);
        // A date sort ascending puts the oldest first: gamma at two minutes back, Alpha at one,
        // beta now.
        dialog().findViewById(R.id.rbSortByDate).performClick();
        dialog().findViewById(R.id.rbgOrderByAsc).performClick();
        ok();
        assertEquals(asList("gamma", "Alpha", "beta"), rows());
    }

    @Test
    public void searchFindsByNameShowsNoResultAndClosingRestoresTheList() throws Exception {
        long time = System.currentTimeMillis();
        doc("Trip", time, Color.RED);
        doc("Old invoice", time - 60000, Color.RED);
        doc("Invoice May", time - 120000, Color.RED);
        launch();
        SearchView search = activity.findViewById(R.id.toolbar_search);
        // Opening the search hides the camera button.
        search.setIconified(false);
        idle();
        assertFalse(shown(R.id.btCamera));
        // The upper-case query matches both invoices, so matching ignores case. The results are
        // not newest first: Invoice May, the oldest, comes first.
        search.setQuery("INVOICE", false);
        assertEquals(asList("Invoice May", "Old invoice"), rows());
        assertFalse(shown(R.id.search_empty_result));
        // No match shows the empty-result view and no rows.
        search.setQuery("receipt", false);
        assertEquals(Collections.emptyList(), rows());
        assertTrue(shown(R.id.search_empty_result));
        // back clears the query, back again closes the search
        activity.onBackPressed();
        activity.onBackPressed();
        // Closing restores the full newest-first list and the camera button.
        assertEquals(asList("Trip", "Old invoice", "Invoice May"), rows());
        assertTrue(search.isIconified());
        assertFalse(shown(R.id.search_empty_result));
        assertTrue(shown(R.id.btCamera));
    }

    @Test
    public void selectionModeCountsAndItsSheetSharesUploadsPrintsSavesAndDeletes() throws Exception {
        long time = System.currentTimeMillis();
        ScanItem a = doc("A", time, Color.RED, Color.BLUE);
        ScanItem b = doc("B", time, Color.GREEN);
        doc("C", time, Color.RED);
        launch();
        // A long press enters selection mode with that row selected, and swaps the normal toolbar
        // for the selection one.
        row("A").performLongClick();
        idle();
        assertTrue(shown(R.id.main_toolbar_select_file));
        assertFalse(shown(R.id.main_toolbar_normal));
        assertEquals("1 selected", selected());
        // Every row shows its checkbox in this mode.
        assertEquals(View.VISIBLE, row("B").findViewById(R.id.checkBox).getVisibility());
        // Select-all picks all three. Tapping C then deselects it, dropping the count to 2 and
        // unchecking select-all.
        click(R.id.toolbar_select_all_checkbox);
        assertEquals("3 selected", selected());
        row("C").performClick();
        idle();
        assertEquals("2 selected", selected());
        assertFalse(((CheckBox) activity.findViewById(R.id.toolbar_select_all_checkbox)).isChecked());

        // Share leaves selection mode at once. Sharing as PDF then sends one PDF per selected
        // document, named after it, in a single SEND_MULTIPLE.
        click(R.id.btShare);
        assertFalse(shown(R.id.main_toolbar_select_file));
        ShadowDialog.getLatestDialog().findViewById(R.id.btShareAsPdf).performClick();
        idle();
        Intent send = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(asList("A.pdf", "B.pdf"), streams(send));

        // Upload from the selection sheet's menu passes the PDF paths in the order the rows were
        // tapped, B before A, from the .temp folder under dataDir.
        select("B", "A");
        pick(menu(field(activity, "bottomSheetController")), R.id.menu_upload);
        Intent upload = started();
        assertEquals(".control.ui.upload.UploadToCloudActivity", upload.getComponent().getShortClassName());
        assertEquals(asList(StorageManager.dataDir + "/.temp/B.pdf", StorageManager.dataDir + "/.temp/A.pdf"),
                upload.getStringArrayListExtra("key_file_path"));

        select("A", "B");
        // pages dragged into another order print in that order
        List<ScanItem> pagesOfA = new ArrayList<>(StorageManager.getInstance().getRootItem().findChildByName(a.getFileName()).getChildren());
        // The page counts are swapped, so A's second page prints first. That makes three pages in
        // all: A's two in their new order, then B's one.
        pagesOfA.get(0).setPageCount(2);
        pagesOfA.get(1).setPageCount(1);
        pick(menu(field(activity, "bottomSheetController")), R.id.menu_print);
        assertEquals(3, printedPages());
        assertEquals(asList(pagesOfA.get(1).getPath(), pagesOfA.get(0).getPath(), b.getChildren().get(0).getPath()),
                field(PrintShadow.adapter, "imagePaths"));

        // Saving as images to spinner position 2 writes one folder per document into Downloads,
        // with the pages numbered from 1.jpg.
        select("A", "C");
        click(R.id.btSaveAs);
        dialog().findViewById(R.id.btSaveTypeImage).performClick();
        ((Spinner) dialog().findViewById(R.id.spSaveTo)).setSelection(2);
        ok();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(asList("1.jpg", "2.jpg"), sorted(asList(new File(downloads, "A").list())));
        assertEquals(asList("1.jpg"), asList(new File(downloads, "C").list()));

        select("B");
        // Deleting asks with the item count and removes the document's folder. A and C share a
        // time, so the rows are sorted before comparing.
        click(R.id.btDelete);
        assertEquals("Delete 1 item?", text(dialog().getWindow().getDecorView(), android.R.id.message));
        ok();
        assertEquals(asList("A", "C"), sorted(rows()));
        assertFalse(b.getFile().exists());

        // Share with nothing selected only shows a toast.
        select();
        click(R.id.btShare);
        assertEquals(app.getString(R.string.select_an_item_first), ShadowToast.getTextOfLatestToast());
    }

    private static List<String> sorted(List<String> names) {
        Collections.sort(names);
        return names;
    }

    @Test
    public void documentSheetRenamesPreviewsSharesPrintsUploadsSavesAndDeletes() throws Exception {
        ScanItem trip = doc("Trip", System.currentTimeMillis(), Color.RED, Color.BLUE);
        launch();
        sheet("Trip", R.id.btRename);
        EditText input = dialog().findViewById(R.id.input);
        assertEquals("Trip", input.getText().toString());
        // An empty name is refused with a toast, and the stored config keeps the old name.
        input.setText("");
        ok();
        assertEquals(app.getString(R.string.document_name_can_not_be_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Trip", trip.readConfig().name);
        sheet("Trip", R.id.btRename);
        ((EditText) dialog().findViewById(R.id.input)).setText("Trip 2");
        ok();
        assertEquals(asList("Trip 2"), rows());
        assertEquals("Trip 2", trip.readConfig().name);

        // Preview exports a temporary PDF of both pages and offers it to viewers through the app's
        // FileProvider with read permission.
        sheet("Trip 2", R.id.btPreview);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.alvalio.scanitallpro.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File pdf = new File(StorageManager.dataDir + "/.temp/Trip 2.pdf");
        assertEquals(pdf.getName(), view.getData().getLastPathSegment());
        assertEquals(2, new PdfReader(pdf.getPath()).getNumberOfPages());
        // With activity checks on, Robolectric fails any start nothing can handle, so the no-app
        // toast shows. The checks are turned off again afterwards.
        shadowOf(app).checkActivities(true);
        sheet("Trip 2", R.id.btPreview);
        assertEquals(app.getString(R.string.no_applications_to_perform_this_action), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        sheet("Trip 2", R.id.btShare);
        ShadowDialog.getLatestDialog().findViewById(R.id.btShareAsImage).performClick();
        idle();
        Intent send = started();
        assertEquals("image/*", send.getType());
        assertEquals(asList("1.jpg", "2.jpg"), streams(send));

        // Print lays out both pages, and upload passes the same temporary PDF.
        sheet("Trip 2", R.id.btPrint);
        assertEquals(2, printedPages());
        sheet("Trip 2", R.id.btUpload);
        assertEquals(asList(pdf.getPath()), started().getStringArrayListExtra("key_file_path"));

        // save as PDF into a folder chosen with the file picker
        row("Trip 2").findViewById(R.id.btSaveAsPDF).performClick();
        idle();
        ((Spinner) dialog().findViewById(R.id.spSaveTo)).setSelection(4, false);
        idle();
        // Position 4 opened a folder picker for a result. A file Uri of a cache folder is
        // returned, and OK then writes Trip 2.pdf there with both pages.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File folder = new File(app.getCacheDir(), "chosen");
        assertTrue(folder.mkdirs());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        idle();
        ok();
        assertEquals(2, new PdfReader(new File(folder, "Trip 2.pdf").getPath()).getNumberOfPages());

        // Deleting the last document brings the empty state back.
        sheet("Trip 2", R.id.btDelete);
        ok();
        assertEquals(Collections.emptyList(), rows());
        assertFalse(trip.getFile().exists());
        assertTrue(shown(R.id.folder_empty_container));
    }

    @Test
    public void emptyDocumentFailsToExportAndIsRemovedWhenThePageListEmptiedIt() throws Exception {
        // A document with no pages, whose export must fail.
        ScanItem empty = doc("Empty", 0);
        doc("Kept", System.currentTimeMillis(), Color.RED);
        launch();
        // the export runs off the main thread, as on a device
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        sheet("Empty", R.id.btPreview);
        // Polls up to 300 times with a real 10 ms sleep, idling the looper so the result the task
        // posts back can run.
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // Tasks run inline again for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        // No viewer is started after the failure.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // A launch carrying the empty document's id in INTENT_KEY_DELETE_DOCUMENT_ID_LIST removes
        // it from disk and from the list.
        launch(new Intent(app, MainActivity.class)
                .putStringArrayListExtra("INTENT_KEY_DELETE_DOCUMENT_ID_LIST", new ArrayList<>(asList(empty.getFileName()))));
        assertEquals(asList("Kept"), rows());
        assertFalse(empty.getFile().exists());
    }

    @Test
    public void drawerScanButtonsAndTheRateDialogAfterTenResumes() throws Exception {
        ActivityController<MainActivity> controller = launch();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("Scan It All Pro v1.0", text(nav.getHeaderView(0), R.id.tvDrawerTitle));
        List<String> opened = new ArrayList<>();
        // Each drawer item's intent is reduced to its component, else its data, else its
        // EXTRA_TEXT, so internal screens, links and shared text compare in one list.
        for (int id : new int[]{R.id.nav_settings, R.id.nav_share, R.id.nav_rate, R.id.nav_contact_us, R.id.nav_licenses, R.id.nav_policy}) {
            nav.getMenu().performIdentifierAction(id, 0);
            Intent intent = started();
            opened.add(intent.getComponent() != null ? intent.getComponent().getShortClassName()
                    : intent.getData() != null ? intent.getDataString() : intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        assertEquals(asList(".control.ui.settings.SettingActivity",
                "https://play.google.com/store/apps/details?id=com.alvalio.scanitallpro",
                "market://details?id=com.alvalio.scanitallpro", "mailto: support@mail.example",
                ".control.ui.licenses.ActivityLicense", "http://policy.example/apps-policy/scanitall-privacy-policy/"), opened);
        // Camera and import both start the new-page flow, told apart by KEY_ACTION_NEW_FROM values
        // 1 and 2.
        click(R.id.btCamera);
        assertEquals(1, started().getIntExtra("KEY_ACTION_NEW_FROM", 0));
        click(R.id.toolbar_import_image);
        assertEquals(2, started().getIntExtra("KEY_ACTION_NEW_FROM", 0));

        // The launch's resume counts as the first. Resumes 2 to 10 show nothing, and the eleventh
        // shows the rate dialog.
        for (int resume = 2; resume <= 10; resume++) resume(controller);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        resume(controller);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.awesome), text(rate.getWindow().getDecorView(), R.id.tvTitle));
        rate.findViewById(R.id.tvLeft).performClick();
        idle();
        // "later" waits a week
        resume(controller);
        // There is still one dialog shown in total: the resume right after "later" shows none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // With the stored time pushed back past a week, the dialog returns.
        weekPassed();
        resume(controller);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // The right button opens the app's store page.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        idle();
        assertEquals("market://details?id=com.alvalio.scanitallpro", started().getDataString());
        // rated: never again
        weekPassed();
        resume(controller);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    private void weekPassed() {
        // Moves the stored show time 8 days back, past a week, so the next resume finds the delay
        // over. For example, a dialog shown at time T now looks as if it was shown at T minus 8
        // days.
        long shownTime = PrefsHelper.getLong(app, "KEY_PREFERENCE_RATE_SHOWED_TIME", 0);
        PrefsHelper.putLong(app, "KEY_PREFERENCE_RATE_SHOWED_TIME", shownTime - Duration.ofDays(8).toMillis());
    }

    private static void resume(ActivityController<MainActivity> controller) {
        // Idling after the pause and again after the resume lets each step's posted work finish
        // before the next step.
        controller.pause();
        idle();
        controller.resume();
        idle();
    }
}

/*
 * Robolectric tests that drive the page list screen of one scanned document through its real
 * views, menus and dialogs, then check both what the screen shows and what is saved on disk. Each
 * test builds a new document under the storage root with doc and opens the screen with open. It
 * then acts through click, menu and confirm, each of which drains the main looper so posted work
 * and dialogs settle before the asserts. Screens started by the page list are checked by taking
 * the next started intent from the activity shadow, so expected launches are consumed one at a
 * time and in order. storage, doc and pages are public and static so the preview tests reuse them.
 */
package com.alvalio.scanitallpro.control.ui.page_list;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.copy_move.CopyMoveActivity;
import com.alvalio.scanitallpro.control.ui.crop.CropBorderActivity;
import com.alvalio.scanitallpro.control.ui.main.MainActivity;
import com.alvalio.scanitallpro.control.ui.page_preview.PagePreviewActivity;
import com.alvalio.scanitallpro.control.ui.upload.UploadToCloudActivity;
import com.alvalio.scanitallpro.model.BaseFile;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageListTest {

    @Before
    public void setUp() throws IOException {
        // Runs before every test, so each test starts with storage mounted, both permissions
        // granted and background tasks run inline, even after a test has denied the camera.
        storage();
    }

    /**
     * Mounted storage, granted permissions, background work run at once. The storage folder stays
     * the one StorageManager took when first loaded, as on a device, and not a new one each test.
     */
    public static void storage() throws IOException {
        // The external storage root is set to the parent of StorageManager.dataDir, so the data
        // folder always lies inside the mounted storage.
        ShadowEnvironment.setExternalStorageDirectory(new File(StorageManager.dataDir).getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager.initStorage(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // AsyncTask bodies run on the calling thread, so saves, deletes and PDF exports have
        // finished before the next assert runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static ScanItem doc(int pages) throws IOException {
        ScanItem doc = StorageManager.getInstance().getRootItem().addChild(BaseFile.DOC_TYPE, null, null, null);
        for (int i = 0; i < pages; i++)
            doc.addChild(BaseFile.PAGE_TYPE, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, null);
        return doc;
    }

    /** The document's pages in the order they were made. */
    public static List<ScanItem> pages(ScanItem doc) {
        // Sorting a copy leaves the document's own child list in its order.
        List<ScanItem> pages = new ArrayList<>(doc.getChildren());
        Collections.sort(pages, (a, b) -> a.getFileName().compareTo(b.getFileName()));
        return pages;
    }

    /** The page numbers saved on disk, pages in the order they were made. */
    public static List<Integer> saved(ScanItem doc) {
        List<Integer> result = new ArrayList<>();
        // readConfig reads each page's stored number, so this shows what was saved rather than
        // what the adapter shows. For example, deleting the second of three pages gives [1, 2].
        for (ScanItem page : pages(doc)) result.add(page.readConfig().nPage);
        return result;
    }

    private PageListActivity activity;
    private RecyclerView list;

    private void open(ScanItem doc, String... newPages) {
        // The new-page list is empty when no ids are passed; the start-from extra is always 1.
        Intent intent = new Intent().putExtra("INTENT_KEY_DOCUMENT_ID", doc.getFileName())
                .putStringArrayListExtra("INTENT_KEY_ADD_NEW_PAGE_ID_LIST", new ArrayList<>(Arrays.asList(newPages)))
                .putExtra("INTENT_KEY_START_ACTIVITY_FROM", 1);
        // setup runs create, start, resume and visible, so the recycler view exists when it is
        // looked up below.
        activity = Robolectric.buildActivity(PageListActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.recycler_view);
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by one second, running every task posted or delayed
        // within that window, such as delayed scrolls and dialog callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // throws for off-screen rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> numbers() {
        List<String> result = new ArrayList<>();
        // Reads the number label of every adapter item, so it needs every row on screen; the tests
        // only call it on three-page documents.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            result.add(((TextView) row(i).findViewById(R.id.tvPageNum)).getText().toString());
        return result;
    }

    private Intent started(Class<?> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks
        // one launch and fails on a null intent if nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void menu(int id) {
        // Calls the activity's menu handler directly with a fake item; no toolbar menu is
        // inflated.
        activity.onMenuItemClick(new RoboMenuItem(id));
        idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aDocumentTheRootDoesNotHoldClosesTheScreen() {
        // The id names no child of the root, and only create is run at first.
        ActivityController<PageListActivity> screen = Robolectric.buildActivity(PageListActivity.class,
                new Intent().putExtra("INTENT_KEY_DOCUMENT_ID", "DOC_0")).create();
        // as on a device, a screen that finished in onCreate is not resumed
        if (!screen.get().isFinishing()) screen.start().resume();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void tapOpensThePreviewAndScanOrImportAddsPages() throws IOException {
        ScanItem doc = doc(3);
        open(doc);
        assertEquals(Arrays.asList("1", "2", "3"), numbers());

        // Tapping position 1 passes the preview the document and the second page's file name.
        row(1).performClick();
        Intent preview = started(PagePreviewActivity.class);
        assertEquals(doc.getFileName(), preview.getStringExtra("INTENT_KEY_DOCUMENT_ID"));
        assertEquals(pages(doc).get(1).getFileName(), preview.getStringExtra("INTENT_KEY_START_PAGE_ID"));

        // The expected new-from value rises per launch: 1 for the camera button, then 2 for the
        // import button.
        int from = 1;
        for (int button : new int[]{R.id.btCamera, R.id.toolbar_import_image}) {
            click(button);
            Intent crop = started(CropBorderActivity.class);
            assertEquals(1, crop.getIntExtra("KEY_ACTION", 0));
            assertEquals(from++, crop.getIntExtra("KEY_ACTION_NEW_FROM", 0));
            assertEquals(doc.getFileName(), crop.getStringExtra("KEY_DOCUMENT_ID"));
        }

        // without the camera permission the scan starts once the user allows it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(R.id.btCamera);
        // With the camera denied, the click asks for permission with request code 101.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Discards anything the denied click queued, so the next intent checked is the one started
        // after the grant.
        shadowOf(activity).getNextStartedActivity();
        // Grant result 0 is PackageManager.PERMISSION_GRANTED, after which the crop screen starts
        // with new-from 1.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(1, started(CropBorderActivity.class).getIntExtra("KEY_ACTION_NEW_FROM", 0));

        // the whole document saved from the toolbar as one PDF
        click(R.id.toolbar_save_as);
        // Confirming the save-as dialog exports the whole document; the next dialog shows a path
        // ending in ScanItAll/label.pdf, and that file is not empty.
        confirm();
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvFilePath)).getText().toString();
        assertTrue(shown, shown.endsWith("ScanItAll/" + doc.getLabel() + ".pdf"));
        assertTrue(new File(StorageManager.scanItDir, doc.getLabel() + ".pdf").length() > 0);
    }

    @Test
    public void sortAndLayoutAreKeptAndNewPagesAreMarkedAndScrolledTo() throws IOException {
        // Twelve pages, so the list can hold rows that are off screen and the scroll to a new page
        // can be checked.
        ScanItem doc = doc(12);
        open(doc);
        menu(R.id.menu_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) sort.findViewById(R.id.rbgSortBy)).check(R.id.rbLastOnTop);
        confirm();
        // After sorting, the first row shows the last page, 12.
        assertEquals("12", ((TextView) row(0).findViewById(R.id.tvPageNum)).getText().toString());
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // The view-as item switches the list away from a grid; the reopen below checks that this
        // layout and the sort were kept.
        menu(R.id.menu_view_as);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);

        // page 1 is now last: it is marked and scrolled to
        open(doc, pages(doc).get(0).getFileName());
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertNull(list.findViewHolderForAdapterPosition(0));
        assertEquals("01", ((TextView) row(11).findViewById(R.id.tvPageNum)).getText().toString());
        // Only the row of the new page runs an animation; its neighbour at position 10 runs none.
        assertEquals(1, shadowOf(row(11)).getAnimations().size());
        assertEquals(0, shadowOf(row(10)).getAnimations().size());
    }

    @Test
    public void selectedPagesAreDeletedAndTheLastOneTakesTheDocument() throws Exception {
        ScanItem doc = doc(3);
        open(doc);
        // A long click enters selection with that row already selected, so the count reads 1.
        row(0).performLongClick();
        idle();
        TextView count = activity.findViewById(R.id.toolbar_item_selected_title);
        assertEquals("1 selected", count.getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.checkBox).getVisibility());
        // In selection, a click toggles a row: row 0 is unselected and row 1 selected, so the
        // count stays 1.
        row(0).performClick();
        row(1).performClick();
        idle();
        assertEquals("1 selected", count.getText().toString());
        click(R.id.btDelete);
        confirm();
        // Deleting the middle of three pages renumbers the rest on disk as 1, 2.
        assertEquals(Arrays.asList(1, 2), saved(doc));
        assertEquals(Arrays.asList("1", "2"), numbers());

        // Back leaves selection mode and the normal toolbar shows again.
        menu(R.id.menu_select);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_toolbar_normal).getVisibility());
        menu(R.id.menu_select);
        // Select all picks both remaining pages and checks the toolbar checkbox.
        click(R.id.toolbar_select_all);
        assertEquals("2 selected", count.getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.toolbar_select_all_checkbox)).isChecked());
        click(R.id.btDelete);
        confirm();
        assertEquals(0, pages(doc).size());
        // Once every page is deleted, the screen sends MainActivity the document id and finishes;
        // starting MainActivity with that intent deletes the folder and the root's entry.
        Intent home = started(MainActivity.class);
        assertEquals(Arrays.asList(doc.getFileName()), home.getStringArrayListExtra("INTENT_KEY_DELETE_DOCUMENT_ID_LIST"));
        assertTrue(activity.isFinishing());
        Robolectric.buildActivity(MainActivity.class, home).setup();
        idle();
        assertFalse(doc.getFile().exists());
        assertNull(StorageManager.getInstance().getRootItem().findChildByName(doc.getFileName()));
    }

    @Test
    public void selectionSheetSharesCopiesMovesAndUploads() throws Exception {
        ScanItem doc = doc(3);
        open(doc);
        menu(R.id.menu_select);
        // Rows are picked as 2 then 0, yet the copy and move lists below are expected in page
        // order, 0 then 2.
        row(2).performClick();
        row(0).performClick();
        click(R.id.btShare);
        ShadowDialog.getLatestDialog().findViewById(R.id.btShareAsImage).performClick();
        idle();
        // The started intent is a chooser; the send intent inside carries one stream for each of
        // the two chosen pages.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Reflection reaches the private bottomSheetController so its menu can be driven directly.
        Field field = PageListActivity.class.getDeclaredField("bottomSheetController");
        field.setAccessible(true);
        MultiPageActionMenu sheet = (MultiPageActionMenu) field.get(activity);
        List<String> chosen = Arrays.asList(pages(doc).get(0).getFileName(), pages(doc).get(2).getFileName());
        // The TYPE extra is expected to be 0 for copy and 1 for move.
        int type = 0;
        for (int item : new int[]{R.id.menu_copy, R.id.menu_move}) {
            sheet.onMenuItemClick(new RoboMenuItem(item));
            Intent copy = started(CopyMoveActivity.class);
            assertEquals(type++, copy.getIntExtra("TYPE", -1));
            assertEquals(doc.getFileName(), copy.getStringExtra("KEY_DOCUMENT_ID"));
            assertEquals(chosen, copy.getStringArrayListExtra("KEY_PAGE_ID_LIST"));
        }
        sheet.onMenuItemClick(new RoboMenuItem(R.id.menu_upload));
        idle();
        // Upload first exports the chosen pages to a PDF, and the path of that PDF is passed on.
        String pdf = started(UploadToCloudActivity.class).getStringArrayListExtra("key_file_path").get(0);
        assertTrue(pdf, pdf.endsWith(".pdf") && new File(pdf).length() > 0);
        // Print is only called; no result is asserted.
        sheet.onMenuItemClick(new RoboMenuItem(R.id.menu_print));
    }

    @Test
    public void pageSheetRenamesDeletesAndCopies() throws Exception {
        ScanItem doc = doc(3);
        open(doc);
        ScanItem second = pages(doc).get(1);
        row(1).findViewById(R.id.btMore).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The page sheet shows the page's current name, "2", before the rename.
        assertEquals("2", ((TextView) sheet.findViewById(R.id.tvName)).getText().toString());
        sheet.findViewById(R.id.btRename).performClick();
        idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.input)).setText("Receipt");
        confirm();
        // The new name is written to the page's config and shown in its row.
        assertEquals("Receipt", second.readConfig().name);
        assertEquals("Receipt", ((TextView) row(1).findViewById(R.id.tvName)).getText().toString());

        int type = 0;
        for (int button : new int[]{R.id.btCopy, R.id.btMove}) {
            // Buttons are clicked on the sheet dialog captured earlier, so the tests rely on
            // btMore reusing that same dialog.
            row(1).findViewById(R.id.btMore).performClick();
            sheet.findViewById(button).performClick();
            Intent copy = started(CopyMoveActivity.class);
            assertEquals(type++, copy.getIntExtra("TYPE", -1));
            assertEquals(Arrays.asList(second.getFileName()), copy.getStringArrayListExtra("KEY_PAGE_ID_LIST"));
        }
        row(1).findViewById(R.id.btMore).performClick();
        sheet.findViewById(R.id.btUpload).performClick();
        String pdf = started(UploadToCloudActivity.class).getStringArrayListExtra("key_file_path").get(0);
        assertTrue(pdf, new File(pdf).length() > 0);

        row(1).findViewById(R.id.btMore).performClick();
        // Deleting from the sheet removes the page file and renumbers the other pages, as
        // selection delete does.
        sheet.findViewById(R.id.btDelete).performClick();
        confirm();
        assertFalse(second.getFile().exists());
        assertEquals(Arrays.asList(1, 2), saved(doc));
        assertEquals(Arrays.asList("1", "2"), numbers());
    }

    @Test
    public void draggingAPageSavesTheNewOrder() throws Exception {
        ScanItem doc = doc(3);
        open(doc);
        menu(R.id.menu_change_page_position);
        // Page position mode shows a drag handle on each row.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imgDragHandler).getVisibility());

        ItemTouchHelper helper = null;
        // Finds the ItemTouchHelper among the item decorations; if there is none, helper stays
        // null and field.get fails.
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        // The private callback is taken by reflection so a drag can be simulated without touch
        // events.
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(helper);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Moves row 0 onto position 2; clearView then ends the drag.
        callback.onMove(list, first, list.findViewHolderForAdapterPosition(2));
        callback.clearView(list, first);
        idle();
        // The page made first now has number 3 and the others move up to 1 and 2, while the labels
        // stay 1, 2, 3 because they follow list position.
        assertEquals(Arrays.asList(3, 1, 2), saved(doc));
        assertEquals(Arrays.asList("1", "2", "3"), numbers());
    }
}

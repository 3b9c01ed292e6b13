/*
 * Drives the settings screen under Robolectric the way a user does: it taps a preference's row,
 * answers the dialog or picker that opens, and checks both the preference summary and what other
 * parts of the app read afterwards. setUp builds the activity, drains the main looper so the
 * fragment is attached, and finds the SettingsFragment in the content container. Every helper
 * depends on that fragment. The folder test goes through the real file picker activity and then
 * opens a SaveAsDialog to see which folder it offers first. The page-size test exports a PDF to
 * confirm that the chosen size reaches the exporter.
 */
package com.alvalio.scanitallpro.control.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.PdfExporter;
import com.alvalio.scanitallpro.control.ui.dialog.ResultDispatcher;
import com.alvalio.scanitallpro.control.ui.dialog.SaveAsDialog;
import com.alvalio.scanitallpro.control.ui.dialog.SpinnerItem;
import com.alvalio.scanitallpro.control.ui.main.ScanItAllApplication;
import com.alvalio.scanitallpro.control.ui.page_list.PageListTest;
import com.alvalio.scanitallpro.filter.BitmapUtils;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;
import com.lowagie.text.pdf.PdfReader;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private SettingActivity activity;
    private SettingActivity.SettingsFragment fragment;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(SettingActivity.class);
        // The fragment is attached through pending main-looper work, so that work must run before
        // findFragmentById can return it.
        idle();
        fragment = (SettingActivity.SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    /**
     * Runs every message queued on the main looper, so clicks, dialogs and preference change
     * handling finish before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(String key) {
        return row(fragment, key);
    }

    /** The settings screen's row for a preference, the view the user taps. */
    public static View row(SettingActivity.SettingsFragment fragment, String key) {
        RecyclerView list = fragment.getListView();
        // Maps the key to its adapter position and returns the bound view holder's item view. The
        // row must be laid out, because findViewHolderForAdapterPosition gives null for a position
        // with no bound holder and this line would then throw.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps a list preference's row to open its dialog, clicks the entry at index in the
     * AlertDialog's list, and returns the summary shown after the change. The idle after each step
     * lets the dialog appear and the change be applied.
     */
    private String choose(String key, int index) {
        row(key).performClick();
        idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        entries.performItemClick(null, index, index);
        idle();
        return fragment.findPreference(key).getSummary().toString();
    }

    @Test
    public void listSettingsChangeWhatTheAppReads() {
        // Index 3 of the quality list is labelled "Very high", and the application-level getter
        // must then return the matching resolution, which shows the choice is stored where the app
        // reads it.
        assertEquals("Very high", choose("pref_quality", 3));
        assertEquals(BitmapUtils.Resolution._310, ScanItAllApplication.getAutoQuality());
    }

    @Test
    public void chosenFolderIsSaveAsDefaultAndRootIsRefused() throws Exception {
        PageListTest.storage();
        Preference folderPref = fragment.findPreference("pref_output_folder");
        row("pref_output_folder").performClick();
        // Tapping the row starts the folder picker for a result, and the recorded intent is needed
        // to hand a result back to that same request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri root = Uri.fromFile(Environment.getExternalStorageDirectory());
        // Returning the external storage root as the choice must be refused with a toast and must
        // leave the summary at the default scanItDir.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(root));
        assertEquals(activity.getString(R.string.can_not_save_to_root_folder), ShadowToast.getTextOfLatestToast());
        assertEquals(StorageManager.scanItDir, folderPref.getSummary());

        // Creates a subfolder inside scanItDir, which the next check shows is the picker's start
        // path, so the picker lists it.
        File chosen = new File(StorageManager.scanItDir, "Receipts");
        chosen.mkdirs();
        row("pref_output_folder").performClick();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(StorageManager.scanItDir, request.getStringExtra(FilePickerActivity.EXTRA_START_PATH));
        // Runs the real FilePickerActivity with the request intent, so the picker's own result
        // intent is what the settings screen receives.
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, request).setup().get();
        // The picker layout is walked by position: the last child is taken as the folder list, and
        // the first child is clicked below to confirm the selection.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView folders = (ListView) layout.getChildAt(layout.getChildCount() - 1);
        // The new folder is expected at position 1 of the list's adapter, which the next line
        // clicks.
        assertEquals("Receipts", folders.getAdapter().getItem(1));
        folders.performItemClick(null, 1, 1);
        layout.getChildAt(0).performClick();
        // Hands the picker's result code and intent back to the settings activity, as the system
        // does after the picker finishes.
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals(chosen.getPath(), folderPref.getSummary());

        // saveAsFolder leaves its dialog showing, so the latest dialog here is that Save As
        // dialog, and its positive button saves the one-page document into the chosen folder.
        assertEquals(chosen.getPath(), saveAsFolder());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Exactly one entry in the chosen folder shows the save landed there.
        assertEquals(1, chosen.list().length);

        // a folder chosen after that save is the one Save As offers next
        File second = new File(StorageManager.scanItDir, "Invoices");
        // Invoices is never created, and the result is sent straight back as a file URI without
        // running the picker.
        row("pref_output_folder").performClick();
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(second)));
        assertEquals(second.getPath(), saveAsFolder());
    }

    /**
     * Opens a SaveAsDialog for a one-page document and returns the title of the first entry in its
     * Save to spinner, which is the folder it proposes. The dialog stays open for the caller.
     */
    private String saveAsFolder() throws Exception {
        ArrayList<ScanItem> docs = new ArrayList<>(Collections.singletonList(PageListTest.doc(1)));
        new SaveAsDialog(activity, new Handler(), new ResultDispatcher()).show(docs);
        Spinner saveTo = ShadowDialog.getLatestDialog().findViewById(R.id.spSaveTo);
        return ((SpinnerItem) saveTo.getAdapter().getItem(0)).title;
    }

    @Test
    public void pageSizeSpinnerSetsThePdfSizeAndKeepsChoice() throws Exception {
        // The page-size preference offers its choices in a spinner inside its own row instead of a
        // dialog.
        Spinner spinner = row("pref_doc_size").findViewById(R.id.pre_spinner);
        // Six sizes are offered, and the last one, at position 5, must be A5.
        assertEquals(6, spinner.getCount());
        assertEquals("A5", ((TextView) spinner.getAdapter().getDropDownView(5, null, spinner)).getText());
        spinner.setSelection(5);
        idle();

        // Writes a 300 by 400 JPEG into the cache as the single page to export.
        File jpg = new File(activity.getCacheDir(), "page.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> pages = new ArrayList<>(Collections.singletonList(jpg.getPath()));
        String pdf = new File(activity.getCacheDir(), "out.pdf").getPath();
        PdfExporter.exportPdf(pages, pdf);
        // With A5 chosen, the exported page is about 420 points wide, the A5 width, within 1
        // point.
        assertEquals(420f, new PdfReader(pdf).getPageSize(1).getWidth(), 1f);

        // Rebuilding the activity and fragment shows the selection was persisted, not just held by
        // the old spinner.
        setUp();
        assertEquals(5, ((Spinner) row("pref_doc_size").findViewById(R.id.pre_spinner)).getSelectedItemPosition());
    }
}

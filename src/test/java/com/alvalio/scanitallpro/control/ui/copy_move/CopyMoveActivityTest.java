/*
 * Robolectric tests of CopyMoveActivity. Each test builds documents with the PageListTest helpers
 * and opens the screen through copy() with TYPE 0 or 1, which taps the target document's row
 * twice. The test then checks what saved, pages and the storage root report for source and target.
 * storage() runs before every test. copy() also checks the row colours, that the screen finished,
 * and that it opened PageListActivity for the target.
 */
package com.alvalio.scanitallpro.control.ui.copy_move;

import static com.alvalio.scanitallpro.control.ui.page_list.PageListTest.doc;
import static com.alvalio.scanitallpro.control.ui.page_list.PageListTest.pages;
import static com.alvalio.scanitallpro.control.ui.page_list.PageListTest.storage;
import static com.alvalio.scanitallpro.control.ui.page_list.PageListTest.saved;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.page_list.PageListActivity;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CopyMoveActivityTest {

    @Before
    public void setUp() throws IOException {
        storage();
    }

    /** Opens the screen for the given pages of source, taps target's row twice and returns the page list it starts. */
    private static Intent copy(int type, ScanItem source, ScanItem target, ScanItem... chosen) {
        ArrayList<String> names = new ArrayList<>();
        for (ScanItem page : chosen) names.add(page.getFileName());
        // The extras name the source document and the chosen pages by file name; the tests use
        // TYPE 0 for a copy and 1 for a move.
        Intent intent = new Intent().putExtra("TYPE", type).putExtra("KEY_DOCUMENT_ID", source.getFileName())
                .putStringArrayListExtra("KEY_PAGE_ID_LIST", names);
        CopyMoveActivity activity = Robolectric.buildActivity(CopyMoveActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Before any tap, the source row's name is drawn in colorAccent and the target's in
        // textItemNormal.
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), name(list, activity.documents.indexOf(source)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.textItemNormal), name(list, activity.documents.indexOf(target)).getCurrentTextColor());
        View row = row(list, activity.documents.indexOf(target));
        // a second tap before the work is done starts no second copy
        row.performClick();
        row.performClick();
        // Work posted by the taps runs here, before the asserts read its result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(target.getFileName(), next.getStringExtra("INTENT_KEY_DOCUMENT_ID"));
        return next;
    }

    private static View row(RecyclerView list, int position) {
        // The position is scrolled into view and laid out first, because only a bound position has
        // a view holder; findViewHolderForAdapterPosition returns null otherwise.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView name(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.tvName);
    }

    @Test
    public void copiesFollowTheTargetsLastPage() throws IOException {
        ScanItem source = doc(3), target = doc(2);
        List<ScanItem> chosen = Arrays.asList(pages(source).get(0), pages(source).get(2));
        Intent pageList = copy(0, source, target, chosen.get(0), chosen.get(1));

        // The copy leaves the source's three entries alone and gives the target two more after its
        // own two. The added-page extra names exactly those new pages, indexes 2 and 3, and the
        // last copy holds the bytes of the source's third page.
        assertEquals(Arrays.asList(1, 2, 3), saved(source));
        assertEquals(Arrays.asList(1, 2, 3, 4), saved(target));
        ArrayList<String> added = pageList.getStringArrayListExtra("INTENT_KEY_ADD_NEW_PAGE_ID_LIST");
        assertEquals(Arrays.asList(pages(target).get(2).getFileName(), pages(target).get(3).getFileName()), added);
        assertArrayEquals(Files.readAllBytes(chosen.get(1).getFile().toPath()),
                Files.readAllBytes(pages(target).get(3).getFile().toPath()));
    }

    @Test
    public void movingTakesThePagesAndAnEmptiedSourceDocument() throws IOException {
        ScanItem source = doc(3), target = doc(1);
        // first is kept because pages(source) is read again after the first move, when the
        // remaining pages sit at indexes 0 and 1.
        ScanItem first = pages(source).get(0);
        copy(1, source, target, pages(source).get(1));
        assertEquals(Arrays.asList(1, 2), saved(source));
        assertEquals(Arrays.asList(1, 2), saved(target));

        // Moving the last two pages empties the source: the target then has four entries, the
        // first page's file and the source's file are gone, and the storage root no longer lists
        // the source.
        copy(1, source, target, pages(source).get(0), pages(source).get(1));
        assertEquals(Arrays.asList(1, 2, 3, 4), saved(target));
        assertFalse(first.getFile().exists() || source.getFile().exists());
        assertNull(StorageManager.getInstance().getRootItem().findChildByName(source.getFileName()));
    }
}

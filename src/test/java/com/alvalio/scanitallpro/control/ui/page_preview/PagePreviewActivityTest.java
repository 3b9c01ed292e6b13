/*
 * Robolectric tests that open the page preview pager for a document built with the page list test
 * helpers. They check the page counter, the arrows shown at each end, the bars sliding away after
 * a tap, and the reversed order under a stored sort setting. open passes the document and start
 * page file names, and idle runs after each change so the bar has been updated before it is read.
 */
package com.alvalio.scanitallpro.control.ui.page_preview;

import static com.alvalio.scanitallpro.control.ui.page_list.PageListTest.doc;
import static com.alvalio.scanitallpro.control.ui.page_list.PageListTest.pages;
import static com.alvalio.scanitallpro.control.ui.page_list.PageListTest.storage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.PrefsHelper;
import com.alvalio.scanitallpro.model.ScanItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PagePreviewActivityTest {

    private PagePreviewActivity activity;

    @Before
    public void setUp() throws IOException {
        storage();
    }

    private void open(ScanItem doc, ScanItem page) {
        Intent intent = new Intent().putExtra("INTENT_KEY_DOCUMENT_ID", doc.getFileName())
                .putExtra("INTENT_KEY_START_PAGE_ID", page.getFileName());
        activity = Robolectric.buildActivity(PagePreviewActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The counter text and which arrows show. */
    private String bar() {
        // For example, the middle page of three gives "2 / 3 < >" and the first gives "1 / 3 >".
        return ((TextView) activity.findViewById(R.id.tvPageNumber)).getText()
                + (activity.findViewById(R.id.imgLeft).getVisibility() == View.VISIBLE ? " <" : "")
                + (activity.findViewById(R.id.imgRight).getVisibility() == View.VISIBLE ? " >" : "");
    }

    private void swipeTo(int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        idle();
    }

    @Test
    public void opensAtThePageSwipesAndATapHidesTheBars() throws IOException {
        ScanItem doc = doc(3);
        open(doc, pages(doc).get(1));
        assertEquals("2 / 3 < >", bar());
        swipeTo(2);
        assertEquals("3 / 3 <", bar());
        swipeTo(0);
        assertEquals("1 / 3 >", bar());

        // A down event and an up event 50 ms later at the same point make a tap on the page image.
        View image = ((ViewPager) activity.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.imageView);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        View toolbar = activity.findViewById(R.id.main_appbar_toolbar);
        // After the tap the toolbar has moved up and the page number bar down, out of view.
        assertTrue(toolbar.getTranslationY() < 0);
        assertTrue(activity.findViewById(R.id.pageNumberContainer).getTranslationY() > 0);
    }

    @Test
    public void lastOnTopCountsDown() throws IOException {
        // The value is stored before the screen opens, so the screen reads it at start.
        PrefsHelper.putInt(RuntimeEnvironment.getApplication(), "KEY_PAGE_LIST_SORT_BY", 4);
        ScanItem doc = doc(3);
        open(doc, pages(doc).get(0));
        // The first page made opens at the last pager position, 2, with counter 1 and only the
        // left arrow.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("1 / 3 <", bar());
        swipeTo(0);
        assertEquals("3 / 3 >", bar());
    }
}

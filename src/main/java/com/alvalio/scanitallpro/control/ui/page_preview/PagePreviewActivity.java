/*
 * Shows the pages of one scanned document in a swipeable full-screen pager, opened at a requested
 * page. onCreate closes the activity unless external-storage write permission is granted and an
 * intent is present. It then resolves the document by name under the storage root, sorts the
 * document's children by the stored page sort order, and finds the start page's position. The same
 * sorted list backs the adapter, which builds one PagePreviewFragment per page, and
 * updateNavigation, which sets the arrows and page label whenever the selection changes. Every
 * fragment gets the shared tap listener, which slides the toolbar and page-number bar off screen
 * and back.
 */
package com.alvalio.scanitallpro.control.ui.page_preview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.PrefsHelper;
import com.alvalio.scanitallpro.control.ui.dialog.OnItemClickListener;
import com.alvalio.scanitallpro.model.FileSorter;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import java.util.ArrayList;
import java.util.Collections;

public class PagePreviewActivity extends AppCompatActivity {
    TextView tvPageNumber;
    OnItemClickListener tapListener;
    /**
     * Tracks whether the tap listener has slid the bars away; it starts false, so the first tap
     * hides them.
     */
    boolean barsHidden = false;
    View toolbarContainer;
    View pageNumberContainer;
    View imgLeft;
    View imgRight;
    ViewPager viewPager;
    /**
     * Document children in the stored sort order; the adapter holds this same list, so pager
     * positions, arrows and the page label all index into it.
     */
    ArrayList<ScanItem> pages;
    int sortOrder;
    ScanItem document;
    /**
     * Position of the requested start page in pages; stays at its default 0 when no file name
     * matches.
     */
    int startIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without write permission the activity closes before any layout is inflated.
        if (android.support.v4.content.PermissionChecker.checkSelfPermission(PagePreviewActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_page_preview);
        toolbarContainer = findViewById(R.id.main_appbar_toolbar);
        pageNumberContainer = findViewById(R.id.pageNumberContainer);

        String documentName = intent.getStringExtra("INTENT_KEY_DOCUMENT_ID");
        String startPageName = intent.getStringExtra("INTENT_KEY_START_PAGE_ID");

        // The intent carries only names, so the document is looked up by child name under the
        // storage root.
        document = StorageManager.getInstance().getRootItem().findChildByName(documentName);
        tapListener = new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Showing returns both bars to translation 0 with a decelerating ease.
                if (barsHidden) {
                    toolbarContainer.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
                    pageNumberContainer.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
                } else {
                    // Hiding moves the toolbar up by its bottom coordinate and the page bar down
                    // by its own, with an accelerating ease; a toolbar whose bottom is at 168 px
                    // ends at translationY -168.
                    toolbarContainer.animate().translationY(-toolbarContainer.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
                    pageNumberContainer.animate().translationY(pageNumberContainer.getBottom()).setInterpolator(new AccelerateInterpolator()).start();
                }
                // The flag flips after the animation starts, so successive taps alternate between
                // the two branches.
                barsHidden = !barsHidden;
            }
        };
        // With nothing stored, ALPHA_ASC is used. That is also the one order whose counter counts
        // up.
        sortOrder = PrefsHelper.getInt(this, "KEY_PAGE_LIST_SORT_BY", FileSorter.ALPHA_ASC);
        // Sorting a new list reorders only this activity's list, not the document's own child
        // collection.
        pages = new ArrayList<>(document.getChildren());
        Collections.sort(pages, FileSorter.comparatorFor(sortOrder));
        // Linear scan by file name; the first match wins.
        for (int i = 0; i < pages.size(); i += 1) {
            if (pages.get(i).getFileName().equals(startPageName)) {
                startIndex = i;
                break;
            }
        }
        PagePreviewAdapter adapter = new PagePreviewAdapter(getSupportFragmentManager(), pages);
        viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
            // The current item is set after the adapter, so the pager opens on the requested page.
            viewPager.setCurrentItem(startIndex);
        }
        // Only onPageSelected does work; it refreshes arrows and label each time the visible page
        // changes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                updateNavigation(position);
            }
        });
        imgLeft = findViewById(R.id.imgLeft);
        imgRight = findViewById(R.id.imgRight);
        tvPageNumber = (TextView) findViewById(R.id.tvPageNumber);
        // The listener was added after setCurrentItem, so the starting page's arrows and label are
        // set here directly.
        updateNavigation(startIndex);
        View backButton = findViewById(R.id.toolbar_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * The size check runs first, so zero or one page hides both arrows rather than showing the
     * right one. Otherwise the left arrow hides on the first page and the right arrow hides on the
     * last. For the label, 5 pages at position 1 pass 2 and 5 when ascending and 4 and 5
     * otherwise.
     */
    private void updateNavigation(int pos) {
        if (pages.size() <= 1) {
            imgLeft.setVisibility(View.INVISIBLE);
            imgRight.setVisibility(View.INVISIBLE);
        } else if (pos == 0) {
            imgLeft.setVisibility(View.INVISIBLE);
            imgRight.setVisibility(View.VISIBLE);
        } else if (pos == pages.size() - 1) {
            imgLeft.setVisibility(View.VISIBLE);
            imgRight.setVisibility(View.INVISIBLE);
        } else {
            imgLeft.setVisibility(View.VISIBLE);
            imgRight.setVisibility(View.VISIBLE);
        }
        // Page numbers count up for ALPHA_ASC and down otherwise
        if (sortOrder == FileSorter.ALPHA_ASC) {
            tvPageNumber.setText(getString(R.string.page_num, String.valueOf(pos + 1), String.valueOf(pages.size())));
        } else {
            tvPageNumber.setText(getString(R.string.page_num, String.valueOf(pages.size() - pos), String.valueOf(pages.size())));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * FragmentStatePagerAdapter may drop off-screen fragments and request them again through
     * getItem, so each call builds a fresh fragment bound to that page's path and the shared tap
     * listener.
     */
    private class PagePreviewAdapter extends FragmentStatePagerAdapter {
        ArrayList<ScanItem> pages;

        PagePreviewAdapter(FragmentManager fm, ArrayList<ScanItem> items) {
            super(fm);
            pages = items;
        }

        @Override
        public Fragment getItem(int position) {
            PagePreviewFragment fragment = new PagePreviewFragment();
            fragment.setPageData(pages.get(position).getPath(), tapListener);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}

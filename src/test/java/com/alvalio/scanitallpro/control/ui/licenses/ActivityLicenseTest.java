/*
 * Opens the licence screen and checks three things: its WebView loads the bundled license.html
 * asset, that asset names the listed licences, and the toolbar's back arrow finishes the screen.
 */
package com.alvalio.scanitallpro.control.ui.licenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.webkit.WebView;

import com.alvalio.scanitallpro.R;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ActivityLicenseTest {
    @Test
    public void showsLicencePageWithBackArrow() throws Exception {
        ActivityLicense activity = Robolectric.setupActivity(ActivityLicense.class);
        WebView webView = activity.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/license.html", url);
        String html = IOUtils.toString(activity.getAssets().open("license.html"), StandardCharsets.UTF_8);
        assertTrue(html.contains("OpenPDF") && html.contains("Apache License 2.0"));

        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        assertEquals(activity.getString(R.string.open_source_licenses), toolbar.getTitle());
        // The navigation arrow is an ImageButton child of the toolbar, so clicking every such
        // child reaches it without knowing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}

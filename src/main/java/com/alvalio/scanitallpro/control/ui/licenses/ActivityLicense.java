/*
 * Shows the bundled open-source license page in a WebView beneath a toolbar with up navigation.
 * The WebView stays invisible until its first page finishes loading, so no half-drawn page
 * appears, and the toolbar's navigation icon acts like the back button.
 */
package com.alvalio.scanitallpro.control.ui.licenses;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvalio.scanitallpro.R;

public class ActivityLicense extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, in which case the title and up arrow are skipped.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.open_source_licenses);
        }

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        final WebView webview = findViewById(R.id.webView);
        if (webview != null) {
            // Kept hidden until onPageFinished makes it visible.
            webview.setVisibility(View.INVISIBLE);
            WebViewClient client = new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    view.setVisibility(View.VISIBLE);
                    super.onPageFinished(view, url);
                }
            };
            webview.setWebViewClient(client);
            // Loads from the app's assets folder, so no network access is needed.
            webview.loadUrl("file:///android_asset/license.html");
        }
    }

}

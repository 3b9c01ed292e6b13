package com.alvalio.scanitallpro.control.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.e;
import android.support.v7.preference.h;
import android.view.MenuItem;

import com.alvalio.scanitallpro.R;

public class SettingActivity extends AppCompatActivity {
    /**
     * Shared by all bound items. A list preference shows the label of the entry whose value
     * matches, and any other preference shows the raw string. Returning true lets the change be
     * kept.
     */
    private static Preference.b_2 summaryListener = new Preference.b_2() {
        @Override
        public boolean a(Preference preference, Object o) {
            String val = o.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int idx = listPreference.c(val);

                // A value with no matching entry gives index -1 and clears the summary.
                CharSequence summary = idx >= 0 ? listPreference.l()[idx] : null;
                preference.a(summary);

            } else {
                preference.a(val);
            }
            return true;
        }
    };

    private static void bindSummary(Preference item) {
        item.a(summaryListener);
        // Calls the listener once with the value read for this item, "" when absent, so the
        // summary is filled before any change happens.
        summaryListener.a(item,
                h.a(item.G()).getString(item.B(), ""));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = f();
        if (actionBar != null) {
            actionBar.a(true);
        }

        e().a()
                .b(android.R.id.content, new SettingsFragment())
                .b();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends e {
        private FolderChooserPreference folderPreference;

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {
            d(R.xml.pref_settings);

            bindSummary(a("pref_quality"));
            bindSummary(a("pref_filter"));
            bindSummary(a("pref_doc_size"));

            // pref_output_folder must be a FolderChooserPreference. Setting the host lets the
            // picker result come back to this fragment.
            final FolderChooserPreference folderPreference = (FolderChooserPreference) a("pref_output_folder");
            this.folderPreference = folderPreference;
            folderPreference.setHostFragment(this);
            bindSummary(folderPreference);
        }

        @Override
        public void a(int requestCode, int resultCode, Intent data) {
            super.a(requestCode, resultCode, data);
            // Only a successful result with code 111 updates the folder. The stored folder is the
            // path part of the returned URI.
            if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                folderPreference.updateFolder(uri.getPath());
            }
        }
    }
}

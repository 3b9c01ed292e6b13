/*
 * Hosts the settings screen. onCreate places a SettingsFragment in the content area and enables an
 * up arrow that acts as back. The fragment inflates the preferences and gives several of them a
 * shared listener that keeps each summary matching its current value. It also registers itself as
 * the folder preference's host, so the picker result returns through its onActivityResult.
 */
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
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;

import com.alvalio.scanitallpro.R;

public class SettingActivity extends AppCompatActivity {
    /**
     * Shared by every bound preference. A ListPreference shows the label whose value matches, or
     * no summary when none does; any other type shows the raw value string. Returning true lets
     * each change be stored.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            String val = o.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int idx = listPreference.findIndexOfValue(val);

                // A value found at index 1 of the entry values shows entries[1]; an unknown value
                // gives -1 and clears the summary.
                CharSequence summary = idx >= 0 ? listPreference.getEntries()[idx] : null;
                preference.setSummary(summary);

            } else {
                preference.setSummary(val);
            }
            return true;
        }
    };

    /**
     * Registers the listener, then calls it once with the stored string so the summary is right
     * before any change; a missing key passes an empty string.
     */
    private static void bindSummary(Preference item) {
        item.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(item,
                PreferenceManager.getDefaultSharedPreferences(item.getContext()).getString(item.getKey(), ""));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back, then falls through to the base class.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        private FolderChooserPreference folderPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.pref_settings);

            bindSummary(findPreference("pref_quality"));
            bindSummary(findPreference("pref_filter"));
            bindSummary(findPreference("pref_doc_size"));

            // The host must be set before any click, because the preference starts the picker from
            // this fragment.
            folderPreference = (FolderChooserPreference) findPreference("pref_output_folder");
            folderPreference.setHostFragment(this);
            bindSummary(folderPreference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // 111 matches the folder preference's request code; a cancelled pick changes nothing,
            // and the result URI's path is taken as the folder.
            if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                folderPreference.updateFolder(uri.getPath());
            }
        }
    }
}

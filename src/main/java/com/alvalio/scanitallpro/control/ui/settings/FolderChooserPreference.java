/*
 * Preference for choosing an output folder through the file-picker activity. Its default and
 * starting value is StorageManager.scanItDir. Clicking the row launches the picker from the host
 * fragment with request code 111. The host passes the chosen path to updateFolder, which stores it
 * unless it is the external storage root. setHostFragment must be called before the row is
 * clicked.
 */
package com.alvalio.scanitallpro.control.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.PrefsHelper;
import com.alvalio.scanitallpro.model.StorageManager;
import com.nononsenseapps.filepicker.FilePickerActivity;

public class FolderChooserPreference extends Preference {
    /**
     * Starts the picker so the result reaches this fragment's onActivityResult, and supplies the
     * context for the rejection toast.
     */
    private Fragment hostFragment;
    private String folderPath;

    public FolderChooserPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFolder();
    }

    public FolderChooserPreference(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initFolder();
    }

    private void initFolder() {
        // Both constructors set this default; onGetDefaultValue ignores any XML default and
        // returns this same path.
        folderPath = StorageManager.scanItDir;
        setDefaultValue(folderPath);
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return folderPath;
    }

    public void setHostFragment(Fragment preferenceFragment) {
        hostFragment = preferenceFragment;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        final View itemView = holder.itemView;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(itemView.getContext(), FilePickerActivity.class);
                i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                i.putExtra("nononsense.intent.MODE", 1);
                // The picker opens at the saved folder, or at the default path when nothing is
                // stored.
                i.putExtra("nononsense.intent.START_PATH", getPersistedString(folderPath));
                hostFragment.startActivityForResult(i, 111);
            }
        });
    }

    public void updateFolder(String folder) {
        // Only the exact external storage root path is rejected, with a toast and no change. Any
        // other path becomes the summary and the persisted value, and is also copied under a
        // separate PrefsHelper key.
        if (Environment.getExternalStorageDirectory().getPath().equals(folder)) {
            Toast.makeText(hostFragment.getContext(), R.string.can_not_save_to_root_folder, Toast.LENGTH_LONG).show();
        } else {
            setSummary(folder);
            persistString(folder);
            PrefsHelper.putString(getContext(), "PREF_KEY_SAVE_AS_DIALOG_SAVED_TO_CUSTOM_FOLDER", folder);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        // On first use the default is written, so later reads of the key find it; in both cases
        // the summary shows the value.
        String validValue = restorePersistedValue ? getPersistedString(folderPath) : (String) defaultValue;
        if (!restorePersistedValue) persistString(validValue);
        setSummary(validValue);
    }
}

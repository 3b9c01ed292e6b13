/*
 * Lists the cloud accounts from ProviderRegistry and lets the user sign in, sign out or upload
 * files to each one. onCreate reads optional file paths from the "key_file_path" extra and sets
 * hasFiles. When there are files, the title names them and signed-in rows offer upload; otherwise
 * the screen acts as cloud settings. Each row's button keeps its current role in a view tag, which
 * the click handler reads and the sign-in callbacks rewrite. Sign-in results from other activities
 * come back through onActivityResult, and onResume asks the Dropbox provider to finish its
 * sign-in.
 */
package com.alvalio.scanitallpro.control.ui.upload;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.cloudproviders.providers.DropboxProvider;
import com.alvalio.scanitallpro.control.cloudproviders.providers.EvernoteProvider;
import com.alvalio.scanitallpro.control.cloudproviders.providers.GoogleDriveProvider;
import com.alvalio.scanitallpro.control.cloudproviders.CloudProvider;
import com.alvalio.scanitallpro.control.cloudproviders.ProviderRegistry;
import com.evernote.client.android.EvernoteSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadToCloudActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent extra and passed unchanged to each provider's upload;
     * it is null when the extra is absent.
     */
    private ArrayList<String> filePaths;
    /**
     * The file names of filePaths joined with ", ", used in the title and in the uploading toast;
     * it stays empty when there are no files.
     */
    private StringBuilder fileNamesText;
    /**
     * Decides whether a signed-in row offers upload or sign-out. It is assigned in onCreate after
     * the adapter is set, but rows are bound only when the list lays out after onCreate returns,
     * so binding sees the final value.
     */
    private boolean hasFiles = false;

    /**
     * Binds each provider to a row. The button's role code is stored under the R.id.button_type
     * tag, with 2 meaning upload, and read again at click time, so a callback can change the role
     * by rewriting the tag and text.
     */
    private class CloudAccountAdapter extends ArrayAdapter<CloudProvider> {
        private List<CloudProvider> accounts;

        CloudAccountAdapter(Context context, int textViewResourceId, List<CloudProvider> objects) {
            super(context, textViewResourceId, objects);
            this.accounts = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as it is and only a new row is inflated; every field below
            // is rewritten in both cases.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.activity_upload_to_cloud_list_item, null);

            }
            final CloudProvider provider = this.accounts.get(position);
            ImageView iv = (ImageView) v.findViewById(R.id.icon);
            iv.setImageResource(provider.getIconResId());
            TextView tv = (TextView) v.findViewById(R.id.list_item);
            tv.setText(provider.getDisplayName());

            Button button = (Button) v.findViewById(R.id.button);
            // A signed-out provider starts at sign in. A signed-in one shows upload only when
            // files were passed in, so the same row serves both the upload screen and the settings
            // screen.
            if (!provider.isSignedIn()) {
                button.setText(R.string.sign_in);
                button.setTag(R.id.button_type, 0); // 0 means sign in button
            } else {
                if (hasFiles) {
                    button.setText(R.string.upload);
                    button.setTag(R.id.button_type, 2);
                } else {
                    button.setText(R.string.sign_out);
                    button.setTag(R.id.button_type, 1);                                        // 1 means sign out button
                }
            }
            // A new listener is attached on every bind and captures this row's provider and
            // button.
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ((Integer) button.getTag(R.id.button_type) == 0) {
                        // Sign-in may report from another thread, so both callbacks switch to the
                        // UI thread before showing a toast or touching the button. On success the
                        // button follows the same role rule used when binding.
                        provider.signIn(UploadToCloudActivity.this, new CloudProvider.SignInCallback() {
                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(UploadToCloudActivity.this, getString(R.string.sign_in_to_success, provider.getDisplayName()), Toast.LENGTH_LONG).show();
                                        if (hasFiles) {
                                            button.setText(R.string.upload);
                                            button.setTag(R.id.button_type, 2);
                                        } else {
                                            button.setText(R.string.sign_out);
                                            button.setTag(R.id.button_type, 1);
                                        }
                                    }
                                });
                            }

                            // The error text is not shown; the toast names only the provider.
                            @Override
                            public void onFailure(final String error) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(UploadToCloudActivity.this, getString(R.string.sign_in_to_failed, provider.getDisplayName()), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    } else if ((Integer) button.getTag(R.id.button_type) == 1) {
                        // Sign-out is treated as done once the call returns: the toast and the
                        // switch back to sign in follow at once.
                        provider.signOut(UploadToCloudActivity.this);
                        Toast.makeText(UploadToCloudActivity.this, getString(R.string.sign_out_of_success, provider.getDisplayName()), Toast.LENGTH_LONG).show();
                        button.setText(R.string.sign_in);
                        button.setTag(R.id.button_type, 0);
                    } else if ((Integer) button.getTag(R.id.button_type) == 2) {
                        // The toast appears as soon as upload is called, not when it finishes;
                        // fileNamesText is passed as the first format argument and the provider
                        // name as the second.
                        provider.upload(UploadToCloudActivity.this, filePaths);
                        Toast.makeText(UploadToCloudActivity.CloudAccountAdapter.this.getContext(),
                                getString(R.string.uploading, fileNamesText, provider.getDisplayName()), Toast.LENGTH_LONG).show();
                    }
                }
            });

            return v;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request codes 100 and EvernoteSession.REQUEST_CODE_LOGIN are handed to the
        // Google Drive and Evernote providers. The registry must return those exact classes for these keys, or the casts
        // throw ClassCastException.
        if (requestCode == 100) {
            ((GoogleDriveProvider) ProviderRegistry.getProvider(getApplicationContext(), "GOOGLE_DRIVE")).onSignInResult(resultCode);
        } else if (requestCode == EvernoteSession.REQUEST_CODE_LOGIN) {
            ((EvernoteProvider) ProviderRegistry.getProvider(getApplicationContext(), "EVERNOTE")).onLoginResult(resultCode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_to_cloud);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.upload_file);

        }

        ListView lv = (ListView) findViewById(R.id.lsView);
        // Rows follow the order of the list returned by ProviderRegistry.getProviders.
        lv.setAdapter(new CloudAccountAdapter(this, R.layout.activity_upload_to_cloud_list_item, ProviderRegistry.getProviders(getApplicationContext())));

        filePaths = getIntent().getStringArrayListExtra("key_file_path");
        // An empty list is treated the same as a missing extra.
        hasFiles = filePaths != null && filePaths.size() > 0;
        fileNamesText = new StringBuilder();
        String activityTitle;
        if (hasFiles) {
            File file = new File(filePaths.get(0));
            fileNamesText.append(file.getName());
            // Names after the first get a ", " prefix, so /a/x.jpg and /b/y.jpg give "x.jpg,
            // y.jpg".
            for (int index = 1; index < filePaths.size(); index++) {
                file = new File(filePaths.get(index));
                fileNamesText.append(", " + file.getName());
            }
            activityTitle = getString(R.string.upload) + " " + fileNamesText.toString();
        } else {
            activityTitle = getString(R.string.cloud_settings);
        }
        // This replaces the upload_file title set above with either the file list or the settings
        // title.
        if (actionBar != null) {
            actionBar.setTitle(activityTitle);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close this screen
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * finishSignIn runs on every resume, including the first one after onCreate. The cast requires
     * the registry to map "DROP_BOX" to a DropboxProvider.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ((DropboxProvider) ProviderRegistry.getProvider(getApplicationContext(), "DROP_BOX")).finishSignIn();


    }



}

/*
 * Exercises the cloud upload screen through its list rows. Each row's button signs in to a
 * provider, uploads, or signs out depending on state, and the tests check button text, toasts and
 * where uploaded bytes land. Before each test the registry's static providers map is cleared by
 * reflection, so provider objects are rebuilt as after a process restart while shared preferences
 * survive. click answers any sign-in activity a provider starts by really running it, or by
 * cancelling, and feeds the result back before pausing and resuming the screen. Uploads go through
 * UploadService, which is handled synchronously from its started intent.
 */
package com.alvalio.scanitallpro.control.ui.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.cloudproviders.CloudProvider;
import com.alvalio.scanitallpro.control.cloudproviders.ProviderRegistry;
import com.alvalio.scanitallpro.control.cloudproviders.UploadService;
import com.alvalio.scanitallpro.control.ui.settings.SettingActivity;
import com.alvalio.scanitallpro.control.ui.settings.SettingActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadToCloudActivityTest {

    // Rows in the registry's order, and the local folder each service's stand-in stores into
    private static final String[] IDS = { "GOOGLE_DRIVE", "ONE_DRIVE", "DROP_BOX", "EVERNOTE" };
    /**
     * STORES[i] pairs with IDS[i]: uploads for row i are searched for under
     * filesDir/cloud/STORES[i].
     */
    private static final String[] STORES = { "google_drive", "onedrive", "dropbox", "evernote" };

    /**
     * The Robolectric application, used to build intents, read started services and locate the
     * files and cache directories.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process: the registry forgets its providers, preferences stay. */
    @Before
    public void newProcess() throws Exception {
        // Clears the static map through reflection. This depends on a static field named providers
        // existing, and the test fails with NoSuchFieldException if it is renamed.
        Field providers = ProviderRegistry.class.getDeclaredField("providers");
        providers.setAccessible(true);
        ((Map<?, ?>) providers.get(null)).clear();
    }

    @Test
    public void signInThenUploadStoresBothFilesWithEachService() throws Exception {
        // Two files with different contents, each of which must turn up byte for byte in every
        // service's folder.
        ArrayList<String> files = new ArrayList<>(Arrays.asList(write("p1.jpg", "page one"), write("doc.pdf", "%PDF two")));
        ActivityController<UploadToCloudActivity> screen = start(files);
        // When files are passed in, signing in must change the row's label from Sign in to Upload,
        // and clicking Upload must then start UploadService.
        for (int row = 0; row < IDS.length; row++) {
            assertEquals("Sign in", button(screen, row).getText().toString());
            click(screen, row, true);
            assertEquals("Upload", button(screen, row).getText().toString());

            button(screen, row).performClick();
            // The started service is not run automatically, so its intent is taken and handled on
            // this thread, which completes the upload before the checks.
            Intent upload = shadowOf(app).getNextStartedService();
            Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
            for (String path : files) {
                // holds searches the store folder recursively, so the file may sit in any
                // subfolder under any name, as long as its bytes match.
                assertTrue(IDS[row] + " " + path, holds(new File(app.getFilesDir(), "cloud/" + STORES[row]), Files.readAllBytes(new File(path).toPath())));
            }
        }
    }

    @Test
    public void settingsSignOutTurnsTheButtonBackToSignIn() throws Exception {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Opens cloud settings from the settings screen's row, then builds the upload screen from
        // the exact intent that row started, so it gets whatever extras settings adds.
        SettingActivityTest.row((SettingActivity.SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content), "pref_cloud_settings").performClick();
        Intent cloudSettings = shadowOf(settings).getNextStartedActivity();
        ActivityController<UploadToCloudActivity> screen = Robolectric.buildActivity(UploadToCloudActivity.class, cloudSettings).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Opened from settings without files, the screen is titled "Cloud settings", and a
        // signed-in row shows Sign out instead of Upload.
        assertEquals("Cloud settings", screen.get().getSupportActionBar().getTitle());
        for (int row = 0; row < IDS.length; row++) {
            click(screen, row, true);
            assertEquals("Sign out", button(screen, row).getText().toString());
            click(screen, row, true);
            assertEquals("Sign in", button(screen, row).getText().toString());
            // Each sign-out must toast the provider's display name.
            assertEquals("Signed out of " + provider(row).getDisplayName(), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void signedInOutlivesTheProcessAndSignOutThenEndsIt() throws Exception {
        // With a null file list, a signed-in row shows Sign out, which the checks after the
        // simulated restart rely on.
        ActivityController<UploadToCloudActivity> screen = start(null);
        for (int row = 0; row < IDS.length; row++) {
            click(screen, row, true);
        }
        // Calling the @Before method again drops the registry's providers mid-test, so signed-in
        // state can only come from what was persisted.
        newProcess();
        screen = start(null);
        for (int row = 0; row < IDS.length; row++) {
            assertEquals("Sign out", button(screen, row).getText().toString());
            click(screen, row, true);
        }
        // A third screen after signing out restores no row as signed in, so signing out also
        // clears the persisted state.
        screen = start(null);
        for (int row = 0; row < IDS.length; row++) {
            assertEquals(IDS[row], "Sign in", button(screen, row).getText().toString());
        }
    }

    @Test
    public void registryKeepsOneProviderPerId() {
        // The list order must match IDS, and lookup by id must return the very same instance
        // instead of a new one.
        List<CloudProvider> providers = ProviderRegistry.getProviders(app);
        for (int row = 0; row < IDS.length; row++) {
            assertSame(providers.get(row), provider(row));
            assertEquals(IDS[row], providers.get(row).getId());
        }
    }

    @Test
    public void resumeWithoutPendingDropboxSignInChangesNothing() throws Exception {
        ActivityController<UploadToCloudActivity> screen = start(null);
        // Signs Dropbox, row 2, in and then straight back out.
        click(screen, 2, true);
        click(screen, 2, true);
        // The last sign-in's token is still there, but no sign-in is pending
        screen.pause().resume();
        // A resume with no pending sign-in must not pick up the leftover token and sign the row
        // back in.
        assertEquals("Sign in", button(screen, 2).getText().toString());
        assertFalse(provider(2).isSignedIn());
    }

    @Test
    public void cancelledEvernoteLoginReportsFailure() throws Exception {
        ActivityController<UploadToCloudActivity> screen = start(null);
        // Passing false makes click answer Evernote's sign-in page with RESULT_CANCELED, which
        // must produce the failure toast and leave the row signed out.
        click(screen, 3, false);
        assertEquals("Could not sign in to Evernote", ShadowToast.getTextOfLatestToast());
        assertEquals("Sign in", button(screen, 3).getText().toString());
        assertFalse(provider(3).isSignedIn());
    }

    private CloudProvider provider(int row) {
        // Looks up a row's provider by id through the same registry the screen uses.
        return ProviderRegistry.getProvider(app, IDS[row]);
    }

    private ActivityController<UploadToCloudActivity> start(ArrayList<String> files) {
        // The key_file_path extra carries the files to upload, and null leaves the screen with no
        // files.
        Intent intent = new Intent(app, UploadToCloudActivity.class).putStringArrayListExtra("key_file_path", files);
        ActivityController<UploadToCloudActivity> screen = Robolectric.buildActivity(UploadToCloudActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Button button(ActivityController<UploadToCloudActivity> screen, int row) {
        ListView list = screen.get().findViewById(R.id.lsView);
        // getChildAt counts the list's current children, so row n must be the n-th child with
        // nothing scrolled away.
        return list.getChildAt(row).findViewById(R.id.button);
    }

    /**
     * Clicks a row's button as the user does. A page the provider opens answers as the user
     * approves it (or is cancelled), then the screen gets the result and resumes.
     */
    private static void click(ActivityController<UploadToCloudActivity> screen, int row, boolean approve) throws Exception {
        button(screen, row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(screen.get());
        // Null when the click opened no page, for example an upload or a sign-out, in which case
        // nothing more is done.
        ShadowActivity.IntentForResult page = shadow.getNextStartedActivityForResult();
        if (page != null) {
            int resultCode = Activity.RESULT_CANCELED;
            if (approve) {
                // Loads the page's activity class from the intent's component and runs it, and the
                // result code it sets during setup counts as the user's answer.
                Class<? extends Activity> type = Class.forName(page.intent.getComponent().getClassName()).asSubclass(Activity.class);
                resultCode = shadowOf(Robolectric.buildActivity(type, page.intent).setup().get()).getResultCode();
            }
            // Only the result code is sent back, with no data intent.
            shadow.receiveResult(page.intent, resultCode, null);
            // Pausing and resuming mirrors returning from the sign-in page, and the Dropbox test
            // shows a pending sign-in is looked at on resume.
            screen.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String write(String name, String content) throws Exception {
        // Writes the content as UTF-8 into the cache and returns the path that the screen later
        // reads.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file.getPath();
    }

    /**
     * Depth-first search for any file under dir whose bytes equal the given ones. A directory that
     * listFiles cannot read gives null, is treated as empty, and yields false.
     */
    private static boolean holds(File dir, byte[] bytes) throws Exception {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory() ? holds(child, bytes) : Arrays.equals(bytes, Files.readAllBytes(child.toPath()))) {
                return true;
            }
        }
        return false;
    }
}

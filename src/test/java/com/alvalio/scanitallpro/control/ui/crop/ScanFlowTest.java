/*
 * Drives the whole scan path on Robolectric. A main screen or page list starts the crop screen, a
 * faked camera or file picker hands it a drawn photo, the crop screen finds the paper's corners,
 * the effect screen applies filters, and Done writes the page into a document on disk. The helpers
 * chain in that order: crop, answerCamera, corners, next, press, done. The saved page is then
 * found through the intent the page list is started with, and decoded for pixel checks. Background
 * work runs on real threads, so waitFor alternates idling the main looper with real sleeps. The
 * image processor and storage are process-wide statics, which setUp resets before each test.
 */
package com.alvalio.scanitallpro.control.ui.crop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.effect.EffectActivity;
import com.alvalio.scanitallpro.control.ui.main.MainActivity;
import com.alvalio.scanitallpro.control.ui.main.ScanItAllApplication;
import com.alvalio.scanitallpro.control.ui.page_list.PageListActivity;
import com.alvalio.scanitallpro.model.BaseFile;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The scan flow: photo from camera or gallery, paper corners, filters, page saved into a document. */
@RunWith(RobolectricTestRunner.class)
public class ScanFlowTest {
    /**
     * The application of the current test, used for preferences, the package manager and the cache
     * folder.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted before anything below touches external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // one external storage for the whole run, as on a device: the app keeps its folders in statics
        ShadowEnvironment.setExternalStorageDirectory(new File(StorageManager.dataDir).getParentFile().toPath());
        // Runs after the storage state and directory are set, so it sees both.
        StorageManager.initStorage(app);
        // Releases the shared image processor, so a test never starts on one that an earlier test
        // in the same process filled.
        ScanItAllApplication.releaseImageProcessor();
        // Grants every permission the app's manifest requests, so the screens' permission checks
        // pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Registers an activity for the capture action, so a lookup for a camera app finds one.
        // The test answers the capture itself in answerCamera.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * A light 280x480 page on a dark table, corners (60,60) .. (340,540); a red box in its top
     * left quarter and a black line 2 px thick across its lower half.
     */
    private static Bitmap photo() {
        // The page spans x 60..340 and y 60..540 of the 400x600 photo. Its corners therefore sit
        // at 15% and 85% of the width and at 10% and 90% of the height, the fractions
        // cameraPhotoBecomesANewDocument checks.
        Bitmap photo = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 225));
        canvas.drawRect(60, 60, 340, 540, paint);
        paint.setColor(Color.rgb(200, 40, 40));
        // The red box covers photo (90..180, 100..250). That is page (30..120, 40..190) once the
        // page origin (60, 60) is cut away.
        canvas.drawRect(90, 100, 180, 250, paint);
        paint.setColor(Color.BLACK);
        // The black line covers photo y 400..402, which is page y 340..342, across page x 30..250.
        canvas.drawRect(90, 400, 310, 402, paint);
        return photo;
    }

    /**
     * Polls up to 2000 times, idling the main looper and sleeping 30 ms between checks, about a
     * minute in all. The real sleep lets worker threads finish and post their results. The closing
     * assert fails the test if the condition never held.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        assertTrue(done.call());
    }

    /** Waits until the screen's progress dialog is gone. */
    private static void settle() throws Exception {
        // Only the latest dialog is looked at, so some dialog must already have been shown in this
        // test.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static Intent started(Activity activity, Class<?> target) throws Exception {
        // Waits for a start whose intent names a component. Intents without one, such as implicit
        // ones, are taken off the queue while waiting so they do not stall the check. The explicit
        // intent is then removed and its class compared with target.
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) shadowOf(activity).getNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Presses a button of the crop screen on the main screen or page list and starts the crop screen. */
    private CropBorderActivity crop(Activity from, int button) throws Exception {
        // The crop screen is built from the very intent the button started, so its extras reach
        // it. setup runs create, start and resume.
        from.findViewById(button).performClick();
        return Robolectric.buildActivity(CropBorderActivity.class, started(from, CropBorderActivity.class)).setup().get();
    }

    /** Plays the camera app: writes the photo into the file behind EXTRA_OUTPUT. */
    private CropBorderActivity answerCamera(CropBorderActivity crop, boolean photo) throws Exception {
        // Answers the capture request the crop screen started for a result.
        return answerCamera(crop, shadowOf(crop).getNextStartedActivityForResult().intent, photo);
    }

    private CropBorderActivity answerCamera(CropBorderActivity crop, Intent capture, boolean photo) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // When photo is false, the output Uri is opened but nothing is written to it.
        // aPhotoThatCannotBeLoadedEndsTheCropScreen relies on that.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream file = crop.getContentResolver().openOutputStream(out)) {
            if (photo) photo().compress(Bitmap.CompressFormat.JPEG, 95, file);
        }
        // The result carries no data intent, so the crop screen has to read the photo from the
        // output Uri it asked for.
        shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
        return crop;
    }

    private static ArrayList<Point> corners(CropBorderActivity crop) throws Exception {
        CropView cropView = crop.findViewById(R.id.cropView);
        // Waiting for the crop view to become visible is how these tests know the photo is loaded
        // and its corners are set.
        waitFor(() -> cropView.getVisibility() == View.VISIBLE);
        ArrayList<Point> copy = new ArrayList<>();
        // The points are cloned, so later changes the view makes to its own points, such as after
        // the expand button, do not alter a list already returned.
        for (Point p : cropView.getPoints()) copy.add(p.clone());
        return copy;
    }

    private static EffectActivity next(CropBorderActivity crop) throws Exception {
        // This call is made for its wait: Next is pressed only after the corners are in place.
        corners(crop);
        crop.findViewById(R.id.lnNext).performClick();
        EffectActivity effect = Robolectric.buildActivity(EffectActivity.class, started(crop, EffectActivity.class)).setup().get();
        // Waits for the effect screen's progress dialog to close before any filter is used.
        settle();
        return effect;
    }

    private static void press(Activity activity, int... buttons) throws Exception {
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            // Each press waits for the progress dialog to close before the next press, so presses
            // never overlap running work.
            settle();
        }
    }

    /** Presses Done; returns the page list it opens. */
    private static Intent done(EffectActivity effect) throws Exception {
        effect.findViewById(R.id.lnDone).performClick();
        return started(effect, PageListActivity.class);
    }

    private static ScanItem document(Intent pageList) {
        // Looks the document up, by the id the page list was started with, in the shared root
        // item.
        return StorageManager.getInstance().getRootItem().findChildByName(pageList.getStringExtra("INTENT_KEY_DOCUMENT_ID"));
    }

    /** The page the page list marks as new. */
    private static ScanItem newPage(Intent pageList) {
        // Exactly one page must be marked new; its name is then looked up inside the document.
        ArrayList<String> marked = pageList.getStringArrayListExtra("INTENT_KEY_ADD_NEW_PAGE_ID_LIST");
        assertEquals(1, marked.size());
        return document(pageList).findChildByName(marked.get(0));
    }

    private static Bitmap image(ScanItem page) {
        return BitmapFactory.decodeFile(page.getFile().getPath());
    }

    private static boolean dark(int p) {
        // A pixel is dark when its channel sum is under 300. The light page sums to 695, the
        // original red box to 280 and black to 0. That is why the gray check below also compares
        // red with green.
        return Color.red(p) + Color.green(p) + Color.blue(p) < 300;
    }

    @Test
    public void cameraPhotoBecomesANewDocument() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The setting is committed before the crop screen starts, so the photo is loaded under it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_quality", "2").commit();
        CropBorderActivity crop = answerCamera(crop(main, R.id.btCamera), true);
        corners(crop);
        // loaded to fit the quality setting's 2068x2923
        assertEquals(2923, ScanItAllApplication.getImageProcessor().cropPointsImageSize.height, 2);
        ArrayList<Point> found = ScanItAllApplication.getImageProcessor().getCropPoints();
        double w = ScanItAllApplication.getImageProcessor().cropPointsImageSize.width, h = ScanItAllApplication.getImageProcessor().cropPointsImageSize.height;
        // Each expected corner is a fraction of the image size. For example, (.15, .1) is the
        // page's top left at (60, 60) of 400x600. The nearest found point, scaled to fractions the
        // same way, must lie within .01 of it, about 1% of a side.
        for (double[] corner : new double[][]{{.15, .1}, {.85, .1}, {.85, .9}, {.15, .9}}) {
            double nearest = 1;
            for (Point p : found) nearest = Math.min(nearest, Math.hypot(p.x / w - corner[0], p.y / h - corner[1]));
            assertTrue(nearest + " from " + Arrays.toString(corner), nearest < .01);
        }
        EffectActivity effect = next(crop);
        // Gray, then the text effect, then textBut4, each pressed after the previous one's work
        // has settled.
        press(effect, R.id.lnGray, R.id.lnTextEffect, R.id.textBut4);
        Intent pageList = done(effect);
        // A camera scan from the main screen starts a new document, so this page is its only
        // child.
        assertEquals(1, document(pageList).getChildren().size());
        Bitmap page = image(newPage(pageList));
        // the page alone, in gray: the red box at (30..120, 40..190) of the page is gray now
        assertEquals(280 / 480.0, page.getWidth() / (double) page.getHeight(), .01);
        // Positions are given in page units and scaled by height / 480. The point (75, 115) is the
        // middle of the red box. Gray means dark with red within 10 of green, where the original
        // red differs from green by 160.
        double scale = page.getHeight() / 480.0;
        int box = page.getPixel((int) (75 * scale), (int) (115 * scale));
        assertTrue(Integer.toHexString(box), dark(box) && Math.abs(Color.red(box) - Color.green(box)) < 10);
        // the text effect thickens the 2 px line
        int x = (int) (140 * scale), run = 0;
        for (int y = (int) (330 * scale); y < (int) (350 * scale); y++) if (dark(page.getPixel(x, y))) run++;
        assertTrue(run + " px", run > 2.6 * scale);
    }

    @Test
    public void galleryPhotoIsAppendedToTheDocument() throws Exception {
        // An existing document with one 30x40 page, so the import has something to append to.
        ScanItem doc = StorageManager.getInstance().getRootItem().addChild(BaseFile.DOC_TYPE, null, null, null);
        doc.addChild(BaseFile.PAGE_TYPE, Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888), null, null);
        PageListActivity pages = Robolectric.buildActivity(PageListActivity.class,
                new Intent(app, PageListActivity.class).putExtra("INTENT_KEY_DOCUMENT_ID", doc.getFileName())).setup().get();
        CropBorderActivity crop = crop(pages, R.id.toolbar_import_image);
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        // The import asks the document picker for any image type.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File photo = new File(app.getCacheDir(), "gallery.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            photo().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The picked photo is returned as a file Uri in the result's data.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        EffectActivity effect = next(crop);
        // a page that cannot be written keeps the screen, and Done saves it once it can
        File folder = doc.getFile(), away = new File(folder.getPath() + ".away");
        assertTrue(folder.renameTo(away));
        effect.findViewById(R.id.lnDone).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(effect.isFinishing());
        assertTrue(away.renameTo(folder));
        Intent pageList = done(effect);
        // The same document instance gains the page; no new document is made.
        assertSame(doc, document(pageList));
        assertEquals(2, doc.getChildren().size());
        // The new page reports 2 from getPageCount, following the page already there.
        assertEquals(2, newPage(pageList).getPageCount());
        Bitmap page = image(newPage(pageList));
        assertEquals(280 / 480.0, page.getWidth() / (double) page.getHeight(), .01);
    }

    @Test
    public void rotateAndFlipsTurnTheSavedPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EffectActivity effect = next(answerCamera(crop(main, R.id.btCamera), true));
        // The order matters: flip left to right, turn clockwise, then flip top to bottom.
        press(effect, R.id.lnFlipHor, R.id.lnRotate, R.id.lnFlipVer);
        Bitmap page = image(newPage(done(effect)));
        // flip, quarter turn clockwise, flip: the page lies on its side, the red box top right
        assertEquals(480 / 280.0, page.getWidth() / (double) page.getHeight(), .01);
        double scale = page.getWidth() / 480.0;
        // Each probe is (x, y, red expected) in page units, scaled by width / 480; only (300, 40)
        // falls inside the box. Red means red exceeds green by more than 80; the box gives 160 and
        // the light page 0.
        for (int[] p : new int[][]{{300, 40, 1}, {50, 40, 0}, {300, 240, 0}, {50, 240, 0}}) {
            int color = page.getPixel((int) (p[0] * scale), (int) (p[1] * scale));
            assertEquals(Integer.toHexString(color), p[2] == 1, Color.red(color) - Color.green(color) > 80);
        }
    }

    /**
     * The distance from the first point to the third, which is the quad's diagonal when the points
     * run around it.
     */
    private static double spread(ArrayList<Point> corners) {
        return Math.hypot(corners.get(0).x - corners.get(2).x, corners.get(0).y - corners.get(2).y);
    }

    @Test
    public void backFromEffectsKeepsTheCornersAndBackFromCropAsksFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CropBorderActivity crop = answerCamera(crop(main, R.id.btCamera), true);
        ArrayList<Point> detected = corners(crop);
        // The expand button toggles. The first press spreads the corners by more than 20%, the
        // second restores the detected ones exactly, and the third expands again. Those expanded
        // corners go on to the effect screen.
        press(crop, R.id.lnExpandButton);
        ArrayList<Point> expanded = corners(crop);
        assertTrue(spread(expanded) > spread(detected) * 1.2);
        press(crop, R.id.lnExpandButton);
        assertEquals(detected.toString(), corners(crop).toString());
        press(crop, R.id.lnExpandButton);

        EffectActivity effect = next(crop);
        // Back on the effect screen finishes it and starts the crop screen again. The new crop
        // screen must restore the expanded corners within 1.5 px rather than detect them anew.
        effect.onBackPressed();
        assertTrue(effect.isFinishing());
        Intent rollback = started(effect, CropBorderActivity.class);
        crop = Robolectric.buildActivity(CropBorderActivity.class, rollback).setup().get();
        ArrayList<Point> again = corners(crop);
        for (int i = 0; i < 4; i++) assertEquals(0, Math.hypot(again.get(i).x - expanded.get(i).x, again.get(i).y - expanded.get(i).y), 1.5);

        // Back on the crop screen asks first. The negative button keeps the screen, and the
        // positive one, on the second round, finishes it.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertFalse(crop.isFinishing());
            crop.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertTrue(crop.isFinishing());
        // Leaving the crop screen this way drops the photo held by the shared image processor.
        assertNull(ScanItAllApplication.getImageProcessor().getBitmap());
    }

    @Test
    public void aCaptureIsKeptWhenTheProcessDiesWhileTheCameraIsInFront() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The crop screen is built by hand so its controller can be driven through pause, save and
        // stop. Its capture intent is read from the plain start queue.
        main.findViewById(R.id.btCamera).performClick();
        Intent start = started(main, CropBorderActivity.class);
        ActivityController<CropBorderActivity> first = Robolectric.buildActivity(CropBorderActivity.class, start).setup();
        Intent capture = shadowOf(first.get()).getNextStartedActivity();
        Bundle state = new Bundle();
        // Saving the state and then releasing the processor plays a process killed while the
        // camera is in front. The screen is then recreated from the saved bundle.
        first.pause().saveInstanceState(state).stop();
        ScanItAllApplication.releaseImageProcessor();
        CropBorderActivity again = Robolectric.buildActivity(CropBorderActivity.class, start).setup(state).get();
        // no second camera: the first one's photo is awaited
        assertNull(shadowOf(again).getNextStartedActivity());
        // The first screen's capture is answered; the restored screen must still know that
        // capture's output Uri.
        answerCamera(again, capture, true);
        assertEquals(4, corners(again).size());
    }

    @Test
    public void theCropPhotoIsDrawnWithoutABackgroundDrawable() {
        // The view is laid out at 40x40 in a parent and the parent is drawn into a bitmap. A red
        // photo given to setBackground as a Bitmap must show in the middle of the result.
        FrameLayout parent = new FrameLayout(app);
        DisplayCropView view = new DisplayCropView(app);
        parent.addView(view, 40, 40);
        parent.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 40, 40);
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        view.setBackground(photo);
        Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(shown));
        assertEquals(Color.RED, shown.getPixel(20, 20));
    }

    @Test
    public void aPhotoThatCannotBeLoadedEndsTheCropScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CropBorderActivity crop = answerCamera(crop(main, R.id.btCamera), false);
        // An empty capture cannot be decoded, so the crop screen finishes itself with result code
        // 999.
        waitFor(crop::isFinishing);
        assertEquals(999, shadowOf(crop).getResultCode());
    }

    /** Opens the effect screen on the photo with the given automatic filter setting. */
    private EffectActivity effect(String autoFilter) throws Exception {
        // The preference is committed before the screen is built. The photo goes straight into the
        // shared image processor, so no crop step runs and the effect screen starts with no
        // intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_filter", autoFilter).commit();
        ScanItAllApplication.getImageProcessor().setBitmap(photo());
        EffectActivity effect = Robolectric.buildActivity(EffectActivity.class).setup().get();
        settle();
        return effect;
    }

    private static int selectedPreset(Activity effect) {
        // The selected preset is the one whose ColorDrawable background has the colorDarkGray80
        // colour. The result is -1 when none matches, and the last in the list when several do.
        int selected = -1, gray = effect.getResources().getColor(R.color.colorDarkGray80);
        int[] presets = {R.id.lnColor, R.id.lnColor2, R.id.lnGray, R.id.lnBW};
        for (int i = 0; i < presets.length; i++)
            if (((ColorDrawable) effect.findViewById(presets[i]).getBackground()).getColor() == gray) selected = presets[i];
        return selected;
    }

    @Test
    public void theAutomaticFilterComesFromSettings() throws Exception {
        // Index i holds the preset expected for pref_filter i + 1. "1" gives lnColor2 with nothing
        // pressed before, "2" lnColor, "3" lnColor2, "4" lnGray and "5" lnBW.
        int[] presets = {R.id.lnColor2, R.id.lnColor, R.id.lnColor2, R.id.lnGray, R.id.lnBW};
        for (int i = 0; i < 5; i++) assertEquals("pref_filter " + (i + 1), presets[i], selectedPreset(effect("" + (i + 1))));
        // lnBW is picked on a screen opened with "1", and the next "1" screen must pick it up.
        press(effect("1"), R.id.lnBW);
        // "1" takes the filter last used
        assertEquals(R.id.lnBW, selectedPreset(effect("1")));
    }

    private static void drag(SeekBar bar, int percent) throws Exception {
        // x is the given percent of the track between the paddings. For example, width 200 with 10
        // px padding on each side at 80% gives 10 + 180 * 0.8 = 154.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        // Down and up at the same point, at mid height, act as a tap that moves the thumb there.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        settle();
    }

    @Test
    public void eachPresetKeepsItsOwnSliderValues() throws Exception {
        // pref_filter "4" opens on lnGray, whose strength starts at 50.
        EffectActivity effect = effect("4");
        SeekBar strength = effect.findViewById(R.id.effectSeekBar), threshold = effect.findViewById(R.id.effectSeekBar2);
        assertEquals(50, strength.getProgress());
        // The dragged value is read back rather than assumed to be 80, because the bar's size
        // decides it.
        drag(strength, 80);
        int gray = strength.getProgress();
        assertNotEquals(50, gray);
        // Each preset remembers its own strength. lnColor starts at 50, and its change to 20 does
        // not reach lnGray, which comes back with its own value.
        press(effect, R.id.lnColor);
        assertEquals(50, strength.getProgress());
        drag(strength, 20);
        press(effect, R.id.lnGray);
        assertEquals(gray, strength.getProgress());
        press(effect, R.id.lnColor2);
        // Only lnColor2 shows the second bar. Its threshold survives a visit to lnBW, which hides
        // that bar, and its strength stays at 50.
        assertEquals(View.VISIBLE, threshold.getVisibility());
        assertEquals(50, strength.getProgress());
        drag(threshold, 30);
        int mask = threshold.getProgress();
        press(effect, R.id.lnBW);
        assertEquals(View.GONE, threshold.getVisibility());
        press(effect, R.id.lnColor2);
        assertEquals(mask, threshold.getProgress());
        assertEquals(50, strength.getProgress());
    }
}

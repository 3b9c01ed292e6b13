/*
 * Lets the user take a page photo with the camera, pick one from the gallery, or reload one being
 * rolled back, then shows it with draggable corners and warps it to a flat page before opening
 * EffectActivity. For a new photo, onCreate launches a picker and onActivityResult loads OpenCV,
 * whose callback posts DetectBorderTask to load the bitmap and find the corners; the rollback path
 * runs LoadCropTask with corners saved earlier. Both tasks fit the bitmap into displayPhotoView,
 * record offsetX and offsetY, and hand view-space corners to cropView. startCrop reverses that
 * mapping, stores the corners in the shared ImageProcessor, and replaces its bitmap with the
 * corrected one. The loading and cropReady flags decide whether onResume redraws the view from the
 * processor.
 */
package com.alvalio.scanitallpro.control.ui.crop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.DebugLog;
import com.alvalio.scanitallpro.control.ui.dialog.ProgressDialogHelper;
import com.alvalio.scanitallpro.control.ui.effect.EffectActivity;
import com.alvalio.scanitallpro.control.ui.effect.ImageProcessor;
import com.alvalio.scanitallpro.control.ui.main.ScanItAllApplication;
import com.alvalio.scanitallpro.filter.BitmapUtils;
import com.alvalio.scanitallpro.filter.PaperDetector;
import com.alvalio.scanitallpro.model.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

/**
 * Acts as its own click listener for the back, next and expand buttons, and onClick dispatches on
 * the view id.
 */
public class CropBorderActivity extends Activity implements View.OnClickListener {

    private LinearLayout backButton;
    private LinearLayout nextButton;
    private LinearLayout expandButton;
    private ImageView expandIcon;
    /**
     * displayPhotoView shows the scaled bitmap as its background, and cropView takes corners in
     * the same view coordinates, offsets included.
     */
    private DisplayCropView displayPhotoView;
    private CropView cropView;
    /**
     * Chooses between initDefaultPoints and resetToOriginal on the next expand press.
     */
    private boolean showingOriginalCorners = true;

    private ProgressDialogHelper progressHelper;
    private Intent launchIntent;
    /**
     * Set true by DetectBorderTask once corners are on screen, and again by onStop; together with
     * loading it decides whether the resume callback rebuilds the view.
     */
    private boolean cropReady = false;
    /**
     * Content URI that the camera writes into. It is set in openCamera, kept in the saved state,
     * and cleared once the camera result is taken.
     */
    private Uri photoUri;
    /**
     * True from onCreate until a load task reaches onPostExecute, so the resume callback does not
     * draw a bitmap that is still loading.
     */
    private boolean loading = false;
    private Context activityContext;
    private FirebaseAnalytics analytics;
    /**
     * Runs after a camera or gallery result. The task is queued on displayPhotoView so that it
     * starts later on the UI thread rather than inside the OpenCV callback.
     */
    private BaseLoaderCallback openCvCallbackAfterPick = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    DebugLog.log("OpenCV loaded successfully");

                    if (displayPhotoView != null) {
                        displayPhotoView.post(new Runnable() {
                            @Override
                            public void run() {
                                new DetectBorderTask(CropBorderActivity.this).execute();
                            }
                        });
                    }

                }
                break;
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };
    /**
     * Rebuilds the display on resume from the bitmap and corners held by the image processor. On
     * the first resume loading is still true, so nothing is drawn until a load task has finished
     * and cropReady has been set, either by DetectBorderTask or by onStop.
     */
    private BaseLoaderCallback openCvCallbackOnResume = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    if (cropReady && !loading && displayPhotoView != null) {
                        displayPhotoView.setVisibility(View.VISIBLE);
                        displayPhotoView.post(new Runnable() {
                            @Override
                            public void run() {
                                progressHelper.showLocked();
                                ImageProcessor imageProcessor = ScanItAllApplication.getImageProcessor();
                                Bitmap photo = imageProcessor.getBitmap();
                                // If the processor has no bitmap any more there is nothing to
                                // crop, so the activity closes.
                                if (photo == null) {
                                    CropBorderActivity.this.finish();
                                    return;
                                }
                                // scaleBitmap is given the view's width and height; the bitmap it
                                // returns can be narrower on one side, and the offsets below
                                // centre it.
                                Bitmap photoScaled = BitmapUtils.scaleBitmap(photo, displayPhotoView.getWidth(), displayPhotoView.getHeight());
                                displayPhotoView.setBackground(photoScaled);
                                // Integer halves of the spare space centre the bitmap: a 1080x810
                                // bitmap in a 1080x1600 view gives offsetX 0 and offsetY (1600 -
                                // 810) / 2 = 395.
                                offsetX = (displayPhotoView.getWidth() - photoScaled.getWidth()) / 2;
                                offsetY = (displayPhotoView.getHeight() - photoScaled.getHeight()) / 2;
                                DebugLog.log("Init d = [" + offsetX + " , " + offsetY + "]");
                                // Corners are scaled from the processor's cropPointsImageSize to
                                // the current display size, then shifted by the new offsets. This
                                // lets a resized view still line up with the photo.
                                ArrayList<Point> displayPoints = PaperDetector.scalePoints(imageProcessor.getCropPoints(), imageProcessor.cropPointsImageSize, new Size(photoScaled.getWidth(), photoScaled.getHeight()));
                                for (Point p : displayPoints) {
                                    p.x += offsetX;
                                    p.y += offsetY;
                                }

                                cropView.updatePoints(displayPoints);
                                cropView.setBoundary(photoScaled.getWidth(), photoScaled.getHeight());
                                cropView.setVisibility(View.VISIBLE);
                                cropReady = true;
                                progressHelper.dismissAll();
                            }
                        });
                    }
                }
                break;
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }

    };
    /**
     * Left and top margins of the scaled bitmap inside displayPhotoView. They are written each
     * time a bitmap is shown and subtracted again in startCrop, so with offsets (0, 395) a view
     * corner at (540, 800) lies at (540, 405) on the bitmap.
     */
    int offsetX;
    int offsetY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cropReady = false;
        DebugLog.log("On create");
        //Permission check
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without storage write permission the activity closes before any layout is set, so
            // none of the view fields is assigned.
            finish();
        } else {
            setContentView(R.layout.activity_crop_border);
            activityContext = this;

            backButton = (LinearLayout) findViewById(R.id.lnBackButton);
            nextButton = (LinearLayout) findViewById(R.id.lnNext);
            expandButton = (LinearLayout) findViewById(R.id.lnExpandButton);
            expandIcon = (ImageView) findViewById(R.id.imgExpand);
            displayPhotoView = (DisplayCropView) findViewById(R.id.displayPhoto);
            cropView = (CropView) findViewById(R.id.cropView);

            backButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
            expandButton.setOnClickListener(this);
            progressHelper = new ProgressDialogHelper(this);

            launchIntent = getIntent();


            // Marks a load as in flight before onResume runs, so the resume callback leaves the
            // empty view alone until a load task clears the flag.
            loading = true;

            // A capture that was under way when the process was killed is still to be answered,
            // into the file saved with the state.
            photoUri = savedInstanceState != null ? (Uri) savedInstanceState.getParcelable("photoUri") : null;

            // Rollback is signalled by this extra holding its own key name as its value; any other
            // value, or none, takes the new-photo path.
            String rollbackImage = launchIntent.getStringExtra("ACTION_ROLLBACK_SCAN");
            if ("ACTION_ROLLBACK_SCAN".equals(rollbackImage)) {

                if (displayPhotoView != null) {
                    // Posted so that LoadCropTask runs from the UI thread after onCreate has
                    // returned.
                    displayPhotoView.post(new Runnable() {
                        @Override
                        public void run() {
                            new LoadCropTask(CropBorderActivity.this).execute();
                        }
                    });
                }
            } else if (photoUri == null) {
                // When a capture URI came back with the saved state, this branch is skipped and
                // neither picker reopens, because the pending result still arrives in
                // onActivityResult. A missing extra defaults to 1, the camera, and any other value
                // opens the gallery.
                int action = launchIntent.getIntExtra("KEY_ACTION_NEW_FROM", 1);
                if (action == 1) {

                    //camera action
                    openCamera();
                } else {
                    //gallery action
                    openGallery();
                }
            }

            // Assigned after the picker is launched; the picker's result only arrives later in
            // onActivityResult, which logs through it.
            analytics = FirebaseAnalytics.getInstance(this);

        }
    }

    /**
     * Warps the full-resolution bitmap to the quadrilateral the user set and opens EffectActivity.
     * onPreExecute takes the corners, bitmap and display background on the UI thread,
     * doInBackground maps the corners back to bitmap space and runs the correction, and
     * onPostExecute forwards the launch extras. Any failure, including an exception, closes the
     * activity without going on.
     */
    private void startCrop() {
        AsyncTask<Void, Void, Boolean> cropTask = new AsyncTask<Void, Void, Boolean>() {
            // Captured in onPreExecute on the UI thread, so the background step reads no views.
            ArrayList<Point> points;
            int viewWidth;
            int viewHeight;
            Bitmap bitmap;
            Bitmap background;

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = true;
                try {
                    // Full-resolution image as an OpenCV matrix, released once the correction is
                    // done.
                    Mat matrix = BitmapUtils.bitmapToMat(bitmap);
                    // Trừ điểm theo offset
                    for (Point p : points) {
                        p.x -= offsetX;
                        p.y -= offsetY;
                    }
                    Size bgSize = new Size(background.getWidth(), background.getHeight());
                    Size matSize = matrix.size();
                    // The saved corners are in background (display-bitmap) coordinates, not
                    // full-resolution ones. The resume and rollback paths scale them back to the
                    // view from the processor's cropPointsImageSize.
                    ScanItAllApplication.getImageProcessor().setCropPoints(points, bgSize);
                    //Scale lai points
                    points = PaperDetector.scalePoints(points, bgSize, matSize);

                    // A null result from correctPerspective is treated as a failed crop.
                    Mat transform = PaperDetector.correctPerspective(matrix, points, matrix.size());
                    if (transform == null) {
                        result = false;
                    } else {
                        //CHuyen mat thanh bitmap
                        Bitmap newBitmap = BitmapUtils.matToBitmap(transform);
                        transform.release();
                        if (newBitmap == null) {
                            result = false;
                        } else {
                            // Replaces the processor's bitmap with the corrected page; the intent
                            // built afterwards carries only ids and action codes.
                            ScanItAllApplication.getImageProcessor().setBitmap(newBitmap);
                        }
                    }
                    matrix.release();


                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // On failure the activity just closes, and no result code is set on this path.
                if (!result) {
                    CropBorderActivity.this.finish();
                    return;
                }
                Intent intent = new Intent(CropBorderActivity.this, EffectActivity.class);
                // The caller's extras are passed on, with KEY_ACTION defaulting to 2 and
                // KEY_ACTION_NEW_FROM to 1 when they are absent.
                intent.putExtra("picture_uri", launchIntent.getStringExtra("picture_uri"));
                intent.putExtra("KEY_ACTION", launchIntent.getIntExtra("KEY_ACTION", 2));

                intent.putExtra("KEY_ACTION_NEW_FROM", launchIntent.getIntExtra("KEY_ACTION_NEW_FROM", 1));

                String docId = launchIntent.getStringExtra("KEY_DOCUMENT_ID");
                String pageId = launchIntent.getStringExtra("KEY_PAGE_ID");
                // Document and page ids are forwarded only when non-empty, so a blank id is left
                // out rather than passed on.
                if (docId != null && docId.length() > 0) {
                    intent.putExtra("KEY_DOCUMENT_ID", docId);
                }

                if (pageId != null && pageId.length() > 0) {
                    intent.putExtra("KEY_PAGE_ID", pageId);
                }
                progressHelper.dismissAll();
                CropBorderActivity.this.startActivity(intent);
                // This screen finishes once EffectActivity is started, so it does not stay in the
                // back stack behind it.
                CropBorderActivity.this.finish();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressHelper.show(hashCode());

                progressHelper.setMessage(CropBorderActivity.this.getString(R.string.cropping_border));
                // Corners in view coordinates, offsets included; doInBackground shifts these same
                // Point objects.
                points = cropView.getPoints();

                viewWidth = displayPhotoView.getWidth();
                viewHeight = displayPhotoView.getHeight();
                bitmap = ScanItAllApplication.getImageProcessor().getBitmap();
                // The scaled display bitmap; once the offsets are removed, the corners are
                // measured against its size.
                background = displayPhotoView.getBackgroundBitmap();
                if (bitmap == null || background == null) {
                    CropBorderActivity.this.finish();
                }
            }
        };
        cropTask.execute();
    }

    /**
     * Loads the picked image through the image processor, finds the page corners with
     * PaperDetector, and stores both in the processor before showing them. A null bitmap, matrix
     * or corner list fails the task, which then closes the activity with result code 999.
     */
    private class DetectBorderTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<Point> borderPoints;

        Bitmap photo;
        int viewWidth;
        int viewHeight;
        private Mat scanMat;
        private Activity activity;
        Size imageSize;
        private int taskId;
        DetectBorderTask(Activity activity) {
            this.activity = activity;
            taskId = this.hashCode();
        }


        /**
         * Background half of the task. It loads the image at the application's auto quality,
         * converts it to a matrix and detects the corners, which are saved against the photo's own
         * size so that later scaling has a reference.
         */
        protected Boolean loadAndDetect(Void... arg0) {
            //Reset progress
            progressHelper.setMessage(activity, getString(R.string.loading_image));

            ImageProcessor imageProcessor = ScanItAllApplication.getImageProcessor();

            DebugLog.log("Loading image");
            photo = imageProcessor.loadBitmap(ScanItAllApplication.getAutoQuality());
            if (photo == null) {
                return false;
            }
            DebugLog.log("Load photo [" + photo.getWidth() + ", " + photo.getHeight() + "]");
            //tinh toan border


            progressHelper.setMessage(activity, getString(R.string.detecting_border));

            scanMat = BitmapUtils.bitmapToMat(photo);
            if (scanMat == null)
                return false;
            // Matrix size in columns by rows; onLoadResult scales the corners from this size to
            // the display bitmap.
            imageSize = scanMat.size();
            DebugLog.log("Scan photo [" + scanMat.cols() + ", " + scanMat.rows() + "]");
            borderPoints = PaperDetector.detectCorners(scanMat);
            if (borderPoints == null || photo == null) {
                return false;
            }
            imageProcessor.setCropPoints(borderPoints, new Size(photo.getWidth(), photo.getHeight()));
            // Storing the loaded bitmap lets startCrop and the resume callback work from this
            // bitmap.
            imageProcessor.setBitmap(photo);
            return true;
        }

        protected void onLoadResult(Boolean result) {
            super.onPostExecute(result);
            // Clearing loading lets later resume callbacks redraw from the processor.
            loading = false;

            if (!result) {
                DebugLog.log("Cannot load image, stop crop activity: " + borderPoints + " - " + photo);
                // A caller that started this activity for a result receives 999 when loading or
                // detection fails.
                setResult(999);
                CropBorderActivity.this.finish();
            } else {
                displayPhotoView.setVisibility(View.VISIBLE);

                // Posted so the scaling runs from the UI thread after onPostExecute has returned.
                displayPhotoView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (photo == null || displayPhotoView == null) {
                            progressHelper.dismissAll();
                            CropBorderActivity.this.finish();
                        } else {
                            Bitmap photoScaled = BitmapUtils.scaleBitmap(photo, displayPhotoView.getWidth(), displayPhotoView.getHeight());
                            DebugLog.log("Set image afte scan: " + photoScaled.getWidth() + " - " + photoScaled.getHeight());
                            displayPhotoView.setBackground(photoScaled);

                            offsetX = (displayPhotoView.getWidth() - photoScaled.getWidth()) / 2;
                            offsetY = (displayPhotoView.getHeight() - photoScaled.getHeight()) / 2;
                            DebugLog.log("Init d = [" + offsetX + " , " + offsetY + "]");
                            // On this path the corners go from the matrix size to the display
                            // bitmap size, and the same offsets as in the resume callback are then
                            // added.
                            ArrayList<Point> displayPoints = PaperDetector.scalePoints(ScanItAllApplication.getImageProcessor().getCropPoints(), imageSize, new Size(photoScaled.getWidth(), photoScaled.getHeight()));
                            for (Point p : displayPoints) {
                                p.x += offsetX;
                                p.y += offsetY;
                            }
                            // Unlike the resume callback, this path also passes the display bitmap
                            // to cropView.
                            cropView.setDisplayBitmap(photoScaled);
                            cropView.updatePoints(displayPoints);
                            cropView.setBoundary(photoScaled.getWidth(), photoScaled.getHeight());
                            cropView.setVisibility(View.VISIBLE);
                            // Marks the corners as shown, so a later resume rebuilds them from the
                            // processor.
                            cropReady = true;
                            progressHelper.dismissAll();
                        }
                    }
                });


            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadAndDetect(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoadResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressHelper.show(taskId);
            //release memmory
            borderPoints = null;

            viewWidth = displayPhotoView.getWidth();
            viewHeight = displayPhotoView.getHeight();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        DebugLog.log("Onpause");

    }


    /**
     * OpenCV is set up on every resume. A library inside the package is used at once through a
     * direct SUCCESS call; otherwise the OpenCV Manager is asked for version 3.0.0 and calls back
     * later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("Onresume");

        if (!OpenCVLoader.initDebug()) {
            DebugLog.log("Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("3.0.0", this, openCvCallbackOnResume);
        } else {
            DebugLog.log("OpenCV library found inside package. Using it!");
            openCvCallbackOnResume.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a pending capture URI so onCreate can restore it after the activity is recreated;
        // it is null after a gallery pick or once a capture has been answered.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log("Onstop");
        // Marks the crop as ready whenever the activity stops, so the next resume redraws the view
        // unless a load is still running.
        cropReady = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs; the view and the corners are left as they are.
        super.onConfigurationChanged(newConfig);
        DebugLog.log("onConfigurationChanged");
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing at once.
        showDiscardDialog();
    }

    private void showDiscardDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.this_change_will_be_discarded)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Releases the shared image processor through ScanItAllApplication before
                        // closing; choosing No only dismisses the dialog.
                        ScanItAllApplication.releaseImageProcessor();
                        CropBorderActivity.this.finish();

                    }

                })
                .setNegativeButton(R.string.no, null)
                .show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lnBackButton:
                showDiscardDialog();
                break;
            case R.id.lnExpandButton: {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_CROP_BORDER_EXPAND");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                // Log a select_content event
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                // showingOriginalCorners starts true. The first press applies the default corners
                // and shows the restore icon. The next press restores the original corners and
                // brings back the expand icon.
                if (showingOriginalCorners) {
                    expandIcon.setImageResource(R.drawable.ic_settings_backup_restore_white_24dp);
                    cropView.initDefaultPoints();

                } else {
                    expandIcon.setImageResource(R.drawable.ic_expand_white);
                    cropView.resetToOriginal();
                }
                showingOriginalCorners = !showingOriginalCorners;
            }
            break;
            case R.id.lnNext:
                // Next starts the perspective correction, and startCrop opens EffectActivity
                // itself when it is done.
                startCrop();
                break;
        }
    }

    /**
     * Rollback path: reloads the processor's bitmap and shows the corners it already holds,
     * without detecting them again. If the bitmap cannot be loaded, the activity closes with
     * result code 999, as with DetectBorderTask.
     */
    private class LoadCropTask extends AsyncTask<Void, Void, Boolean> {
        private Activity activity;
        private ArrayList<Point> savedPoints;
        private Bitmap photo;
        private int taskId;
        int viewWidth;
        int viewHeight;

        LoadCropTask(Activity activity) {
            this.activity = activity;
            taskId = this.hashCode();
        }

        protected Boolean loadSavedImage(Void... arg0) {
            //Reset progress
            progressHelper.setMessage(activity, getString(R.string.loading_image));
            //get data from processor
            ImageProcessor imageProcessor = ScanItAllApplication.getImageProcessor();
            // Corners are read before the bitmap is reloaded and are taken as stored against the
            // processor's cropPointsImageSize.
            savedPoints = imageProcessor.getCropPoints();
            photo = imageProcessor.loadBitmap(ScanItAllApplication.getAutoQuality());
            if (photo != null) {
                imageProcessor.setBitmap(photo);
                return true;
            }
            return false;
        }

        protected void onLoadResult(Boolean result) {
            super.onPostExecute(result);
            loading = false;

            if (!result) {
                DebugLog.log("Cannot load image, stop crop activity");
                setResult(999);
                activity.finish();
            } else {
                displayPhotoView.setVisibility(View.VISIBLE);

                Bitmap photoScaled = BitmapUtils.scaleBitmap(photo, displayPhotoView.getWidth(), displayPhotoView.getHeight());

                if (photoScaled == null || photo == null || displayPhotoView == null) {
                    progressHelper.dismissAll();
                    activity.finish();
                    return;
                } else {
                    displayPhotoView.setBackground(photoScaled);

                    // Offsets follow the same centring rule as the other display paths.
                    offsetX = (displayPhotoView.getWidth() - photoScaled.getWidth()) / 2;
                    offsetY = (displayPhotoView.getHeight() - photoScaled.getHeight()) / 2;
                    Size photoSize = new Size(photo.getWidth(), photo.getHeight());
                    Size scaleSize = new Size(photoScaled.getWidth(), photoScaled.getHeight());

                    // Rollback reuses the previously saved corners instead of detecting them
                    // again. They are scaled from the processor's cropPointsImageSize to the new
                    // display size.
                    ArrayList<Point> displayPoints = PaperDetector.scalePoints(savedPoints, ScanItAllApplication.getImageProcessor().cropPointsImageSize, scaleSize);
                    DebugLog.log("Crop points size " + displayPoints.size());
                    for (Point p : displayPoints) {
                        p.x += offsetX;
                        p.y += offsetY;
                    }
                    cropView.setDisplayBitmap(photoScaled);
                    cropView.updatePoints(displayPoints);
                    cropView.setBoundary(photoScaled.getWidth(), photoScaled.getHeight());
                    cropView.setVisibility(View.VISIBLE);
                    // Unlike DetectBorderTask, this path does not set cropReady, so on rollback
                    // only onStop enables the redraw on resume.
                    progressHelper.dismissAll();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadSavedImage(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoadResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressHelper.show(taskId);
            //release memory
            photo = null;
            savedPoints = null;
            viewWidth = displayPhotoView.getWidth();
            viewHeight = displayPhotoView.getHeight();
        }
    }


    /**
     * On KitKat and later, where the gallery uses ACTION_OPEN_DOCUMENT, asks to keep read and
     * write access to the picked URI. A failure is logged to analytics and the pick still goes
     * ahead.
     */
    private void takeUriPermission(Uri uri) {

        if (uri != null&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                this.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                //send event
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_TAKE_PERSIST_URI_PERMISSION_FAILURE");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                // Log a select_content event
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                e.printStackTrace();
            }
        }
    }


    /**
     * Turns a picker result into a source on the image processor, then loads OpenCV, whose
     * callback starts DetectBorderTask. A cancelled result, missing data, an unknown request code
     * or a lost capture URI closes the activity after logging an analytics event.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean sourceOk = true;
        if (resultCode == RESULT_OK) {

            // 10: gallery pick, 11: camera capture
            if (requestCode == 10) {
                DebugLog.log("Pick gallery result");
                if (data != null && data.getData() != null) {
                    // This image is immune for deleting on recycle
                    ScanItAllApplication.getImageProcessor().deleteOnRecycle = false;
                    //In this case, set source to storage
                    ScanItAllApplication.getImageProcessor().setSource(data.getData(), false);
                    //take persistable uri permission
                    takeUriPermission(data.getData());
                } else {
                    //send event
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_IMPORT_GALLERY_FAILURE");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                    // Log a select_content event
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    sourceOk = false;

                }
            } else if (requestCode == 11) {
                DebugLog.log("Pick camera result");
                // photoUri is set in openCamera, or restored with the saved state. Without it, the
                // capture cannot be located.
                if (photoUri != null) {
                    //In this case, source is from camera
                    ScanItAllApplication.getImageProcessor().setSource(photoUri, true);
                    // The capture is answered, so a later restart takes a new one.
                    photoUri = null;
                    //Camera captures are deleted on recycle
                    ScanItAllApplication.getImageProcessor().deleteOnRecycle = true;
                } else {
                    //send event
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_IMPORT_CAMERA_FAILURE");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                    // Log a select_content event
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    sourceOk = false;
                }
            } else {
                //send event
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_IMPORT_NA");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                // Log a select_content event
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                sourceOk = false;
            }
            // Only a usable source goes on to OpenCV setup, with the same choice between a
            // packaged library and the Manager as in onResume.
            if (!sourceOk) {
                this.finish();
            } else {
                //open cv load again
                if (!OpenCVLoader.initDebug()) {
                    DebugLog.log("Internal OpenCV library not found. Using OpenCV Manager for initialization");
                    OpenCVLoader.initAsync("3.0.0", this, openCvCallbackAfterPick);
                } else {
                    DebugLog.log("OpenCV library found inside package. Using it!");
                    openCvCallbackAfterPick.onManagerConnected(LoaderCallbackInterface.SUCCESS);
                }
            }
        } else {
            //send event
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_IMPORT_RESULT_FAIL");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
            // Log a select_content event
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            this.finish();
        }
    }

    private void openCamera() {
        //open camera
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles image capture, a toast is shown and the activity closes.
        if (intent.resolveActivity(getPackageManager()) != null) {


            //create photo file in datadir
            // Create the File where the photo should go
            String imageFileName = StorageManager.dataDir + File.separator + String.valueOf(System.currentTimeMillis());
            // The file is named with the current time in milliseconds under
            // StorageManager.dataDir, and the authority given to FileProvider must match the
            // provider the app declares.
            File photoFile = new File(imageFileName);
            photoUri = FileProvider.getUriForFile(this,
                    "com.alvalio.scanitallpro.provider",
                    photoFile);
            DebugLog.log("Camera uri: "+photoUri);

            // The camera writes its full-size output to this URI instead of returning a thumbnail
            // in the result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Every app that can handle the capture gets read and write rights on the content URI,
            // which otherwise only this app can open.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            try {
                // 11 is the camera request code that onActivityResult checks.
                startActivityForResult(intent, 11);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activityContext, R.string.no_applications_to_perform_this_action,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(activityContext, R.string.no_applications_to_perform_this_action,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void openGallery() {
        // Pick image from storage
        Intent intent = new Intent();
        //check platform
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat the GET_CONTENT picker is used; later versions use OPEN_DOCUMENT,
            // whose URIs can be given the persistable permission requested in takeUriPermission.
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Asks the picker for images stored on the device; 10 is the gallery request code that
        // onActivityResult checks.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, 10);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activityContext, R.string.no_applications_to_perform_this_action,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}

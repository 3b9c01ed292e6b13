/*
 * Shows the cropped scan held by the application-wide image processor, lets the user apply one of
 * four filter presets or a text filter, tune it with seek bars, rotate or flip it, and then save
 * it as a page. onCreate wires the views, creates the OpenCV filter providers and reads the
 * action, document and page from the intent or from the shared processor. OpenCV loading triggers
 * AutoEffectTask, which scales the bitmap to the view and renders the automatically chosen preset.
 * Each later change runs in its own AsyncTask that renders off the UI thread and publishes into
 * currentBitmap and the image view, with currentEffect choosing the provider. ExportTask writes
 * the result, clears the shared processor state and opens the page list.
 */
package com.alvalio.scanitallpro.control.ui.effect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.DebugLog;
import com.alvalio.scanitallpro.control.ui.crop.CropBorderActivity;
import com.alvalio.scanitallpro.control.ui.dialog.ProgressDialogHelper;
import com.alvalio.scanitallpro.control.ui.main.ScanItAllApplication;
import com.alvalio.scanitallpro.control.ui.page_list.PageListActivity;
import com.alvalio.scanitallpro.filter.BitmapUtils;
import com.alvalio.scanitallpro.filter.EffectProvider;
import com.alvalio.scanitallpro.filter.EffectProvider.FilterMode;
import com.alvalio.scanitallpro.filter.OpenCvFilter;
import com.alvalio.scanitallpro.model.BaseFile;
import com.alvalio.scanitallpro.model.FileConfig;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;

import java.io.IOException;
import java.util.ArrayList;

import static com.alvalio.scanitallpro.filter.EffectProvider.FilterMode.BW;
import static com.alvalio.scanitallpro.filter.EffectProvider.FilterMode.COLOR;
import static com.alvalio.scanitallpro.filter.EffectProvider.FilterMode.COLOR2;
import static com.alvalio.scanitallpro.filter.EffectProvider.FilterMode.GRAY;
import static com.alvalio.scanitallpro.filter.EffectProvider.FilterMode.NONE;
import static com.alvalio.scanitallpro.filter.EffectProvider.FilterMode.TEXT1;
import static com.alvalio.scanitallpro.filter.EffectProvider.FilterMode.TEXT2;
import static com.alvalio.scanitallpro.filter.EffectProvider.FilterMode.TEXT3;
import static com.alvalio.scanitallpro.filter.EffectProvider.FilterMode.TEXT4;

public class EffectActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {


    private LinearLayout textButton1;
    private LinearLayout textButton2;
    private LinearLayout textButton3;
    private LinearLayout textButton4;
    private ImageView textIcon1;
    private ImageView textIcon2;
    private ImageView textIcon3;
    private ImageView textIcon4;
    private RelativeLayout presetsSheet;
    private RelativeLayout textSheet;
    private SeekBar seekBar;
    private SeekBar maskSeekBar;
    /**
     * Non-null while an EffectTask is running. applyEffect drops any request made during that
     * time, and the guard is cleared when the task finishes.
     */
    private EffectTask effectTask = null;
    private ProgressDialogHelper progressHelper;
    private FirebaseAnalytics analytics;
    private int colorDarkGray;
    private int colorBlack;
    /**
     * Bitmap shown most recently by any task. TextEffectTask uses it as the provider's preview, so
     * a text filter works on what is on screen.
     */
    private Bitmap currentBitmap;
    /**
     * One provider per preset family. COLOR and COLOR2 share colorProvider, and each one receives
     * its preview bitmap before it renders.
     */
    private EffectProvider grayProvider;
    private EffectProvider colorProvider;
    private EffectProvider bwProvider;
    /**
     * Created, given a thread count and released like the others, but currentProvider never
     * returns it.
     */
    private EffectProvider spareProvider;
    LinearLayout backButton;
    LinearLayout rotateButton;
    LinearLayout flipHorButton;
    LinearLayout flipVerButton;
    LinearLayout doneButton;
    LinearLayout textEffectButton;
    LinearLayout colorButton;
    LinearLayout color2Button;
    LinearLayout grayButton;
    LinearLayout bwButton;
    LinearLayout topMenu;
    LinearLayout buttonContainer;
    LinearLayout textEffectLayout;
    SubsamplingScaleImageView imageView;
    /**
     * Decides what ExportTask does with the result: 1 adds a page, 2 creates a document with the
     * page, 3 overwrites the page being edited.
     */
    int action;
    int actionFrom;
    ScanItem document;
    ScanItem page;
    Context context;
    /**
     * Slider positions for each preset. Each defaults to 50 in onCreate, and the matching one is
     * restored when its preset button is pressed.
     */
    int colorValue;
    /**
     * Position of the second slider, which only COLOR2 uses.
     */
    int maskValue;
    int color2Value;
    int grayValue;
    int bwValue;
    /**
     * Preset that currentProvider resolves to. NONE and the text modes map to no provider, so
     * tasks that run in those modes render nothing.
     */
    FilterMode currentEffect = NONE;
    /**
     * NONE until a text filter button is pressed. Each preset button re-renders when this is not
     * NONE, even if the same preset is already active.
     */
    FilterMode textEffect = NONE;
    /**
     * Single-flight guards for slider rendering. Both are null when nothing is in progress.
     */
    EffectValueTask valueTask = null;
    MaskUpdateTask maskTask = null;
    /**
     * Becomes true in onStop, so only an onResume after the screen has been stopped repeats the
     * OpenCV init that onCreate already did.
     */
    private boolean resumed = false;
    /**
     * Callback for the first OpenCV load. It starts AutoEffectTask only after a successful load.
     */
    private BaseLoaderCallback loaderCallback = new BaseLoaderCallback(this) {

        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    DebugLog.log("OpenCV loaded successfully");
                    // Posting to the view delays the task until layout has run, so the width and
                    // height that AutoEffectTask reads in onPreExecute are the real view size.
                    if (imageView != null) {
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                DebugLog.log("Effect View size = [" + imageView.getWidth() + " , " + imageView.getHeight() + "]");
                                DebugLog.log("Effect View mesure size = [" + imageView.getMeasuredWidth() + " , " + imageView.getMeasuredHeight() + "]");
                                new AutoEffectTask().execute();
                            }
                        });
                    }
                    break;
                default: {
                    // The base class handles failure statuses.
                    super.onManagerConnected(status);
                    break;
                }
            }
        }
    };
    // Loader callback used on resume; nothing to do once OpenCV is loaded
    private BaseLoaderCallback resumeLoaderCallback = new BaseLoaderCallback(this) {

        @Override
        public void onManagerConnected(int status) {
        }
    };
    /**
     * Listener for the COLOR2 mask slider. The main slider keeps the current color2Value while the
     * mask threshold changes.
     */
    private SeekBar.OnSeekBarChangeListener color2SeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            DebugLog.log("Effect value: " + progress);
            maskValue = progress;
            // Only one mask task runs at a time. Intermediate positions are stored in maskValue
            // but not rendered, so a fast drag skips values; the last one is rendered when the
            // running task is done.
            if (maskTask == null) {
                maskTask = new MaskUpdateTask();
                maskTask.execute(progress);
            }
        }

        // Hides the menus and the main slider during the drag so the preview stays unobstructed.
        // onStopTrackingTouch restores them.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            topMenu.setVisibility(View.INVISIBLE);
            buttonContainer.setVisibility(View.INVISIBLE);
            EffectActivity.this.seekBar.setVisibility(View.INVISIBLE);
            if (textEffectLayout != null) {
                textEffectLayout.setBackgroundColor(colorBlack);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Unlike the main slider's stop handler, this one starts no full effect pass. The mask
            // chain in MaskUpdateTask already renders the final value.
            topMenu.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
            EffectActivity.this.seekBar.setVisibility(View.VISIBLE);
            if (textEffectLayout != null) {
                textEffectLayout.setBackgroundColor(colorDarkGray);
            }
        }

    };


    /**
     * Try to resolve auto setting
     */
    private FilterMode resolveAutoEffect(Context context) {
        // The preference is stored as a string and parsed here. Example: "3" gives COLOR2, "1"
        // defers to the last saved effect, and a number outside 1 to 5 gives null.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int auto = Integer.valueOf(preferences.getString("pref_filter", "1"));
        DebugLog.log("Auto setting: " + auto);
        switch (auto) {
            case 1:
                return loadLastEffect();
            case 2:
                return COLOR;
            case 3:
                return COLOR2;
            case 4:
                return GRAY;
            case 5:
                return BW;
            default:
                return null;
        }
    }

    private void rollbackToCrop() {
        // The shared processor is reset before the crop screen starts, and this screen finishes so
        // it does not stay on the back stack.
        ScanItAllApplication.getImageProcessor().reset();
        /**
         * Rollback to Crop activity
         */
        Intent intent = new Intent(EffectActivity.this, CropBorderActivity.class);
        intent.putExtra("ACTION_ROLLBACK_SCAN", "ACTION_ROLLBACK_SCAN");
        startActivity(intent);
        finish();
    }

    /**
     * Runs one rotate or flip in the background. The current provider is passed so the processor
     * returns a bitmap that already has the active filter.
     */
    private void applyTransform(final int viewId) {
        new AsyncTask<Void, Void, Bitmap>() {

            int w;
            int h;

            protected Bitmap transformImage(Void ... data) {
                Bitmap results = null;

                switch (viewId) {
                    case R.id.lnFlipHor:
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID,  "ITEM_ID_FLIP_MIRROR");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        // Analytics are logged from the worker thread before each transform.
                        results = ScanItAllApplication.getImageProcessor().flipHorizontal(currentProvider());
                        break;
                    case R.id.lnFlipVer:
                        Bundle params1 = new Bundle();
                        params1.putString(FirebaseAnalytics.Param.ITEM_ID,  "ITEM_ID_FLIP_VERTICAL");
                        params1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params1);
                        results = ScanItAllApplication.getImageProcessor().flipVertical(currentProvider());
                        break;
                    case R.id.lnRotate:
                        Bundle params2 = new Bundle();
                        params2.putString(FirebaseAnalytics.Param.ITEM_ID,  "ITEM_ID_ROTATE");
                        params2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params2);
                        // Each tap asks for a 90-degree turn.
                        results = ScanItAllApplication.getImageProcessor().rotate(90, currentProvider());
                        break;
                }

                return results;
            }

            protected void onTransformDone(Bitmap result) {
                super.onPostExecute(result);
                // A null result closes every dialog. A successful result closes only the dialog
                // that this task opened under its own hash code.
                if (result == null) {
                    progressHelper.dismissAll();
                } else {
                    currentBitmap = result;
                    imageView.setImage(ImageSource.bitmap(result));
                    progressHelper.dismiss(this.hashCode());
                }
            }

            @Override
            protected Bitmap doInBackground(Void ... params) {
                return transformImage(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                onTransformDone(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog is keyed by this task's hash code, so several tasks can show and
                // dismiss their own entries.
                progressHelper.show(this.hashCode());
                /**
                 * Save ImageView size
                 */
                w = imageView.getWidth();
                h = imageView.getHeight();
            }
        }.execute();
    }

    private void applyEffect(FilterMode mode) {
        // A request made while an effect is rendering is dropped, not queued. onStopTrackingTouch
        // calls this again after a drag, which covers skipped requests.
        if (effectTask == null) {
            effectTask = new EffectTask();
            effectTask.execute(mode);
        }
    }

    private void resetButtonBackgrounds() {
        textEffectButton.setBackgroundColor(colorBlack);
        colorButton.setBackgroundColor(colorBlack);
        color2Button.setBackgroundColor(colorBlack);
        grayButton.setBackgroundColor(colorBlack);
        bwButton.setBackgroundColor(colorBlack);
    }

    /**
     * Tints the sliders to match the preset. COLOR2 also tints the mask slider. NONE and the text
     * modes leave the tint unchanged.
     */
    private void updateSeekBarTint(FilterMode mode) {
        if (seekBar != null) {
            switch (mode) {
                case COLOR:
                    seekBar.getProgressDrawable().setColorFilter(0xFF00ffff, PorterDuff.Mode.SRC_IN);
                    seekBar.getThumb().setColorFilter(0xFF00ffff, PorterDuff.Mode.SRC_IN);
                    break;
                case COLOR2:
                    seekBar.getProgressDrawable().setColorFilter(0xFFFF00FF, PorterDuff.Mode.SRC_IN);
                    seekBar.getThumb().setColorFilter(0xFFFF00FF, PorterDuff.Mode.SRC_IN);
                    maskSeekBar.getProgressDrawable().setColorFilter(0xFF00ffff, PorterDuff.Mode.SRC_IN);
                    maskSeekBar.getThumb().setColorFilter(0xFF00ffff, PorterDuff.Mode.SRC_IN);
                    break;
                case GRAY:
                    seekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    seekBar.getThumb().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    break;
                case BW:
                    seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    seekBar.getThumb().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void resetTextButtonImages() {
        textIcon1.setImageResource(R.drawable.btn_effect_a_1_normal);
        textIcon2.setImageResource(R.drawable.btn_effect_a_2_normal);
        textIcon3.setImageResource(R.drawable.btn_effect_a_3_normal);
        textIcon4.setImageResource(R.drawable.btn_effect_a_4_normal);
    }

    private void saveLastEffect(FilterMode mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as the enum's toString so that loadLastEffect can match it against
        // FilterMode.values().
        preferences.edit().putString("KEY_PREF_LAST_EFFECT", mode.toString()).apply();
    }

    private FilterMode loadLastEffect() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // If no mode's toString equals the stored string, including the default read when nothing
        // was saved, the loop falls through to COLOR2.
        String last = preferences.getString("KEY_PREF_LAST_EFFECT", "BW0");
        DebugLog.log("Last effect: " + last);

        FilterMode[] modes = FilterMode.values();
        for (FilterMode mode : modes) {
            if (mode.toString().equals(last)) {
                return mode;
            }
        }
        return FilterMode.COLOR2;
    }

    /**
     * Maps the active preset to a provider. It returns null for NONE and every text mode, and each
     * caller checks for null.
     */
    private EffectProvider currentProvider() {
        EffectProvider provider = null;
        switch (currentEffect) {
            case COLOR:
            case COLOR2:
                provider = colorProvider;
                break;
            case GRAY:
                provider = grayProvider;
                break;
            case BW:
                provider = bwProvider;
                break;
        }
        return provider;
    }


    /**
     * Release the image processor and the effect providers
     */
    private void releaseProviders() {
        // Releasing the processor is posted to the UI thread, so it runs after this method
        // returns. The providers below are released at once on the calling thread, which is the
        // worker thread when ExportTask calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ScanItAllApplication.releaseImageProcessor();
            }
        });

        if (colorProvider != null) {
            colorProvider.release();
        }
        if (grayProvider != null) {
            grayProvider.release();
        }
        if (bwProvider != null) {
            bwProvider.release();
        }
        if (spareProvider != null) {
            spareProvider.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always rolls the scan back to the crop screen.
        rollbackToCrop();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.lnBackButton:
                rollbackToCrop();
                break;
            case R.id.lnRotate:
            case R.id.lnFlipHor:
            case R.id.lnFlipVer:
                applyTransform(v.getId());
                break;
            // Text effect
            case R.id.lnTextEffect:
                // The icons are reset only when no text filter is chosen, so an icon already
                // highlighted stays highlighted when the sheet is reopened.
                if (textEffect == NONE) {
                    // Reset text button icons
                    resetTextButtonImages();
                }
                resetButtonBackgrounds();
                textEffectButton.setBackgroundColor(colorDarkGray);
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_EFFECT_TEXT");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                // Only switches the bottom sheet. Nothing is rendered until a text button is
                // pressed.
                presetsSheet.setVisibility(View.GONE);
                textSheet.setVisibility(View.VISIBLE);
                break;

            // Effect color
            case R.id.lnColor:
                updateSeekBarTint(COLOR);
                resetButtonBackgrounds();
                colorButton.setBackgroundColor(colorDarkGray);
                Bundle params1 = new Bundle();
                params1.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_EFFECT_COLOR");
                params1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params1);
                // setProgress is called from code here, so onProgressChanged receives fromUser
                // false and stores or renders nothing.
                maskSeekBar.setVisibility(View.GONE);
                seekBar.setProgress(colorValue);
                presetsSheet.setVisibility(View.VISIBLE);
                textSheet.setVisibility(View.GONE);

                if (currentEffect != COLOR || textEffect != NONE) {
                    currentEffect = COLOR;
                    textEffect = NONE;
                    // The processor's base bitmap replaces the provider's preview, so the preset
                    // is applied to the base image and not to an earlier filtered or text result.
                    colorProvider.setPreview(ScanItAllApplication.getImageProcessor().getBitmap());
                    applyEffect(currentEffect);
                }
                break;

            // Effect color 2
            case R.id.lnColor2:
                updateSeekBarTint(COLOR2);
                resetButtonBackgrounds();
                color2Button.setBackgroundColor(colorDarkGray);
                Bundle params2 = new Bundle();
                params2.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_EFFECT_COLOR");
                params2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params2);
                maskSeekBar.setVisibility(View.VISIBLE);
                seekBar.setProgress(color2Value);
                maskSeekBar.setProgress(maskValue);
                presetsSheet.setVisibility(View.VISIBLE);
                textSheet.setVisibility(View.GONE);

                // COLOR2 needs the mask preview rebuilt from the base bitmap before rendering, so
                // that work runs in the background before applyEffect.
                if (currentEffect != COLOR2 || textEffect != NONE) {
                    currentEffect = COLOR2;
                    textEffect = NONE;
                    new AsyncTask<Void, Void, Boolean>() {

                        protected Boolean applyColor2(Void ... data) {
                            try {
                                // Set current image to color provider
                                // to update Color2 preview layer
                                colorProvider.setPreview(ScanItAllApplication.getImageProcessor().getBitmap());
                                /**
                                 * Update color 2 preview with the mask value
                                 */
                                ((OpenCvFilter) colorProvider).updateBwPreview(maskValue);
                            } catch (ClassCastException e) {
                                // A provider that is not an OpenCvFilter cannot build the mask
                                // preview. In that case the effect is skipped and every dialog is
                                // closed.
                                return false;
                            }
                            return true;
                        }

                        protected void onColor2Done(Boolean result) {
                            super.onPostExecute(result);
                            if (result) {
                                // EffectTask opens its own dialog and closes all dialogs when
                                // done, which also closes the one this task opened.
                                applyEffect(currentEffect);
                            } else {
                                progressHelper.dismissAll();
                            }
                        }

                        @Override
                        protected Boolean doInBackground(Void ... params) {
                            return applyColor2(params);
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            onColor2Done(result);
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressHelper.show(this.hashCode());
                        }
                    }.execute();
                }
                break;

            // Effect gray
            case R.id.lnGray:
                updateSeekBarTint(GRAY);
                resetButtonBackgrounds();
                grayButton.setBackgroundColor(colorDarkGray);
                Bundle params3 = new Bundle();
                params3.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_EFFECT_GRAY");
                params3.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params3);
                maskSeekBar.setVisibility(View.GONE);
                seekBar.setProgress(grayValue);
                presetsSheet.setVisibility(View.VISIBLE);
                textSheet.setVisibility(View.GONE);

                if (currentEffect != GRAY || textEffect != NONE) {
                    currentEffect = GRAY;
                    textEffect = NONE;
                    grayProvider.setPreview(ScanItAllApplication.getImageProcessor().getBitmap());
                    applyEffect(currentEffect);
                }
                break;

            // Effect black and white
            case R.id.lnBW:
                updateSeekBarTint(BW);
                resetButtonBackgrounds();
                bwButton.setBackgroundColor(colorDarkGray);
                Bundle params4 = new Bundle();
                params4.putString(FirebaseAnalytics.Param.ITEM_ID, "ITEM_ID_EFFECT_BW");
                params4.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params4);
                maskSeekBar.setVisibility(View.GONE);
                seekBar.setProgress(bwValue);
                presetsSheet.setVisibility(View.VISIBLE);
                textSheet.setVisibility(View.GONE);

                // Same pattern as the other presets: change the stored mode, give the provider the
                // base bitmap, then render.
                if (currentEffect != BW || textEffect != NONE) {
                    currentEffect = BW;
                    textEffect = NONE;
                    // Change preview layer to the current working bitmap
                    bwProvider.setPreview(ScanItAllApplication.getImageProcessor().getBitmap());
                    // Apply effect with preset current
                    applyEffect(currentEffect);
                }
                break;

            case R.id.lnDone:
                // Passes the activity to the export task, which saves the result and leaves this
                // screen.
                new ExportTask(this).execute();
                break;

            // Text effect button
            case R.id.textBut1:
                // Text buttons work like radio buttons: all icons are reset, then only the chosen
                // one is highlighted. These renders have no single-flight guard.
                resetTextButtonImages();
                textEffect = TEXT1;
                textIcon1.setImageResource(R.drawable.btn_effect_a_1_pressed_red);
                new TextEffectTask().execute(TEXT1);
                break;

            case R.id.textBut2:
                resetTextButtonImages();
                textEffect = TEXT2;
                textIcon2.setImageResource(R.drawable.btn_effect_a_2_pressed_red);
                new TextEffectTask().execute(TEXT2);
                break;

            case R.id.textBut3:
                resetTextButtonImages();
                textEffect = TEXT3;
                textIcon3.setImageResource(R.drawable.btn_effect_a_3_pressed_red);
                new TextEffectTask().execute(TEXT3);
                break;

            case R.id.textBut4:
                resetTextButtonImages();
                textEffect = TEXT4;
                textIcon4.setImageResource(R.drawable.btn_effect_a_4_pressed_red);
                new TextEffectTask().execute(TEXT4);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect);

        // By passing URI
        DebugLog.log("Passing Uri: " + getIntent().getStringExtra("picture_uri"));

        context = this;
        progressHelper = new ProgressDialogHelper(this);
        // A locked dialog covers the screen until the first automatic render finishes.
        progressHelper.showLocked();
        progressHelper.setMessage(this, getString(R.string.applying_effect));
        backButton = (LinearLayout) findViewById(R.id.lnBackButton);
        rotateButton = (LinearLayout) findViewById(R.id.lnRotate);
        flipHorButton = (LinearLayout) findViewById(R.id.lnFlipHor);
        flipVerButton = (LinearLayout) findViewById(R.id.lnFlipVer);
        doneButton = (LinearLayout) findViewById(R.id.lnDone);
        topMenu = (LinearLayout) findViewById(R.id.topLayoutMenu);
        buttonContainer = (LinearLayout) findViewById(R.id.butContainerLayout);
        textEffectButton = (LinearLayout) findViewById(R.id.lnTextEffect);
        colorButton = (LinearLayout) findViewById(R.id.lnColor);
        color2Button = (LinearLayout) findViewById(R.id.lnColor2);
        grayButton = (LinearLayout) findViewById(R.id.lnGray);
        bwButton = (LinearLayout) findViewById(R.id.lnBW);
        textButton1 = (LinearLayout) findViewById(R.id.textBut1);
        textButton2 = (LinearLayout) findViewById(R.id.textBut2);
        textButton3 = (LinearLayout) findViewById(R.id.textBut3);
        textButton4 = (LinearLayout) findViewById(R.id.textBut4);
        textIcon1 = (ImageView) findViewById(R.id.ivText1);
        textIcon2 = (ImageView) findViewById(R.id.ivText2);
        textIcon3 = (ImageView) findViewById(R.id.ivText3);
        textIcon4 = (ImageView) findViewById(R.id.ivText4);
        textEffectLayout = (LinearLayout) findViewById(R.id.text_effect_layout);
        imageView = (SubsamplingScaleImageView) findViewById(R.id.imgshow);

        // Limit ImageView zoom to 1.3x
        imageView.setMaxScale(1.3f);

        seekBar = (SeekBar) findViewById(R.id.effectSeekBar);
        maskSeekBar = (SeekBar) findViewById(R.id.effectSeekBar2);

        // Set seek bar listener
        seekBar.setOnSeekBarChangeListener(this);
        maskSeekBar.setOnSeekBarChangeListener(color2SeekListener);

        // Effect variable default setting
        colorValue = 50;
        color2Value = 50;
        maskValue = 50;
        grayValue = 50;
        bwValue = 50;

        backButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        flipHorButton.setOnClickListener(this);
        flipVerButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        textEffectButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        color2Button.setOnClickListener(this);
        grayButton.setOnClickListener(this);
        bwButton.setOnClickListener(this);
        textButton1.setOnClickListener(this);
        textButton2.setOnClickListener(this);
        textButton3.setOnClickListener(this);
        textButton4.setOnClickListener(this);

        // Init effect provider
        colorProvider = new OpenCvFilter();
        grayProvider = new OpenCvFilter();
        bwProvider = new OpenCvFilter();
        spareProvider = new OpenCvFilter();

        // Set provider thread count
        colorProvider.setThreadCount(ScanItAllApplication.getThreadCount());
        grayProvider.setThreadCount(ScanItAllApplication.getThreadCount());
        bwProvider.setThreadCount(ScanItAllApplication.getThreadCount());
        spareProvider.setThreadCount(ScanItAllApplication.getThreadCount());

        textSheet = (RelativeLayout) findViewById(R.id.bottom_sheet_text);
        presetsSheet = (RelativeLayout) findViewById(R.id.bottom_sheet_presets);

        Intent intent = getIntent();
        ImageProcessor processor = ScanItAllApplication.getImageProcessor();
        // A negative action marks a fresh session, so the intent's action is copied onto the
        // shared processor. When the screen is re-entered, for example after returning from crop,
        // the stored value wins over the intent. ExportTask resets it to -1.
        if (processor.action < 0) {
            action = intent.getIntExtra("KEY_ACTION", 2);
            processor.action = action;
        } else {
            action = processor.action;
        }
        try {

            // Read with a default of 1.
            actionFrom = intent.getIntExtra("KEY_ACTION_NEW_FROM", 1);


            // documentId and pageId on the shared processor follow the same rule as action:
            // the intent is read only while they are null. They are cleared again after export.
            if (processor.documentId == null) {
                String documentId = intent.getStringExtra("KEY_DOCUMENT_ID");
                if (documentId != null && documentId.length() > 0) {
                    document = StorageManager.getInstance().getRootItem().findChildByName(documentId);
                    processor.documentId = documentId;
                }
            } else {
                document = StorageManager.getInstance().getRootItem().findChildByName(processor.documentId);
            }

            if (processor.pageId == null) {
                String pageId = intent.getStringExtra("KEY_PAGE_ID");
                if (pageId != null && pageId.length() > 0) {
                    // A page id is resolved inside the document found above. If no document was
                    // found, the exception is caught below.
                    page = document.findChildByName(pageId);
                    processor.pageId = pageId;
                }
            } else {
                page = document.findChildByName(processor.pageId);
            }

        } catch (Exception e) {
            // Any lookup failure is printed and the screen is finished.
            e.printStackTrace();
            finish();
        }

        // initDebug succeeds when the library is bundled with the app. The callback is then called
        // directly with SUCCESS. Otherwise the manager loads the library and calls it later.
        if (!OpenCVLoader.initDebug()) {
            DebugLog.log("Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("3.0.0", this, loaderCallback);
        } else {
            DebugLog.log("OpenCV library found inside package. Using it!");
            loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Black is the normal button background, and dark gray marks the selected preset and the
        // slider panel when it is idle.
        colorBlack = ContextCompat.getColor(context, R.color.colorBlack);
        colorDarkGray = ContextCompat.getColor(context, R.color.colorDarkGray80);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        DebugLog.log("Effect value: " + progress);
        // Progress is stored per preset. Any mode other than COLOR, COLOR2 or GRAY, including NONE
        // and the text modes, writes into bwValue.
        // The preset buttons show the new preset's value before switching currentEffect.
        if (!fromUser) return;
        if (currentEffect == COLOR) {
            colorValue = progress;
        } else if (currentEffect == COLOR2) {
            color2Value = progress;
        } else if (currentEffect == GRAY) {
            grayValue = progress;
        } else {
            bwValue = progress;
        }

        // Only one value render runs at a time, and it uses the progress it was started with.
        // Positions reached meanwhile are stored but not rendered until onStopTrackingTouch.
        if (valueTask == null) {
            valueTask = new EffectValueTask();
            valueTask.execute(progress);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate is skipped because onCreate already started OpenCV.
        if (resumed) {
            if (!OpenCVLoader.initDebug()) {
                DebugLog.log("Internal OpenCV library not found. Using OpenCV Manager for initialization");
                OpenCVLoader.initAsync("3.0.0", this, resumeLoaderCallback);
            } else {
                DebugLog.log("OpenCV library found inside package. Using it!");
                resumeLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        topMenu.setVisibility(View.INVISIBLE);
        buttonContainer.setVisibility(View.INVISIBLE);
        // The mask slider is visible only for COLOR2, so it is hidden only in that mode.
        if (currentEffect == COLOR2 && maskSeekBar != null) {
            maskSeekBar.setVisibility(View.INVISIBLE);
        }
        if (textEffectLayout != null) {
            textEffectLayout.setBackgroundColor(colorBlack);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        /**
         * Show toolbar after progress changed
         */
        topMenu.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);
        // Restores the menus hidden in onStartTrackingTouch.
        imageView.setVisibility(View.VISIBLE);

        if (currentEffect == COLOR2 && maskSeekBar != null) {
            maskSeekBar.setVisibility(View.VISIBLE);
        }
        if (textEffectLayout != null) {
            textEffectLayout.setBackgroundColor(colorDarkGray);
        }

        // A full pass with the stored preset value renders the final slider position that a
        // running value task may have skipped. Unlike the slider preview, it also saves the effect
        // and sets the processor's color mode.
        applyEffect(currentEffect);
    }

    /**
     * Applies a text filter to the bitmap on screen, using the provider of the active preset.
     */
    private class TextEffectTask extends AsyncTask<FilterMode, Void, Bitmap> {
        int w;
        int h;

        protected Bitmap applyText(FilterMode ... data) {
            DebugLog.log("Applying effect: " + data[0].toString());
            FilterMode mode = data[0];
            // Prepare image processor for task
            ScanItAllApplication.getImageProcessor().setOutputMode(mode);

            EffectProvider provider = currentProvider();
            Bitmap result = null;
            if (provider != null) {
                // When nothing has been rendered yet, the provider keeps the preview it already
                // has.
                if (currentBitmap != null) {
                    provider.setPreview(currentBitmap);
                }
                // Text filters take no tuning value, so the parameter bundle is null.
                result = provider.applyFilter(data[0], null);
            }
            return result;
        }

        protected void onTextDone(Bitmap result) {
            // This runs only when no text filter is active and a preset other than COLOR2 is
            // chosen.
            if (textEffect == NONE &&
                    (currentEffect == COLOR || currentEffect == GRAY || currentEffect == BW)) {
                presetsSheet.setVisibility(View.VISIBLE);
            }
            if (result == null) {
                progressHelper.dismissAll();
            } else {
                currentBitmap = result;
                imageView.setImage(ImageSource.bitmap(result));
                // Also clears the effect guard, so a preset render can start right after a text
                // render.
                effectTask = null;
                progressHelper.dismissAll();
            }
        }

        @Override
        protected Bitmap doInBackground(FilterMode ... data) {
            return applyText(data);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onTextDone(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressHelper.show(this.hashCode());
            /**
             * Save ImageView size
             */
            w = imageView.getWidth();
            h = imageView.getHeight();
        }
    }

    /**
     * Full render of a preset. It persists the mode, updates the processor's color mode and
     * returns the filtered bitmap.
     */
    private class EffectTask extends AsyncTask<FilterMode, Void, Bitmap> {
        int w;
        int h;

        protected Bitmap doEffect(FilterMode ... data) {
            DebugLog.log("Applying effect: " + data[0].toString());

            FilterMode mode = data[0];

            // Get current global Image Processor
            ImageProcessor processor = ScanItAllApplication.getImageProcessor();

            // Current sub effect value
            int value = colorValue;
            if (mode == COLOR2) {
                value = color2Value;
            } else if (mode == GRAY) {
                value = grayValue;
            } else if (mode == BW) {
                value = bwValue;
            }

            // Save last effect
            saveLastEffect(mode);

            // Set active color mode
            processor.setColorMode(mode, value);

            Bundle params = new Bundle();
            params.putInt("ARG_EFFECT_VALUE", value);

            // The provider comes from currentEffect, not from mode. Every caller passes
            // currentEffect, so the two agree.
            EffectProvider provider = currentProvider();
            Bitmap result = null;
            if (provider != null) {
                result = provider.applyFilter(data[0], params);
            }
            return result;
        }

        protected void onEffectDone(Bitmap result) {
            // The guard is cleared before the result is checked, so a failed render does not block
            // later ones.
            effectTask = null;
            if (result == null) {
                progressHelper.dismissAll();
            } else {
                currentBitmap = result;
                imageView.setImage(ImageSource.bitmap(result));
                // Reopens the presets sheet only when no text filter is active and the preset is
                // one that shows it.
                if (textEffect == NONE &&
                        (currentEffect == COLOR || currentEffect == GRAY || currentEffect == BW)) {
                    presetsSheet.setVisibility(View.VISIBLE);
                }
                progressHelper.dismissAll();
            }
        }

        @Override
        protected Bitmap doInBackground(FilterMode ... data) {
            return doEffect(data);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onEffectDone(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressHelper.show(this.hashCode());
            /**
             * Save ImageView size
             */
            w = imageView.getWidth();
            h = imageView.getHeight();
            // The message is set after show, so it applies to this task's dialog.
            progressHelper.setMessage(getString(R.string.applying_effect));
        }
    }

    /**
     * Renders COLOR2 with a new mask value while keeping the current color2Value as the effect
     * value.
     */
    private class MaskUpdateTask extends AsyncTask<Integer, Void, Bitmap> {
        int w;
        int h;
        int mask;

        protected Bitmap applyMask(Integer ... data) {
            Bitmap result = null;
            Bundle params = new Bundle();
            params.putInt("ARG_EFFECT_VALUE", color2Value);
            DebugLog.log("UpdateMaskTask with mask value  = " + data[0] + ", effect value = " + color2Value);
            // The mask value this task renders is recorded so onMaskDone can tell whether the
            // slider moved in the meantime.
            mask = data[0];
            EffectProvider provider = currentProvider();
            if (provider != null) {
                try {
                    ((OpenCvFilter) provider).updateBwPreview(data[0]);
                    result = provider.applyFilter(currentEffect, params);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        protected void onMaskDone(Bitmap result) {
            if (result != null) {
                currentBitmap = result;
                imageView.setImage(ImageSource.bitmap(result));
                maskTask = null;
                // Chains to the latest position. Example: a task for 55 is running while the drag
                // reaches 80. When it finishes, maskValue 80 differs from 55, so a task for 80
                // starts. If the slider ended at 55, no new task starts.
                if (maskValue != mask) {
                    maskTask = new MaskUpdateTask();
                    maskTask.execute(maskValue);
                }
            }
        }

        @Override
        protected Bitmap doInBackground(Integer ... data) {
            return applyMask(data);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onMaskDone(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            /**
             * Save ImageView size
             */
            w = imageView.getWidth();
            h = imageView.getHeight();
        }
    }

    /**
     * Fast slider preview. It renders the given value with the current provider and does not save
     * the effect or change the processor's color mode.
     */
    private class EffectValueTask extends AsyncTask<Integer, Void, Bitmap> {
        int w;
        int h;

        protected Bitmap computeEffect(Integer ... data) {

            Bitmap result = null;
            Bundle params = new Bundle();
            // Uses the progress value it was started with, not the stored preset field, which may
            // have changed during the render.
            params.putInt("ARG_EFFECT_VALUE", data[0]);

            EffectProvider provider = currentProvider();
            if (provider != null) {
                result = provider.applyFilter(currentEffect, params);
            } else {
                DebugLog.log("Effect provider is null");
            }
            return result;
        }

        protected void onValueDone(Bitmap result) {
            // Cleared whether or not rendering succeeded, so the next slider change can start a
            // new task.
            valueTask = null;
            if (result != null) {
                currentBitmap = result;
                imageView.setImage(ImageSource.bitmap(result));
            }
        }

        @Override
        protected Bitmap doInBackground(Integer ... data) {
            return computeEffect(data);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onValueDone(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            /**
             * Save ImageView size
             */
            w = imageView.getWidth();
            h = imageView.getHeight();
        }
    }

    /**
     * Saves the filtered image through the storage model according to action, then opens the page
     * list.
     */
    private class ExportTask extends AsyncTask<Void, Void, Void> {

        Activity activity;
        boolean failed;

        ExportTask(Activity activity) {
            this.activity = activity;
        }

        protected Void exportImage(Void ... data) {
            ImageProcessor processor = ScanItAllApplication.getImageProcessor();
            Bitmap exportable = null;
            EffectProvider provider = currentProvider();
            if (provider != null) {
                // Export the image with the current provider
                DebugLog.log("Export final image");
                // The processor exports through the active provider. With no preset active, or if
                // this returns null, the processor's base bitmap is used.
                exportable = processor.exportProcessed(provider);
            }
            if (exportable == null) {
                // Fall back to the original image
                DebugLog.log("Final image is null, get original image instead");
                exportable = processor.getBitmap();
            }
            // If both bitmaps are null, nothing is written, failed stays false and the task still
            // completes normally.
            if (exportable != null) {
                /**
                 * Convert crop points
                 */
                ArrayList<FileConfig.Vec2D> vectors = new ArrayList<>();
                for (Point point : processor.getCropPoints()) {
                    // Crop points are truncated to ints. Example: a corner at (12.7, 3.2) is
                    // stored as (12, 3).
                    vectors.add(new FileConfig.Vec2D((int) point.x, (int) point.y));
                }
                FileConfig cfg = new FileConfig();
                cfg.cropPoints = vectors;
                cfg.rotate = processor.getRotation();
                cfg.flip = processor.getFlipMode();
                // action 1 adds a page to the existing document, 2 creates a new document and adds
                // the page to it, and 3 overwrites the thumbnail and config of the page being
                // edited. A null document or page or a failed write in these paths is caught and
                // logged, and the task then stops here so the edit stays for another try.
                switch (action) {
                    case 1:
                        try {
                            page = document.addChild(BaseFile.PAGE_TYPE, exportable, null, cfg);
                        } catch (IOException | NullPointerException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                        break;

                    case 2:
                        try {
                            document = StorageManager.getInstance().getRootItem().addChild(BaseFile.DOC_TYPE, null, null, null);
                            page = document.addChild(BaseFile.PAGE_TYPE, exportable, null, cfg);
                        } catch (IOException | NullPointerException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                        break;

                    case 3:
                        try {
                            page.saveThumbnail(exportable);
                            page.saveConfig(cfg);
                        } catch (IOException | NullPointerException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                        break;
                }
                if (failed) {
                    return null;
                }

                // Only after a successful write is the shared processor's session state cleared,
                // so the next time this screen opens it reads action, document and page from the
                // intent.
                processor.action = -1;
                processor.documentId = null;
                processor.pageId = null;

                /**
                 * Release the image processor and the effect providers
                 */
                releaseProviders();
            }
            return null;
        }

        protected void onExportDone(Void result) {
            super.onPostExecute(result);

            // Closes only this task's saving dialog.
            progressHelper.dismiss(this.hashCode());
            // A failed save keeps this screen, so Done can be pressed again.
            if (failed) {
                Toast.makeText(EffectActivity.this, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                return;
            }

            // When a page was created or edited, the page list opens on its document, with that
            // page's id as the one new entry. CLEAR_TOP brings an existing page list instance
            // forward instead of stacking a new one.
            if (page != null) {
                ArrayList<String> ids = new ArrayList<>();
                ids.add(page.getFileName());

                Intent intent = new Intent(EffectActivity.this, PageListActivity.class);
                intent.putExtra("INTENT_KEY_DOCUMENT_ID", document.getFileName());
                intent.putStringArrayListExtra("INTENT_KEY_ADD_NEW_PAGE_ID_LIST", ids);
                intent.putExtra("INTENT_KEY_START_ACTIVITY_FROM", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Finishes this screen after a successful export, whether or not the page list was
            // opened.
            EffectActivity.this.finish();
        }

        @Override
        protected Void doInBackground(Void ... params) {
            return exportImage(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onExportDone(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressHelper.show(this.hashCode());
            progressHelper.setMessage(getString(R.string.saving));
        }
    }

    /**
     * First render after OpenCV loads. It scales the processor bitmap to the view, then applies
     * the preset chosen by resolveAutoEffect.
     */
    private class AutoEffectTask extends AsyncTask<Void, Void, Bitmap> {

        int w;
        int h;

        protected Bitmap autoApply(Void ... params) {

            progressHelper.setMessage(EffectActivity.this, getString(R.string.applying_effect));
            // Takes the slider value of the resolved preset, falling back to colorValue. On the
            // first run every value is the default of 50.
            int actualValue = colorValue;

            if (currentEffect == COLOR2) {
                actualValue = color2Value;
            } else if (currentEffect == GRAY) {
                actualValue = grayValue;
            } else if (currentEffect == BW) {
                actualValue = bwValue;
            }

            Bitmap result = null;
            ImageProcessor processor = ScanItAllApplication.getImageProcessor();
            Bitmap bitmap = processor.getBitmap();
            if (bitmap == null) {
                return null;
            }
            // Scale bitmap to fit ImageView
            processor.setBitmap(BitmapUtils.scaleBitmap(bitmap, (int) (w * 1.3f), (int) (h * 1.3f)));

            Bundle effectParams = new Bundle();
            effectParams.putInt("ARG_EFFECT_VALUE", actualValue);

            processor.setColorMode(currentEffect, actualValue);

            EffectProvider provider = currentProvider();
            if (provider != null) {
                provider.setPreview(processor.getBitmap());
                // COLOR2 needs its mask preview built from the scaled bitmap before it renders, as
                // the COLOR2 button does.
                if (currentEffect == COLOR2) {
                    try {
                        /**
                         * Update color 2 preview with the mask value
                         */
                        ((OpenCvFilter) provider).updateBwPreview(maskValue);
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
                result = provider.applyFilter(currentEffect, effectParams);
            }

            return result;
        }

        protected void onAutoDone(Bitmap result) {
            if (result == null) {
                progressHelper.dismissAll();
            } else {
                currentBitmap = result;
                imageView.setImage(ImageSource.bitmap(result));
                // Highlights the auto-selected preset and tints the sliders for it. The mask
                // slider is shown only for COLOR2.
                updateSeekBarTint(currentEffect);
                switch (currentEffect) {
                    case COLOR:
                        colorButton.setBackgroundColor(colorDarkGray);
                        break;
                    case COLOR2:
                        maskSeekBar.setVisibility(View.VISIBLE);
                        color2Button.setBackgroundColor(colorDarkGray);
                        break;
                    case GRAY:
                        grayButton.setBackgroundColor(colorDarkGray);
                        break;
                    case BW:
                        bwButton.setBackgroundColor(colorDarkGray);
                        break;
                }
                // Closes the locked dialog opened in onCreate and again in onPreExecute.
                progressHelper.dismissAll();
            }
        }

        @Override
        protected Bitmap doInBackground(Void ... params) {
            return autoApply(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onAutoDone(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DebugLog.log("Show auto dialog: " + this.hashCode());
            progressHelper.showLocked();
            /**
             * Resolve auto setting
             */
            currentEffect = resolveAutoEffect(context);
            // The view size is read here. loaderCallback starts this task through the view's post,
            // so layout has already run.
            w = imageView.getWidth();
            h = imageView.getHeight();
        }
    }
}

/*
 * Shows a save dialog for exporting a list of scan items as PDF or images, at a chosen quality
 * level, into one of several folders, along with an estimated output size. show stores the items,
 * restores the last choices from preferences and opens the dialog. Restoring the quality starts a
 * background size estimate, and each level's result is cached until the next show. Picking the
 * last folder entry launches a folder picker, whose answer comes back through the result
 * dispatcher listener. Pressing save writes the choices back to preferences and then runs an
 * export task; its result either opens the success dialog or asks the dispatcher for an error
 * toast.
 */
package com.alvalio.scanitallpro.control.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.logging.DebugLog;
import com.alvalio.scanitallpro.control.logging.PrefsHelper;
import com.alvalio.scanitallpro.model.ScanItem;
import com.alvalio.scanitallpro.model.StorageManager;
import com.nononsenseapps.filepicker.FilePickerActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for both dialog buttons; one instance owns the single dialog built in
 * the constructor and reuses it across show calls.
 */
public class SaveAsDialog implements DialogInterface.OnClickListener {
	
	private Context context;
	private Handler handler;
	private ArrayList<ScanItem> documents;
	private ResultDispatcher dispatcher;
	private ResultDispatcher.ResultListener resultListener;
	private SaveSuccessDialog successDialog;
	/**
	 * The most recent estimate task; a new one cancels this before replacing it, and dismissing
	 * the dialog cancels it.
	 */
	private EstimateSizeTask sizeTask = null;
	/**
	 * Estimated byte totals indexed by seek bar level; -1 marks a level not yet computed, and any
	 * value of zero or less counts as a miss. There are ten slots, so levels must stay below 10.
	 */
	private long[] sizesCache = new long[10];
	
	private AlertDialog dialog;
	/**
	 * 0 means PDF, and any other value means images.
	 */
	private int saveType;
	private TextView qualityText;
	private SeekBar qualitySeekBar;
	private View pdfButton;
	private View imageButton;
	private ImageView pdfIcon;
	private ImageView imageIcon;
	private TextView pdfText;
	private TextView imageText;
	private Spinner saveLocationSpinner;
	private IconSpinnerAdapter folderAdapter;
	private ProgressBar sizeProgress;
	private TextView sizeValue;
	private FirebaseAnalytics analytics;
	
	/**
	 * Five fixed entries: 0 is the custom folder whose title is its path, 1 documents, 2 download,
	 * 3 gallery, and 4 is the entry that opens the folder picker.
	 */
	private List<SpinnerItem> folderItems;
	/**
	 * Last real folder position chosen, used to undo the spinner move when the picker returns
	 * nothing.
	 */
	private int selectedFolderIndex;
	
	
	public SaveAsDialog(Context context, Handler handler, ResultDispatcher dispatcher) {
		for (int i = 0; i < sizesCache.length; ++i) {
			sizesCache[i] = -1;
		}
		
		this.context = context;
		this.handler = handler;
		this.dispatcher = dispatcher;
		successDialog = new SaveSuccessDialog(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_save_as, null, false);
		
		// Registered only while the folder picker is open, and it unregisters itself on code 71,
		// so each picker result reaches this dialog once.
		resultListener = new ResultDispatcher.ResultListener() {
			@Override
			public int getId() {
				return 70;
			}
			@Override
			public void onResult(int resultCode, Bundle data) {
				switch(resultCode) {
				case 71:
					dispatcher.removeListener(resultListener);
					String customDir = data.getString("ACTION_ON_ACTIVITY_RESULT_FILE_PICKER_FILE_PATH_KEY");
					// A missing or empty path means no folder was chosen, so the spinner moves
					// back from the picker entry to the earlier selection.
					if (customDir == null || customDir.length() <= 0) {
						saveLocationSpinner.setSelection(selectedFolderIndex);
					}
					else {
						// The chosen path replaces the custom entry's title, which later serves
						// both as the save directory and as the picker's start path.
						folderItems.get(0).title = customDir;
						folderAdapter.notifyDataSetChanged();
						saveLocationSpinner.setSelection(0);
					}
					break;
				}
			}
		};
		
		
		pdfButton = view.findViewById(R.id.btSaveTypePdf);
		imageButton = view.findViewById(R.id.btSaveTypeImage);
		pdfIcon = (ImageView) view.findViewById(R.id.btSaveTypePdfIcon);
		imageIcon = (ImageView) view.findViewById(R.id.btSaveTypeImageIcon);
		pdfText = (TextView) view.findViewById(R.id.btSaveTypePdfText);
		imageText = (TextView) view.findViewById(R.id.btSaveTypeImageText);
		
		pdfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTypeSelection(0);
			}
		});
		
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateTypeSelection(1);
			}
		});
		
		
		qualityText = (TextView)view.findViewById(R.id.tvQuality);
		qualitySeekBar = (SeekBar)view.findViewById(R.id.sbQuality);
		saveLocationSpinner = (Spinner)view.findViewById(R.id.spSaveTo);
		sizeProgress = (ProgressBar) view.findViewById(R.id.pbEstimatedSize);
		sizeValue = (TextView) view.findViewById(R.id.tvEstimatedSizeValue);
		
		qualitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Estimating only when the thumb is released avoids starting a new background task
				// for every step of a drag.
				updateEstimatedSize(qualitySeekBar.getProgress());
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Levels are shown one-based, so progress 0 reads as 1.
				qualityText.setText(String.valueOf(progress + 1));
			}
		});
		
		
		folderItems = new ArrayList<SpinnerItem>();
		// The title starts empty here; restoreState fills it with the saved custom folder before
		// the dialog shows.
		folderItems.add(new SpinnerItem("", R.drawable.ic_folder_24dp));
		folderItems.add(new SpinnerItem(context.getString(R.string.documents), R.drawable.ic_folder_documents));
		folderItems.add(new SpinnerItem(context.getString(R.string.download), R.drawable.ic_folder_download));
		folderItems.add(new SpinnerItem(context.getString(R.string.gallery), R.drawable.ic_folder_image));
		folderItems.add(new SpinnerItem(context.getString(R.string.choose_other_folder), 0));
		folderAdapter = new IconSpinnerAdapter(context, folderItems);
		saveLocationSpinner.setAdapter(folderAdapter);
		saveLocationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The last entry is an action, not a location, so selectedFolderIndex is left
				// unchanged and can be restored if the picker is cancelled.
				if (position == folderItems.size() - 1) {
					dispatcher.addListener(resultListener);
					Intent i = new Intent(view.getContext(), FilePickerActivity.class);
					
					i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
					i.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
					i.putExtra("nononsense.intent.MODE", 1);
					i.putExtra("nononsense.intent.START_PATH", folderItems.get(0).title);
					((Activity) SaveAsDialog.this.context).startActivityForResult(i, 111);
				}
				else {
					selectedFolderIndex = position;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		builder.setTitle(R.string.save_as);
		builder.setPositiveButton(R.string.save, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		dialog = builder.create();
		// Any way of closing the dialog, whether save, cancel or hide, stops a running size
		// estimate.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (sizeTask != null) {
					DebugLog.log("mAlertDialog:  onCancel: cancelTask");
					sizeTask.cancelEstimate();
				}
			}
		});
		analytics = FirebaseAnalytics.getInstance(context);
	}
	
	/**
	 * Restyles the two type buttons so the chosen one takes its own color and the other turns
	 * light gray; type 0 is PDF, and anything else is image.
	 */
	private void updateTypeSelection(int type) {
		saveType = type;
		if (saveType == 0) {
			pdfButton.setBackgroundResource(R.drawable.custom_button_background_pdf);
			pdfIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPdf));
			pdfText.setTextColor(ContextCompat.getColor(context, R.color.colorPdf));
			
			imageButton.setBackgroundResource(R.drawable.custom_button_selection_background_unselected);
			imageIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorGrayLight));
			imageText.setTextColor(ContextCompat.getColor(context, R.color.colorGrayLight));
		}
		else {
			pdfButton.setBackgroundResource(R.drawable.custom_button_selection_background_unselected);
			pdfIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorGrayLight));
			pdfText.setTextColor(ContextCompat.getColor(context, R.color.colorGrayLight));
			
			imageButton.setBackgroundResource(R.drawable.custom_button_background_image);
			imageIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorImage));
			imageText.setTextColor(ContextCompat.getColor(context, R.color.colorImage));
		}
	}
	
	private void logSelection(String itemId) {
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CONTENT_TYPE_ACTION");
		analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}
	
	/**
	 * Converts a byte count to a 1024-based unit with at most one decimal place.
	 */
	private static String formatSize(long bytes) {
		
		if (bytes <= 0) return "0";
	    final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
	    // The integer part of the base-1024 logarithm picks the unit; for example, 1536 gives
	    // about 1.06, so group 1, and 1536/1024 = 1.5 is shown as "1.5 kB".
	    int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Must run after documents is set, because it starts an estimate over them.
	 */
	private void restoreState() {
		saveType = PrefsHelper.getInt(context, "PREF_KEY_SAVE_AS_DIALOG_SAVED_TYPE", 0);
		updateTypeSelection(saveType);
		
		// Defaults to the highest level when nothing was saved.
		int quality = PrefsHelper.getInt(context, "PREF_KEY_SAVE_AS_DIALOG_SAVED_QUALITY", qualitySeekBar.getMax());
		qualitySeekBar.setProgress(quality);
		
		updateEstimatedSize(quality);
		
		// The saved custom folder wins; otherwise the output folder from the default settings is
		// used, and failing that the StorageManager directory.
		folderItems.get(0).title  = PrefsHelper.getString(context, "PREF_KEY_SAVE_AS_DIALOG_SAVED_TO_CUSTOM_FOLDER", android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("pref_output_folder", StorageManager.scanItDir));
		folderAdapter.notifyDataSetChanged();
		selectedFolderIndex = PrefsHelper.getInt(context, "PREF_KEY_SAVE_AS_DIALOG_SAVED_TO_ITEM_SELECTION", 0);
		saveLocationSpinner.setSelection(selectedFolderIndex);
	}
	
	/**
	 * Shows the cached size for this level at once, or else replaces any running estimate with a
	 * new one; the task's onPreExecute switches to the progress bar.
	 */
	private void updateEstimatedSize(int quality) {

		if (sizesCache[quality] > 0) {
			sizeValue.setVisibility(View.VISIBLE);
			sizeProgress.setVisibility(View.GONE);
			sizeValue.setText(formatSize(sizesCache[quality]));
		}
		else {
			if (sizeTask != null) {
				sizeTask.cancelEstimate();
			}
			sizeTask = new EstimateSizeTask();
			sizeTask.execute(quality);
		}
	}
	
	/**
	 * Stores the current choices under the same keys restoreState reads, so the next show reopens
	 * with them.
	 */
	private void saveState() {
		PrefsHelper.putInt(context, "PREF_KEY_SAVE_AS_DIALOG_SAVED_TYPE", saveType);
		PrefsHelper.putInt(context, "PREF_KEY_SAVE_AS_DIALOG_SAVED_QUALITY", qualitySeekBar.getProgress());
		PrefsHelper.putInt(context, "PREF_KEY_SAVE_AS_DIALOG_SAVED_TO_ITEM_SELECTION", saveLocationSpinner.getSelectedItemPosition());
		PrefsHelper.putString(context, "PREF_KEY_SAVE_AS_DIALOG_SAVED_TO_CUSTOM_FOLDER", folderItems.get(0).title);
	}
	
	/**
	 * Runs an export on a background thread; onPreExecute reads every UI value on the main thread
	 * before saveFiles runs, so the worker never touches views.
	 */
	private void startSave() {
		new AsyncTask<Void, Void, ArrayList<String>>() {
			int mode, quality;
			int location;
			String path;
			// Set when the task ends, so the delayed busy notice below is skipped for quick saves.
			boolean finished = false;
			
			protected ArrayList<String> saveFiles(Void... ignore) {
				ArrayList<String> files = new ArrayList<String>();
				
				try {
					// Only the first item's type is checked, read with get(0), so documents must
					// be non-empty and every item is handled by that one type. Type 2 exports each
					// item on its own, while type 3 passes all items to a single exportPdf call.
					if (mode == 0) {
						if (documents.get(0).getType() == 2) {
							for(ScanItem item:documents) {
								files.add(item.exportSelf(path, quality));
							}
						}
						else if (documents.get(0).getType() == 3) {
							if (documents.size() == 1) {
								// A single item's PDF is named after both its parent's label and
								// its own label; several items share only the parent's label.
								String filename = documents.get(0).getParent().getLabel() + "_" + documents.get(0).getLabel();
								files.add(ScanItem.exportPdf(path, filename, documents, quality));
							}
							else {
								files.add(ScanItem.exportPdf(path, documents.get(0).getParent().getLabel(), documents, quality));
							}
						}
					}
					else {
						// In image mode, exportTo and exportImages can each return several paths,
						// and all of them are collected.
						if (documents.get(0).getType() == 2) {
							for(ScanItem item:documents) {
								files.addAll(item.exportTo(path, quality));
							}
						}
						else if (documents.get(0).getType() == 3) {
							// Images are written into a subfolder named after the first item's
							// parent label.
							files.addAll(ScanItem.exportImages(path + File.separator + documents.get(0).getParent().getLabel(), documents, quality));
						}
						
						// Gallery saves are announced to the media system so the new images get
						// indexed. Before KitKat this is a media-mounted broadcast covering all
						// external storage; from KitKat on, only the written paths are scanned.
						if (location == 3) {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
								context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
							}
							else {
								String[] pathsArray = files.toArray(new String[files.size()]);
								MediaScannerConnection.scanFile(context, pathsArray, null, new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
										
									}
								});
							}
							
						}
					}
				}
				catch(IOException e) {
					// Any IOException discards all results, including files already written, and
					// the null makes finishSave report failure.
					e.printStackTrace();
					files = null;
				}
				
				return files;
			}
			protected void finishSave(ArrayList<String> result) {
				// Runs on the main thread, so if the save took under 500 ms the delayed runnable
				// sees this flag and stays silent.
				finished = true;
				// Dispatcher id 60 gets code 62 on every finish, whether or not the 61 notice went
				// out.
				dispatcher.setResultAndNotify(60, 62, null);
				// Null or an empty list counts as failure: dispatcher id 80 is sent a toast
				// message, and the dialog is left open.
				if (result == null || result.size() <= 0) {
					Bundle b = new Bundle();
					b.putInt("ACTION_ACTIVITY_SHOW_TOAST_RES_MESSAGE_KEY", R.string.something_went_wrong);
					dispatcher.setResultAndNotify(80, 1, b);
					
					return;
				}
				
				successDialog.showFiles(result);
				dialog.dismiss();
			}
			
			@Override
			protected ArrayList<String> doInBackground(Void... args) {
				return saveFiles();
			}
			@Override
			protected void onPostExecute(ArrayList<String> files) {
				finishSave(files);
			}
			@Override
			protected void onPreExecute() {
				// Code 61 goes out only if the save is still running after 500 ms.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!finished) {
							dispatcher.setResultAndNotify(60, 61, null);
						}
					}
				}, 500);
				
				mode = saveType;
				if (mode == 0) {
					logSelection("ITEM_ID_SAVE_AS_DIALOG_DOCUMENT_TYPE_PDF");
				}
				else if (mode == 1) {
					logSelection("ITEM_ID_SAVE_AS_DIALOG_DOCUMENT_TYPE_IMAGE");
				}
				
				// The seek bar level is turned into an export quality here, while the raw level is
				// still used for logging below.
				quality = ScanItem.qualityForLevel(qualitySeekBar.getProgress());
				
				switch(qualitySeekBar.getProgress()) {
					case 0:
						logSelection("ITEM_ID_SAVE_AS_DIALOG_QUALITY_0");
						break;
					case 1:
						logSelection("ITEM_ID_SAVE_AS_DIALOG_QUALITY_1");
						break;
					case 2:
						logSelection("ITEM_ID_SAVE_AS_DIALOG_QUALITY_2");
						break;
					case 3:
						logSelection("ITEM_ID_SAVE_AS_DIALOG_QUALITY_3");
						break;
					case 4:
						logSelection("ITEM_ID_SAVE_AS_DIALOG_QUALITY_4");
						break;
				}
				location = saveLocationSpinner.getSelectedItemPosition();
				
				File file = null;
				
				// Positions 1 to 3 map to public folders; 0 and any other position use the custom
				// entry's path.
				switch(location) {
					case 1://documents
						logSelection("ITEM_ID_SAVE_AS_DIALOG_SAVE_LOCATION_DOCUMENTS");
						// The public Documents directory is used from KitKat on; older versions
						// use a folder named by the localized documents string at the root of
						// external storage.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
						}
						else {
							file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.documents));
						}
    					
    					break;
					case 2://download
						logSelection("ITEM_ID_SAVE_AS_DIALOG_SAVE_LOCATION_DOWNLOAD");
						file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						break;
					case 3://gallery
						logSelection("ITEM_ID_SAVE_AS_DIALOG_SAVE_LOCATION_GALLERY");
						file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						break;
					default:
						if (folderItems.get(0).title.equals(StorageManager.scanItDir)) {
							logSelection("ITEM_ID_SAVE_AS_DIALOG_SAVE_LOCATION_DEFAULT");
						}
						else {
							logSelection("ITEM_ID_SAVE_AS_DIALOG_SAVE_LOCATION_USER_CUSTOM");
						}
						file = new File(folderItems.get(0).title);
						
						break;
				}
				
				// Falls back to the custom path if no directory was resolved.
				if (file == null) {
					file = new File(folderItems.get(0).title);
				}
				
				boolean created = false;
				
				// Errors from mkdirs are swallowed; created stays false and the custom path is
				// used instead. For example, if the Downloads folder cannot be made, files go to
				// the custom folder.
				if (!file.exists()) {
					try{
						created = file.mkdirs();
					}
					catch(Exception e) {}
				}
				else {
					created = true;
				}
				
				if (created) {
					path = file.getAbsolutePath();
				}
				else {
					path = folderItems.get(0).title;
				}
			}
		}.execute();
	}
	
	
    /**
     * Cancelling also dismisses the dialog, which stops any running size estimate.
     */
    public void hide() {
    	if (dialog.isShowing()) {
    		dialog.cancel();
    	}
    }
	/**
	 * Cached sizes belong to the previous items, so they are cleared before the new list is
	 * stored.
	 */
	public void show(ArrayList<ScanItem> items) {
		for (int i = 0; i < sizesCache.length; ++i) {
			sizesCache[i] = -1;
		}
		
		documents = items;
		restoreState();
		dialog.show();
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The settings are saved before the save starts.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			saveState();
			startSave();
		}
		else {
			dialog.cancel();
		}
	}

	/**
	 * Sums the estimated export size of all documents for one seek bar level off the main thread,
	 * and shows it if that level is still selected.
	 */
	private class EstimateSizeTask extends AsyncTask<Integer, Long, Integer> {
		// single cancel flag, checked here and also handed to calcSize
		private ArrayList<Boolean> cancelFlags;

		@Override
		protected Integer doInBackground(Integer... args) {
			return computeSize(args);
		}
		@Override
		protected void onPostExecute(Integer result) {
			showSize(result);
		}
		@Override
		protected void onPreExecute() {
			sizeValue.setVisibility(View.GONE);
			sizeProgress.setVisibility(View.VISIBLE);
			// Created in onPreExecute, which execute runs on the calling thread before returning,
			// so cancelEstimate works as soon as execute returns.
			cancelFlags = new ArrayList<Boolean>();
			cancelFlags.add(false);
		}
		
		
		protected Integer computeSize(Integer... args) {
			
			int quality = args[0];
			
			// With no documents nothing is cached, so showSize returns early and the progress bar
			// stays visible.
			if (documents == null || documents.size() == 0) {
				return quality;
			}
			
			int exportQuality = ScanItem.qualityForLevel(quality);
			long sum = 0;
			for(ScanItem doc:documents) {
				
				// Cancellation is checked between documents; the returned -1 never matches a seek
				// bar level, so showSize ignores it.
				if (cancelFlags.get(0)) {
					DebugLog.log("mAlertDialog:  cancelTask");
					return -1;
				}
				
				// A document whose size fails to compute is skipped, and the rest still count
				// toward the total.
				try {
					sum += doc.calcSize(exportQuality, cancelFlags);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The total is cached per level, so returning to this level while the same items are
			// shown reuses it without a new task.
			sizesCache[quality] = sum;
			
			return quality;
		}
		
		
		public void cancelEstimate() {
			cancelFlags.set(0, true);
		}

		protected void showSize(Integer quality) {
			if (qualitySeekBar == null) return;
			// Drops the result for a level the user has already moved away from.
			if (qualitySeekBar.getProgress() != quality.intValue()) return;
			if (sizesCache == null) return;
			if (quality < 0 || quality >= sizesCache.length) return;
			// A total of zero or less is not shown, which leaves the progress bar in place.
			if (sizesCache[quality] <= 0) return;
			if (sizeValue == null) return;
			if (sizeProgress == null) return;
			sizeValue.setText(formatSize(sizesCache[quality]));
			sizeValue.setVisibility(View.VISIBLE);
			sizeProgress.setVisibility(View.GONE);
		}
	}


}

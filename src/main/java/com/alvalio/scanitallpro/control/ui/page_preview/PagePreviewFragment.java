/*
 * One pager page: shows a single image file in a zoomable SubsamplingScaleImageView and passes
 * confirmed single taps to a listener. The creator calls setPageData before the view is created.
 * Only the path is written to the saved state, while the listener lives in a field alone.
 */
package com.alvalio.scanitallpro.control.ui.page_preview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.alvalio.scanitallpro.R;
import com.alvalio.scanitallpro.control.ui.dialog.OnItemClickListener;

public class PagePreviewFragment extends Fragment {
    private OnItemClickListener tapListener;
    private String imagePath;
    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_page_preview_view_pager_page, container, false);
        // The bundle path is used only when setPageData has not already supplied one.
        if (savedInstanceState != null && imagePath == null && savedInstanceState.containsKey("bundle_image_path")) {
            imagePath = savedInstanceState.getString("bundle_image_path");
        }
        // With no path, the inflated layout is returned without an image or touch handling.
        if (imagePath != null) {
            SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) rootView.findViewById(R.id.imageView);
            imageView.setImage(com.davemorrissey.labs.subscaleview.ImageSource.uri(imagePath));

            // onSingleTapConfirmed fires only after a second tap has been ruled out, so a double
            // tap does not toggle the bars.
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					if (tapListener != null) {
						// Passes a null view and position 0, which the activity's listener does
						// not read.
						tapListener.onItemClick(null, 0);
					}
					return true;
				}
			});

            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector's result is returned as whether this listener consumed the
                    // event.
                    return gestureDetector == null || gestureDetector.onTouchEvent(event);
                }
            });
        }

        return rootView;
    }

    public void setPageData(String path, OnItemClickListener tapListener) {
        imagePath = path;
        this.tapListener = tapListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The path is saved only while a view exists.
        if (getView() != null) {
            outState.putString("bundle_image_path", imagePath);
        }
    }
}

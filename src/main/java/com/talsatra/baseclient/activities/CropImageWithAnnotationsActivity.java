/*
 * Crop screen with an annotations image laid over the crop view. It inflates its own layout,
 * replays touches on the overlay onto the crop view beneath it, and loads the overlay from a URI
 * in the launching intent before passing the layout to the parent crop activity.
 */
package com.talsatra.baseclient.activities;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.talsatra.baseclient.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

public class CropImageWithAnnotationsActivity extends CropImageActivity {
    private View mCropImageView;

    @Override
    public void setContentView(final int layoutResID) {
        final View activityView = getLayoutInflater().inflate(R.layout.activity_crop_image, null);
        mCropImageView = activityView.findViewById(R.id.cropImageView);
        SubsamplingScaleImageView annotationsImageView = (SubsamplingScaleImageView) activityView.findViewById(R.id.annotationsView);
        annotationsImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false means the overlay does not consume the touch, so its own touch
                // handling still runs after the crop view has received the same event.
                mCropImageView.onTouchEvent(event);
                return false;
            }
        });

        // getExtras() must be non-null, so this screen needs launch extras. A missing URI key only
        // leaves the overlay blank.
        Uri annotationsUri = getIntent().getExtras().getParcelable("ANNOTATIONS_URI");
        if (annotationsUri != null) {
            annotationsImageView.setImage(ImageSource.uri(annotationsUri));
        }
        super.setContentView(activityView);
    }
}

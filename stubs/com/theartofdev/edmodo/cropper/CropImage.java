/* STUB (replaces a library that is not served): the image cropper's entry point; see the class comment. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Replacement for the image cropper library's entry point (not served): the members the app calls.
 * start() opens {@link CropImageActivity} for a result; the result carries the Uri of the cropped
 * copy.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 3303;
    static final String EXTRA_CORNER_COLOR = "cornerColor";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return new ActivityResult(data.getData());
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        private ActivityBuilder(Uri uri) {
            intent.setData(uri);
        }

        /** Colour of the crop rectangle's corner marks. */
        public ActivityBuilder setBorderCornerColor(int color) {
            intent.putExtra(EXTRA_CORNER_COLOR, color);
            return this;
        }

        public void start(Activity activity) {
            intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}

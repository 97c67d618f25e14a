// Stand-in for the uCrop library, which no package registry here serves: the calls that the app
// makes; start() opens UCropActivity for request 69, which returns the crop in file pixels under
// the com.welbelix.cropimage. extras.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {

    public static final int REQUEST_CROP = 69;
    public static final String EXTRA_PREFIX = "com.welbelix.cropimage.";
    static final String EXTRA_INPUT_URI = EXTRA_PREFIX + "InputUri";
    static final String EXTRA_OUTPUT_URI = EXTRA_PREFIX + "OutputUri";

    private final Intent intent = new Intent();

    private UCrop(Uri source, Uri destination) {
        intent.putExtra(EXTRA_INPUT_URI, source);
        intent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        intent.putExtras(options.bundle);
        return this;
    }

    public void start(Activity activity) {
        intent.setClass(activity, UCropActivity.class);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static class Options {
        final Bundle bundle = new Bundle();

        public void setFreeStyleCropEnabled(boolean enabled) {
            bundle.putBoolean(EXTRA_PREFIX + "FreeStyleCrop", enabled);
        }

        public void setHideBottomControls(boolean hide) {
            bundle.putBoolean(EXTRA_PREFIX + "HideBottomControls", hide);
        }
    }
}

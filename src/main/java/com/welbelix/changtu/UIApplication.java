/*
 * Keeps the single Application instance for static access through getApp. Because it is set in
 * onCreate, getApp returns null until that runs. Also starts the image loader, posts work to the
 * main thread and provides a writable folder.
 */
package com.welbelix.changtu;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class UIApplication extends Application {

    // The ad service's ids for this app; the ad stand-in loads no ad whatever they are.
    public static final String GDT_APP_ID = "YOUR_GDT_APP_ID";
    public static final String GDT_BANNER_ID = "YOUR_GDT_BANNER_POS_ID";
    public static final String GDT_CHAPING_ID = "YOUR_GDT_INTERSTITIAL_POS_ID";

    private static UIApplication app;

    /**
     * The handler is bound to the main looper, so a posted runnable runs on the main thread
     * whichever thread calls postInMainThread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static UIApplication getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void postInMainThread(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * The app's own writable folder, ending in "/".
     */
    public String appPath() {
        File dir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used instead.
        if (dir == null) {
            dir = getFilesDir();
        }
        // The folder is created so that callers can make files in it at once, as ConcateImageItem
        // does with its temporary files.
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}

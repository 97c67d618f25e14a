// Stand-in for the FishBun image picker library, which no package registry here serves: the
// builder calls that the app makes, and startAlbum(), which starts AlbumActivity, a plain picker
// that returns the chosen images' Uris as the ArrayList<Uri> extra "intent_path".
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;

import com.sangcomz.fishbun.adapter.image.impl.PicassoAdapter;

public class FishBun {

    static final String EXTRA_MAX_COUNT = "fishbun.max_count";
    static final String EXTRA_TITLE = "fishbun.title";
    static final String EXTRA_BAR_COLOR = "fishbun.bar_color";
    static final String EXTRA_TITLE_COLOR = "fishbun.title_color";

    private final Activity activity;
    private final Intent intent;
    private int requestCode;

    private FishBun(Activity activity) {
        this.activity = activity;
        intent = new Intent(activity, AlbumActivity.class);
    }

    public static FishBun with(Activity activity) {
        return new FishBun(activity);
    }

    public FishBun setImageAdapter(PicassoAdapter adapter) {
        // The stand-in picker shows names, not thumbnails: it needs no image loader.
        return this;
    }

    public FishBun setActionBarColor(int color, int statusBarColor, boolean isStatusBarLight) {
        intent.putExtra(EXTRA_BAR_COLOR, color);
        return this;
    }

    public FishBun setActionBarTitleColor(int color) {
        intent.putExtra(EXTRA_TITLE_COLOR, color);
        return this;
    }

    public FishBun setMaxCount(int count) {
        intent.putExtra(EXTRA_MAX_COUNT, count);
        return this;
    }

    public FishBun setCamera(boolean camera) {
        // The stand-in picker offers no camera; the app asks for none.
        return this;
    }

    public FishBun setAllViewTitle(String title) {
        intent.putExtra(EXTRA_TITLE, title);
        return this;
    }

    public FishBun setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public void startAlbum() {
        activity.startActivityForResult(intent, requestCode);
    }
}

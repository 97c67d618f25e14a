package com.welbelix.changtu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import billing.BillingService;

/**
 * What the tests share: photos they write, the app started from its launcher, pickers and other
 * screens answered as the user would answer them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void billingAnswersUnpaid() {
        BillingService.answerPaid(false);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A w x h PNG whose rows are all different, from the given first row on. */
    static String photo(String name, int w, int h, int firstRow) {
        return write(name, rows(w, h, firstRow));
    }

    /** Rows firstRow.. of a picture whose every row differs from the others. */
    static Bitmap rows(int w, int h, int firstRow) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            int row = firstRow + y;
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, 0xff000000 | (row & 0xff) << 16 | (row >> 8 & 0xff) << 8 | (x * 255 / w));
            }
        }
        return bitmap;
    }

    static String write(String name, Bitmap bitmap) {
        File file = new File(context().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file.getAbsolutePath();
    }

    static Intent picked(String... paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(Uri.fromFile(new File(path)));
        }
        return new Intent().putParcelableArrayListExtra("intent_path", uris);
    }

    /** Answers the screen that the activity started last for a result; returns its intent. */
    static ShadowActivity.IntentForResult answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = receive(activity, resultCode, data);
        idle();
        return request;
    }

    /** As answer, but the main thread has not yet run what the answer posted to it. */
    static ShadowActivity.IntentForResult receive(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        return request;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the app from its launcher, taps a mode's button and picks the photos for it. */
    static <T extends Activity> T openMode(int button, String... paths) throws ClassNotFoundException {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Activity main = start(launch);
        main.findViewById(button).performClick();
        answer(main, Activity.RESULT_OK, picked(paths));
        return start(shadowOf(main).getNextStartedActivity());
    }

    static RecyclerView rows(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    static ImageView row(Activity activity, int i) {
        return rows(activity).getChildAt(i).findViewById(R.id.imageView);
    }

    static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The part of its bitmap that a row shows, in bitmap pixels. */
    static RectF shown(ImageView view) {
        Matrix inverse = new Matrix();
        view.getImageMatrix().invert(inverse);
        RectF rect = new RectF(0, 0, view.getWidth(), view.getLayoutParams().height);
        inverse.mapRect(rect);
        return rect;
    }

    /** Drags from the centre of start to the height of end's centre. */
    static void drag(Activity a, View start, View end) {
        RecyclerView list = rows(a);
        float[] from = centre(start, list);
        float[] to = centre(end, list);
        touch(list, MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(list, MotionEvent.ACTION_MOVE, from[0], to[1]);
        touch(list, MotionEvent.ACTION_UP, from[0], to[1]);
    }

    /** The part of its bitmap that a row shows, rounded to whole pixels. */
    static String shownRounded(ImageView view) {
        RectF r = shown(view);
        return new RectF(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom)).toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void select(Activity activity, int i) {
        rows(activity).getChildAt(i).performClick();
        idle();
    }

    /** x, y of a view's centre in ancestor's coordinates. */
    static float[] centre(View view, View ancestor) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        ancestor.getLocationInWindow(origin);
        return new float[]{at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f};
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    static Bitmap newestSaved() {
        File[] files = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "changtu").listFiles();
        File newest = files[0];
        for (File file : files) {
            if (file.lastModified() >= newest.lastModified()) {
                newest = file;
            }
        }
        return BitmapFactory.decodeFile(newest.getAbsolutePath());
    }
}

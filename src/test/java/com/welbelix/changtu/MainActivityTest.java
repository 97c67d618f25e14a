/*
 * Checks the start screen's handoff. Each mode button opens its screen with the picked photos, and
 * a gallery pick is turned into a file path through MediaStore. The back button or back key
 * finishes each screen. Screens are opened from intents, and a stub content provider answers the
 * MediaStore query in the gallery test.
 */
package com.welbelix.changtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MainActivityTest extends AppTest {

    @Test
    public void eachModeOpensWithThePickedPhotos() throws Exception {
        String a = photo("a.png", 300, 200, 0);
        String b = photo("b.png", 300, 200, 500);
        // The long and smart buttons open ConcateActivity and the taici button opens
        // TaiciActivity. Both photos must be in the adapter and laid out as children.
        for (int mode : new int[]{R.id.btn_long, R.id.btn_smart, R.id.btn_taici}) {
            Activity opened = openMode(mode, a, b);
            assertEquals(mode == R.id.btn_taici ? TaiciActivity.class : ConcateActivity.class, opened.getClass());
            assertEquals(2, rows(opened).getAdapter().getItemCount());
            assertEquals(2, rows(opened).getChildCount());
            // A new process after the system killed it: static fields are empty, the intent stays.
            Field urls = opened.getClass().getDeclaredField("image_urls");
            urls.setAccessible(true);
            // The field is static, so it is set on null rather than on an instance. The screen
            // rebuilt from the same intent must then still find both photos.
            urls.set(null, null);
            assertEquals(2, rows(start(opened.getIntent())).getAdapter().getItemCount());
        }
    }

    /** The gallery's MediaStore: image i's data column is the i-th path. */
    public static class Gallery extends ContentProvider {
        /**
         * Indexed by the id at the end of each queried URI. It must be filled before any query,
         * and an id past its end throws ArrayIndexOutOfBoundsException.
         */
        static String[] paths;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor always has just the DATA column and one row, whatever projection,
            // selection or order is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{paths[(int) ContentUris.parseId(uri)]});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photosPickedFromTheGalleryAreFoundByTheirMediaStoreData() throws Exception {
        // Id 1 maps to b.png, which is 400 px wide. So the opened row's width shows that the URI
        // was resolved through this provider's DATA column.
        Gallery.paths = new String[]{photo("a.png", 300, 200, 0), photo("b.png", 400, 100, 0)};
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Launches the start screen with the same intent the launcher uses.
        Activity main = start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
        click(main, R.id.btn_long);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
        // The picker's answer carries the content URIs under the intent_path extra. The start
        // screen then starts the mode screen, which the next line opens from the recorded intent.
        answer(main, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("intent_path", uris));
        Activity opened = start(shadowOf(main).getNextStartedActivity());
        assertEquals(400, bitmap(row(opened, 0)).getWidth());
    }

    @Test
    public void backFinishesEachScreen() throws Exception {
        String a = photo("a.png", 300, 200, 0);
        for (int mode : new int[]{R.id.btn_long, R.id.btn_taici}) {
            Activity opened = openMode(mode, a);
            click(opened, R.id.btn_back);
            assertTrue(opened.isFinishing());
        }
        // No back button is pressed on these two screens; the system back key must finish them.
        for (Class<?> screen : new Class<?>[]{MainActivity.class, PurchaseActivity.class}) {
            Activity opened = start(new Intent(context(), screen));
            opened.onBackPressed();
            assertTrue(opened.isFinishing());
        }
    }
}

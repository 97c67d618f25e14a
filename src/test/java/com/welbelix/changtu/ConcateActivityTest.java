/*
 * Drives the long-picture and smart-stitch screen through Robolectric and checks the bitmaps it
 * shows and saves. Each test writes photo files to app storage and opens the screen on them. It
 * then acts through clicks, drags, row taps and answers to the activities the screen starts for a
 * result: the picker, the cropper and the mosaic editor. A row is judged by the Bitmap its
 * ImageView holds, by the part of that Bitmap shown, and by the translation in the image matrix. A
 * save is judged by the newest saved file and by the latest toast.
 */
package com.welbelix.changtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ConcateActivityTest extends AppTest {

    /**
     * Opens the screen in long-picture mode, where the rows are the given photos in the given
     * order.
     */
    private static ConcateActivity open(String... paths) throws Exception {
        return openMode(R.id.btn_long, paths);
    }

    /**
     * Display width is capped at 1080 and aspect is kept: the 2160 x 400 photo halves to 1080 x
     * 200, while the 300 x 200 one keeps its size. The missing path yields no row, which leaves
     * two rows.
     */
    @Test
    public void rowsAreThePhotosScaledForDisplayLeavingOutUnreadableFiles() throws Exception {
        ConcateActivity a = open(photo("wide.png", 2160, 400, 0), "/no/such.png", photo("b.png", 300, 200, 0));
        assertEquals(2, rows(a).getAdapter().getItemCount());
        assertEquals(1080, bitmap(row(a, 0)).getWidth());
        assertEquals(200, bitmap(row(a, 0)).getHeight());
        assertEquals(300, bitmap(row(a, 1)).getWidth());
    }

    /**
     * A JPEG stored as 300 x 200 whose EXIF tag asks for a 90 degree turn must be shown as 200 x
     * 300, so the screen follows the tag and not the stored pixel layout.
     */
    @Test
    public void aPhotoIsShownUprightByItsExifOrientation() throws Exception {
        String path = new java.io.File(context().getFilesDir(), "camera.jpg").getAbsolutePath();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            rows(300, 200, 0).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation is added to the finished file through ExifInterface, so the stored
        // pixels stay 300 x 200.
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        ConcateActivity a = open(path);
        assertEquals(200, bitmap(row(a, 0)).getWidth());
        assertEquals(300, bitmap(row(a, 0)).getHeight());
    }

    /** A 1000 x 400 screenshot: a title bar, rows from.. of the page, a bottom bar. */
    private static Bitmap screenshot(int from, int contentHeight) {
        // The bars come from offsets far beyond the page's rows and are the same in every shot,
        // like the fixed bars of a scrolled screen. Only the middle band starts at from.
        Bitmap shot = Bitmap.createBitmap(1000, 100 + contentHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawBitmap(rows(1000, 60, 60000), 0, 0, null);
        canvas.drawBitmap(rows(1000, contentHeight, from), 0, 60, null);
        canvas.drawBitmap(rows(1000, 40, 61000), 0, 60 + contentHeight, null);
        return shot;
    }

    /**
     * Checks the size first, then reads every pixel row by row into int arrays of width x height
     * ARGB values, so a single differing pixel fails.
     */
    private static void assertSamePixels(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        int[] e = new int[expected.getWidth() * expected.getHeight()];
        int[] f = new int[e.length];
        expected.getPixels(e, 0, expected.getWidth(), 0, 0, expected.getWidth(), expected.getHeight());
        actual.getPixels(f, 0, actual.getWidth(), 0, 0, actual.getWidth(), actual.getHeight());
        assertTrue(java.util.Arrays.equals(e, f));
    }

    /**
     * The two shots hold page rows 0-299 and 200-499, which overlap by 100. The save must equal
     * one 600 px shot: title bar, rows 0-499, then bottom bar. So the overlap and the repeated
     * bars each appear once.
     */
    @Test
    public void smartModeSavesTheScrolledPageWithEveryRowOnce() throws Exception {
        ConcateActivity a = openMode(R.id.btn_smart, write("s1.png", screenshot(0, 300)), write("s2.png", screenshot(200, 300)));
        click(a, R.id.btn_save);
        assertSamePixels(screenshot(0, 500), newestSaved());
    }

    /**
     * Photos drawn from offsets 0 and 1000 share no rows, so neither may be trimmed: both rows
     * still show their whole 300 x 200 area.
     */
    @Test
    public void smartModeLeavesPhotosWithNothingInCommonWhole() throws Exception {
        ConcateActivity a = openMode(R.id.btn_smart, photo("p.png", 300, 200, 0), photo("q.png", 300, 200, 1000));
        assertEquals(new RectF(0, 0, 300, 200).toString(), shownRounded(row(a, 0)));
        assertEquals(new RectF(0, 0, 300, 200).toString(), shownRounded(row(a, 1)));
    }

    /**
     * The matrix translation is where the bitmap is drawn inside its view, so it measures the left
     * and top padding that a frame adds.
     */
    private static float[] padding(ImageView row) {
        float[] values = new float[9];
        row.getImageMatrix().getValues(values);
        return new float[]{values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    @Test
    public void framesSetThePaddingsAndCloseBringsBackTheFrameBefore() throws Exception {
        ConcateActivity a = open(photo("a.png", 300, 200, 0), photo("b.png", 300, 200, 0));
        int[] frames = {R.id.btn_frame0, R.id.btn_frame1, R.id.btn_frame2, R.id.btn_frame3, R.id.btn_frame4};
        // The second row's left and top padding, in pixels at mdpi: side borders of 3 and 6 dp with
        // half that above, then seams of 3 and 6 dp split between neighbours.
        float[][] expected = {{0, 0}, {3, 1}, {6, 3}, {0, 1}, {0, 3}};
        // Opens the frame panel. Each frame button applies its padding at once, before any save.
        click(a, R.id.tab1);
        for (int i = 0; i < frames.length; i++) {
            click(a, frames[i]);
            assertEquals(expected[i][0], padding(row(a, 1))[0], 0.01);
            assertEquals(expected[i][1], padding(row(a, 1))[1], 0.01);
        }
        // Saves the last choice, frame 4, whose top padding is 3. Frame 1 is then only previewed,
        // so closing must hide the panel and restore the saved 3 rather than frame 1's 1.
        click(a, R.id.frame_save);
        click(a, R.id.tab1);
        click(a, R.id.btn_frame1);
        click(a, R.id.frame_close);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.frame_container).getVisibility());
        assertEquals(3, padding(row(a, 1))[1], 0.01);
    }

    @Test
    public void dragByTheHandleMovesARowAndSortCloseBringsBackTheOrder() throws Exception {
        ConcateActivity a = open(photo("a.png", 300, 200, 0), photo("b.png", 300, 200, 0));
        Bitmap first = bitmap(row(a, 0));
        Bitmap second = bitmap(row(a, 1));
        // Opens the sort panel, where rows are reordered by dragging.
        click(a, R.id.tab2);
        // Dragging the row image itself must leave the order unchanged.
        drag(a, row(a, 0), row(a, 1));
        assertSame("only the handle picks a row up", first, bitmap(row(a, 0)));
        drag(a, rows(a).getChildAt(0).findViewById(R.id.drag_handle), row(a, 1));
        // assertSame demands the very Bitmap objects, so the move must reorder the rows rather
        // than load new bitmaps.
        assertSame(second, bitmap(row(a, 0)));
        assertSame(first, bitmap(row(a, 1)));
        // Closing without saving restores the order from before the panel opened.
        click(a, R.id.sort_close);
        assertSame(first, bitmap(row(a, 0)));
    }

    /**
     * The add tab must ask for a result with request code 5, and the picked 400 px wide photo
     * becomes a new last row.
     */
    @Test
    public void addAppendsThePickedPhotos() throws Exception {
        ConcateActivity a = open(photo("a.png", 300, 200, 0));
        click(a, R.id.tab3);
        assertEquals(5, answer(a, Activity.RESULT_OK, picked(photo("c.png", 400, 100, 0))).requestCode);
        assertEquals(2, rows(a).getAdapter().getItemCount());
        assertEquals(400, bitmap(row(a, 1)).getWidth());
    }

    @Test
    public void cropShowsTheCroppedPartScaledFromFileToBitmapPixels() throws Exception {
        ConcateActivity a = open(photo("wide.png", 2160, 400, 0));
        // Tapping a row opens the edit popup for that row.
        select(a, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_popup).getVisibility());
        click(a, R.id.btn_crop);
        // The cropper reports its area in file pixels, and the row shows it in bitmap pixels,
        // halved here because the 2160 px file is shown at 1080. So offset 200,100 with size 1000
        // x 200 becomes 100,50 to 600,150. The crop request code is 69.
        Intent crop = new Intent().putExtra("com.welbelix.cropimage.OffsetX", 200).putExtra("com.welbelix.cropimage.OffsetY", 100)
                .putExtra("com.welbelix.cropimage.ImageWidth", 1000).putExtra("com.welbelix.cropimage.ImageHeight", 200);
        assertEquals(69, answer(a, Activity.RESULT_OK, crop).requestCode);
        assertEquals(new RectF(100, 50, 600, 150).toString(), shownRounded(row(a, 0)));
    }

    @Test
    public void rotateTurnsTheRowClockwise() throws Exception {
        ConcateActivity a = open(photo("a.png", 300, 200, 0));
        // A clockwise turn moves the old top-left pixel to the top-right corner, (199, 0), of the
        // 200 x 300 result.
        int topLeft = bitmap(row(a, 0)).getPixel(0, 0);
        select(a, 0);
        click(a, R.id.btn_rotate);
        Bitmap turned = bitmap(row(a, 0));
        assertEquals(200, turned.getWidth());
        assertEquals(topLeft, turned.getPixel(199, 0));
    }

    @Test
    public void mosaicResultReplacesTheRowsPixels() throws Exception {
        ConcateActivity a = open(photo("a.png", 300, 200, 0), photo("b.png", 300, 200, 0));
        select(a, 1);
        // The row takes the editor's result from ProcessActivity._savepath. So the test places a
        // red image there before it answers RESULT_OK with no data.
        click(a, R.id.btn_masaike);
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        write("edited.png", red);
        new java.io.File(context().getFilesDir(), "edited.png").renameTo(new java.io.File(ProcessActivity._savepath));
        assertEquals(ProcessActivity.REQUEST_CODE, answer(a, Activity.RESULT_OK, null).requestCode);
        assertEquals(Color.RED, bitmap(row(a, 1)).getPixel(150, 100));
    }

    @Test
    public void replacePutsThePickedPhotoInTheSelectedRow() throws Exception {
        ConcateActivity a = open(photo("a.png", 300, 200, 0), photo("b.png", 300, 200, 0));
        select(a, 1);
        // Replace uses request code 6 and changes only the selected row.
        click(a, R.id.btn_replace);
        assertEquals(6, answer(a, Activity.RESULT_OK, picked(photo("c.png", 400, 100, 0))).requestCode);
        assertEquals(400, bitmap(row(a, 1)).getWidth());
        assertEquals(300, bitmap(row(a, 0)).getWidth());
    }

    @Test
    public void deleteRemovesTheSelectedRow() throws Exception {
        ConcateActivity a = open(photo("a.png", 300, 200, 0), photo("b.png", 400, 100, 0));
        select(a, 0);
        // Deleting also hides the popup. Once the last row is deleted there is nothing to save,
        // and save then shows the empty-list toast.
        click(a, R.id.btn_delete);
        assertEquals(1, rows(a).getAdapter().getItemCount());
        assertEquals(400, bitmap(row(a, 0)).getWidth());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_popup).getVisibility());
        select(a, 0);
        click(a, R.id.btn_delete);
        click(a, R.id.btn_save);
        assertEquals("请先添加图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesThePicture1000PixelsWide() throws Exception {
        ConcateActivity a = open(photo("wide.png", 2160, 400, 0), photo("b.png", 500, 500, 0));
        click(a, R.id.tab1);
        click(a, R.id.btn_frame2);
        click(a, R.id.btn_save);
        // Frame 2 at mdpi on a 220 px row: 6 px sides become 27 px, 3 px gaps 13 px, around
        // rows of (1000 - 54) * 200 / 1080 = 175 and 946 * 500 / 500 = 946.
        Bitmap saved = newestSaved();
        assertEquals(1000, saved.getWidth());
        assertEquals(13 + 175 + 13 + 13 + 946 + 13, saved.getHeight());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Runs what the main looper has queued for the next second, so any work the save posted
        // with a delay finishes inside this test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}

/*
 * Tests the strip screen, whose cut lines come from a two-thumb slider given as percentages of
 * each photo's height. The first photo shows from its top down to the upper cut, and each later
 * photo shows only the band between the cuts. The tests cover the initial cuts, dragging the
 * slider and saving. They also cover the row popup's crop, rotate, mosaic, replace and delete, and
 * adding, frames and sorting.
 */
package com.welbelix.changtu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.jaygoo.widget.RangeSeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class TaiciActivityTest extends AppTest {

    private static TaiciActivity open(int count) throws Exception {
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            // Photos p0, p1 and so on are 300 x 200 and drawn from offsets 1000 apart, so no two
            // are alike.
            paths[i] = photo("p" + i + ".png", 300, 200, 1000 * i);
        }
        return openMode(R.id.btn_taici, paths);
    }

    /**
     * Uses the RectF string form, matching what shownRounded is compared with.
     */
    private static String rect(float left, float top, float right, float bottom) {
        return new RectF(left, top, right, bottom).toString();
    }

    @Test
    public void loadingKeepsTheFirstPhotoWholeAndTheBottomFifthOfTheOthers() throws Exception {
        TaiciActivity a = open(3);
        assertEquals(rect(0, 0, 300, 200), shownRounded(row(a, 0)));
        assertEquals(rect(0, 160, 300, 200), shownRounded(row(a, 1)));
        assertEquals(rect(0, 160, 300, 200), shownRounded(row(a, 2)));
    }

    @Test
    public void draggingTheSliderRecutsEveryStrip() throws Exception {
        TaiciActivity a = open(2);
        View slider = a.findViewById(R.id.seekbar1);
        // 320 px wide with 10 px thumbs: value v lies at 10 + 3 v. The left thumb goes from 80 to
        // 50, then the right one from 100 to 90.
        touch(slider, MotionEvent.ACTION_DOWN, 250, 20);
        touch(slider, MotionEvent.ACTION_MOVE, 200, 20);
        touch(slider, MotionEvent.ACTION_UP, 160, 20);
        // 305 maps to about 98, which grabs the right thumb at 100; 280 maps to 90.
        touch(slider, MotionEvent.ACTION_DOWN, 305, 20);
        touch(slider, MotionEvent.ACTION_UP, 280, 20);
        // The thumbs end at 50 and 90. The first photo now ends at 90% = 180, and the second shows
        // 50% to 90%, rows 100 to 180.
        assertEquals(rect(0, 0, 300, 180), shownRounded(row(a, 0)));
        assertEquals(rect(0, 100, 300, 180), shownRounded(row(a, 1)));
    }

    @Test
    public void saveWritesThePicture1080PixelsWide() throws Exception {
        TaiciActivity a = open(2);
        click(a, R.id.tab1);
        click(a, R.id.btn_frame1);
        click(a, R.id.btn_save);
        // Frame 1 at mdpi on a 220 px row: 3 px sides become 14 px and 1 px gaps 4 px, around
        // (1080 - 28) * 200 / 300 = 701 for the photo and 1052 * 40 / 300 = 140 for the strip.
        Bitmap saved = newestSaved();
        assertEquals(1080, saved.getWidth());
        assertEquals(4 + 701 + 4 + 4 + 140 + 4, saved.getHeight());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        // Deleting row 0 twice empties the list, so save then shows the empty-list toast.
        for (int i = 0; i < 2; i++) {
            select(a, 0);
            click(a, R.id.btn_delete);
        }
        click(a, R.id.btn_save);
        assertEquals("请先添加图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedRowIsEditedByThePopup() throws Exception {
        TaiciActivity a = open(3);
        select(a, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_popup).getVisibility());
        // The selection border takes its row's height.
        assertEquals(row(a, 1).getHeight(), rows(a).getChildAt(1).findViewById(R.id.selected_border).getHeight());
        // A second tap on the selected row hides the popup.
        select(a, 1);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.edit_popup).getVisibility());

        select(a, 1);
        click(a, R.id.btn_crop);
        // The photo is 300 px wide, under the 1080 cap, so the crop values apply as given: 30,20
        // plus 100 x 50 ends at 130,70.
        Intent crop = new Intent().putExtra("com.welbelix.cropimage.OffsetX", 30).putExtra("com.welbelix.cropimage.OffsetY", 20)
                .putExtra("com.welbelix.cropimage.ImageWidth", 100).putExtra("com.welbelix.cropimage.ImageHeight", 50);
        assertEquals(69, answer(a, Activity.RESULT_OK, crop).requestCode);
        assertEquals(rect(30, 20, 130, 70), shownRounded(row(a, 1)));

        click(a, R.id.btn_rotate);
        // Rotating turns the crop's source 300 x 200 into 200 wide, so the edited image below is
        // 200 x 300.
        assertEquals(200, bitmap(row(a, 1)).getWidth());

        click(a, R.id.btn_masaike);
        Bitmap red = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        new File(write("edited.png", red)).renameTo(new File(ProcessActivity._savepath));
        assertEquals(ProcessActivity.REQUEST_CODE, answer(a, Activity.RESULT_OK, null).requestCode);
        assertEquals(Color.RED, bitmap(row(a, 1)).getPixel(100, 150));

        click(a, R.id.btn_replace);
        assertEquals(6, answer(a, Activity.RESULT_OK, picked(photo("c.png", 400, 100, 0))).requestCode);
        // The replacement photo gets the strip cut too: the bottom fifth of 100 px is rows 80 to
        // 100.
        assertEquals(rect(0, 80, 400, 100), shownRounded(row(a, 1)));

        click(a, R.id.btn_delete);
        assertEquals(2, rows(a).getAdapter().getItemCount());
        // Deleting row 1 moves the third photo up, still cut at 160 to 200.
        assertEquals(rect(0, 160, 300, 200), shownRounded(row(a, 1)));
    }

    @Test
    public void addingFramesAndSortingWorkOnStrips() throws Exception {
        TaiciActivity a = open(2);
        click(a, R.id.tab3);
        assertEquals(5, receive(a, Activity.RESULT_OK, picked(photo("c.png", 400, 100, 0))).requestCode);
        // The list gains the photo on the main thread, together with the adapter's notice.
        assertEquals(2, rows(a).getAdapter().getItemCount());
        idle();
        assertEquals(rect(0, 80, 400, 100), shownRounded(row(a, 2)));

        click(a, R.id.tab1);
        click(a, R.id.btn_frame4);
        // Frame 4 is closed unsaved, so the strip cut stays as it was.
        click(a, R.id.frame_close);
        assertEquals(rect(0, 160, 300, 200), shownRounded(row(a, 1)));
        click(a, R.id.tab1);
        // Tapped 2 px below its top edge, where the frame panel must not lie under the slider.
        View window = a.getWindow().getDecorView();
        View frame2 = a.findViewById(R.id.btn_frame2);
        float[] at = centre(frame2, window);
        // A point 2 px below frame 2's top edge, in window coordinates.
        float nearTop = at[1] - frame2.getHeight() / 2f + 2;
        touch(window, MotionEvent.ACTION_DOWN, at[0], nearTop);
        touch(window, MotionEvent.ACTION_UP, at[0], nearTop);
        click(a, R.id.frame_save);
        // The slider keeps 80 to 100, so the tap went to the frame button. Frame 2 then moves row
        // 0 6 px in from the left, its 6 dp side at mdpi.
        assertArrayEquals(new float[]{80, 100}, ((RangeSeekBar) a.findViewById(R.id.seekbar1)).getCurrentRange(), 0);
        float[] matrix = new float[9];
        row(a, 0).getImageMatrix().getValues(matrix);
        assertEquals(6, matrix[Matrix.MTRANS_X], 0.01);

        Bitmap first = bitmap(row(a, 0));
        click(a, R.id.tab2);
        drag(a, rows(a).getChildAt(0).findViewById(R.id.drag_handle), row(a, 1));
        // After the first row's handle is dragged onto the second, saving keeps that order, so the
        // first photo is now row 1.
        click(a, R.id.sort_save);
        assertSame(first, bitmap(row(a, 1)));
    }
}

/*
 * Exercises the mosaic editor reached from the long-picture screen. It works on a 400 x 300 black
 * and white checkerboard, so every pixel is known in advance. Strokes are sent as touch events to
 * the window, at screen points worked out from image pixels. Results are read from the editor's
 * display_img, and top_img serves as the layer a brush paints from. The tests cover each brush
 * kind, the eraser, the size bar, undo and redo with the non-VIP limit, the VIP-only brush and the
 * banner after a purchase, saving, and backing out.
 */
package com.welbelix.changtu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import billing.BillingService;

public class ProcessActivityTest extends AppTest {

    /**
     * Size of the board, and so of the bitmap the editor works on.
     */
    private static final int W = 400;
    private static final int H = 300;

    /** A checkerboard of 5 px black and white squares. */
    private static int original(int x, int y) {
        // For example (0,0) is black, (5,0) is white and (5,5) is black again, since x/5 + y/5 is
        // 0, 1 and 2.
        return (x / 5 + y / 5) % 2 == 0 ? Color.BLACK : Color.WHITE;
    }

    /** Opens the editor as the long picture mode does, on its one row. */
    private static ProcessActivity openEditor() throws Exception {
        Bitmap board = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                board.setPixel(x, y, original(x, y));
            }
        }
        // Goes the way the mosaic button does. Robolectric only records the started intent, so the
        // editor is then opened from it.
        ConcateActivity concate = openMode(R.id.btn_long, write("board.png", board));
        select(concate, 0);
        click(concate, R.id.btn_masaike);
        return start(shadowOf(concate).getNextStartedActivity());
    }

    /** A finger drawn across the photo along row y, from image pixel x0 to x1. */
    private static void stroke(ProcessActivity p, int x0, int x1, int y) {
        ImageView view = p.findViewById(R.id.iv_img);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The image is fitted and centred in the view, and ratio is image pixels per view pixel.
        // For a 200 x 300 view, ratio = max(2, 1) = 2 and the image shows at 200 x 150. Its top
        // then sits (300 - 150) / 2 = 75 px down, and image row y lies y / 2 below that.
        float ratio = Math.max((float) W / view.getWidth(), (float) H / view.getHeight());
        float left = at[0] + (view.getWidth() - W / ratio) / 2;
        float top = at[1] + (view.getHeight() - H / ratio) / 2 + y / ratio;
        // The window hands its touches to the activity's dispatchTouchEvent, where the editor paints.
        View window = p.getWindow().getDecorView();
        // A down, one move at the midpoint and an up, all on the same image row.
        touch(window, MotionEvent.ACTION_DOWN, left + x0 / ratio, top);
        touch(window, MotionEvent.ACTION_MOVE, left + (x0 + x1) / 2f / ratio, top);
        touch(window, MotionEvent.ACTION_UP, left + x1 / ratio, top);
    }

    /**
     * Pens are numbered from 1 in the order of the brush container's children, so pen 1 is child
     * 0.
     */
    private static void brush(ProcessActivity p, int pen) {
        ((ViewGroup) p.findViewById(R.id.brush_container)).getChildAt(pen - 1).performClick();
        idle();
    }

    /** A stroke along row 150 from 100 to 300 has changed what lies under it and nothing else. */
    private static void assertStrokeOnly(ProcessActivity p) {
        // (20,20) and (200,250) lie far from row 150 and must keep the checkerboard. (200,150)
        // lies on the stroke and must equal top_img at that point.
        assertEquals(original(20, 20), p.display_img.getPixel(20, 20));
        assertEquals(original(200, 250), p.display_img.getPixel(200, 250));
        assertEquals(p.top_img.getPixel(200, 150), p.display_img.getPixel(200, 150));
    }

    @Test
    public void mosaicBrushTurnsThePixelsUnderTheStrokeInto20PixelBlocks() throws Exception {
        ProcessActivity p = openEditor();
        stroke(p, 100, 300, 150);
        assertStrokeOnly(p);
        int block = p.display_img.getPixel(200, 140);
        for (int y = 140; y < 160; y++) {
            for (int x = 200; x < 220; x++) {
                assertEquals(block, p.display_img.getPixel(x, y));
            }
        }
    }

    @Test
    public void blurBrushSmoothsTheSquaresToGrey() throws Exception {
        ProcessActivity p = openEditor();
        brush(p, 4);
        stroke(p, 100, 300, 150);
        assertStrokeOnly(p);
        // (202,152) is black on the board, since 40 + 30 is even. A red level between 60 and 200
        // therefore shows it was mixed with its white neighbours.
        int grey = p.display_img.getPixel(202, 152);
        assertTrue(Color.red(grey) > 60 && Color.red(grey) < 200);
    }

    @Test
    public void patternBrushPaintsTheTiledAsset() throws Exception {
        ProcessActivity p = openEditor();
        brush(p, 5);
        stroke(p, 100, 300, 150);
        assertStrokeOnly(p);
        // Takes pixel (16,16) of the tile asset. At least one pixel of row 150 under the stroke
        // must match it, wherever the tiling starts.
        Bitmap tile = BitmapFactory.decodeStream(p.getAssets().open("2_5_bg.png"));
        int dot = tile.getPixel(16, 16);
        boolean dotUnderStroke = false;
        for (int x = 100; x < 300; x++) {
            dotUnderStroke |= p.display_img.getPixel(x, 150) == dot;
        }
        assertTrue(dotUnderStroke);
    }

    @Test
    public void colourBrushPaintsItsColourAndTheEraserBringsBackThePhoto() throws Exception {
        ProcessActivity p = openEditor();
        brush(p, 16);
        stroke(p, 100, 300, 150);
        assertEquals(Color.parseColor("#4692E7"), p.display_img.getPixel(200, 150));
        assertStrokeOnly(p);
        // Stroking with the eraser along the same row must bring back the checkerboard. The check
        // starts and stops 10 px inside the stroke's ends.
        p.findViewById(R.id.iv_erase).performClick();
        stroke(p, 100, 300, 150);
        for (int x = 110; x < 290; x++) {
            assertEquals(original(x, 150), p.display_img.getPixel(x, 150));
        }
    }

    @Test
    public void theBrushSizeBarSetsTheLabel() throws Exception {
        ProcessActivity p = openEditor();
        ((SeekBar) p.findViewById(R.id.seekbar)).setProgress(30);
        assertEquals("30", ((TextView) p.findViewById(R.id.tv_brush_size)).getText().toString());
    }

    @Test
    public void undoAndRedoStepThroughTheStrokes() throws Exception {
        ProcessActivity p = openEditor();
        // Undo starts disabled because nothing has been painted yet.
        assertFalse(p.findViewById(R.id.btn_undo).isEnabled());
        stroke(p, 100, 300, 150);
        int painted = p.display_img.getPixel(200, 150);
        click(p, R.id.btn_undo);
        assertEquals(original(200, 150), p.display_img.getPixel(200, 150));
        assertFalse(p.findViewById(R.id.btn_undo).isEnabled());
        click(p, R.id.btn_redo);
        assertEquals(painted, p.display_img.getPixel(200, 150));
        assertFalse(p.findViewById(R.id.btn_redo).isEnabled());
        // The new stroke on row 250 follows an undo. It empties the redo step and leaves row 150
        // as the board was.
        click(p, R.id.btn_undo);
        stroke(p, 100, 300, 250);
        assertFalse("a new stroke drops the step that redo would bring back", p.findViewById(R.id.btn_redo).isEnabled());
        assertEquals(original(200, 150), p.display_img.getPixel(200, 150));
    }

    /**
     * Returns the latest dialog after checking that it carries the upgrade title.
     */
    private static AlertDialog upgradeDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("升级为高级版", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /**
     * Presses the positive button, then lets the work it posted run.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theSixthUndoAsksANonVipUserToUpgrade() throws Exception {
        ProcessActivity p = openEditor();
        // Six strokes on rows 20, 60, ..., 220 give six steps to undo. Five undos pass with no
        // dialog. The sixth leaves the shown bitmap as it was and asks to upgrade, and accepting
        // opens the purchase screen.
        for (int i = 0; i < 6; i++) {
            stroke(p, 100, 300, 20 + 40 * i);
        }
        for (int i = 0; i < 5; i++) {
            click(p, R.id.btn_undo);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Bitmap shown = p.display_img;
        click(p, R.id.btn_undo);
        assertEquals(shown, p.display_img);
        confirm(upgradeDialog());
        assertEquals(PurchaseActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void brush28IsForVipUsersWhomABuyMakes() throws Exception {
        ProcessActivity p = openEditor();
        // top_img holds the layer of the opening brush. Picking the locked brush 28 as a non-VIP
        // must keep that layer and ask to upgrade instead.
        Bitmap mosaic = p.top_img;
        brush(p, 28);
        assertEquals(mosaic, p.top_img);
        confirm(upgradeDialog());
        PurchaseActivity purchase = start(shadowOf(p).getNextStartedActivity());

        // Before BillingService is told to answer paid, buying ends with the not-completed toast
        // and VIP stays off.
        click(purchase, R.id.btn_buy);
        assertEquals("未完成购买", ShadowToast.getTextOfLatestToast());
        assertFalse(DataManager.sharedManager().isVip());

        // After answerPaid(true), the next buy sets VIP and closes the purchase screen.
        BillingService.answerPaid(true);
        click(purchase, R.id.btn_buy);
        assertTrue(DataManager.sharedManager().isVip());
        assertTrue(purchase.isFinishing());

        // As VIP, brush 28 now replaces top_img and paints with it.
        brush(p, 28);
        stroke(p, 100, 300, 150);
        assertNotEquals(mosaic, p.top_img);
        assertStrokeOnly(p);
    }

    @Test
    public void theBannerIsCollapsedForAVipUser() throws Exception {
        // A non-VIP editor keeps a 50 px banner. An editor opened after the purchase gets 0.
        assertEquals(50, openEditor().findViewById(R.id.banner).getLayoutParams().height);
        BillingService.answerPaid(true);
        click(start(new Intent(context(), PurchaseActivity.class)), R.id.btn_buy);
        assertEquals(0, openEditor().findViewById(R.id.banner).getLayoutParams().height);
    }

    @Test
    public void saveWritesTheJpegAndReturnsOk() throws Exception {
        ProcessActivity p = openEditor();
        stroke(p, 100, 300, 150);
        // A folder where the file should go: the write fails, and the editor stays open.
        File path = new File(ProcessActivity._savepath);
        assertTrue(path.mkdir());
        click(p, R.id.btn_save);
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        assertTrue(path.delete());
        // With the folder gone, save writes a decodable image as wide as the board, returns
        // RESULT_OK and finishes the editor.
        click(p, R.id.btn_save);
        Bitmap saved = BitmapFactory.decodeFile(ProcessActivity._savepath);
        assertEquals(W, saved.getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());
    }

    @Test
    public void backAsksThenReturnsCanceled() throws Exception {
        ProcessActivity p = openEditor();
        // The back button only opens a confirm dialog. Confirming returns RESULT_CANCELED and
        // finishes.
        click(p, R.id.btn_back);
        assertFalse(p.isFinishing());
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());
    }
}

package com.welbelix.changtu;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.welbelix.lib.BitmapUtil;
import com.welbelix.lib.CameraOrientationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One photo of a long picture: its file, its bitmap turned upright, and subRect, the part of the
 * bitmap that the picture shows, in bitmap pixels.
 */
public class ConcateImageItem {

    /**
     * The width that a scaled item is brought down to: the widest output, subtitle mode's.
     */
    private static final int DISPLAY_WIDTH = 1080;

    public String filePath;
    /**
     * The bitmap's width and height; 0, 0 when the file can't be read.
     */
    public Point origSize = new Point();
    public Rect subRect = new Rect();

    private final boolean scaled;
    private Bitmap bitmap;
    // The item's own copy of its picture, made by the first rotation or mosaic.
    private File ownFile;

    /**
     * scaled: down-sampled for display; otherwise at full size, so that rows compare pixel for
     * pixel.
     */
    public ConcateImageItem(String filePath, boolean scaled) {
        this.filePath = filePath;
        this.scaled = scaled;
        load();
        subRect = new Rect(0, 0, origSize.x, origSize.y);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Turns the picture 90 degrees clockwise into the item's own file, and shows all of it.
     */
    public void rotate() {
        Bitmap rotated = BitmapUtil.rotate(bitmap, 90);
        try (OutputStream out = new FileOutputStream(ownFile())) {
            rotated.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        recycleImage();
        bitmap = rotated;
        filePath = ownFile.getAbsolutePath();
        origSize.set(bitmap.getWidth(), bitmap.getHeight());
        subRect = new Rect(0, 0, origSize.x, origSize.y);
    }

    /**
     * Takes the mosaic editor's result at path as the item's picture, keeping the part shown.
     */
    public void copyImageAfterMasaic(String path) {
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(ownFile())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        recycleImage();
        filePath = ownFile.getAbsolutePath();
        load();
    }

    public void recycleImage() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    private void load() {
        bitmap = CameraOrientationHelper.getOrientationBitmap(filePath);
        if (bitmap == null) {
            origSize.set(0, 0);
            return;
        }
        if (scaled && bitmap.getWidth() > DISPLAY_WIDTH) {
            Bitmap full = bitmap;
            bitmap = Bitmap.createScaledBitmap(full, DISPLAY_WIDTH, full.getHeight() * DISPLAY_WIDTH / full.getWidth(), true);
            full.recycle();
        }
        origSize.set(bitmap.getWidth(), bitmap.getHeight());
    }

    private File ownFile() throws IOException {
        if (ownFile == null) {
            ownFile = File.createTempFile("item", ".img", new File(UIApplication.getApp().appPath()));
        }
        return ownFile;
    }
}

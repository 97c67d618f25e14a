package com.welbelix.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Photos from a camera are often stored sideways with an EXIF orientation tag; this turns them
 * upright.
 */
public class CameraOrientationHelper {

    /**
     * The file decoded and turned by its EXIF orientation, or null when it can't be decoded.
     */
    public static Bitmap getOrientationBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            // No readable EXIF: the pixels are taken as they are stored.
        }
        return degrees == 0 ? bitmap : BitmapUtil.rotate(bitmap, degrees);
    }
}

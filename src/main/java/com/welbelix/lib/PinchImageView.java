package com.welbelix.lib;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * The geometry helpers of the library's zoomable image view.
 */
public class PinchImageView {

    public static class MathUtils {

        /**
         * Sets result to the matrix that maps the rect from onto the rect to.
         */
        public static void calculateRectTranslateMatrix(RectF from, RectF to, Matrix result) {
            result.setRectToRect(from, to, Matrix.ScaleToFit.FILL);
        }
    }
}

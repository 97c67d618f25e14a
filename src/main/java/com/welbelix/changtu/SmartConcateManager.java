package com.welbelix.changtu;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stitches consecutive screenshots of one scrolling page: what two neighbours share is shown
 * once.
 */
public class SmartConcateManager {

    /**
     * For each pair of neighbours of equal width, finds the rows at the top that both share (a
     * fixed status or title bar), those at the bottom (a fixed bottom bar), and then the most rows
     * n for which the n rows above the upper one's bottom bar are the n rows below the lower one's
     * top bar. Where there is such an overlap, the upper item ends above its bottom bar and the
     * lower one starts below its top bar and the overlap. A pair with nothing in common is left as
     * it is.
     */
    public static void startConcate(ArrayList<ConcateImageItem> items) {
        for (int i = 0; i + 1 < items.size(); i++) {
            ConcateImageItem upper = items.get(i);
            ConcateImageItem lower = items.get(i + 1);
            if (upper.origSize.x != lower.origSize.x) {
                continue;
            }
            int[][] a = rows(upper.getBitmap());
            int[][] b = rows(lower.getBitmap());
            int minHeight = Math.min(a.length, b.length);

            int top = 0;
            while (top < minHeight && Arrays.equals(a[top], b[top])) {
                top++;
            }
            int bottom = 0;
            while (top + bottom < minHeight && Arrays.equals(a[a.length - 1 - bottom], b[b.length - 1 - bottom])) {
                bottom++;
            }

            int upperEnd = a.length - bottom;
            int overlap = Math.min(upperEnd - top, b.length - bottom - top);
            while (overlap > 0 && !sameRows(a, upperEnd - overlap, b, top, overlap)) {
                overlap--;
            }
            if (overlap > 0) {
                upper.subRect.bottom = upperEnd;
                lower.subRect.top = top + overlap;
            }
        }
    }

    private static int[][] rows(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int[][] rows = new int[bitmap.getHeight()][width];
        for (int y = 0; y < rows.length; y++) {
            bitmap.getPixels(rows[y], 0, width, 0, y, width, 1);
        }
        return rows;
    }

    private static boolean sameRows(int[][] a, int aStart, int[][] b, int bStart, int count) {
        for (int k = 0; k < count; k++) {
            if (!Arrays.equals(a[aStart + k], b[bStart + k])) {
                return false;
            }
        }
        return true;
    }
}

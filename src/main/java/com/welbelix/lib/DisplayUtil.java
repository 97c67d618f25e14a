/*
 * Converts dip to pixels and returns the display metrics.
 */
package com.welbelix.lib;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before truncation rounds: 10 dip at density 2.75 gives 28.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static DisplayMetrics screenSize(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}

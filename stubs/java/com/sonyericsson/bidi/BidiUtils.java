/*
 * Stand-in for the maker's bidi helper: tells whether the UI language is written right to left.
 */
package com.sonyericsson.bidi;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

public final class BidiUtils {
    private BidiUtils() {
    }

    public static boolean isRtlAlphabet(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(context.getResources().getConfiguration().locale)
                == View.LAYOUT_DIRECTION_RTL;
    }
}

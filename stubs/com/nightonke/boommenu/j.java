// Stand-in for the boom menu library's utilities: dp to pixels and a pressed shade of a colour.
package com.nightonke.boommenu;

import android.content.res.Resources;
import android.graphics.Color;

public final class j {
    private static final j a = new j();

    public static j a() {
        return a;
    }

    /** dp to pixels on this screen, rounded. */
    public int a(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The colour 15% darker, for a pressed sub-button. */
    public int c(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.85f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}

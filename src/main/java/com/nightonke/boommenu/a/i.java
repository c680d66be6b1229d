/*
 * Bounce easing at both ends: the first half runs the bounce-in curve b at double speed scaled to
 * 0–0.5, the second half runs bounce-out curve c mapped to 0.5–1.
 */
package com.nightonke.boommenu.a;

public class i extends a_2 {

    private float b(float t, float b, float c, float d) {

        return c - c (d - t, 0, c, d) + b;
    }

    private float c(float t, float b, float c, float d) {
        if ((t/=d) < (1/2.75f)) {
            return c*(7.5625f*t*t) + b;
        } else if (t < (2/2.75f)) {
            return c*(7.5625f*(t-=(1.5f/2.75f))*t + .75f) + b;
        } else if (t < (2.5/2.75)) {
            return c*(7.5625f*(t-=(2.25f/2.75f))*t + .9375f) + b;
        } else {
            return c*(7.5625f*(t-=(2.625f/2.75f))*t + .984375f) + b;
        }
    }

    @Override
    public float a(float t) {
        // At t = 0.5 the second branch gives c(0)*0.5 + 0.5 = 0.5, meeting the first half.
        return t < 0.5
                ? b(t * 2, 0, 1, 1) * 0.5f
                : c(t * 2 - 1, 0, 1, 1) * 0.5f + 0.5f;
    }
}

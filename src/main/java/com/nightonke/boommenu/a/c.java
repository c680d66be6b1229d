/*
 * Bounce easing with the bounces at the start: a(t) returns 1 minus the four-parabola bounce of 1
 * - t, so a(1) is 1 - b(0) = 1.
 */
package com.nightonke.boommenu.a;

public class c extends a_2 {

    private float b(float t, float b, float c, float d) {

        // t is divided by d before the segment tests.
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
        return 1 - b(1 - t, 0, 1, 1);
    }
}

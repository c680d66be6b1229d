/*
 * Bounce-out easing built from four parabolas, each segment ending lower and closer to 1.
 */
package com.nightonke.boommenu.a;

public class w extends a_2 {

    @Override
    public float a(float t) {
        t /= 1;
        float b = 0;
        float c = 1;
        // At t = 1/2.75 the first parabola reaches 7.5625/7.5625 = 1, where the first bounce
        // begins.
        if (t < (1 / 2.75f)) {
            return c*(7.5625f*t*t) + b;
        } else if (t < (2 / 2.75f)) {
            return c*(7.5625f*(t-=(1.5f / 2.75f))*t + .75f) + b;
        } else if (t < (2.5 / 2.75)) {
            return c*(7.5625f*(t-=(2.25f / 2.75f))*t + .9375f) + b;
        } else {
            return c*(7.5625f*(t-=(2.625f / 2.75f))*t + .984375f) + b;
        }
    }
}

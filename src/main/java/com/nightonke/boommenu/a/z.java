/*
 * Elastic easing that overshoots 1 and settles: a decaying sine of period 0.3 is added to 1, with
 * inputs 0 and 1 returned exactly.
 */
package com.nightonke.boommenu.a;

public class z extends a_2 {
    @Override
    public float a(float t) {
        float b = 0;
        float c = 1;
        float d = 1;

        float p = d*.3f;
        float a = c;
        float s = p/((float)Math.PI*2) * (float)Math.asin (c/a);
        if (t==b) return b;
        if ((t/=d)==1) return b+c;
        return a*(float)Math.pow(2,-10*t) * (float)Math.sin( (t*d-s)*((float)Math.PI*2)/p ) + c + b;
    }
}

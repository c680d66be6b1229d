/*
 * Elastic easing whose oscillations grow toward the end. Inputs 0 and 1 are returned exactly.
 */
package com.nightonke.boommenu.a;

public class f extends a_2 {
    @Override
    public float a(float t) {

        float b = 0;
        float c = 1;
        float d = 1;

        float p = d*.3f;
        float a = c;
        // asin(1) is π/2, so s is a quarter period, 0.075.
        float s = p/((float)Math.PI*2) * (float)Math.asin (c/a);
        if (t==b) return b;
        if ((t/=d)==d) return b+c;
        return -(a*(float)Math.pow(2,10*(t-=1))*(float)Math.sin((t*d-s)*((float)Math.PI*2)/p )) + b;
    }
}

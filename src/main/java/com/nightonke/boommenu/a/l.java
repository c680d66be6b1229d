/*
 * Elastic easing at both ends with period 0.45: oscillations grow toward 0.5, then decay around 1.
 */
package com.nightonke.boommenu.a;

public class l extends a_2 {
    @Override
    public float a(float t) {
        float b = 0;
        float c = 1;
        float d = 1;
        float p = d*(.3f*1.5f);
        float a = c;
        float s = p/((float)Math.PI*2) * (float)Math.asin (c/a);
        if (t==b) return b;
        // Dividing by d*0.5 maps input 0..1 to 0..2, so an input of 1 becomes 2.
        if ((t/=d*0.5f)==2) return b+c;
        if (t < 1) return -.5f*(a*(float)Math.pow(2,10*(t-=1)) * (float)Math.sin( (t*d-s)*((float)Math.PI*2)/p )) + b;
        return a*(float)Math.pow(2,-10*(t-=1)) * (float)Math.sin( (t*d-s)*((float)Math.PI*2)/p )*.5f + c + b;
    }
}

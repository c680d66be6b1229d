/*
 * Evaluates a cubic Bézier easing curve from (0,0) to (1,1) whose inner control points are set by
 * the a/b setters, which must run before a(float). a(float) treats its input as x, finds the curve
 * parameter by Newton's method starting from x, and returns the y at that parameter. The x and y
 * evaluators refill the shared coefficient fields on each call.
 */
package com.nightonke.boommenu.a;

import android.graphics.PointF;

abstract public class a_2 {

    // control points of the curve
    private PointF a;
    private PointF b;
    // cubic, quadratic and linear coefficients
    private PointF c = new PointF();
    private PointF d = new PointF();
    private PointF e = new PointF();

    private float b(float t)
    {
        e.y = 3 * a.y;
        d.y = 3 * (b.y - a.y) - e.y;
        c.y = 1 - e.y - d.y;

        return ((c.y * t + d.y) * t + e.y) * t;
    }

    private float c(float x) {
        float t2 = x;
        float derivative;
        float x2;

        // Newton's method iterations
        for (int i = 1; i < 14; i++) {
            x2 = e(t2) - x;
            if (Math.abs (x2) < 1e-3) {
                return t2;
            }
            // d reads the x coefficients that e has just refilled, so e must run first.
            derivative = d(t2);
            t2 -= x2 / derivative;
        }

        return t2;
    }

    private float d(float t) {
        return (3 * c.x * t + 2 * d.x) * t + e.x;
    }

    /**
     * For subclass b, 0.6 and 0.735 give coefficients 1.8, -1.395 and 0.595, so x(1) is 1.
     */
    private float e(float t) {
        e.x = 3 * a.x;
        d.x = 3 * (b.x - a.x) - e.x;
        c.x = 1 - e.x - d.x;

        return ((c.x * t + d.x) * t + e.x) * t;
    }

    public float a(float t)
    {
        return b(c(t));
    }

    public void a(double p1x, double p1y,
                             double p2x, double p2y)
    {
        a((float) p1x, (float) p1y, (float) p2x, (float) p2y);
    }

    public void a(float p1x, float p1y, float p2x, float p2y)
    {
        a(new PointF(p1x, p1y));
        b(new PointF(p2x, p2y));
    }

    public void a(PointF p1)
    {
        this.a = p1;
    }

    public void b(PointF p2)
    {
        this.b = p2;
    }
}

/*
 * Bézier easing with fixed control points; its early outputs dip below zero.
 */
package com.nightonke.boommenu.a;

public class b extends a_2 {
    public b() {
        a(0.6, -0.28, 0.735, 0.045);
    }
}

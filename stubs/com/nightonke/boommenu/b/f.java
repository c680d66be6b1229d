// Stand-in for the boom menu library's sub-button arrangements: CIRCLE_2_1 puts two sub-buttons in one row.
package com.nightonke.boommenu.b;

public enum f {
    CIRCLE_2_1
}

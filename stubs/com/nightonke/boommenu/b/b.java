// Stand-in for the boom menu library's sub-button shapes.
package com.nightonke.boommenu.b;

public enum b {
    CIRCLE
}

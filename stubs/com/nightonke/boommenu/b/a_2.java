// Stand-in for the boom menu library's opening motions: HORIZONTAL_THROW_2 slides the sub-buttons in sideways.
package com.nightonke.boommenu.b;

public enum a_2 {
    HORIZONTAL_THROW_2
}

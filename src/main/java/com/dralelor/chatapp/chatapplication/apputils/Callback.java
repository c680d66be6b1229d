/*
 * Single-method callback whose onDone takes no arguments and returns nothing.
 */
package com.dralelor.chatapp.chatapplication.apputils;

public interface Callback{
    void onDone();
}

/*
 * Adds no behaviour to EditText; the three constructors pass straight through, so the view can be
 * built in code or inflated from layout XML, with or without a default style.
 */
package com.dralelor.chatapp.chatapplication.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's EditText, used for the user search box.
 */
public class EditTextPlus extends EditText {

    public EditTextPlus(Context context) {
        super(context);
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

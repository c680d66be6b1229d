/*
 * Adds no behaviour to TextView; the three constructors pass straight through, so the view can be
 * built in code or inflated from layout XML, with or without a default style.
 */
package com.dralelor.chatapp.chatapplication.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView; AppUtils.setBoldFont/setRegularFont set its face.
 */
public class TextViewPlus extends TextView {

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

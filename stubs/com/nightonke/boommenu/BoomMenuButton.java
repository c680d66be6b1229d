// Stand-in for the boom menu library's button: a tap opens a popup row of the sub-buttons it was built with; a tap on one closes it and tells the listener its index.
package com.nightonke.boommenu;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class BoomMenuButton extends FrameLayout {
    /** Told which sub-button was tapped. */
    public interface d {
        void a(int index);
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private b menu;
    private PopupWindow popup;

    public BoomMenuButton(Context context) {
        this(context, null);
    }

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setWillNotDraw(false);
        dotPaint.setColor(Color.GRAY);
    }

    /** True while the sub-buttons are not showing. */
    public boolean b() {
        return popup == null || !popup.isShowing();
    }

    /** Closes the sub-buttons. */
    public void c() {
        if (popup != null) popup.dismiss();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        open();
        return true;
    }

    /** Without a background or children of its own, the button shows three dots. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getBackground() != null || getChildCount() > 0) return;
        float r = Math.min(getWidth(), getHeight()) / 12f;
        for (int i = -1; i <= 1; i++) canvas.drawCircle(getWidth() / 2f + i * 3 * r, getHeight() / 2f, r, dotPaint);
    }

    private void open() {
        if (menu == null || menu.icons == null || !b()) return;
        LinearLayout row = new LinearLayout(getContext());
        int size = j.a().a(64);
        final com.nightonke.boommenu.a.a_2 ease = new com.nightonke.boommenu.a.w();
        for (int i = 0; i < menu.icons.length; i++) {
            final int index = i;
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(menu.texts == null ? null : menu.texts[i]);
            if (menu.icons[i] != null) {
                menu.icons[i].setBounds(0, 0, size / 2, size / 2);
                button.setCompoundDrawables(null, menu.icons[i], null, null);
            }
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, circle(menu.colors[i][0]));
            background.addState(new int[0], circle(menu.colors[i][1]));
            ViewCompat.setBackground(button, background);
            button.setPadding(menu.padX, menu.padY, menu.padX, menu.padY);
            ViewCompat.setElevation(button, menu.shadow);
            if (Build.VERSION.SDK_INT >= 28) {
                button.setOutlineAmbientShadowColor(menu.shadowColor);
                button.setOutlineSpotShadowColor(menu.shadowColor2);
            }
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    c();
                    if (menu.listener != null) menu.listener.a(index);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(menu.marginX, menu.marginY, menu.marginX, menu.marginY);
            row.addView(button, params);
            // Thrown in sideways from both ends, settling with a bounce
            button.setTranslationX(i < menu.icons.length / 2 ? -size : size);
            button.animate().translationX(0).setDuration(400).setInterpolator(new TimeInterpolator() {
                @Override
                public float getInterpolation(float t) {
                    return ease.a(t);
                }
            });
        }
        // Shown as a dropdown under the button on a clear background; the library instead spreads
        // the sub-buttons over a dimmed layer covering the screen.
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(this);
    }

    private static Drawable circle(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        return circle;
    }

    /**
     * Builds the menu and hands it to a button. Each type enum holds the one value the app uses:
     * circular sub-buttons, two in one row, thrown in sideways.
     */
    public static class b {
        Drawable[] icons;
        int[][] colors;
        String[] texts;
        int marginX, marginY, padX, padY, shadow, shadowColor, shadowColor2;
        d listener;

        /** One sub-button per icon; colors[i] holds its pressed and its normal colour. */
        public b a(Drawable[] icons, int[][] colors, String[] texts) {
            this.icons = icons;
            this.colors = colors;
            this.texts = texts;
            return this;
        }

        public b a(com.nightonke.boommenu.b.b buttonType) {
            return this;
        }

        public b a(com.nightonke.boommenu.b.a_2 boomType) {
            return this;
        }

        public b a(com.nightonke.boommenu.b.f placeType) {
            return this;
        }

        /** Space around each sub-button, in pixels. */
        public b a(int x, int y) {
            marginX = x;
            marginY = y;
            return this;
        }

        /** Space inside each sub-button, in pixels. */
        public b b(int x, int y) {
            padX = x;
            padY = y;
            return this;
        }

        public b a(d listener) {
            this.listener = listener;
            return this;
        }

        /** Shadow depth in dp, and its ambient and spot colours (shown from Android 9). */
        public b a(float depth, int ambientColor, int spotColor) {
            shadow = j.a().a(depth);
            shadowColor = ambientColor;
            shadowColor2 = spotColor;
            return this;
        }

        public void a(BoomMenuButton button) {
            button.menu = this;
        }
    }
}

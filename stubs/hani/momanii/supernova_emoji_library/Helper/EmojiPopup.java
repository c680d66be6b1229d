// Stand-in for the emoji library's popup: emoji and a backspace over the soft keyboard's area, telling when the keyboard opens and closes.
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EmojiPopup extends PopupWindow {
    public interface OnKeyboardToggleListener {
        void onKeyboardOpen(int keyboardHeight);

        void onKeyboardClose();
    }

    public interface OnBackspaceClickedListener {
        void onBackspaceClicked(View v);
    }

    private final View rootView;
    private final EmojiGridView grid;
    private final TextView backspace;
    private boolean keyboardOpen;
    private boolean showWhenOpen;
    private OnKeyboardToggleListener keyboardListener;

    /** rootView: the screen's root, watched for the keyboard; keyboardOpen: whether it is open now. */
    public EmojiPopup(View rootView, Context context, boolean keyboardOpen) {
        super(context);
        this.rootView = rootView;
        this.keyboardOpen = keyboardOpen;
        grid = new EmojiGridView(context);
        backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(24);
        backspace.setGravity(Gravity.CENTER);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(dp(250));
    }

    private int dp(int value) {
        return (int) (value * rootView.getResources().getDisplayMetrics().density);
    }

    /**
     * Watches the root's visible frame: a gap of over 100dp below it is the keyboard, whose height
     * the popup takes.
     */
    public void init() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int gap = rootView.getRootView().getHeight() - visible.bottom;
                if (gap > dp(100)) {
                    setHeight(gap);
                    if (keyboardOpen) return;
                    keyboardOpen = true;
                    if (keyboardListener != null) keyboardListener.onKeyboardOpen(gap);
                    if (showWhenOpen) show();
                } else if (keyboardOpen) {
                    keyboardOpen = false;
                    if (keyboardListener != null) keyboardListener.onKeyboardClose();
                }
            }
        });
    }

    public void setOnKeyboardToggleListener(OnKeyboardToggleListener listener) {
        keyboardListener = listener;
    }

    public void setOnEmojiClickedListener(EmojiGridView.OnEmojiClickedListener listener) {
        grid.setOnEmojiClickedListener(listener);
    }

    public void setOnBackspaceClickedListener(final OnBackspaceClickedListener listener) {
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackspaceClicked(v);
            }
        });
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    /** Shows the popup at the bottom of the screen, where the keyboard is. */
    public void show() {
        showWhenOpen = false;
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Shows the popup as soon as the keyboard is seen to open. */
    public void showWhenKeyboardOpens() {
        showWhenOpen = true;
    }
}

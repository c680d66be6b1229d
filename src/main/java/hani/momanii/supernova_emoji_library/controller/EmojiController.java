/*
 * Connects an emoji popup to a text field and a toggle button so the user can switch between the
 * soft keyboard and an emoji panel. The constructor builds the popup, and setup then attaches
 * every listener. Emoji clicks edit the field's text at the cursor, backspace clicks become delete
 * key events, and button taps show or dismiss the popup. Keyboard open and close events from the
 * popup are passed on to an optional KeyboardStateListener.
 */
package hani.momanii.supernova_emoji_library.controller;

import android.content.Context;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import hani.momanii.supernova_emoji_library.Helper.EmojiEditText;
import hani.momanii.supernova_emoji_library.Helper.EmojiGridView;
import hani.momanii.supernova_emoji_library.Helper.EmojiPopup;
import hani.momanii.supernova_emoji_library.R;
import hani.momanii.supernova_emoji_library.emoji.Emoji;

public class EmojiController {
    /**
     * Optional; both call sites check it for null before use.
     */
    KeyboardStateListener listener;

    /**
     * Read only when the popup is constructed, and this class never changes it.
     */
    boolean keyboardOpen = false;

    ImageView emojiButton;
    EmojiEditText inputField;
    /**
     * The button shows keyboardIcon while the popup is open and smileyIcon after it closes.
     */
    int keyboardIcon = R.drawable.ic_action_keyboard,smileyIcon = R.drawable.smiley;

    EmojiPopup emojiPopup;

    Context context;
    View rootView;

    public EmojiController(Context context, View rootView, EmojiEditText inputField, ImageView emojiButton){
        this.inputField = inputField;
        this.emojiButton = emojiButton;
        this.context = context;
        this.rootView = rootView;
        this.emojiPopup = new EmojiPopup(rootView,context,keyboardOpen);
    }

    private void setIcon(ImageView button,int drawableRes){
        button.setImageResource(drawableRes);
    }

    /**
     * Nothing reacts to the button or the popup until this runs, because every listener is
     * attached here.
     */
    public void setup(){
        emojiPopup.init();
        emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setIcon(emojiButton,smileyIcon);
            }
        });

        emojiPopup.setOnKeyboardToggleListener(new EmojiPopup.OnKeyboardToggleListener() {
            @Override
            public void onKeyboardClose() {

                if(listener != null) listener.onKeyboardClosed();

                // When the soft keyboard closes, a popup that is still showing is closed with it.
                if (emojiPopup.isShowing())
                    emojiPopup.dismiss();
            }

            @Override
            public void onKeyboardOpen(int keyboardHeight) {
                if(listener != null)
                    listener.onKeyboardOpened();
            }
        });

        // Insert the clicked emoji at the cursor, replacing any selected text
        emojiPopup.setOnEmojiClickedListener(new EmojiGridView.OnEmojiClickedListener() {
            @Override
            public void onEmojiClicked(Emoji emoji) {
                if (inputField == null || emoji == null) return;

                int start = inputField.getSelectionStart();
                int end = inputField.getSelectionEnd();
                // A negative selection start means the field has no cursor, so the emoji is added
                // at the end. Otherwise min and max handle a backwards selection: with start 7 and
                // end 3, characters 3 to 7 are replaced. When start equals end, the emoji is
                // inserted at the cursor.
                if (start < 0) {
                    inputField.append(emoji.getEmoji());
                } else {
                    Editable edit = inputField.getText();
                    edit.replace(Math.min(start, end), Math.max(start, end), emoji.getEmoji(), 0, emoji.getEmoji().length());
                }

            }
        });

        // On backspace click send a delete key event to the input field
        emojiPopup.setOnBackspaceClickedListener(new EmojiPopup.OnBackspaceClickedListener() {
            @Override
            public void onBackspaceClicked(View v) {
                // Only a key-down DEL is sent, marked as coming from the soft keyboard, so the
                // field's own key handling does the deletion.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                inputField.dispatchKeyEvent(event);
            }
        });

        // To toggle between text keyboard an emoji keyboard keyboard(Popup)
        emojiButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //If popup is not showing => emoji keyboard is not visible, we need to show it
                        if (!emojiPopup.isShowing()) {

                            //If keyboard is visible, simply show the emoji popup
                            if (emojiPopup.isKeyboardOpen()) {
                                emojiPopup.show();
                            }

                            //else, open the text keyboard first and immediately after that show the emoji popup
                            else {
                                // The field takes focus first because showSoftInput opens the
                                // keyboard only for the focused view. showWhenKeyboardOpens is
                                // called before the keyboard is requested.
                                inputField.setFocusableInTouchMode(true);
                                inputField.requestFocus();
                                emojiPopup.showWhenKeyboardOpens();
                                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);

                            }

                            // Set in both branches, since the next tap dismisses the popup and
                            // reveals the keyboard.
                            setIcon(emojiButton, keyboardIcon);

                        }

                        //If popup is showing, simply dismiss it to show the undelying text keyboard
                        else {
                            // The icon is not changed here; the dismiss listener set in setup does
                            // that.
                            emojiPopup.dismiss();
                        }

                    }
                }

        );
    }
    /**
     * This works before or after setup, because the listeners read these fields at the moment they
     * fire.
     */
    public void setIcons(int keyboardIcon,int smileyIcon){
        this.keyboardIcon = keyboardIcon;
        this.smileyIcon = smileyIcon;
    }

    /**
     * Callbacks fire when the popup's keyboard toggle listener reports the soft keyboard opening
     * or closing.
     */
    public interface KeyboardStateListener{
        void onKeyboardOpened();
        void onKeyboardClosed();
    }

}

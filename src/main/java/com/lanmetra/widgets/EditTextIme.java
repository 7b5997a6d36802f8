/*
 * Passes every key event that reaches the field before the input method, on key down and on key
 * up, to the registered listener. The normal pre-IME handling then runs as usual.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that reports the key events it sees before the input method handles them (the
 * back key that closes the keyboard, enter), so the owner can drop the focus.
 */
public class EditTextIme extends AppCompatEditText {

    public interface ImeListener {
        /**
         * @param keyCode  the key code of the event
         * @param event    the key event
         */
        void onImeAction(int keyCode, KeyEvent event);
    }

    private ImeListener imeListener;

    public EditTextIme(Context context) {
        super(context);
    }

    public EditTextIme(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextIme(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnImeListener(ImeListener listener) {
        this.imeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (imeListener != null) {
            imeListener.onImeAction(keyCode, event);
        }
        // The listener cannot consume the event, because the superclass result is always returned,
        // so the default handling still runs.
        return super.onKeyPreIme(keyCode, event);
    }
}

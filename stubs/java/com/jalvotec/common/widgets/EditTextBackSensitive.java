// Stand-in for the maker's common library: an edit text that reports the Back key closing the keyboard.
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBackSensitive extends EditText {

    public interface OnBackClosedKeyboardListener {
        void onBackClosedKeyboard();
    }

    private OnBackClosedKeyboardListener listener;

    public EditTextBackSensitive(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnBackClosedKeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onBackClosedKeyboard();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}

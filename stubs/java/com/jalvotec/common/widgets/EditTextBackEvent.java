// Stand-in for the maker's common library: an edit text that reports the Back key closing the keyboard.
package com.jalvotec.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBackEvent extends EditText {

    public interface EditTextImeBackListener {
        void onImeBack(EditTextBackEvent view, String text);
    }

    private EditTextImeBackListener onImeBack;

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        onImeBack = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onImeBack != null) {
            onImeBack.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}

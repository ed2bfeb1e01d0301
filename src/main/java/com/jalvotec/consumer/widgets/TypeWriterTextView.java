/*
 * Reveals text one character at a time: animateText stores the text and posts a runnable that
 * shows a longer prefix on each tick. The Handler uses the looper of the thread that builds the
 * view, so ticks run on that thread.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TypeWriterTextView extends AppCompatTextView {

    private CharSequence mText;
    private int mIndex;
    private long mDelay = 150; //Default 150ms delay
    private Handler mHandler = new Handler();

    public TypeWriterTextView(Context context) {
        super(context);
    }

    public TypeWriterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypeWriterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each tick shows the first mIndex characters and then advances. For "abc" the ticks show "",
     * "a", "ab" and "abc"; mIndex is then 4 and posting stops.
     */
    private Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            setText(mText.subSequence(0, mIndex++));
            if(mIndex <= mText.length()) {
                mHandler.postDelayed(characterAdder, mDelay);
            }
        }
    };

    public void animateText(CharSequence text) {
        mText = text;
        mIndex = 0;

        setText("");
        // Removing pending ticks first makes a new call restart the animation instead of running
        // two chains over the shared index.
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder, mDelay);
    }

    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }

}

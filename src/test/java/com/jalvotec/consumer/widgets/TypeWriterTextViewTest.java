/*
 * Checks that TypeWriterTextView reveals its text one character per timed step on the main looper.
 * It also checks that a second animateText call clears the text and replaces the running animation
 * instead of mixing with it. The paused main looper is advanced by hand, so each posted delay
 * elapses only when idleFor covers it.
 */
package com.jalvotec.consumer.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypeWriterTextViewTest {

    @Test
    public void typesOneCharacterPerTickAndRestartCancelsTheRunningAnimation() {
        TypeWriterTextView view = new TypeWriterTextView(RuntimeEnvironment.getApplication());
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        view.animateText("xyz");
        looper.idleFor(300, TimeUnit.MILLISECONDS);
        assertEquals("x", view.getText().toString());

        view.animateText("abc");
        // The old animation's pending steps must not add characters from "xyz" after the restart,
        // so the text starts over from empty.
        assertEquals("", view.getText().toString());
        looper.idleFor(450, TimeUnit.MILLISECONDS);
        assertEquals("ab", view.getText().toString());
        // Ten seconds is far longer than three steps, so the animation must have finished, with
        // nothing beyond "abc".
        looper.idleFor(10, TimeUnit.SECONDS);
        assertEquals("abc", view.getText().toString());
    }
}

/*
 * Shows a two-page workshop welcome in a transparent popup that has close disabled. The first page
 * plays a looping frame animation with a caption that changes every 1.5 seconds; the great button
 * flips to the second page. The caption loop is a handler callback that reposts itself. The great
 * button and detaching clear the handler, and attaching clears it and restarts it only while the
 * first page shows, so the loop stops off screen and on the second page.
 */
package com.jalvotec.consumer.popups;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.jalvotec.common.widgets.FadingTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.workshop.CreateCollectionActivity;

public class WorkshopWelcomePopup extends BasePopupWindow {

    private ViewFlipper flipper;
    private ImageView image;
    private FadingTextView text;
    private Button letGo;
    private Button great;

    /**
     * Counts caption changes; state % 3 picks one of three captions, so 1, 2, 3 give
     * plastic-vs-wood, hand-or-jeans, apple-or-lemon, and 4 starts over. It is never reset, so a
     * restarted loop continues where it stopped.
     */
    private int state = 0;
    /**
     * Bound to the looper of the thread that builds the popup, so the caption updates run on that
     * thread.
     */
    private Handler handler = new Handler();

    public WorkshopWelcomePopup(final BaseActivity activity, View relativeView, boolean afterFirstCollection) {
        super(activity, R.layout.welcome_to_workshop_popup_message, relativeView, -1, activity.getResources().getColor(R.color.transparent));
        disableClosePopup();
        setAnimationStyle(R.style.PopupAnimation);

        flipper = (ViewFlipper) viewById(R.id.flipper);

        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);

        image = (ImageView) viewById(R.id.image);
        // The cast requires the image's background to be an AnimationDrawable; the 250 ms fades
        // blend each frame into the next.
        AnimationDrawable exprAnimation = (AnimationDrawable) image.getBackground();
        exprAnimation.setEnterFadeDuration(250);
        exprAnimation.setExitFadeDuration(250);
        exprAnimation.start();

        text = (FadingTextView) viewById(R.id.text);
        text.setDuration(175);
        letGo = (Button) viewById(R.id.letGo);
        great = (Button) viewById(R.id.great);

        great.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the pending caption update stops the rotating text once the second page
                // is shown.
                handler.removeCallbacksAndMessages(null);
                flipper.setDisplayedChild(1);
            }
        });

        if (afterFirstCollection) {
            // After the first collection, let-go opens the create-collection screen with request
            // code 1 and leaves the popup open; otherwise it only dismisses.
            letGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(WorkshopWelcomePopup.this.getContext(), CreateCollectionActivity.class);
                    activity.startActivityForResult(i, 1);

                }
            });
        } else {
            letGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        flipper.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Clearing before restarting keeps two loops from running at once, such as the one
                // started in the constructor plus this one.
                handler.removeCallbacksAndMessages(null);
                if (flipper.getDisplayedChild() == 0)
                    nextImage();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacksAndMessages(null);
            }
        });

        nextImage();
    }

    private void nextImage() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                state++;
                if (state % 3 == 1)
                    text.setText(R.string.workshop_tutorial_plastic_vs_wood);
                else if (state % 3 == 2)
                    text.setText(R.string.workshop_tutorial_my_hand_or_my_jeans);
                else if (state % 3 == 0)
                    text.setText(R.string.workshop_tutorial_apple_or_lemon);

                // Reposting from inside run keeps captions changing every 1500 ms until the
                // handler's callbacks are removed.
                nextImage();
            }
        }, 1500);
    }
}

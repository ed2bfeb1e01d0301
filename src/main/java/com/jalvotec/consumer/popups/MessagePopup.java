/*
 * A chainable message popup that inflates an OK or error layout and then shows a title, message,
 * icon, optional image, a working animation, custom views and up to three buttons. The constructor
 * looks up the child views, hides cancel, alternative, image and working view, and wires each
 * button to dismiss before calling its stored listener. Setters return this, so callers chain them
 * before show(). show() fixes the margins of a lone button and hides the button row when
 * countButtons is zero, and onDismiss removes custom views.
 */
package com.jalvotec.consumer.popups;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.WorkingView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;

public class MessagePopup extends BasePopupWindow {

    /**
     * A no-op listener. Passing it to setOkOnClick keeps the OK button visible, because only null
     * hides it, while a tap still dismisses through the button wrapper.
     */
    public static final View.OnClickListener ONCLICK_EMPTY = new View.OnClickListener() {
        public void onClick(View v) {

        }
    };

    public enum Type {
        ERROR,
        OK
    }
    /**
     * Starts at 1 for the OK button, which the constructor leaves visible. The setters change it
     * per call rather than per button, so hiding OK (0) and then adding cancel (1) keeps the
     * button row on screen.
     */
    private int countButtons = 1;

    private View.OnClickListener okOnClickListener;
    private WorkingView workingView;
    private View.OnClickListener cancelOnClickListener;
    /**
     * Field initializers run after the super constructor returns, so viewById already sees the
     * layout inflated there.
     */
    private ImageView icon = (ImageView)viewById(R.id.icon);
    private ImageView imgImage = (ImageView)viewById(R.id.imgImage);
    private ImageView close;
    private Button btnOk;
    private Button btnCancel;
    private Button btnAlt;
    private View.OnClickListener altOnClickListener;

    public MessagePopup(BaseActivity activity, Type popupType, View anchor) {
        // Type.OK selects the OK layout, and every other type selects the error layout.
        super(activity, popupType == Type.OK ? R.layout.popup_message_ok : R.layout.popup_message_error, anchor);

        imgImage.setVisibility(View.GONE);
        workingView = (WorkingView) viewById(R.id.workingView);
        workingView.setVisibility(View.GONE);

        btnOk = (Button) viewById(R.id.btnOk);
        btnCancel = (Button) viewById(R.id.btnCancel);
        btnAlt = (Button) viewById(R.id.btnAlternativeAction);
        close = (ImageView) viewById(R.id.close);

        // Dismisses first, then passes null instead of the button view, so listeners must not
        // depend on their argument.
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if(okOnClickListener != null) {
                    okOnClickListener.onClick(null);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if(cancelOnClickListener != null) {
                    cancelOnClickListener.onClick(null);
                }
            }
        });
        btnAlt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if(altOnClickListener != null) {
                    altOnClickListener.onClick(null);
                }
            }
        });
        // The close icon only dismisses and has no listener; displayX makes it visible.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Cancel and the alternative button stay hidden until their setters run, which also raise
        // countButtons.
        btnCancel.setVisibility(View.GONE);
        imgImage.setVisibility(View.GONE);
        btnAlt.setVisibility(View.GONE);
    }

    /**
     * Clears views added by setCustomMessageView, since addView appends and a reused popup would
     * otherwise stack old and new custom views.
     */
    @Override
    protected void onDismiss() {
        ((LinearLayout)viewById(R.id.custom)).removeAllViews();
        super.onDismiss();
    }

    public MessagePopup setIcon(@DrawableRes int iconRid) {
        icon.setImageResource(iconRid);
        // Removes any tint so the icon keeps its own colors. Calling setIcon after setWarningMsg
        // therefore drops the red tint.
        DrawableCompat.setTintList(icon.getDrawable(), null);
        return this;
    }

    public MessagePopup displayX() {
        close.setVisibility(View.VISIBLE);
        return this;
    }

    public MessagePopup setImage(@DrawableRes int imgImg) {
        imgImage.setImageResource(imgImg);
        imgImage.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Makes the image visible first, then starts the animation on it.
     */
    public MessagePopup setImage(@DrawableRes int imgImg, Animation animation) {
        setImage(imgImg);
        imgImage.startAnimation(animation);
        return this;
    }

    public MessagePopup setShowWorking(boolean visible) {
        workingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public MessagePopup startWorkingAnimation() {
        workingView.startAnimation();
        return this;
    }

    public MessagePopup stopWorkingAnimation() {
        // Stops the animation, resets its cycle color to LIGHT and schedules a redraw so the
        // stopped state is drawn.
        workingView.stopAnimation().reset(WorkingView.CycleColor.LIGHT).postInvalidate();
        return this;
    }

    public MessagePopup setWorkingAnimationBackground(int background) {
        workingView.setBackgroundColor(background);
        return this;
    }

    public MessagePopup setWorkingAnimationCycleColor(WorkingView.CycleColor cycleColor) {
        workingView.reset(cycleColor);
        return this;
    }

    public MessagePopup setTitle(@StringRes int title) {
        ((TextView) viewById(R.id.txtTitle)).setText(title);
        return this;
    }

    public MessagePopup setTitleColor(int titleColor) {
        ((TextView) viewById(R.id.txtTitle)).setTextColor(titleColor);
        return this;
    }

    public MessagePopup setTitle(String title) {
        ((TextView) viewById(R.id.txtTitle)).setText(title);
        return this;
    }

    /**
     * Cancel becomes INVISIBLE, not GONE, so it keeps its space and handleButtonsMargin still
     * treats it as present. countButtons is not changed.
     */
    public MessagePopup setWarningMsg() {
        this.btnCancel.setVisibility(View.INVISIBLE);
        this.btnOk.setText(R.string.applet_info_got_it_button);
        // tint icon red
        DrawableCompat.setTintList(this.icon.getDrawable(), ColorStateList.valueOf(Color.parseColor("#EA3D4C")));

        return this;
    }

    /**
     * Each call adds one to countButtons, even if the alternative button is already shown.
     */
    public MessagePopup setAlternativeButton(String buttonAlt, View.OnClickListener altOnClickListener) {
        btnAlt.setText(buttonAlt);
        btnAlt.setVisibility(View.VISIBLE);
        countButtons++;
        this.altOnClickListener = altOnClickListener;
        return this;
    }

    public MessagePopup setAlternativeButton(@StringRes int buttonAlt, View.OnClickListener altOnClickListener) {
        btnAlt.setText(buttonAlt);
        btnAlt.setVisibility(View.VISIBLE);
        countButtons++;
        this.altOnClickListener = altOnClickListener;
        return this;
    }

    /**
     * addView throws if custom already has a parent, so each view can be added once per showing.
     * It is removed again on dismiss.
     */
    public MessagePopup setCustomMessageView(View custom) {
        LinearLayout customContainer = (LinearLayout) viewById(R.id.custom);
        customContainer.setVisibility(View.VISIBLE);
        customContainer.addView(custom);
        return this;
    }

    public MessagePopup setMessage(@StringRes int messageRid) {
        TextView txtMessage = ((TextView) viewById(R.id.txtMessage));
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(messageRid);
        return this;
    }

    public MessagePopup setMessage(String message) {
        TextView txtMessage = ((TextView) viewById(R.id.txtMessage));
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(message);
        return this;
    }

    public MessagePopup setOkButtonText(String text){
        ((TextView) viewById(R.id.btnOk)).setText(text);
        return this;
    }

    public MessagePopup setCancelButtonText(String text){
        ((TextView) viewById(R.id.btnCancel)).setText(text);
        return this;
    }

    /**
     * Html.fromHtml turns the markup into styled text. activateActionInMessage called later keeps
     * only the plain string and loses this styling.
     */
    public MessagePopup setHtmlMessage(String message) {
        TextView txtMessage = ((TextView) viewById(R.id.txtMessage));
        txtMessage.setVisibility(View.VISIBLE);
        txtMessage.setText(Html.fromHtml(message));
        return this;
    }

    /**
     * A non-null listener shows cancel and counts it. Null hides cancel but leaves countButtons
     * unchanged.
     */
    public MessagePopup setCancelOnClick(View.OnClickListener onclick) {
        if(onclick != null) {
            btnCancel.setVisibility(View.VISIBLE);
            countButtons++;
        } else {
            btnCancel.setVisibility(View.GONE);
        }
        this.cancelOnClickListener = onclick;
        return this;
    }

    public MessagePopup setDefaultCancel() {
        btnCancel.setVisibility(View.VISIBLE);
        countButtons++;
        this.cancelOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        return this;
    }

    /**
     * Null hides OK and subtracts it from countButtons. A non-null listener is only stored.
     */
    public MessagePopup setOkOnClick(View.OnClickListener onclick) {
        if(onclick == null) {
            countButtons--;
            btnOk.setVisibility(View.GONE);
        }
        this.okOnClickListener = onclick;
        return this;
    }

    /**
     * Must follow setMessage, because it reads the current message. Only the first match is
     * linked: with "Tap here to retry" and word "here", indexOf gives 4 and the span covers 4 to
     * 8. If the word is missing, indexOf returns -1 and setSpan throws.
     */
    public MessagePopup activateActionInMessage(String word, final View.OnClickListener onClickListener) {
        if(StringUtils.isEmpty(word) || onClickListener == null) {
            return this;
        }
        TextView txtMessage = (TextView) this.viewById(R.id.txtMessage);
        SpannableString ss = new SpannableString(txtMessage.getText().toString());
        // Runs the caller's listener, then dismisses only while the activity is active and the
        // popup is showing.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                onClickListener.onClick(textView);
                // Make sure dismiss the popup dialog only if the activity is still active.
                if (getActivity() != null && getActivity().isActivityActive() && isShowing()) {
                    dismiss();
                }
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link color from super but drops the span's own underline. The separate
                // UnderlineSpan over the same range draws it instead.
                ds.setUnderlineText(false);
            }
        };
        int startIndex = txtMessage.getText().toString().indexOf(word);
        ss.setSpan(clickableSpan, startIndex, startIndex + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), startIndex, startIndex + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtMessage.setText(ss);
        // LinkMovementMethod is needed for taps to reach the ClickableSpan, and the transparent
        // highlight hides the press highlight.
        txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
        txtMessage.setHighlightColor(Color.TRANSPARENT);
        return this;
    }

    @Override
    public void show() {
        // Margins are adjusted before the row is hidden and shown. A count of zero hides the whole
        // row.
        this.handleButtonsMargin();
        if(countButtons == 0) {
            viewById(R.id.buttons).setVisibility(View.GONE);
        }
        super.show();
    }

    /**
     * When only OK, or only the alternative button, is not GONE, its margins are zeroed in place
     * and a layout is requested. An INVISIBLE cancel counts as present, so neither branch runs.
     */
    private void handleButtonsMargin() {
        ViewGroup.MarginLayoutParams layoutParams = null;
        if (btnCancel.getVisibility() == View.GONE && btnAlt.getVisibility() == View.GONE) {
            layoutParams = (ViewGroup.MarginLayoutParams) btnOk.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            btnOk.requestLayout();
        } else if (btnCancel.getVisibility() == View.GONE && btnOk.getVisibility() == View.GONE) {
            layoutParams = (ViewGroup.MarginLayoutParams) btnAlt.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            btnAlt.requestLayout();
        }
    }

}

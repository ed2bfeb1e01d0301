package com.jalvotec.consumer.orientation;

import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.popups.BasePopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * The first-run tour of the home screen, in three pages of the message-popup layout: a welcome,
 * the applets tab (naming a few of the user's applets) and the mini-applets (workshop) tab. The
 * listener hears when the tour reaches each tab, so the screen can show it. Skipping or finishing
 * dismisses the popup.
 */
public class OrientationPopup extends BasePopupWindow {

    /**
     * Told as the tour moves: onto the applets tab, from it to the workshop tab, and off the
     * workshop tab at the end.
     */
    public interface OnAppletsOrientationCompletedListener {
        void onAppletsOrientationStarted();

        void onAppletsOrientationCompleted();

        void onWorkshopOrientationCompleted();
    }

    private static final int MAX_APPLETS_NAMED = 3;

    private static final String WELCOME_TITLE = "Welcome";
    private static final String WELCOME_MESSAGE = "Take a short tour of the home screen.";
    private static final String APPLETS_MESSAGE = "Each applet analyses one kind of sample. Pick an applet to scan with it.";
    private static final String APPLETS_NAMED = "Your applets include: ";
    private static final String WORKSHOP_MESSAGE = "Build your own mini applets: scan the items you want told apart, and the app learns to recognise them.";
    private static final String START = "Start";
    private static final String SKIP = "Skip";
    private static final String NEXT = "Next";

    private final TextView title;
    private final TextView message;
    private final Button next;
    private final Button skip;
    private final String appletsMessage;

    private OnAppletsOrientationCompletedListener listener;

    /**
     * The dismiss listener the base popup installs (it clears the screen's dimming); kept so that
     * a listener set later runs after it instead of replacing it. It has no initializer, so the
     * value stored while the base constructor runs is kept.
     */
    private PopupWindow.OnDismissListener baseDismissListener;

    public OrientationPopup(BaseActivity activity, FeedsModel feedsModel) {
        super(activity, R.layout.popup_message_ok, activity.getRootView());
        disableClosePopup();

        ((View) viewById(R.id.icon)).setVisibility(View.GONE);
        title = (TextView) viewById(R.id.txtTitle);
        message = (TextView) viewById(R.id.txtMessage);
        next = (Button) viewById(R.id.btnOk);
        skip = (Button) viewById(R.id.btnCancel);
        appletsMessage = buildAppletsMessage(activity, feedsModel);

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        showWelcome();
    }

    public void setListener(OnAppletsOrientationCompletedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnDismissListener(final PopupWindow.OnDismissListener onDismissListener) {
        if (baseDismissListener == null) {
            baseDismissListener = onDismissListener;
            super.setOnDismissListener(onDismissListener);
            return;
        }
        super.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                baseDismissListener.onDismiss();
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
            }
        });
    }

    private void showWelcome() {
        title.setText(WELCOME_TITLE);
        message.setText(WELCOME_MESSAGE);
        skip.setText(SKIP);
        skip.setVisibility(View.VISIBLE);
        next.setText(START);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAppletsOrientationStarted();
                }
                showApplets();
            }
        });
    }

    private void showApplets() {
        title.setText(R.string.home_tabs_scio_applets);
        message.setText(appletsMessage);
        next.setText(NEXT);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAppletsOrientationCompleted();
                }
                showWorkshop();
            }
        });
    }

    private void showWorkshop() {
        title.setText(R.string.home_tabs_my_mini_applets);
        message.setText(WORKSHOP_MESSAGE);
        skip.setVisibility(View.GONE);
        next.setText(R.string.applet_info_got_it_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onWorkshopOrientationCompleted();
                }
                dismiss();
            }
        });
    }

    /**
     * The applets page text, naming the first few applets of the home list.
     */
    private static String buildAppletsMessage(BaseActivity activity, FeedsModel feedsModel) {
        List<String> names = new ArrayList<>();
        if (feedsModel != null) {
            for (FeedModel feed : feedsModel.getFeeds()) {
                if (names.size() == MAX_APPLETS_NAMED) {
                    break;
                }
                if (!feed.isChildWidget() && feed.getType() != FeedModel.Type.SPECTROMETER) {
                    names.add(feed.getTitle(activity));
                }
            }
        }
        if (names.isEmpty()) {
            return APPLETS_MESSAGE;
        }
        StringBuilder builder = new StringBuilder(APPLETS_MESSAGE).append("\n\n").append(APPLETS_NAMED);
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(names.get(i));
        }
        return builder.toString();
    }
}

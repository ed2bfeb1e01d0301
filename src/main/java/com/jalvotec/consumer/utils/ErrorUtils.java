/*
 * Builds and shows MessagePopup error dialogs on a BaseActivity, and turns server error models
 * into display text from string resources. Each show method first checks that the activity exists,
 * is active, is not finishing and that the call is on the main thread, and returns null otherwise.
 * It then optionally plays the error sound, fills the popup, shows it with any exception sent to
 * Crashlytics instead of thrown, and turns the activity's loading indicator off. Overloads without
 * a playSound argument pass true.
 */
package com.jalvotec.consumer.utils;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.popups.MessagePopup;
import com.crashlytics.android.Crashlytics;

import java.util.Iterator;

import org.json.JSONArray;

/**
 * Error utilities
 */
public class ErrorUtils {

    private static final Logger log = Logger.getLogger(ErrorUtils.class);

    /**
     * show error message from activity
     */
    public static MessagePopup showError(BaseActivity activity, String title, String message) {
        // Six arguments select the actionText overload, so this path uses activateActionInMessage
        // with a null action rather than an OK handler.
        return showError(activity, title, message, null, null, true);
    }


    public static MessagePopup showError(BaseActivity activity, String title, String message, boolean playSound) {
        return showError(activity, title, message, null, null, playSound);
    }

    /**
     * @param playSound       if true - play device sound
     */
    public static MessagePopup showError(final BaseActivity activity, String title, String message, final View.OnClickListener onClickListener, boolean playSound) {
        // A null return means no sound was played and no popup was built or shown.
        if (!isActivityStateValid(activity)) {
            return null;
        }
        if (playSound) {
            SoundUtils.getInstance().playErrorSound(activity);
        }
        final MessagePopup messagePopup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getBaseView());
        messagePopup.setTitle(title).setMessage(message);
        // OK runs the caller's listener first, if one is given, and then dismisses, so the
        // listener still sees the popup open.
        messagePopup.setOkOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
                messagePopup.dismiss();
            }
        });
        // This popup calls disableClosePopup, as the no-internet and general variants do; the
        // action-text and server variants do not.
        messagePopup.disableClosePopup();
        try {
            // A failure to show is logged to Crashlytics and not rethrown, so the popup is still
            // returned and loading is still turned off.
            messagePopup.show();
        } catch (Exception e) {
            Crashlytics.logException(new Exception("Failed to show error popup", e));
        }
        activity.showLoading(false);

        return messagePopup;
    }

    /**
     * show user internet error
     */
    public static MessagePopup showNoInternetError(BaseActivity activity, String title, final View.OnClickListener onOkClick, final View.OnClickListener onCancelClick) {
        return showNoInternetError(activity, title, onOkClick, onCancelClick, true);
    }

    public static MessagePopup showPoorConectivity(BaseActivity activity, final View.OnClickListener onOkClick, final View.OnClickListener onCancelClick) {
        final MessagePopup popup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getBaseView());
        popup.setTitle("Poor Connection").setMessage("The connection is not stable. The application may not work as expected.");
        popup.setOkOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return popup;
    }

    public static MessagePopup showNoInternetError(BaseActivity activity, String title, final View.OnClickListener onOkClick, final View.OnClickListener onCancelClick, boolean playSound) {
        if (!isActivityStateValid(activity)) {
            return null;
        }
        if (playSound) {
            SoundUtils.getInstance().playErrorSound(activity);
        }
        final MessagePopup popup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getBaseView());
        // The message is fixed to the no-internet string resource; only the title comes from the
        // caller.
        popup.setTitle(title).setMessage(R.string.error_no_internet_message);
        popup.setOkOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only forwards to onOkClick and does not dismiss the popup itself, unlike the
                // general and plain error variants.
                onOkClick.onClick(v);
            }
        });
        popup.setCancelOnClick(onCancelClick);
        popup.disableClosePopup();
        try {
            popup.show();
        } catch (Exception e) {
            Crashlytics.logException(new Exception("Failed to show error popup", e));
        }
        activity.showLoading(false);
        return popup;
    }

    public static MessagePopup showGeneralError(BaseActivity activity, String title, View.OnClickListener onClickListener) {
        return showGeneralError(activity, title, onClickListener, true);
    }

    /**
     * show general error
     */
    public static MessagePopup showGeneralError(BaseActivity activity, String title, final View.OnClickListener onClickListener, boolean playSound) {
        if (!isActivityStateValid(activity)) {
            return null;
        }
        if (playSound) {
            SoundUtils.getInstance().playErrorSound(activity);
        }
        final MessagePopup messagePopup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getBaseView());
        // The message is fixed to the generic try-again resource.
        messagePopup.setTitle(title).setMessage(R.string.error_generic_try_again);
        messagePopup.setOkOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
                messagePopup.dismiss();
            }
        });
        messagePopup.disableClosePopup();
        try {
            messagePopup.show();
        } catch (Exception e) {
            Crashlytics.logException(new Exception("Failed to show error popup", e));
        }
        activity.showLoading(false);
        return messagePopup;
    }

    public static MessagePopup showError(BaseActivity activity, String title, String message, String actionText, final View.OnClickListener listener) {
        return showError(activity, title, message, actionText, listener, true);
    }

    /**
     * show error messagePopup
     */
    public static MessagePopup showError(BaseActivity activity, String title, String message, String actionText, final View.OnClickListener listener, boolean playSound) {
        if (!isActivityStateValid(activity)) {
            return null;
        }
        if (playSound) {
            SoundUtils.getInstance().playErrorSound(activity);
        }
        final MessagePopup messagePopup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getBaseView());
        messagePopup.setTitle(title).setMessage(message);
        // No OK handler is set here; the action text and its listener go to
        // activateActionInMessage instead.
        messagePopup.activateActionInMessage(actionText, listener);
        try {
            messagePopup.show();
        } catch (Exception e) {
            Crashlytics.logException(new Exception("Failed to show error popup", e));
        }
        activity.showLoading(false);
        return messagePopup;
    }

    public static MessagePopup showServerError(BaseActivity activity, String title, final View.OnClickListener onClickListener, BaseErrorModel errorModel) {
        return showServerError(activity, title, onClickListener, errorModel, true);
    }

    /**
     * show error messagePopup with error mapping
     */
    public static MessagePopup showServerError(BaseActivity activity, String title, final View.OnClickListener onClickListener, BaseErrorModel errorModel, boolean playSound) {
        if (!isActivityStateValid(activity)) {
            return null;
        }
        if (playSound) {
            SoundUtils.getInstance().playErrorSound(activity);
        }
        final MessagePopup messagePopup = new MessagePopup(activity, MessagePopup.Type.ERROR, activity.getBaseView());
        // mapErrorMessage catches its own failures and falls back to a general message.
        String message = mapErrorMessage(activity, errorModel);
        // Raw details are added only when the server sent an error message and the stored user is
        // internal. They stay hidden until moreDetails is tapped, which hides that control and
        // reveals the text.
        if (!StringUtils.isEmpty(errorModel.getErrorMessage()) && activity.getPrefs().getUserModel().isInternalUser()) {
            final TextView tView = (TextView) messagePopup.viewById(R.id.details);
            tView.setText(errorModel.getErrorMessage() + "\n\nServer response: " + errorModel.getErrorJson().toString());
            messagePopup.viewById(R.id.moreDetailsWrapper).setVisibility(View.VISIBLE);
            messagePopup.viewById(R.id.moreDetails).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    messagePopup.viewById(R.id.moreDetails).setVisibility(View.GONE);
                    tView.setVisibility(View.VISIBLE);
                }
            });
        }
        messagePopup.setTitle(title).setMessage(message);
        messagePopup.setOkOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                messagePopup.dismiss();
            }
        });
        try {
            messagePopup.show();
        } catch (Exception e) {
            Crashlytics.logException(new Exception("Failed to show error popup", e));
        }

        activity.showLoading(false);
        return messagePopup;
    }

    /**
     * map server error text to application text - take the error type (e.g. ACCOUNT_TEMPORARILY_LOCKED) without
     * spaces and underscores as string name, then fill its {key} and [key] placeholders from the error json
     */
    public static String mapErrorMessage(BaseActivity activity, BaseErrorModel errorModel) {
        String message;
        try {
            // If no resource matches the stripped type, the exception reaches the outer catch and
            // the whole result becomes the general message.
            message = StringUtils.getString(activity, errorModel.getErrorType().replace(" ", "").replace("_", ""));
            Iterator<String> keys = errorModel.getErrorJson().keys();
            while (keys.hasNext()) {
                // Spaces are removed from the key, and that spaceless key is also the one used to
                // read the json value.
                String errorObject = keys.next().replace(" ", "");
                String errorTag = "{" + errorObject + "}";
                String errorTagList = "[" + errorObject + "]";
                // Curly tags are checked first, so for a key whose {tag} and [tag] both appear,
                // only {tag} is replaced; replace swaps every occurrence of it.
                if (message.contains(errorTag)) {
                    String errorString = errorModel.getErrorJson().getString(errorObject);
                    try {
                        // If the value names a string resource, its text is used; otherwise the
                        // empty catch keeps the raw value.
                        errorString = StringUtils.getString(activity, errorString);
                    } catch (Exception e) {
                    }
                    message = message.replace(errorTag, errorString);
                } else if (message.contains(errorTagList)) {
                    // For a key fields holding the json array ["email", "name"], the tag [fields]
                    // becomes "(email, name)", with each item translated when a resource matches.
                    // An empty array gives "()".
                    JSONArray list = errorModel.getErrorJson().getJSONArray(errorObject);
                    String listString = "(";
                    for (int i = 0; i < list.length(); i++) {
                        String errorString = list.getString(i);
                        try {
                            errorString = StringUtils.getString(activity, errorString);
                        } catch (Exception e) {
                        }
                        listString += errorString;
                        if (i + 1 < list.length()) {
                            listString += ", ";
                        }
                    }
                    listString += ")";
                    message = message.replace(errorTagList, listString);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null error type, a missing resource or a json value of the
            // wrong type, gives the general message instead of a partly filled one.
            message = activity.getString(R.string.general_message);
        }
        return message;
    }

    private static boolean isActivityStateValid(BaseActivity activity) {
        // The main-thread check makes every show method return null when called from a background
        // thread, with nothing posted to the UI thread.
        if (activity == null || !activity.isActivityActive() || activity.isFinishing() || Looper.getMainLooper().getThread() != Thread.currentThread()) {
            log.d("activity not active");
            return false;
        }
        return true;
    }

}

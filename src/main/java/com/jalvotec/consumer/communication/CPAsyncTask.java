/*
 * Base class for server calls that turns a finished BaseServerResponse into either onSuccess or
 * one error path. Each error path may show a popup. onPostExecute(result) checks the response
 * flags in a fixed order and calls the first matching handler, after first calling onNotSuccess.
 * The no-argument onPostExecute hook runs last in every case. Every popup's click listener calls
 * onErrorsDialogDismissed and then a hook for that kind of error, so subclasses can react to
 * either. The latest popup is kept in a field and exposed through getPopupWindow.
 */
package com.jalvotec.consumer.communication;

import android.view.View;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.utils.ErrorUtils;
import com.jalvotec.consumer.utils.Utils;
import com.crashlytics.android.Crashlytics;

public abstract class CPAsyncTask extends SimpleAsyncTask<BaseServerResponse> {

    private final static Logger log = Logger.getLogger(CPAsyncTask.class).setLogLevel(1);

    private final BaseActivity activity;
    private String operationTitle;
    /**
     * Holds the most recently shown error popup. It stays null until an error handler shows one,
     * and onUnAuthorized never sets it.
     */
    private MessagePopup popup;

    public CPAsyncTask(BaseActivity activity, String operationTitle) {
        this.activity = activity;
        this.operationTitle = operationTitle;
    }

    protected abstract void onSuccess(BaseServerResponse result);

    protected void onNotSuccess() {
    }

    protected void onPostExecute() {
    }


    /**
     * Final so subclasses cannot skip the dispatch. The earlier checks take precedence, so a
     * result that is both a connection error and unauthorized is handled only as a connection
     * error. A failed result that matches none of the flags gets only onNotSuccess and no popup.
     * The trailing hook runs while any popup is still on screen, not after it is dismissed.
     */
    @Override
    protected final void onPostExecute(BaseServerResponse result) {
        super.onPostExecute(result);

        if (result == null || !result.isSuccess()) {
            onNotSuccess();
            if (result == null) {
                onNullResponse();
            } else if (result.isConnectionError()) {
                onConnectionError();
            } else if (result.isUnAuthorized()) {
                onUnAuthorized();
            } else if (result.isError()) {
                onError(result);
            } else if (result.isParseServerDataError()) {
                onServerParseError(result);
            } else if (result.isFail()) {
                onFail(result);
            }
        } else {
            onSuccess(result);
        }

        onPostExecute();
    }

    protected void onNullResponse() {
        // The shared hook runs before the specific one on dismissal, in every handler here.
        popup = ErrorUtils.showGeneralError(activity, operationTitle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onErrorsDialogDismissed();
                onNullResponseDialogDismissed();
            }
        });
    }

    protected void onNullResponseDialogDismissed() {

    }

    protected void onConnectionError() {
        popup = ErrorUtils.showNoInternetError(activity, operationTitle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onErrorsDialogDismissed();
                onNoConnectionDialogDismissed();
            }
        }, null);
    }

    protected void onNoConnectionDialogDismissed() {

    }

    /**
     * Shows no popup and logs the user out instead.
     */
    protected void onUnAuthorized() {


        LogglyProvider.e("onUnAuthorized request. logging out...");

        Utils.performLogout(activity);
    }

    protected void onServerParseError(BaseServerResponse result) {


        // The dispatch never passes null here; the guard matters only when a subclass calls this
        // directly.
        if (result != null) {
            ServerApiException innerException = new ServerApiException(result);
            Crashlytics.logException(innerException);
            StringBuilder info = new StringBuilder("server response parsing error.");
            info.append(" [ ");
            info.append(innerException.toString());
            info.append(" ] ");
            // A failure inside logging is reported to Crashlytics and swallowed, so the error
            // popup below is still shown.
            try {
                log.e(info.toString());
                LogglyProvider.e(info.toString());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        popup = ErrorUtils.showGeneralError(activity, operationTitle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onErrorsDialogDismissed();
                onParseErrorDialogDismissed();
            }
        });
    }

    protected void onParseErrorDialogDismissed() {
    }

    protected void onError(BaseServerResponse result) {

        // Requires the response model to be a BaseErrorModel; any other model type makes this cast
        // throw before a popup appears.
        final BaseErrorModel error = (BaseErrorModel) result.getModel();


        popup = ErrorUtils.showServerError(activity, operationTitle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onErrorsDialogDismissed();
                onErrorDialogDismissed();
            }
        }, error);
    }

    protected void onErrorDialogDismissed() {
    }

    protected void onErrorsDialogDismissed() {
    }

    protected void onFail(BaseServerResponse result) {

        if (result != null) {
            ServerApiException innerException = new ServerApiException(result);
            Crashlytics.logException(innerException);
            StringBuilder info = new StringBuilder("request failed.");
            info.append(" reason: ");
            // The timeout flag is checked before the fail flag. For a timed-out response the
            // message reads "request failed. reason: TIMEOUT. [ <exception> ] ".
            if (result.isTimeOut()) {
                info.append("TIMEOUT.");
            } else if (result.isFail()) {
                info.append("ERROR.");
            }
            info.append(" [ ");
            info.append(innerException.toString());
            info.append(" ] ");
            try {
                log.e(info.toString());
                LogglyProvider.e(info.toString());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        popup = ErrorUtils.showGeneralError(activity, operationTitle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onErrorsDialogDismissed();
                onFailDialogDismissed();
            }
        });
    }

    protected void onFailDialogDismissed() {
    }

    /**
     * Returns null if no error popup has been shown by this task.
     */
    public MessagePopup getPopupWindow() {
        return popup;
    }

}

/*
 * Sends a password-reset request for the typed e-mail and reports the result on this screen.
 * onCreate reads the intent extras and binds the views, clickHandler sends the send button to
 * sendResetRequest, and that method checks the address locally before anything goes to the server.
 * The request runs in a CPAsyncTask: onSuccess or onError handles the reply, and onPostExecute
 * clears the busy state set before the call.
 */
package com.jalvotec.consumer.activities.myprofile;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.AnalyticsConstants;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.serverapi.ServerAPI;

/**
 * Asks the server to send a password-reset e-mail to the given address ("email" prefills it),
 * says so, and returns to the login screen. "failure.count" (failed logins before this screen) is
 * reported with the event.
 */
public class ForgotPasswordActivity extends BaseActivity {

    private EditText txtEmail;
    private TextView txtError;
    /**
     * Read once in onCreate and used only in the success event.
     */
    private int failureCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setTitle(R.string.forgot_password_title);

        // 0 when the caller passed no count.
        failureCount = getIntent().getIntExtra("failure.count", 0);

        txtEmail = (EditText) viewById(R.id.txtEmail);
        txtError = (TextView) viewById(R.id.txtError);
        // Null when no address was passed, which leaves the field empty.
        String email = getIntent().getStringExtra("email");
        if (email != null) {
            txtEmail.setText(email);
        }
    }

    /**
     * False, because this screen is used before anyone has logged in.
     */
    @Override
    protected boolean isProtected() {
        return false;
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.btnSend:
                sendResetRequest();
                break;
            // Every other view id goes to the base activity's handler.
            default:
                super.clickHandler(view);
                break;
        }
    }

    private void sendResetRequest() {
        ViewUtils.hideKeyboard(this);
        // Clears the previous attempt's error so a stale message does not stay visible after a
        // retry.
        txtError.setVisibility(View.GONE);

        final String email = txtEmail.getText().toString().trim();
        // An empty field also fails here, so no request is made until the address has a valid
        // form.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            txtError.setText(R.string.invalid_email);
            txtError.setVisibility(View.VISIBLE);
            return;
        }

        // Sets the busy state and the loading indicator; onPostExecute turns both off again.
        setWorking(true);
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_reset_password_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                // Runs off the main thread; email is final so the anonymous task can capture it.
                return new ServerAPI(ConsumerModelParser.getInstance()).forgotPassword(getApplicationContext(), email);
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                new BaseAnalyticsEvent(AnalyticsConstants.ForgetPassword.EVENT_NAME)
                        .setValue(AnalyticsConstants.ForgetPassword.EVENT_TYPE, "reset_sent")
                        .setValue("failure_count", failureCount);

                // The e-mail is put into the message text, and the popup's button closes the
                // screen.
                MessagePopup popup = showMessagePopup(getString(R.string.forgot_password_sent_title),
                        getString(R.string.forgot_password_sent_message, email), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, null, false);
                // With no popup to dismiss, the screen closes right away so the user is not left
                // here.
                if (popup == null) {
                    finish();
                }
            }

            /**
             * The shared server-error popup reads the stored user, and before login there is
             * none: the server's message (e.g. an unknown e-mail) shows on this screen instead.
             */
            @Override
            protected void onError(BaseServerResponse response) {
                BaseErrorModel error = response.getModel();
                txtError.setText(error.getErrorMessage());
                txtError.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute() {
                setWorking(false);
                showLoading(false);
            }
        });
    }
}

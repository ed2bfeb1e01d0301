/*
 * Checks the form, then changes the password on the server in a background task and branches on
 * the mode when it succeeds. The checks run in a fixed order, and the first one that fails shows
 * its message and sends no request. While the request runs the screen is marked working and
 * loading, and onPostExecute clears both whatever the outcome. Failed attempts are counted in
 * failureCount, which goes into the analytics event built on success.
 */
package com.jalvotec.consumer.activities.myprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.SignTermsActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.AnalyticsConstants;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.popups.MessagePopup;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;

/**
 * Changes the password on the server. From MyProfileActivity it confirms and returns to the
 * profile. In first-time mode ("first.time", forced after sign-in) it goes on into the app as the
 * sign-in screens do: to the terms when they are pending, else to the splash. The password just
 * used to sign in ("first.time.password") stands in for the current password when given.
 */
public class ChangePasswordActivity extends BaseActivity {

    /**
     * Minimum length of the new password: "1234567" (7 characters) is rejected, "12345678" is
     * accepted.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private EditText txtOldPassword;
    private EditText txtNewPassword;
    private EditText txtConfirmPassword;
    private TextView txtError;

    /**
     * Set once from the intent; it decides whether success confirms and finishes or goes on into
     * the app.
     */
    private boolean isFirstTime;
    /**
     * When non-empty it takes the place of the typed current password, and the current-password
     * field is hidden.
     */
    private String firstTimePassword;
    /**
     * Counts failed attempts while this screen lives; it is never reset, so three failures then a
     * success report 3.
     */
    private int failureCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle(R.string.change_password_title);

        isFirstTime = getIntent().getBooleanExtra("first.time", false);
        firstTimePassword = getIntent().getStringExtra("first.time.password");

        txtOldPassword = (EditText) viewById(R.id.txtOldPassword);
        txtNewPassword = (EditText) viewById(R.id.txtNewPassword);
        txtConfirmPassword = (EditText) viewById(R.id.txtConfirmPassword);
        txtError = (TextView) viewById(R.id.txtError);

        if (isFirstTime) {
            viewById(R.id.txtMessage).setVisibility(View.VISIBLE);
        }
        if (!StringUtils.isEmpty(firstTimePassword)) {
            // Hidden because changePassword never reads this field while a first-time password is
            // given.
            txtOldPassword.setVisibility(View.GONE);
        }
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.btnChangePassword:
                changePassword();
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    private void changePassword() {
        ViewUtils.hideKeyboard(this);
        // Cleared first so a message left from an earlier attempt does not stay beside a new one.
        txtError.setVisibility(View.GONE);

        // The intent value wins: with firstTimePassword "abc" a typed "xyz" is ignored and "abc"
        // is sent.
        final String oldPassword = !StringUtils.isEmpty(firstTimePassword) ? firstTimePassword : txtOldPassword.getText().toString();
        final String newPassword = txtNewPassword.getText().toString();
        String confirmPassword = txtConfirmPassword.getText().toString();

        // Can only be empty when no first-time password was given and the field was left blank.
        if (StringUtils.isEmpty(oldPassword)) {
            showError(R.string.change_password_error_old_empty);
            return;
        }
        // Same length rule as registration.
        if (newPassword.length() < MIN_PASSWORD_LENGTH) {
            showError(R.string.change_password_error_too_short);
            return;
        }
        // Checked after the length, so a short password that also does not match shows only the
        // too-short message.
        if (!newPassword.equals(confirmPassword)) {
            showError(R.string.change_password_error_no_match);
            return;
        }

        // Paired with onPostExecute, which turns both off after success and failure alike.
        setWorking(true);
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_change_password_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance()).changePassword(getApplicationContext(), oldPassword, newPassword);
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                // Built before the mode check, so both modes record the change and the failure
                // count.
                sendAnalyticsEvent();
                if (isFirstTime) {
                    continueIntoApp();
                    return;
                }
                MessagePopup popup = showMessagePopup(R.string.change_password_done_title, R.string.change_password_done_message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null, false);
                // No popup while the screen is not in front: return to the profile at once.
                if (popup == null) {
                    finish();
                }
            }

            @Override
            protected void onNotSuccess() {
                // Runs for each attempt that does not succeed; the count is only read by a later
                // success on this screen.
                failureCount++;
            }

            @Override
            protected void onPostExecute() {
                setWorking(false);
                showLoading(false);
            }
        });
    }

    /**
     * The same order as the sign-in screens: pending terms first, otherwise the splash, which
     * fetches the user again and goes on to the firmware and version checks.
     */
    private void continueIntoApp() {
        UserModel userModel = getPrefs().getUserModel();
        // Same test as the sign-in flow: a "sign_pending" status leads to the terms, any other
        // status or no stored user to the splash.
        if (userModel != null && "sign_pending".equals(userModel.getStatus())) {
            startActivity(new Intent(this, SignTermsActivity.class));
        } else {
            new AnalyticsPrefs(getApplicationContext()).setLastSessionLoggedIn(true);
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.putExtra("reset_cloud", false);
            startActivity(intent);
        }
        // Finished in both branches, so back from the next screen does not lead here again.
        finish();
    }

    private void showError(int messageId) {
        txtError.setText(messageId);
        txtError.setVisibility(View.VISIBLE);
    }

    private void sendAnalyticsEvent() {
        new BaseAnalyticsEvent(AnalyticsConstants.ChangePassword.EVENT_NAME)
                .setValue(AnalyticsConstants.ChangePassword.PASSWORD_CHANGED, "yes")
                .setValue(AnalyticsConstants.ChangePassword.NUMBER_OF_FAILURES, failureCount);
    }
}

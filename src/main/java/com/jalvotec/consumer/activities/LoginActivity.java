/*
 * Signs a user in with email and password and routes them to the next screen. performLogin
 * validates the email and posts the credentials on a background task. On success it stores the
 * token and calls requestUserMe, which saves the user's email, id and model and then calls
 * checkOrganizationMatch. That call asks the server whether login is allowed. It then either logs
 * out and shows the wrong-app screen, forces a password change, asks for terms to be signed, or
 * restarts the splash screen. Login and user-fetch failures hide the loading view and show a
 * message in txtError.
 */
package com.jalvotec.consumer.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.android.scioconnection.services.SCiOBLeService;
import com.jalvotec.android.sdk.sciosdk.ScioInternalCloud;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.android.serverconnection.ServerAsyncTask;
import com.jalvotec.common.exceptions.ServerApiException;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.serverapi.CommonServerAPI;
import com.jalvotec.common.utils.ServerPrefs;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.myprofile.ChangePasswordActivity;
import com.jalvotec.consumer.activities.myprofile.ForgotPasswordActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.demo.B2BConstants;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.urbanairship.UAirship;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private static final Logger log = Logger.getLogger(LoginActivity.class).setLogLevel(1);

    private EditText txtEmail;
    private EditText txtPassword;
    private AccountManager mAccountManager;
    private TextView txtError;
    private View lytLoading;
    private Spinner spnServer;
    private Spinner spnCloud;
    /**
     * Counts failed login attempts on this screen instance. The forgot-password screen receives
     * the count.
     */
    private int analyticsFailureCount = 0;

    /**
     * Password from the most recent login attempt, kept for the first-time change-password screen.
     */
    private String firstPassword;
    private ImageView passwordEye;
    /**
     * Set on any touch of the eye icon and reported in the login analytics values.
     */
    private boolean isUsedEyeIcon = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountManager = AccountManager.get(this);
        setContentView(R.layout.activity_login);
        passwordEye = ((ImageView) viewById(R.id.passwordEye));

        // When this Global flag is set, the sign-up link is hidden.
        if (Global.IS_EUROFINS_SINGLE_APP) {
            ViewUtils.setVisibility(View.GONE, findViewById(R.id.signup));
        }
        // mutate() gives this drawable its own state, so the tint does not affect other users of
        // the same resource.
        DrawableCompat.setTint(passwordEye.getDrawable().mutate(), getResources().getColor(R.color.primary_color));
        txtError = ((TextView) viewById(R.id.txtError));
        txtError.setVisibility(View.GONE);
        lytLoading = viewById(R.id.lytLoading);
        if (lytLoading != null) {
            lytLoading.setVisibility(View.GONE);
        }

        txtEmail = (EditText) viewById(R.id.txtEmail);
        txtPassword = (EditText) viewById(R.id.txtPassword);


        // Press-and-hold reveal: the password shows while the finger is down inside the icon. It
        // is hidden again on ACTION_UP, ACTION_CANCEL or when the finger moves outside the icon.
        passwordEye.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                isUsedEyeIcon = true;
                txtPassword.requestFocus();
                // True when the finger is outside the icon's bounds, measured in the view's own
                // coordinates. For example, x = -5, or x greater than the width, counts as
                // outside.
                boolean outsidePasswordEye = (motionEvent.getX() < 0) || (motionEvent.getX() > view.getWidth()) ||
                        (motionEvent.getY() < 0) || (motionEvent.getY() > view.getHeight());
                // The cursor position is saved before the input type changes and put back after
                // it.
                int cursorPosition = txtPassword.getSelectionStart();
                String passwordText = txtPassword.getText().toString().trim();
                // With an empty field nothing is toggled, but the touch is still consumed and
                // marks the icon as used.
                if (!StringUtils.isEmpty(passwordText)) {
                    if (outsidePasswordEye || MotionEvent.ACTION_UP == motionEvent.getAction()
                            || MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
                        //hide password
                        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                    // Password input types can switch the font, so the email field's typeface is
                    // applied to keep both fields alike.
                    txtPassword.setTypeface(txtEmail.getTypeface());
                    txtPassword.setSelection(cursorPosition);
                }
                return true;//Returning true will disable clickHandler activation
            }
        });

        //setup server spinner
        spnServer = ((Spinner) viewById(R.id.spinnerServerSelect));
        // Both spinners stay hidden. performLogin always fixes the server to production and the
        // cloud to Default.
        ViewUtils.setVisibility(spnServer, false);

        //setup cloud spinner
        spnCloud = (Spinner) viewById(R.id.spinnerCloudSelect);
        ViewUtils.setVisibility(spnCloud, false);

        ((LinkableTextView) viewById(R.id.signup))
                .setActionText(
                        getString(R.string.login_don_t_have_an_account_action_text),
                        getResources().getColor(R.color.primary_color),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // B2B builds open the buy link in an external viewer instead of
                                // registration. Otherwise this screen is replaced by
                                // RegisterActivity.
                                if (B2BConstants.isB2B(LoginActivity.this)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(getString(R.string.buy_scio_link)));
                                    startActivity(intent);
                                } else {

                                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                                    finish();
                                }
                            }
                        });


        // The stored email fills the field first. After that, stored user info and cloud
        // preferences are cleared and the BLE service is destroyed before any new login.
        txtEmail.setText(getPrefs().getUserEmail());
        getPrefs().clearUserInfo();
        ScioInternalCloud.clearPreferences(this);
        showLoading(false);

        SCiOBLeService.destroy(this);
    }

    @Override
    protected boolean ignoreDefault(Defaults defaults) {

        // Returns true for SET_CONTENT_VIEW because onCreate calls setContentView itself. Every
        // other default is decided by the base class.
        if (defaults == Defaults.SET_CONTENT_VIEW)
            return true;

        return super.ignoreDefault(defaults);
    }


    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                performLogin();
                break;
            case R.id.txtForgotPassword:
                handleForgotPassword();
                break;
            default:
                super.clickHandler(v);
        }
    }


    private void handleForgotPassword() {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);

        // Passes the failure count and the trimmed email typed so far to the forgot-password
        // screen.
        intent.putExtra("failure.count", analyticsFailureCount);
        intent.putExtra("email", txtEmail.getText().toString().trim());

        startActivity(intent);
    }


    private void performLogin() {
        ServerPrefs serverPrefs = new ServerPrefs(this);
        // The server type and cloud platform are set on every attempt, before the request is
        // built.
        serverPrefs.setServerType("production");
        serverPrefs.setCloudPlatform("Default");
        log.d("update server to: production, Cloud: Default");

        txtError.setVisibility(View.GONE);
        ViewUtils.hideKeyboard(this);
        // An invalid email stops here with an inline error and no network call. The password is
        // not checked locally.
        if (!Utils.isValidEmail(txtEmail.getText().toString().trim())) {
            txtError.setVisibility(View.VISIBLE);
            txtError.setText(R.string.invalid_email);
            return;
        }

        showLoading(true);

        SimpleAsyncTask.execute(new SimpleAsyncTask<CommonServerAPI.LoginResponse>() {
            private String password;
            private String email;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The fields are read in onPreExecute on the UI thread, so doInBackground works
                // only on these copies and never touches the views.
                password = txtPassword.getText().toString().trim();
                email = txtEmail.getText().toString().trim();
                firstPassword = password;
            }

            @Override
            protected CommonServerAPI.LoginResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance()).postLogin(getApplicationContext(), email, password);
            }

            @Override
            protected void onPostExecute(CommonServerAPI.LoginResponse response) {
                log.d("returned code: " + response);
                // Responses are checked in this order: no connection, unauthorized, then any other
                // failure. Each case increments the failure count, hides loading, shows an error
                // and reports a reason.
                if (response.isNoConnection()) {
                    analyticsFailureCount++;
                    showLoading(false);
                    showError(R.string.error_no_internet_message);
                    log.w("failed to get token");
                    sendAnalyticsEvent(false, "no_connection");
                    return;
                }

                if (response.isUnAuthorized()) {
                    analyticsFailureCount++;
                    showLoading(false);
                    showError(R.string.login_error_unauthorized);
                    log.w("failed to get token");
                    sendAnalyticsEvent(false, "unauthorized");
                    return;
                }

                // A server-supplied error message and error type are used when present. Otherwise
                // a generic message and "General Error" are used.
                if (response.isFailed()) {
                    analyticsFailureCount++;
                    showLoading(false);
                    if (response.getBaseErrorModel() != null) {
                        showError(response.getBaseErrorModel().getErrorMessage());
                    } else {
                        showError(R.string.error_generic_try_again);
                    }
                    log.w("failed to get token");
                    String errorType = "General Error";
                    if (response.getBaseErrorModel() != null) {
                        errorType = response.getBaseErrorModel().getErrorType();
                    }
                    sendAnalyticsEvent(false, errorType);
                    return;
                }

                // set user token
                getPrefs().setToken(response.getToken());

                // request user me to save it
                requestUserMe();
            }
        });
    }

    /**
     * Called only from a successful login, after the token has been saved.
     */
    private void requestUserMe() {
        // request user

        SimpleAsyncTask.execute(new ServerAsyncTask() {
            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance()).userMe(getApplicationContext());
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                // Loading ends here on both success and failure. The organization check that
                // follows does not show this view.
                showLoading(false);
                setWorking(false);

                // Failures are logged, then split into a no-internet message for connection errors
                // and a generic message for everything else.
                if (response.isFail()) {
                    Crashlytics.logException(new ServerApiException(response));
                    if (response.isConnectionError()) {
                        showError(R.string.error_no_internet_message);
                    } else {
                        showError(R.string.error_generic);
                    }
                    log.w("user request failed");
                    sendAnalyticsEvent(false, "user_me_failed");
                    return;
                }

                UserModel userModel = (UserModel) response.getModel();

                // The email is taken from the field again at this point, after the server has
                // returned the user.
                getPrefs().setUserEmail(txtEmail.getText().toString().trim());
                getPrefs().setUserId(userModel.getId());
                getPrefs().setUserModel(userModel);

                // The push service's named user is set only when a non-empty user id was stored.
                if (getPrefs().getUserId() != null && !getPrefs().getUserId().equals("")) {
                    UAirship.shared().getNamedUser().setId(getPrefs().getUserID()); // save the id to the named user
                }

                checkOrganizationMatch(userModel);

            }
        });
    }

    /**
     * Opens WrongAppActivity with the organization name. This activity does not finish here.
     */
    private void showWrongAppMessage(String organizationName) {

        Intent intent = new Intent(this, WrongAppActivity.class);

        intent.putExtra("organization_internal_name", organizationName);

        startActivity(intent);
    }

    /**
     * Records success, then opens the change-password screen in first-time mode with the password
     * from the last attempt.
     */
    private void startChangePasswordActivity() {
        sendAnalyticsEvent(true, "none");
        Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
        intent.putExtra("first.time", true);
        intent.putExtra("first.time.password", firstPassword);
        startActivity(intent);
        // Each navigation exit sets RESULT_OK and then finishes this screen.
        setResult(RESULT_OK);
        finish();
    }

    private void startSignTermsActivity() {
        sendAnalyticsEvent(true, "none");
        Intent intent = new Intent(LoginActivity.this, SignTermsActivity.class);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void startSplashAgain() {

        // Marks the session as logged in before restarting the splash screen with reset_cloud set
        // to false.
        new AnalyticsPrefs(getApplicationContext()).setLastSessionLoggedIn(true);
        sendAnalyticsEvent(true, "none");
        Intent intent = new Intent(LoginActivity.this, SplashScreenActivity.class);
        intent.putExtra("reset_cloud", false);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showLoading(boolean isLoading) {
        lytLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a Login event with the status, the failure reason, the untrimmed email text as User
     * ID, and whether the eye icon was used.
     */
    private void sendAnalyticsEvent(boolean success, String failReason) {
        BaseAnalyticsEvent analyticsEvent = new BaseAnalyticsEvent("Login");
        analyticsEvent
                .setValue("status_login", success ? "success" : "fail")
                .setValue("fail_reason", failReason)
                .setValue("User ID", txtEmail.getText().toString())
                .setValue("Used Eye Icon", isUsedEyeIcon ? "Yes" : "No");
    }

    private void showError(String errorText) {
        txtError.setText(errorText);
        txtError.setVisibility(View.VISIBLE);
    }

    private void showError(int domainErrorStringId) {
        txtError.setText(domainErrorStringId);
        txtError.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean isProtected() {
        return false;
    }

    public void checkOrganizationMatch(final UserModel userModel) {
        CPAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_get_organizations)) {
            @Override
            protected void onSuccess(BaseServerResponse baseServerResponse) {
                // A null or unsuccessful response returns here with no navigation and no change to
                // the stored session.
                if (baseServerResponse == null || !baseServerResponse.isSuccess())
                    return;
                boolean isMatchOrganization = false;
                // A JSONException from bad JSON or a missing "login_allowed" key leaves
                // isMatchOrganization false, which leads to the wrong-app path.
                try {
                    JSONObject jsonObject = new JSONObject(baseServerResponse.getHcasString());
                    isMatchOrganization = jsonObject.getBoolean("login_allowed");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Branches are checked in this order: organization mismatch, forced password
                // change, pending terms signature, and finally a normal start.
                if (!isMatchOrganization) {

                    // The session is cleared before the wrong-app screen opens, so the rejected
                    // user is not left logged in.
                    Utils.performLogoutWithoutRestart(LoginActivity.this);
                    showWrongAppMessage(userModel.getOrganizationModel().getOrganization());

                } else if (userModel.isHasNeedToChangePassword()) {
                    startChangePasswordActivity();
                } else if ("sign_pending".equals(userModel.getStatus())) {
                    startSignTermsActivity();
                } else {
                    startSplashAgain();
                }
            }

            @Override
            protected BaseServerResponse doInBackground(Void... voids) {
                return new ServerAPI(ConsumerModelParser.getInstance())
                        .getOrganizations(LoginActivity.this.getApplicationContext());
            }
        });
    }
}

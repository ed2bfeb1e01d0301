/*
 * Runs the sign-up screen: it checks four typed fields locally, registers the user with the
 * server, logs in with the same email and password, fetches the user's profile and then opens one
 * of three follow-up screens. Control passes from clickHandler to isFieldsValidated, then
 * performRegister, performLogin and requestUserMe, each step starting the next from its completion
 * callback on the UI thread. The isRegistered flag is shared across attempts, so a retry after a
 * failed login goes straight to the login step. The per-field error counters and the eye and terms
 * flags are collected along the way and reported in the sign-up analytics event. Each input field
 * gets a generic focus listener and text watcher from prepareEditField, then field-specific ones
 * from its init method.
 */
package com.jalvotec.consumer.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotec.android.common.model.BaseErrorModel;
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
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.Utils;
import com.crashlytics.android.Crashlytics;

/**
 * Screen where a new user creates an account. It clears any stored user session on creation and
 * finishes itself once a follow-up screen has been started.
 */
public class RegisterActivity extends BaseActivity {

    private EditText txtFirstName;
    private EditText txtLastName;
    private EditText txtEmail;
    private EditText txtPassword;
    /**
     * Password captured when the login request starts; handed to the change-password screen as its
     * first-time password.
     */
    private String firstPassword;

    private View serverErrorView;
    private TextView errorTitle;
    private TextView errorMessage;

    private LinkableTextView explain;

    private View lytLoading;

    private Spinner spnServer;
    private Spinner spnCloud;

    private TextView passwordHelp;
    private TextView firstNameHelp;
    private TextView lastNameHelp;
    private TextView emailHelp;
    private ImageView passwordEye;

    /**
     * Set by the eye touch and by the terms link; reported as "yes"/"no" in the analytics event.
     */
    private boolean isEyeClicked = false;
    private boolean isTNCClicked = false;
    /**
     * Counts how many times validation rejected each field during this screen's life, not whether
     * the field is invalid now; each failed check on a register tap adds one.
     */
    private int numberOfFirstNameErrors = 0;
    private int numberOfLastNameErrors = 0;
    private int numberOfEmailErrors = 0;
    private int numberOfPasswordErrors = 0;

    private boolean isSuccess = false;
    /**
     * Set once the server accepts the registration. A later register tap then skips the register
     * request and only logs in again, so the same email is not sent for registration twice.
     */
    private boolean isRegistered = false;
    private AccountManager mAccountManager;

    /**
     * Reports false to the base class; onCreate clears the stored user info, so no signed-in user
     * exists on this screen.
     */
    @Override
    protected boolean isProtected() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a field for the account helper inside performLogin.
        mAccountManager = AccountManager.get(this);

        setContentView(R.layout.activity_register);
        showFloatingFeedback(false);

        getTitleBarView().setVisibility(View.GONE);

        // setupUI must run before showLoading and handleTermsAndConditionsText, because both use
        // views that setupUI looks up.
        setupUI();

        // Clears stored user info and cloud preferences, so nothing from an earlier session
        // reaches the register and login requests below.
        getPrefs().clearUserInfo();
        ScioInternalCloud.clearPreferences(this);

        showLoading(false);
        SCiOBLeService.destroy(this);

        handleTermsAndConditionsText();

        // Both selectors are hidden; performRegister writes fixed server and cloud values instead
        // of reading them.
        spnServer = (Spinner) viewById(R.id.spinnerServerSelect);
        ViewUtils.setVisibility(spnServer, false);

        spnCloud = (Spinner) viewById(R.id.spinnerCloudSelect);
        ViewUtils.setVisibility(spnCloud, false);
    }

    @Override
    public void clickHandler(View view) {
        // Loading is shown and the request started only when every field passes validation. A
        // failed check leaves the marked fields on screen and sends nothing.
        switch (view.getId()) {
            case R.id.btnRegister:
                if (isFieldsValidated()) {
                    showLoading(true);
                    performRegister();
                }
                break;

            case R.id.cancel:
                // Goes through the overridden finish, which hides the soft keyboard first.
                finish();
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    @Override
    public void showLoading(boolean isLoading) {
        // lytLoading is assigned in setupUI, so this needs setupUI to have run first.
        lytLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the "Sign up" event from the current counters, flags and name lengths. It is called
     * only from the register response: with false and the shown message on an error or failure,
     * and with true and null on success. Connection errors are not reported.
     */
    private void sendAnalyticsEvent(boolean isSuccess, String errorMessage) {
        new BaseAnalyticsEvent("Sign up")
                .setValue("status", isSuccess ? "success" : "fail")
                .setValue("failure_reason", errorMessage)
                .setValue("num_of_first_name_errors", numberOfFirstNameErrors)
                .setValue("num_of_last_name_errors", numberOfLastNameErrors)
                .setValue("num_of_email_errors", numberOfEmailErrors)
                .setValue("num_of_password_errors", numberOfPasswordErrors)
                .setValue("eye", isEyeClicked ? "yes" : "no")
                .setValue("t_c_tapped", isTNCClicked ? "yes" : "no")
                .setValue("first_name_len", txtFirstName.getText().toString().length())
                .setValue("last_name_len", txtLastName.getText().toString().length());
    }

    /**
     * Shared by the register, login and profile failure paths; performRegister and performLogin
     * hide the panel again before their next request.
     */
    private void showError(String title, String message) {
        errorTitle.setText(title);
        errorMessage.setText(message);
        serverErrorView.setVisibility(View.VISIBLE);
    }

    private void performRegister() {
        // Writes fixed server type and cloud platform values into server prefs before any request
        // is made.
        ServerPrefs serverPrefs = new ServerPrefs(this);
        serverPrefs.setServerType("production");
        serverPrefs.setCloudPlatform("Default");

        serverErrorView.setVisibility(View.GONE);
        ViewUtils.hideKeyboard(this);

        // True only after an earlier attempt registered the account but a later step failed. Going
        // straight to login avoids a second registration for the same email.
        if (isRegistered) {
            performLogin();
        } else {
            SimpleAsyncTask.execute(new ServerAsyncTask() {

                private String password;
                private String email;
                private String firstName;
                private String lastName;

                // Field text is copied here, on the UI thread, so the background step works on a
                // snapshot and never reads the views.
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    password = txtPassword.getText().toString();
                    email = txtEmail.getText().toString();
                    firstName = txtFirstName.getText().toString();
                    lastName = txtLastName.getText().toString();
                }

                @Override
                protected BaseServerResponse doInBackground(Void... params) {
                    ServerAPI api = new ServerAPI(ConsumerModelParser.getInstance());
                    return api.register(getApplicationContext(), email, firstName, lastName, password);
                }

                @Override
                protected void onPostExecute(BaseServerResponse response) {
                    // Checked in order: no connection, then an error model from the server, then a
                    // generic failure. Only the last two send the analytics event. Each failure
                    // hides loading and shows the sign-up failure title.
                    if (response.isConnectionError()) {
                        showLoading(false);
                        showError(getString(R.string.failed_to_signup_title), getString(R.string.error_no_internet_message));

                    } else if (response.isError()) {
                        showLoading(false);
                        // In the isError branch the response model is expected to be a
                        // BaseErrorModel; its message is shown and also sent as the failure
                        // reason.
                        BaseErrorModel errorModel = (BaseErrorModel) response.getModel();
                        showError(getString(R.string.failed_to_signup_title), errorModel.getErrorMessage());
                        sendAnalyticsEvent(false, errorModel.getErrorMessage());

                    } else if (response.isFail()){
                        showLoading(false);
                        showError(getString(R.string.failed_to_signup_title), getString(R.string.error_generic_try_again));
                        sendAnalyticsEvent(false, getString(R.string.error_generic_try_again));

                    } else {
                        // Set before login starts, so if login or the profile request fails, the
                        // next register tap skips registration. Loading stays visible into the
                        // login step.
                        isRegistered = true;
                        sendAnalyticsEvent(true, null);
                        performLogin();
                    }
                }
            });
        }
    }

    /**
     * Called from performRegister, either directly on a retry or after a successful registration.
     * It sends the current email and password fields, so edits made after registration go into the
     * login request.
     */
    private void performLogin() {
        serverErrorView.setVisibility(View.GONE);
        ViewUtils.hideKeyboard(this);

        SimpleAsyncTask.execute(new SimpleAsyncTask<CommonServerAPI.LoginResponse>() {

            private String password;
            private String email;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                password = txtPassword.getText().toString();
                email = txtEmail.getText().toString();
                // Saved for startChangePasswordActivity, which runs only after this login
                // succeeds.
                firstPassword = password;
            }

            @Override
            protected CommonServerAPI.LoginResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                CommonServerAPI.LoginResponse response = serverAPI.postLogin(getApplicationContext(), email, password);

                return response;
            }

            @Override
            protected void onPostExecute(CommonServerAPI.LoginResponse loginResponse) {
                // Each failure branch hides loading and returns early, so the token is stored only
                // on success.
                if (loginResponse.isNoConnection()) {
                    showLoading(false);
                    showError(getString(R.string.failed_to_signin_title), getString(R.string.error_no_internet_message));
                    return;
                }

                if (loginResponse.isFailed()) {
                    showLoading(false);
                    // Uses the server's error message when the response carries one, otherwise a
                    // generic retry message.
                    if (loginResponse.getBaseErrorModel() != null) {
                        showError(getString(R.string.failed_to_signin_title), loginResponse.getBaseErrorModel().getErrorMessage());
                    } else {
                        showError(getString(R.string.failed_to_signin_title), getString(R.string.error_generic_try_again));
                    }
                    return;
                }

                // The token is stored before requestUserMe runs; that request is given only the
                // application context.
                getPrefs().setToken(loginResponse.getToken());

                // Loading stays visible; the profile request decides whether the screen is left or
                // an error is shown.
                requestUserMe(null);
            }

            private Account createAccount(final String name, final String password, final String token) {
                // Adds the account under the type "com.jalvotec.android" with token type
                // "Full access", and keeps the password as user data as well.
                Account account = new Account(name, "com.jalvotec.android");
                mAccountManager.addAccountExplicitly(account, password, null);
                mAccountManager.setAuthToken(account, "Full access", token);
                mAccountManager.setUserData(account, "USER_PASSWORD", password);
                return account;
            }
        });
    }

    /**
     * Request for UserMe to retrieve user information
     */
    private void requestUserMe(final Account account) {
        // Last step of the chain. On success it stores the profile and leaves the screen; on
        // failure it resets the loading state so the user can tap register again, which retries
        // from login.
        SimpleAsyncTask.execute(new ServerAsyncTask() {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                ServerAPI serverAPI = new ServerAPI(ConsumerModelParser.getInstance());
                return serverAPI.userMe(getApplicationContext());
            }

            @Override
            protected void onPostExecute(BaseServerResponse response) {
                // Only failed responses reach the connection-error check here. Every failure is
                // logged to Crashlytics before the UI is reset.
                if (response.isFail()) {
                    Crashlytics.logException(new ServerApiException(response));
                    showLoading(false);
                    // setWorking comes from the base class and is reset alongside the loading
                    // overlay.
                    setWorking(false);
                    if (response.isConnectionError()) {
                        showError(getString(R.string.failed_to_signin_title), getString(R.string.error_no_internet_message));
                    } else {
                        showError(getString(R.string.failed_to_signin_title), getString(R.string.error_generic));
                    }

                } else {
                    isSuccess = true;

                    UserModel userModel = (UserModel) response.getModel();

                    // save user info in the prefs
                    getPrefs().setUserEmail(txtEmail.getText().toString());
                    // The stored email is the typed one, not a value from the server model; id and
                    // model come from the profile response.
                    getPrefs().setUserId(userModel.getId());
                    getPrefs().setUserModel(userModel);

                    // The routing order matters: a required password change wins over a
                    // "sign_pending" status, and only a user needing neither goes back to the
                    // splash screen.
                    if (userModel.isHasNeedToChangePassword()) {
                        startChangePasswordActivity();
                    } else if ("sign_pending".equals(userModel.getStatus())) {
                        startSignTermsActivity();
                    } else {
                        startSplashAgain();
                    }
                }
            }
        });
    }

    /**
     * Checks the fields in order: password, email, first name, last name. It does not stop at the
     * first failure, so every invalid field is marked and its counter raised on the same tap.
     * Example: password "abc1234" (7 characters) and an empty last name return false, add one to
     * numberOfPasswordErrors and one to numberOfLastNameErrors, and reset the email and first-name
     * styling. "abcdefgh" is the shortest kind of password that passes.
     */
    private boolean isFieldsValidated() {
        boolean isValid = true;
        // Only length is checked; any 8 or more characters are accepted.
        if (txtPassword.getText().toString().length() < 8 ) {
            // Error look: error background drawable, black text and help text, and the icon tinted
            // with the error colour.
            viewById(R.id.txtPasswordWrapper).setBackgroundResource(R.drawable.error_bg);
            txtPassword.setTextColor(getResources().getColor(R.color.black));
            passwordHelp.setTextColor(getResources().getColor(R.color.black));
            passwordHelp.setVisibility(View.VISIBLE);
            ImageView vImg = (ImageView) viewById(R.id.passwordIcon);
            vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_error));
            isValid = false;
            numberOfPasswordErrors++;
        } else {
            resetError(viewById(R.id.txtPasswordWrapper), txtPassword, (ImageView) viewById(R.id.passwordIcon), passwordHelp );
        }
        // Validity is decided by Utils.isValidEmail. Failure also swaps the help line to the error
        // text; initEmail swaps it back on focus or typing.
        if (!Utils.isValidEmail(txtEmail.getText().toString())) {
            viewById(R.id.txtEmailWrapper).setBackgroundResource(R.drawable.error_bg);
            txtEmail.setTextColor(getResources().getColor(R.color.black));
            emailHelp.setTextColor(getResources().getColor(R.color.black));
            emailHelp.setText(R.string.register_email_error_help);
            emailHelp.setVisibility(View.VISIBLE);
            ImageView vImg = (ImageView) viewById(R.id.emailIcon);
            vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_error));
            isValid = false;
            numberOfEmailErrors++;
        } else {
            // Valid fields are restyled here, so marks from an earlier failed tap are cleared.
            resetError(viewById(R.id.txtEmailWrapper), txtEmail, (ImageView) viewById(R.id.emailIcon), emailHelp );
        }
        if (StringUtils.isEmpty(txtFirstName.getText().toString())) {
            viewById(R.id.txtFirstNameWrapper).setBackgroundResource(R.drawable.error_bg);
            txtFirstName.setTextColor(getResources().getColor(R.color.black));
            firstNameHelp.setTextColor(getResources().getColor(R.color.black));
            firstNameHelp.setVisibility(View.VISIBLE);
            ImageView vImg = (ImageView) viewById(R.id.firstNameIcon);
            vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_error));
            isValid = false;
            numberOfFirstNameErrors++;
        } else {
            resetError(viewById(R.id.txtFirstNameWrapper), txtFirstName, (ImageView) viewById(R.id.firstNameIcon), firstNameHelp );
        }
        if (StringUtils.isEmpty(txtLastName.getText().toString())) {
            viewById(R.id.txtLastNameWrapper).setBackgroundResource(R.drawable.error_bg);
            txtLastName.setTextColor(getResources().getColor(R.color.black));
            lastNameHelp.setTextColor(getResources().getColor(R.color.black));
            lastNameHelp.setVisibility(View.VISIBLE);
            ImageView vImg = (ImageView) viewById(R.id.lastNameIcon);
            vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_error));
            isValid = false;
            numberOfLastNameErrors++;
        } else {
            resetError(viewById(R.id.txtLastNameWrapper), txtLastName, (ImageView) viewById(R.id.lastNameIcon), lastNameHelp );
        }
        return isValid;
    }

    /**
     * Restores normal styling: white text, plus a highlighted wrapper and white icon if the field
     * has focus, or a transparent wrapper and disabled icon if it does not. The help text only
     * gets white text and keeps its visibility. The generic text watcher passes null for it, which
     * skips that step.
     */
    private void resetError(View fieldWrapper, EditText field, ImageView icon, TextView helpText) {
        field.setTextColor(getResources().getColor(R.color.white));
        if (field.hasFocus()) {
            fieldWrapper.setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
            icon.setColorFilter(getResources().getColor(R.color.white));
        } else {
            fieldWrapper.setBackgroundColor(getResources().getColor(R.color.transparent));
            icon.setColorFilter(getResources().getColor(R.color.register_login_icon_disabled));
        }
        if (helpText != null) {
            helpText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Looks up every view the other methods use and then wires the four fields. The error panel
     * and loading overlay start hidden.
     */
    private void setupUI() {
        passwordEye = (ImageView) viewById(R.id.passwordEye);
        explain = (LinkableTextView) viewById(R.id.explain);
        serverErrorView = viewById(R.id.serverError);
        serverErrorView.setVisibility(View.GONE);
        errorTitle = (TextView) viewById(R.id.errorTitle);
        errorMessage = (TextView) viewById(R.id.errorMessage);
        emailHelp = (TextView) viewById(R.id.emailHelp);
        passwordHelp = (TextView) viewById(R.id.passwordHelp);
        firstNameHelp = (TextView) viewById(R.id.firstNameHelp);
        lastNameHelp = (TextView) viewById(R.id.lastNameHelp);

        lytLoading = viewById(R.id.lytLoading);
        // Loading overlay is null-checked only here; showLoading relies on this lookup having
        // found it.
        if (lytLoading != null) {
            lytLoading.setVisibility(View.GONE);
        }

        txtFirstName = (EditText) viewById(R.id.txtFirstName);
        txtLastName = (EditText) viewById(R.id.txtLastName);
        txtEmail = (EditText) viewById(R.id.txtEmail);
        txtPassword = (EditText) viewById(R.id.txtPassword);

        // Each init method wires the field's generic listeners first and its own listeners after.
        initFirstName();
        initLastName();
        initEmail();
        initPassword();
    }

    private void initPassword() {
        // The focus listener set on the next line replaces the one installed here, because a view
        // keeps a single focus listener. Both text watchers stay attached and run in the order
        // added: first resetError, then the code below.
        prepareEditField(txtPassword, R.id.txtPasswordWrapper, R.id.passwordIcon);
        txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView vImg = (ImageView) viewById(R.id.passwordIcon);
                // The password rule text is visible only while the field has focus or is being
                // edited, and is hidden on blur.
                if (hasFocus) {
                    viewById(R.id.txtPasswordWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
                    vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_enabled));
                    txtPassword.setTextColor(getResources().getColor(R.color.white));
                    passwordHelp.setVisibility(View.VISIBLE);
                    passwordHelp.setTextColor(getResources().getColor(R.color.white));
                } else {
                    viewById(R.id.txtPasswordWrapper).setBackgroundColor(getResources().getColor(R.color.transparent));
                    vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_disabled));
                    txtPassword.setTextColor(getResources().getColor(R.color.white));
                    passwordHelp.setVisibility(View.GONE);
                }
            }
        });
        txtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-highlights on every edit, which also replaces the error background set by
                // validation.
                viewById(R.id.txtPasswordWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
                ImageView vImg = (ImageView) viewById(R.id.passwordIcon);
                vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_enabled));
                txtPassword.setTextColor(getResources().getColor(R.color.white));
                passwordHelp.setVisibility(View.VISIBLE);
                passwordHelp.setTextColor(getResources().getColor(R.color.white));
            }


            @Override
            public void afterTextChanged(Editable s) {
                txtPassword.setTextColor(getResources().getColor(R.color.white));
                viewById(R.id.txtPasswordWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
            }
        });
        // Eye handling is attached last, once the password field and its listeners exist.
        handlePasswordEye();
    }

    private void initEmail() {
        // As with the password, the email's own focus listener below replaces the generic one
        // while both text watchers remain.
        prepareEditField(txtEmail, R.id.txtEmailWrapper, R.id.emailIcon);
        txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView vImg = (ImageView) viewById(R.id.emailIcon);
                if (hasFocus) {
                    viewById(R.id.txtEmailWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
                    vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_enabled));
                    emailHelp.setVisibility(View.VISIBLE);
                    emailHelp.setTextColor(getResources().getColor(R.color.white));
                    txtEmail.setTextColor(getResources().getColor(R.color.white));
                    // Puts back the normal help text, undoing the error text that validation may
                    // have set.
                    emailHelp.setText(R.string.register_email_help);
                } else {
                    viewById(R.id.txtEmailWrapper).setBackgroundColor(getResources().getColor(R.color.transparent));
                    vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_disabled));
                    txtEmail.setTextColor(getResources().getColor(R.color.white));
                    emailHelp.setVisibility(View.GONE);
                }
            }
        });
        txtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ImageView vImg = (ImageView) viewById(R.id.emailIcon);
                viewById(R.id.txtEmailWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
                vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_enabled));
                txtEmail.setTextColor(getResources().getColor(R.color.white));
                emailHelp.setVisibility(View.VISIBLE);
                emailHelp.setTextColor(getResources().getColor(R.color.white));
                // Each keystroke also swaps in the normal help text, so an error message goes away
                // as soon as the user types.
                emailHelp.setText(R.string.register_email_help);
            }


            @Override
            public void afterTextChanged(Editable s) {
                emailHelp.setText(R.string.register_email_help);
                txtEmail.setTextColor(getResources().getColor(R.color.white));
                viewById(R.id.txtEmailWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
            }
        });
    }

    private void initLastName() {
        // Unlike password and email, the name fields hide their help line on focus and while
        // typing, so validation's error hint is only shown until the user returns to the field.
        prepareEditField(txtLastName, R.id.txtLastNameWrapper, R.id.lastNameIcon);
        txtLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView vImg = (ImageView) viewById(R.id.lastNameIcon);
                if (hasFocus) {
                    viewById(R.id.txtLastNameWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
                    vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_enabled));
                    txtLastName.setTextColor(getResources().getColor(R.color.white));
                    lastNameHelp.setVisibility(View.GONE);
                } else {
                    viewById(R.id.txtLastNameWrapper).setBackgroundColor(getResources().getColor(R.color.transparent));
                    vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_disabled));
                    txtLastName.setTextColor(getResources().getColor(R.color.white));
                    lastNameHelp.setVisibility(View.GONE);
                }
            }
        });
        txtLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ImageView vImg = (ImageView) viewById(R.id.lastNameIcon);
                // Typing re-highlights the wrapper and tints the icon as enabled, clearing the
                // error look.
                viewById(R.id.txtLastNameWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
                vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_enabled));
                txtLastName.setTextColor(getResources().getColor(R.color.white));
                lastNameHelp.setVisibility(View.GONE);
            }


            @Override
            public void afterTextChanged(Editable s) {
                txtLastName.setTextColor(getResources().getColor(R.color.white));
                viewById(R.id.txtLastNameWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
            }
        });
    }

    private void initFirstName() {
        // Mirrors initLastName: generic listeners first, then a focus listener that replaces the
        // generic one and a second text watcher.
        prepareEditField(txtFirstName, R.id.txtFirstNameWrapper, R.id.firstNameIcon);
        txtFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView vImg = (ImageView) viewById(R.id.firstNameIcon);
                if (hasFocus) {
                    viewById(R.id.txtFirstNameWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
                    vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_enabled));
                    txtFirstName.setTextColor(getResources().getColor(R.color.white));
                    // Hiding the help line on focus removes the "required" hint that validation
                    // showed.
                    firstNameHelp.setVisibility(View.GONE);
                } else {
                    viewById(R.id.txtFirstNameWrapper).setBackgroundColor(getResources().getColor(R.color.transparent));
                    vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_disabled));
                    txtFirstName.setTextColor(getResources().getColor(R.color.white));
                    firstNameHelp.setVisibility(View.GONE);
                }
            }
        });
        txtFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ImageView vImg = (ImageView) viewById(R.id.firstNameIcon);
                viewById(R.id.txtFirstNameWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
                vImg.setColorFilter(getResources().getColor(R.color.register_login_icon_enabled));
                txtFirstName.setTextColor(getResources().getColor(R.color.white));
                firstNameHelp.setVisibility(View.GONE);
            }


            @Override
            public void afterTextChanged(Editable s) {
                txtFirstName.setTextColor(getResources().getColor(R.color.white));
                viewById(R.id.txtFirstNameWrapper).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
            }
        });
    }

    private void handlePasswordEye() {
        // Returning true consumes every touch on the eye, so it gets the whole gesture. The
        // password is shown in clear text only while the touch stays within the icon and the
        // touch is neither lifted nor cancelled; moving outside masks it again. With an empty
        // password nothing changes.
        passwordEye.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focuses the password field first, so the cursor position read below belongs to
                // it.
                txtPassword.requestFocus();
                isEyeClicked = true;
                // Example: on an eye 48 px wide, a finger dragged to x = 60 counts as outside and
                // masks the password again, even before it is lifted.
                boolean isOutside =
                        (event.getX() < 0) || (event.getX() > v.getWidth()) ||
                                (event.getY() < 0) || (event.getY() > v.getHeight());
                // Changing the input type can move the cursor, so its position is saved here and
                // restored after the switch.
                int curPos = txtPassword.getSelectionStart();
                if (!StringUtils.isEmpty(txtPassword.getText().toString())) {
                    // show the password while the eye is held down
                    if (!isOutside && MotionEvent.ACTION_UP != event.getAction()
                            && MotionEvent.ACTION_CANCEL != event.getAction()) {
                        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // The password variation can switch the field's typeface, so the first-name
                    // field's typeface is reapplied to make both states look alike.
                    txtPassword.setTypeface(txtFirstName.getTypeface());
                    txtPassword.setSelection(curPos);
                }

                return true;
            }
        });
    }

    /**
     * Generic styling shared by the four fields. The focus listener set here is later replaced by
     * each field's own listener, while the text watcher stays attached.
     */
    private void prepareEditField(EditText field, int fieldWrapperId, int iconId) {
        field.setOnFocusChangeListener(getOnFocusChangedListener(iconId, fieldWrapperId));
        field.addTextChangedListener(getTextWatcher(fieldWrapperId, field, ((ImageView) viewById(iconId))));
    }

    private TextWatcher getTextWatcher(final int fieldWrapperId, final EditText field, final ImageView icon) {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes null as help text, so only the wrapper, text colour and icon are reset;
                // the help line is left to the field-specific watcher.
                resetError(viewById(fieldWrapperId), field, icon, null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Looks the icon and wrapper up by id on each focus change instead of holding them.
     */
    private View.OnFocusChangeListener getOnFocusChangedListener(final int iconId, final int fieldWrapperId) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ImageView icon = (ImageView) viewById(iconId);
                if (hasFocus) {
                    viewById(fieldWrapperId).setBackgroundColor(getResources().getColor(R.color.register_login_background_highlight));
                    icon.setColorFilter(getResources().getColor(R.color.register_login_icon_enabled));
                } else {
                    viewById(fieldWrapperId).setBackgroundColor(getResources().getColor(R.color.transparent));
                    icon.setColorFilter(getResources().getColor(R.color.register_login_icon_disabled));
                }
            }
        };
    }

    /**
     * Marks the next screen as a first-time change and passes the password used for login, so the
     * user is not asked for it again.
     */
    private void startChangePasswordActivity() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        intent.putExtra("first.time", true);
        intent.putExtra("first.time.password", firstPassword);
        startActivity(intent);
        // Each of the three exits reports RESULT_OK and finishes, so this screen is not left on
        // the back stack.
        setResult(RESULT_OK);
        finish();
    }

    private void startSignTermsActivity() {
        Intent intent = new Intent(this, SignTermsActivity.class);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void startSplashAgain() {
        // Records that the last session was logged in before the splash screen restarts the app
        // flow.
        new AnalyticsPrefs(getApplicationContext()).setLastSessionLoggedIn(true);
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // false asks the splash screen not to reset the cloud setting.
        intent.putExtra("reset_cloud", false);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void handleTermsAndConditionsText() {
        // Makes part of the explanation text a white link. Tapping it records the tap for
        // analytics and opens the terms page.
        explain.setActionText(getString(R.string.register_by_tapping__tnc_link), getResources().getColor(R.color.white), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTNCClicked = true;
                openUrl(R.string.url_consumer_terms);
            }
        });
    }

    private void openUrl(int resourceId) {
        openUrl(getString(resourceId));
    }

    /**
     * URLs open in the app's own web view screen, passed as the "extra.url" extra.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(this, ScioWebViewActivity.class);
        intent.putExtra("extra.url", url);
        startActivity(intent);
    }

    /**
     * Every exit — cancel and all three follow-up routes — passes through here, so the keyboard is
     * hidden before the screen closes.
     */
    @Override
    public void finish() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        super.finish();
    }
}

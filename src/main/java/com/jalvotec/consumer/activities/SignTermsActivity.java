package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvotec.android.common.utils.SimpleAsyncTask;
import com.jalvotec.android.serverconnection.BaseServerResponse;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.communication.CPAsyncTask;
import com.jalvotec.consumer.model.ConsumerModelParser;
import com.jalvotec.consumer.serverapi.ServerAPI;
import com.jalvotec.consumer.utils.AnalyticsPrefs;

/**
 * Shown after sign-in while the user's status is "sign_pending". It shows the terms, signs them on
 * the server and then restarts the splash, as the sign-in screens do when nothing is pending; the
 * splash fetches the user again and goes on to the firmware and version checks.
 */
public class SignTermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_terms);
        setTitle(R.string.sign_terms_title);

        WebView webView = (WebView) viewById(R.id.web);
        // Links inside the terms stay in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.url_consumer_terms));
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.btnAccept:
                signTerms();
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    private void signTerms() {
        setWorking(true);
        showLoading(true);
        SimpleAsyncTask.execute(new CPAsyncTask(this, getString(R.string.failed_to_sign_terms_title)) {

            @Override
            protected BaseServerResponse doInBackground(Void... params) {
                return new ServerAPI(ConsumerModelParser.getInstance()).signTerms(getApplicationContext());
            }

            @Override
            protected void onSuccess(BaseServerResponse response) {
                // The server answers with the user, now active.
                if (response.getModel() instanceof UserModel) {
                    getPrefs().setUserModel((UserModel) response.getModel());
                }
                startSplashAgain();
            }

            @Override
            protected void onPostExecute() {
                setWorking(false);
                showLoading(false);
            }
        });
    }

    private void startSplashAgain() {
        new AnalyticsPrefs(getApplicationContext()).setLastSessionLoggedIn(true);
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.putExtra("reset_cloud", false);
        startActivity(intent);
        finish();
    }
}

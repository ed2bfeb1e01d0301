/*
 * Displays the URL passed in the "extra.url" extra inside a JavaScript-enabled WebView, showing a
 * loader while each page loads. Links ending in pdf are routed through Google's online document
 * viewer. The "isValidateFirmware" extra, read before super.onCreate, drives both the
 * firmware-check override and whether contextual settings and the help feedback menu are set up. A
 * missing URL, or any exception while building the view, finishes the activity.
 */
package com.jalvotec.consumer.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.settings.ContextualSettingsFactory;

public class ScioWebViewActivity extends BaseScioAwareActivity {

    private static final String GOOGLE_DOCS_PDF_VIEWER = "http://drive.google.com/viewerng/viewer?embedded=true&url=";

    public static final String URL_EXTRA = "extra.url";
    public static final String IS_HELP = "extra.help";
    /**
     * Defaults to true. It is read from the intent before super.onCreate, so the base class sees
     * the intended value if it calls isValidateFirmware or setupContextualSettings during
     * creation.
     */
    private boolean isValidateFirmware = true;

    @Override
    protected boolean isValidateFirmware() {
        return isValidateFirmware;
    }

    @Override
    public void setupContextualSettings() {
        if(isValidateFirmware) {
            super.setupContextualSettings();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(getIntent() != null) {
            isValidateFirmware = getIntent().getBooleanExtra("isValidateFirmware", true);
        }
        super.onCreate(savedInstanceState);

        //build the layout
        try {
            setContentView(R.layout.activity_web_view);
            WebView webView = (WebView) viewById(R.id.web);
            webView.getSettings().setJavaScriptEnabled(true);

            String url = getIntent().getStringExtra(URL_EXTRA);
            if (url == null) {
                finish();
                return;
            }

            // The viewer prefix ends in "url=", so the original address is appended as that
            // parameter.
            if (isPdf(url)) {
                url = GOOGLE_DOCS_PDF_VIEWER + url;
            }

            final boolean isHelp = getIntent().getBooleanExtra(IS_HELP, false);
            // Only on help pages with firmware validation on, the feedback item replaces whatever
            // contextual settings the title bar already held.
            if (isHelp && isValidateFirmware) {
                // add a feedback menu
                getTitleBarView().clearContextualSettings();
                getTitleBarView().addContextualSettingsItem(ContextualSettingsFactory.getFeedbackItem(ScioWebViewActivity.this));
            }

            webView.setWebViewClient(new WebViewClient(){

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The loader is hidden after each finished page and shown again at each page
                    // start.
                    findViewById(R.id.loader).setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    findViewById(R.id.loader).setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }
            });

            webView.loadUrl(url);
        } catch (Exception e) {
            LogglyProvider.e("failed to init webview: " + e.getMessage());
            finish();
        }
    }

    /**
     * Matches any URL whose lowercase form ends in "pdf", for example ".../guide.PDF". A query
     * string after the extension prevents the match.
     */
    private boolean isPdf(String url) {
        return url.toLowerCase().endsWith("pdf");
    }
}

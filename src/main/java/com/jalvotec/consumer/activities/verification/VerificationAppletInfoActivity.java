/*
 * Shows a full-screen info page whose content comes from intent extras: a theme colour for the
 * header, a title key and a serialized FeedModel.Info holding an HTML template and text fields.
 * handleIntentParameters must run first, because setupUI reads theme and titleText and
 * setupWebview reads info and isScanningInstructions. setupWebview keeps the template's markup
 * around the body, puts one or two of the info fields inside it and loads the result into the
 * WebView. A loading indicator is shown while the page renders.
 */
package com.jalvotec.consumer.activities.verification;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.model.FeedModel;

public class VerificationAppletInfoActivity extends BaseScioAwareActivity {

    private static final String BODY_START_TAG = "<body>";
    private static final String BODY_END_TAG = "</body>";
    private static final String TEXT_HTML_CHARSET_UTF_8 = "text/html; charset=UTF-8";
    private static final String BASE_URL = "file:///android_asset/fonts/";
    private static final String TEXT_HTML_CHARSET = "text/html";
    public static final String SHOW_GOT_IT = "show_got_it";
    public static final String SHOW_SETTINGS = "show_settings";
    /**
     * Intent extra key for the title; setupUI passes that string to StringUtils.tryGetStringAsKey
     * before showing it.
     */
    public static final String TITLE_TEXT = "title_text";
    private TextView titleTextView;
    private boolean isShowGotIt = false;
    private WebView webView;
    private String theme;
    /**
     * Intent extra key for the serialized FeedModel.Info that supplies the template and its
     * fields.
     */
    public static final String INFO_TEXT = "info_text";
    private FeedModel.Info info;
    private String titleText;
    private boolean isScanningInstructions = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The standard title bar is hidden because this layout draws its own title and back button
        // (back_verification).
        getTitleBarView().hide();
        handleIntentParameters();
        setContentView(R.layout.activity_verification_applet_info);
        setupUI();
        setupWebview();
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_verification:
                onBackPressed();
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    private void setupUI() {
        titleTextView = (TextView) viewById(R.id.title_verification);
        titleTextView.setText(StringUtils.tryGetStringAsKey(this, titleText));
        webView = (WebView) viewById(R.id.webView);

        // theme must be a colour string Color.parseColor accepts; a missing or malformed value
        // makes it throw during onCreate.
        viewById(R.id.top).setBackgroundColor(Color.parseColor(theme));
    }

    private void setupWebview() {
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // Keeps the template up to and including the opening body tag; e.g. for
        // "<html><body>x</body></html>", indexOf gives 6, plus 6 is 12, so "<html><body>" is kept.
        StringBuilder s = new StringBuilder(info.template.substring(0, info.template.indexOf(BODY_START_TAG) + BODY_START_TAG.length()));

        // Normal mode puts field 0 then field 1 into the body, while scanning-instructions mode
        // uses field 1 alone; either way fields needs at least two entries.
        if (!isScanningInstructions) {
            s.append(info.fields.get(0));
            s.append(info.fields.get(1));
        } else {
            s.append(info.fields.get(1));

        }

        // Appends everything from the closing body tag on, so the template's own body content is
        // dropped and only the inserted fields remain.
        s.append(info.template.substring(info.template.indexOf(BODY_END_TAG)));


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The WebView is made visible only once the page has finished loading, and the
                // loading indicator is hidden at the same time.
                webView.setVisibility(View.VISIBLE);
                showLoading(false);


            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                showLoading(true);
                super.onPageStarted(view, url, favicon);

            }
        });
        // With the asset fonts folder as base URL, relative references in the HTML are resolved
        // against that folder.
        webView.loadDataWithBaseURL(BASE_URL, s.toString(), TEXT_HTML_CHARSET, "UTF-8", null);
    }

    private void handleIntentParameters() {
        if (getIntent() != null) {
            isShowGotIt = getIntent().getBooleanExtra(SHOW_GOT_IT, false);
            theme = getIntent().getStringExtra("theme");
            info = ((FeedModel.Info) getIntent().getSerializableExtra(INFO_TEXT));

            titleText = getIntent().getStringExtra(TITLE_TEXT);

            isScanningInstructions = getIntent().getBooleanExtra("scan.instruct", false);

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit transition with a fade.
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }
}

/*
 * Shows an info page in a WebView, built by splicing FeedModel.Info fields into the body of the
 * info's HTML template. The title comes from the intent, or is a fixed string in
 * scanning-instructions mode. handleIntentParameters runs before setupUI, and failures while
 * building the screen close the activity. handleResult returns RESULT_OK with a fade transition,
 * both from the "Got it" button and when onCreate fails.
 */
package com.jalvotec.consumer.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.FeedModel;

/**
 * This activity was embedded with data in html style
 */
public class AppletInfoActivity extends BaseScioAwareActivity {
  public static final String INFO_TEXT = "info_text";
  public static final String TITLE_TEXT = "title_text";
  public static final String SHOW_GOT_IT = "show_got_it";
  public static final String SHOW_SETTINGS = "show_settings";
  /**
   * Base URL for the loaded page, so relative references in the HTML resolve against the app's
   * asset fonts folder.
   */
  private static final String BASE_URL = "file:///android_asset/fonts/";
  private static final String TEXT_HTML_CHARSET = "text/html";
  private static final String TEXT_HTML_CHARSET_UTF_8 = "text/html; charset=UTF-8";
  private static final String BODY_START_TAG = "<body>";
  private static final String BODY_END_TAG = "</body>";
  private WebView webView;
  private FeedModel.Info info;
  private String titleText;
  private TextView titleTextView;
  private boolean isShowGotIt = false;
  /**
   * Set from the "scan.instruct" extra; switches both the title and which info fields are shown.
   */
  private boolean isScanningInstructions = false;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleIntentParameters();
    try {
      setContentView(R.layout.activity_applet_info);
      setupUI();
    } catch (Exception e) {
      // Errors from setContentView or the title setup land here; WebView errors are caught inside
      // setupUI instead.
      LogglyProvider.e(e.getMessage());
      handleResult();
    }
  }

  // region Overrides


  @Override
  public void clickHandler(View view) {
    switch (view.getId()) {
      case R.id.gotIt: {
        handleResult();
      }
      break;
      default:
        super.clickHandler(view);
    }
  }

  // endregion


  // region Setups

  private void setupUI() {
    titleTextView = (TextView) viewById(R.id.title);
    if (!isScanningInstructions) {
      titleTextView.setText(titleText);
    } else {
      titleTextView.setText(R.string.applet_info_scanning_instructions);
    }
    if (isShowGotIt) {
      viewById(R.id.lytBottomStrip).setVisibility(View.VISIBLE);
    }

    try {
      webView = (WebView) viewById(R.id.webView);
      setupWebview();

    } catch (Exception e) {
      finish();
    }
  }

  private void setupWebview() {
    // Default caching, with the app cache stored in the app's cache directory.
    webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setAppCacheEnabled(true);


    // The page is the template with its body content replaced by the info fields. For example,
    // "<html><body>X</body></html>" becomes "<html><body>" + fields + "</body></html>".
    // The template must contain </body>, or the
    // substring call throws and the activity finishes.
    StringBuilder toLoad = new StringBuilder(info.template.substring(0, info.template.indexOf(BODY_START_TAG) + BODY_START_TAG.length()));
    // Normal mode shows fields 0 and 1, while scanning mode shows only field 1; fields needs at
    // least two entries, or get throws and setupUI finishes the activity.
    if (!isScanningInstructions) {
      toLoad.append(info.fields.get(0));
      toLoad.append(info.fields.get(1));
    } else {
      toLoad.append(info.fields.get(1));
    }
    toLoad.append(info.template.substring(info.template.indexOf(BODY_END_TAG), info.template.length()));
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The WebView becomes visible only once the page has loaded, with the loading indicator
        // shown from page start until then.
        webView.setVisibility(View.VISIBLE);
        showLoading(false);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        showLoading(true);
        super.onPageStarted(view, url, favicon);
      }
    });
    // The MIME type is passed without a charset because the encoding is given as its own argument.
    webView.loadDataWithBaseURL(BASE_URL, toLoad.toString(), TEXT_HTML_CHARSET, "UTF-8", null);

  }

  private void handleIntentParameters() {
    if (getIntent() != null) {
      isShowGotIt = getIntent().getBooleanExtra(SHOW_GOT_IT, false);
      info = (FeedModel.Info) getIntent().getSerializableExtra(INFO_TEXT);
      titleText = getIntent().getStringExtra(TITLE_TEXT);
      isScanningInstructions = getIntent().getBooleanExtra("scan.instruct", false);
    }
  }
  // endregion

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);

  }

  /**
   * Used both by the "Got it" button and by onCreate's failure path, so the caller sees RESULT_OK
   * in either case.
   */
  private void handleResult() {
    setResult(RESULT_OK);
    finish();
    // Called after finish so that the fade replaces the default close animation.
    overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
  }
}

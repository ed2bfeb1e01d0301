/*
 * Shows a list of collapsible titled sections built from a JSON string passed in the intent, with
 * an optional header image and an optional "Got it" strip. onCreate reads the extras and parses
 * the JSON before inflating the layout, so the JSON's image flag is known when setupUI runs.
 * initViews then inflates one row per parsed entry. The index-aligned lists dataList and
 * dataListUI, together with expendedIndex, let a tap on one row close whichever other row is open,
 * so at most one is expanded.
 */
package com.jalvotec.consumer.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.utils.ListTagHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity was embedded with data in json style
 */

public class AppletCollapsingInfoActivity extends BaseScioAwareActivity {
  public static final String INFO_TEXT = "info_text";
  public static final String TITLE_TEXT = "title_text";
  public static final String APPLET_IMAGE_URL = "applet_image_url";
  public static final String SHOW_GOT_IT = "show_got_it";
  public static final String SHOW_SETTINGS = "show_settings";

  /**
   * Sentinel stored in expendedIndex when no row is expanded.
   */
  private static final int NONE = -1;
  private static final int DURATION_MILLIS = 250;


  private LinearLayout dataLayout;
  private ImageView appletImage;
  private TextView titleTextView;
  /**
   * Filled by parseJsonData; position i matches position i of dataListUI because initViews appends
   * to both lists in the same loop.
   */
  private List<Data> dataList = new ArrayList<>();
  private List<LinearLayout> dataListUI = new ArrayList<>();
  private String infoText;
  private String titleText;
  private String appletImageUrl;
  private boolean isShowGotIt = false;
  private boolean isShowSettings = false;
  private boolean isShowAppletImage = true;
  /**
   * Index into dataList and dataListUI of the open row, or NONE.
   */
  private int expendedIndex = NONE;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupIntentData();
    setContentView(R.layout.activity_applet_collapsing_info);
    setupUI();
    initViews();
  }

  private void setupIntentData() {
    if (getIntent() != null) {
      isShowSettings = getIntent().getBooleanExtra(SHOW_SETTINGS, false);
      isShowGotIt = getIntent().getBooleanExtra(SHOW_GOT_IT, false);
      infoText = getIntent().getStringExtra(INFO_TEXT);
      titleText = getIntent().getStringExtra(TITLE_TEXT);

      appletImageUrl = getIntent().getStringExtra(APPLET_IMAGE_URL);

      // Runs here so that isShowAppletImage is set before setupUI decides whether to show the
      // image.
      parseJsonData();
    }
  }


  private void setupUI() {
    // The bottom strip stays in its layout-defined state unless the caller asked for the "Got it"
    // button.
    if (isShowGotIt) {
      viewById(R.id.lytBottomStrip).setVisibility(View.VISIBLE);
    }
    dataLayout = (LinearLayout) viewById(R.id.data);
    appletImage = (ImageView) viewById(R.id.appletImage);
    titleTextView = (TextView) viewById(R.id.title);
    if (isShowAppletImage) {
      appletImage.setVisibility(View.VISIBLE);
      ImageFetcher.fetch(this, appletImageUrl, appletImage, R.drawable.home_default_icon, R.drawable.home_default_icon);
    }
    titleTextView.setText(titleText);
  }

  @Override
  public void clickHandler(View view) {
    switch (view.getId()) {
      case R.id.gotIt: {
        // Reports RESULT_OK to the caller before closing.
        setResult(RESULT_OK);
        finish();
      }
      break;
      default:
        super.clickHandler(view);
    }
  }

  private void initViews() {
    for (final Data data : dataList) {

      LinearLayout dataItemView = (LinearLayout) getLayoutInflater().inflate(R.layout.view_applet_collapsing_info_item, null);
      final LinearLayout bodyWrapper = (LinearLayout) dataItemView.findViewById(R.id.bodyWrapper);
      TextView title = (TextView) dataItemView.findViewById(R.id.title);
      title.setText(data.title);
      final TextView text = (TextView) dataItemView.findViewById(R.id.text);
      text.setText(data.body);
      // Body is rendered as HTML, with ListTagHandler passed to Html.fromHtml for list tags.
      text.setText(Html.fromHtml(data.body, null, new ListTagHandler()));
      final ImageView arrow = (ImageView) dataItemView.findViewById(R.id.arrow);
      dataLayout.addView(dataItemView);
      dataListUI.add(dataItemView);

      dataItemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Data does not override equals, so indexOf matches this exact object even if two
          // entries share title and body.
          if (expendedIndex == dataList.indexOf(data)) {
            collapseMe(arrow, bodyWrapper);
          } else {
            // If, say, row 2 is open and row 0 is tapped, row 2 is collapsed through
            // collapseCurrent and then row 0 expands, leaving expendedIndex at 0.
            if (expendedIndex != NONE) {
              collapseCurrent();
            }
            expandMe(data, bodyWrapper, arrow);
          }
        }
      });
    }
  }

  private void collapseMe(ImageView imageView, LinearLayout bodyWrapper) {
    imageView.startAnimation((RotateAnimation) AnimationUtils.loadAnimation(AppletCollapsingInfoActivity.this, R.anim.rotate_90_left));
    ViewUtils.collapse(bodyWrapper, DURATION_MILLIS);
    expendedIndex = NONE;
  }

  private void expandMe(Data data, LinearLayout bodyWrapper, ImageView imageView) {
    expendedIndex = dataList.indexOf(data);
    ViewUtils.expand(bodyWrapper, DURATION_MILLIS);
    imageView.startAnimation((RotateAnimation) AnimationUtils.loadAnimation(AppletCollapsingInfoActivity.this, R.anim.rotate_90_right));

  }

  private void collapseCurrent() {
    // The open row's views are looked up from dataListUI because only that row's own listener
    // holds references to them.
    LinearLayout dataItem = dataListUI.get(expendedIndex);
    LinearLayout bodyWrapper = (LinearLayout) dataItem.findViewById(R.id.bodyWrapper);
    ImageView imageView = (ImageView) dataItem.findViewById(R.id.arrow);
    ViewUtils.collapse(bodyWrapper, DURATION_MILLIS);
    imageView.startAnimation((RotateAnimation) AnimationUtils.loadAnimation(AppletCollapsingInfoActivity.this, R.anim.rotate_90_left));
    expendedIndex = NONE;
  }



  private void parseJsonData() {
    try {
      final JSONObject root = new JSONObject(infoText);
      // A missing key defaults to showing the image.
      isShowAppletImage = root.optBoolean("show_applet_icon", true);
      // A missing "data" key or a malformed entry throws and finishes the activity; entries parsed
      // before the failure stay in dataList.
      final JSONArray data = root.getJSONArray("data");
      for (int i = 0; i < data.length(); i++) {
        Data dataObj = new Data();
        dataObj.title = data.getJSONObject(i).getString("title");
        dataObj.body = data.getJSONObject(i).getString("body");
        dataList.add(dataObj);
      }
    } catch (JSONException ex) {
      finish();
    }

  }

  private class Data {
    public String title;
    public String body;
  }
}

/*
 * Shows an HTML message passed in the "text" intent extra and opens any tapped link in
 * ScioWebViewActivity. A click on the info link opens AppletInfoActivity, filled from the feed
 * stored in the Repository. handleIntentParameters runs before setContentView and initUI runs
 * after it, so the text is already set when the view is bound to it.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.common.widgets.CustomLinkMovementMethod;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.repository.Repository;

public class InaccurateAnswerActivity extends BaseScioAwareActivity {
    /**
     * Intent extra key that callers use to pass the HTML body text.
     */
    public static final String TEXT = "text";
    private String text;
    private TextView textTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntentParameters();
        setContentView(R.layout.activity_inaccurate_answer);
        initUI();
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.txtLinkToInfo:
                showInfoActivity();
                break;
            default:
                super.clickHandler(v);
        }
    }

    private void showInfoActivity() {
        Intent infoActivityIntent = new Intent(this, AppletInfoActivity.class);
        infoActivityIntent.putExtra("show_settings", false);
        infoActivityIntent.putExtra("show_got_it", true);
        // Needs a FeedModel stored under the "feed" key. Its info becomes the body, and its title,
        // followed by a space and the info_text string, becomes the title.
        FeedModel feed = (FeedModel) Repository.getInstance().get(this, "feed");
        infoActivityIntent.putExtra("info_text", feed.getInfo(this));
        infoActivityIntent.putExtra("title_text", feed.getTitle(this) + ' ' + getString(R.string.info_text));
        startActivity(infoActivityIntent);
    }

    private void handleIntentParameters() {
        text = getIntent().getStringExtra(TEXT);
    }

    private void initUI() {
        textTextView = (TextView) viewById(R.id.text);
        // The extra is parsed as HTML, so its markup and links are rendered rather than shown as
        // raw text.
        textTextView.setText(Html.fromHtml(text));
        // Each link tap reaches onLinkClick, which opens the web view activity with the tapped URL
        // under "extra.url".
        textTextView.setMovementMethod(new CustomLinkMovementMethod() {
            @Override
            public void onLinkClick(String link) {
                Intent intent = new Intent(InaccurateAnswerActivity.this, ScioWebViewActivity.class);
                intent.putExtra("extra.url", link);
                startActivity(intent);
            }
        });
    }
}

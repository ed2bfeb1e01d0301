/*
 * Shows legal links. Clicking the privacy policy, EULA or consumer terms button opens the URL from
 * the matching string resource in ScioWebViewActivity. Any other click goes to the base handler.
 */
package com.jalvotec.consumer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvotec.consumer.R;

public class LegalActivity extends BaseScioAwareActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.btnPrivacyPolicy:
                openUrl(R.string.url_privacy_policy);
                break;
            case R.id.btnEULA:
                openUrl(R.string.url_eula);
                break;
            case R.id.btnTnC:
                openUrl(R.string.url_consumer_terms);
                break;
            default:
                super.clickHandler(v);
        }
    }

    /**
     * Resolves the string resource to a URL and hands it to the String overload, which passes it
     * as "extra.url".
     */
    private void openUrl(int stringResId) {
        openUrl(getString(stringResId));
    }

    private void openUrl(String url) {
        Intent intent = new Intent(this, ScioWebViewActivity.class);
        intent.putExtra("extra.url", url);
        startActivity(intent);
    }
}

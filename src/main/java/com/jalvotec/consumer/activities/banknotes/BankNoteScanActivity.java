/*
 * Scan screen for a single banknote feed, built on ScanActivity. It reads the current feed from
 * the Repository under "feed" and uses it for the title bar and the scan title. It replaces the
 * contents of the main scan window with an illustration of the note. Four known internal names use
 * bundled drawables, and any other feed gets its image fetched from the feed's image reference.
 * Scan results open in BankNoteResultActivity with request code 1008, and the volume keys act as
 * the scio button.
 */
package com.jalvotec.consumer.activities.banknotes;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;

public class BankNoteScanActivity extends ScanActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The feed must already be stored under "feed", as SelectBankNoteChildWidgetActivity does
        // before starting a scan; if it is null, the getTitle call below throws.
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");


        // The title is the verification-scan string, a space, and the feed title upper-cased in
        // the default locale.
        getTitleBarView().setTitle(getString(R.string.verification_scan) + " " + feedModel.getTitle(this).toUpperCase());
        getTitleBarView().setTitleColor(R.color.black);
        getTitleBarView().setLogoVisible(false);
        findViewById(R.id.top_title_section).setVisibility(View.GONE);


        ViewGroup container = viewById(R.id.main_scan_window);
        // Whatever the layout placed in the scan window is removed, so the illustration is its
        // only child.
        container.removeAllViews();
        ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        // Right gravity together with FIT_END keeps the scaled picture pinned to the right and
        // bottom edge of its box.
        params.gravity = Gravity.RIGHT;
        imageView.setScaleType(ImageView.ScaleType.FIT_END);
        imageView.setLayoutParams(params);
        switch (feedModel.getInternalName()) {
            case "50_euro_kba_handheld":
                imageView.setImageResource(R.drawable.scan_50eur_with_scio);
                break;
            case "100_yuan_kba_handheld":
                imageView.setImageResource(R.drawable.scan_100cny_with_scio);
                break;
            case "20_gbp_kba_handheld":
                imageView.setImageResource(R.drawable.scan_20gbp_with_scio);
                break;
            case "20_usd_kba_handheld":
                imageView.setImageResource(R.drawable.scan_20usd_with_scio);
                break;
            default:
                ImageFetcher.fetch(this,feedModel.getImage(),imageView);
                break;

        }
        container.addView(imageView);
    }

    @Override
    protected void openResultActivity(ScanModel scanModel, FacetsModel facetsModel) {
        // The extra keys must match those BankNoteResultActivity reads; "is.online" is not passed,
        // so the result screen treats the scan as online.
        Intent intent = new Intent(getApplicationContext(), BankNoteResultActivity.class);
        intent.putExtra("record.model", facetsModel);
        intent.putExtra("scan.model", scanModel);
        startActivityForResult(intent, 1008);
    }


    @NonNull
    @Override
    protected String getScanTitle() {
        // The feed is looked up in the Repository again on each call rather than kept from
        // onCreate.
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        return feedModel.getTitle(this);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys are consumed and start a scan as the hardware scio button would.
            onScioButton();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}

/*
 * Shows the result screen for one failed scan in a multi-scan. The feed model comes from the
 * Repository under "feed", and the scan model and scan number come from the intent extras. setupUI
 * picks an error title, image and explanation by exact match on the scan's result string. It also
 * fills a red header with the scan number, a failure message and the scan time in the user's
 * selected language. A link in the instructions text opens the feed's info screen.
 */
package com.jalvotec.consumer.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.DateUtils;
import com.jalvotec.consumer.utils.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("NewApi")
public class MultiScanErrorActivity extends BaseScioAwareActivity {

    private TextView txtScanTitle;
    private ScanModel scanModel;
    /**
     * Read from the "scan.number" extra, which defaults to 1 when the extra is absent.
     */
    private Integer scanNumber;
    private FeedModel currentFeedModel;
    private TextView txtErrorTitle;
    private TextView txtErrorDescription;


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_scan_error);

        currentFeedModel = Repository.getInstance().get(this, "feed");
        txtScanTitle = viewById(R.id.txtScanTitle);
        // currentFeedModel is loaded just above, and getScanTitle loads it again itself.
        txtScanTitle.setText(getScanTitle());

        // Must be set before setupUI, which reads the scan's result and date from it.
        scanModel = (ScanModel) getIntent().getSerializableExtra("scan.model");
        scanNumber = getIntent().getIntExtra("scan.number",1);
        setupUI();

    }

    @SuppressLint("StringFormatInvalid")
    @NonNull
    protected String getScanTitle() {
        currentFeedModel = Repository.getInstance().get(this, "feed");
        return getString(R.string.scan_title, currentFeedModel.getTitle(this));
    }

    private void openAppletInfo() {
        // When the feed has no info, the click does nothing.
        FeedModel.Info info = currentFeedModel.getInfo(getApplicationContext());

        if (info != null) {
            Intent intent = new Intent(getApplicationContext(), AppletInfoActivity.class);

            intent.putExtra("show_settings", false);
            intent.putExtra("info_text", info);
            // The screen title is the feed title followed by a space and the info_text string.
            intent.putExtra("title_text", currentFeedModel.getTitle(getApplicationContext()) + " " + getString(R.string.info_text));
            startActivity(intent);
        }
    }

    private void setupUI() {
        android.content.res.Resources res = getResources();
        // Compared by exact, case-sensitive equality below, so any other wording falls through to
        // the generic error branch.
        String errorDescription = scanModel.getScanResultModel().getResult();

        txtErrorTitle = (TextView) viewById(R.id.error_title);
        txtErrorTitle.setTextColor(res.getColor(R.color.red));
        txtErrorDescription = (TextView) viewById(R.id.error_description);

        ImageView label = (ImageView) viewById(R.id.multiscan_error_image);

        if (errorDescription.equals("Material not recognized")){

            txtErrorTitle.setText(errorDescription);
            label.setImageResource(R.drawable.error_screen_scan_not_recognized);
            txtErrorDescription.setText(R.string.result_error_outlier_content);

        } else if (errorDescription.equals("Unsuccessful Scan: Weak Signal")){

            txtErrorTitle.setText("Weak Signal");
            label.setImageResource(R.drawable.error_screen_weak_signal);
            txtErrorDescription.setText(R.string.result_error_weak_signal_content);

        } else if(errorDescription.equals("Unsuccessful Scan: Too Bright")){

            txtErrorTitle.setText("Too Bright");
            label.setImageResource(R.drawable.error_screen_too_bright);
            txtErrorDescription.setText(R.string.result_error_high_signal_content);

        } else{

            // The unknown case sets no title text, so error_title keeps whatever text the layout
            // gives it.
            label.setImageResource(R.drawable.error_screen_error);
            txtErrorDescription.setText(R.string.result_error_unknown_content);
        }

        // Reassigns the field to the scan header view, so from here on it no longer refers to the
        // title view set in onCreate.
        txtScanTitle = (TextView) viewById(R.id.scan);
        // For example, scan number 3 gives the scan string followed by " 3".
        String scanHeader = getResources().getString(R.string.scan) + " " + scanNumber.toString();
        txtScanTitle.setText(scanHeader);
        txtScanTitle.setTextColor(res.getColor(R.color.red));

        ImageView scanIcon = (ImageView) viewById(R.id.status_icon);
        scanIcon.setImageResource(R.drawable.quickscan_error);

        TextView scanError = (TextView) viewById(R.id.scan_message);
        scanError.setText(getResources().getString(R.string.scan_summary_scan_failed));
        scanError.setTextColor(res.getColor(R.color.red));

        Date date = DateUtils.toDate(scanModel.getDate());
        // Falls back to the first supported language both when no language is stored and, in the
        // check below, when the stored one is not supported.
        String language = new Prefs(this).get("selected.language", Global.SUPPORTED_LANGUAGES.get(0));

        if (!Global.SUPPORTED_LANGUAGES.contains(language)) {
            language = Global.SUPPORTED_LANGUAGES.get(0);
        }

        Locale locale = new Locale(language);
        // 12-hour format with a marker, e.g. 14:05 shows as "02:05 PM" under an English locale.
        String timestamp = new SimpleDateFormat("hh:mm aa", locale).format(date);

        TextView scanTime = (TextView) viewById(R.id.scan_time);
        scanTime.setText(timestamp);
        scanTime.setTextColor(res.getColor(R.color.red));

        LinkableTextView scanInstructions = (LinkableTextView) viewById(R.id.scanInstructions);
        // Only the lower-cased instructions phrase is made a tappable link in the primary colour.
        scanInstructions.setActionText(getString(R.string.applet_info_scanning_instructions).toLowerCase(), getResources().getColor(R.color.primary_color), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppletInfo();
            }
        });

    }

}

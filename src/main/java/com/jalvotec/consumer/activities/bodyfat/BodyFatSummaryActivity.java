package com.jalvotec.consumer.activities.bodyfat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.config.C;
import com.jalvotec.consumer.utils.Prefs;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.LocalDate;
import org.joda.time.Years;

import java.io.Serializable;

/**
 * Start screen of a body-fat applet (the feed under "feed"). It shows the stored body profile and
 * leads to the scan: straight away when the profile is complete, else through
 * BodyFatMyProfileActivity, which saves the profile and then opens the scan itself. A guest scan
 * always goes through the guest profile.
 */
public class BodyFatSummaryActivity extends BaseScioAwareActivity {

    private TextView genderTV;
    private TextView ageTV;
    private TextView heightTV;
    private TextView weightTV;
    private View noProfile;

    private boolean isProfileSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The body-fat theme must be set before the views are inflated. Without a feed the screen
        // finishes.
        if (setupTheme(savedInstanceState)) {
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_fat_summary);

        genderTV = (TextView) viewById(R.id.gender);
        ageTV = (TextView) viewById(R.id.age);
        heightTV = (TextView) viewById(R.id.height);
        weightTV = (TextView) viewById(R.id.weight);
        noProfile = viewById(R.id.noProfile);
    }

    /**
     * Read again on every resume, so a profile saved in BodyFatMyProfileActivity shows on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showProfile();
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.scan:
                if (isProfileSet) {
                    startScan();
                } else {
                    startMyProfile(C.BodyFatMode.REGULAR, true);
                }
                break;
            case R.id.scanGuest:
                startMyProfile(C.BodyFatMode.GUEST, true);
                break;
            case R.id.editProfile:
                startMyProfile(C.BodyFatMode.REGULAR, false);
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    /**
     * The regular profile is the one BodyFatMyProfileActivity saves in the user model (and the
     * scan reads); the Prefs body-fat values fill in what the user model lacks.
     */
    private void showProfile() {
        Prefs prefs = getPrefs();
        UserModel userModel = prefs.getUserModel();

        String gender = prefs.getBodyFatGender();
        String birthday = prefs.getBodyFatBirthDate();
        String height = prefs.getBodyFatHeight();
        String weight = prefs.getBodyFatWeight();
        if (userModel != null) {
            if (!StringUtils.isEmpty(userModel.getGender())) {
                gender = userModel.getGender();
            }
            if (!StringUtils.isEmpty(userModel.getBirthday())) {
                birthday = userModel.getBirthday();
            }
            if (!StringUtils.isEmpty(userModel.getHeight())) {
                height = userModel.getHeight() + " " + userModel.getHeightUnit();
            }
            if (!StringUtils.isEmpty(userModel.getWeight())) {
                weight = userModel.getWeight() + " " + userModel.getWeightUnit();
            }
        }

        genderTV.setText(getGenderText(gender));
        ageTV.setText(getAgeText(birthday));
        heightTV.setText(getValueText(height));
        weightTV.setText(getValueText(weight));

        // The scan reads the user model only (BodyFatUtils), so only a complete one skips the
        // profile screen.
        isProfileSet = userModel != null && !StringUtils.isEmpty(userModel.getGender())
                && !StringUtils.isEmpty(userModel.getBirthday()) && !StringUtils.isEmpty(userModel.getHeight())
                && !StringUtils.isEmpty(userModel.getWeight());
        noProfile.setVisibility(isProfileSet ? View.GONE : View.VISIBLE);
    }

    private String getGenderText(String gender) {
        if ("MALE".equals(gender)) {
            return getString(R.string.body_fat_summary_male);
        } else if ("FEMALE".equals(gender)) {
            return getString(R.string.body_fat_summary_female);
        }
        return getString(R.string.body_fat_summary_not_set);
    }

    /**
     * The birthday is "year month day" with a zero-based month, e.g. "1990 0 15".
     */
    private String getAgeText(String birthday) {
        if (StringUtils.isEmpty(birthday)) {
            return getString(R.string.body_fat_summary_not_set);
        }
        try {
            String[] parts = birthday.split(" ");
            JodaTimeAndroid.init(this);
            LocalDate birthdate = new LocalDate(Integer.valueOf(parts[0]), Integer.valueOf(parts[1]) + 1, Integer.valueOf(parts[2]));
            return String.valueOf(Years.yearsBetween(birthdate, new LocalDate()).getYears());
        } catch (Exception e) {
            return getString(R.string.body_fat_summary_not_set);
        }
    }

    /**
     * Height and weight are "number unit"; the unit is shown through its string key (e.g. "KG").
     * A height in feet is "feet.inches" ("6.1 FT") and shows as the profile form shows it: 6' 1" FT.
     */
    private String getValueText(String value) {
        if (StringUtils.isEmpty(value)) {
            return getString(R.string.body_fat_summary_not_set);
        }
        String[] parts = value.split(" ");
        if (parts.length < 2) {
            return value;
        }
        String unit = StringUtils.tryGetStringAsKey(this, parts[1]);
        String[] feet = parts[0].split("\\.");
        if ("FT".equals(parts[1]) && feet.length == 2) {
            return feet[0] + "' " + feet[1] + "\" " + unit;
        }
        return parts[0] + " " + unit;
    }

    private void startMyProfile(C.BodyFatMode mode, boolean next) {
        Intent intent = new Intent(this, BodyFatMyProfileActivity.class);
        intent.putExtra("my.profile.mode", mode.name());
        intent.putExtra("my.profile.next", next);
        startActivity(intent);
    }

    /**
     * A regular (non-guest) scan with the stored profile, as BodyFatMyProfileActivity starts it
     * after saving. Scan attributes handed to this screen go on to the scan.
     */
    private void startScan() {
        getPrefs().set("body.fat.guest.mode", false);
        Intent intent = new Intent(this, ScanActivity.class);
        Serializable scanAttributes = getIntent().getSerializableExtra("scan.attributes");
        if (scanAttributes != null) {
            intent.putExtra("scan.attributes", scanAttributes);
        }
        startActivity(intent);
    }
}

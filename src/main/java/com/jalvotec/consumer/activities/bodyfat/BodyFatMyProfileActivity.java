/*
 * Collects gender, birthday, height and weight for the body fat feature and saves them, either
 * before a scan or as a standalone edit. onCreate reads the launch intent, themes the screen from
 * the stored feed and binds the views. It then either prefills from the stored user model (regular
 * mode) or swaps in guest texts. Picker dialogs and the gender buttons write string values into
 * fields and set per-field flags. The scan button runs validate, which flashes missing fields,
 * then handleValidProfile, which saves to the user model or the guest profile and then finishes or
 * opens ScanActivity.
 */
package com.jalvotec.consumer.activities.bodyfat;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.common.model.UserModel;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.applets.AppletsConstants;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.config.C;
import com.jalvotec.consumer.fragments.BirthDayPickerFragment;
import com.jalvotec.consumer.fragments.HeightPickerFragment;
import com.jalvotec.consumer.fragments.WeightPickerFragment;
import com.jalvotec.consumer.logging.LogglyProvider;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.LocaleUtils;
import com.jalvotec.consumer.widgets.ViewUtils;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Pickers and gender taps may come in any order; only the scan button reads the collected state,
 * and it needs every isXSet flag plus a gender before saving.
 */
public class BodyFatMyProfileActivity extends BaseScioAwareActivity {

    /**
     * Birthday as "year month day" with a zero-based month, the same shape the birthday picker
     * reports and setupRegularMode parses; null until known.
     */
    private String bday;
    /**
     * Height as "number unit", for example "1.75 M" or "5.11 FT"; every consumer splits it on the
     * single space, and it is null until loaded or picked.
     */
    private String height;
    /**
     * Weight as "number unit", for example "150.5 LBS", split the same way as height; null until
     * loaded or picked.
     */
    private String weight;
    private TextView ageTV;
    private TextView heightTV;
    private TextView weightTv;

    /**
     * Raw unit keys compared against the unit part of height and weight before any localization.
     */
    private static final String FEET = "FT";
    private static final String LBS = "LBS";


    private ImageView femaleIcon;
    private ImageView maleIcon;

    /**
     * How long an error highlight stays before fading back, in milliseconds, used by both the
     * error banner and the border animations.
     */
    private static final int DELAY_MILLIS = 1500;
    /**
     * Set only once a value is shown on screen; validate relies on these rather than on the string
     * fields, so a stored value hidden under the Chinese-locale rule still counts as missing.
     */
    private boolean isAgeSet;
    private boolean isHeightSet;
    private boolean isWeightSet;
    private LinkableTextView explain;

    private enum Gender {
        MALE, FEMALE
    }

    /**
     * Stays REGULAR unless the launch intent names another valid mode.
     */
    private C.BodyFatMode mode = C.BodyFatMode.REGULAR;

    /**
     * Null until the user taps a gender or the stored gender parses; validate rejects null.
     */
    private Gender gender = null;

    /**
     * When false, the scan button becomes a save button and handleValidProfile finishes instead of
     * opening ScanActivity.
     */
    private boolean isNextScan = true;

    /**
     * Intent parameters are read first so mode and isNextScan are known before any view is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        handleIntetParameters();

        // The feed model supplies the internal name that picks the theme; without it the screen
        // cannot be themed and closes.
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(this, "feed");
        if (feedModel == null) {
            // super.onCreate is still called on this path because an Activity must pass through it
            // even when it finishes at once.
            super.onCreate(savedInstanceState);
            LogglyProvider.e("BUG!!! feed object is null. cant continue. " + BodyFatMyProfileActivity.class.getSimpleName());
            finish();
            return;
        }

        // The applet theme must be set before super.onCreate and setContentView so the inflated
        // views pick it up.
        setTheme(AppletsConstants.getTheme(feedModel.getInternalName()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_fat_my_profile);

        initUI();

        // initMode runs after initUI because both setup methods write into the views bound there.
        initMode();
    }


    /**
     * Only one of the two setups runs; in guest mode nothing is prefilled, so every field starts
     * unset.
     */
    private void initMode() {
        switch (this.mode) {
            case REGULAR:
                setupRegularMode();
                break;
            case GUEST:
                setupGuestMode();
                break;
        }
    }

    private void handleIntetParameters() {

        Intent intent = getIntent();
        if (intent != null) {

            // A missing extra defaults to true, meaning the screen leads to a scan.
            isNextScan = intent.getBooleanExtra("my.profile.next", true);

            if (intent.hasExtra("my.profile.mode")) {
                // A name that matches no mode makes valueOf throw, and a null extra does too; both
                // fall back to REGULAR. With no intent at all the field initializers stay in
                // force.
                try {
                    mode = C.BodyFatMode.valueOf(intent.getStringExtra("my.profile.mode"));
                } catch (Exception exception) {
                    mode = C.BodyFatMode.REGULAR;
                }
            } else {
                mode = C.BodyFatMode.REGULAR;
            }
        }
    }

    private void initUI() {

        ageTV = (TextView) viewById(R.id.age);
        heightTV = (TextView) viewById(R.id.height);
        weightTv = (TextView) viewById(R.id.weight);
        femaleIcon = (ImageView) viewById(R.id.femaleIcon);
        maleIcon = (ImageView) viewById(R.id.maleIcon);

        explain = (LinkableTextView) viewById(R.id.explain);

        // Only the label changes here; the choice of action is made again in handleValidProfile.
        if (!isNextScan) {
            Button scan = (Button) viewById(R.id.scan);
            scan.setText(getString(R.string.body_fat_profile_save));
        }

        AppletConfigurations.setupBodyFatProfileScreen(this);
    }

    private void setupGuestMode() {

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.body_fat_guest_my_profile_title));

        explain.setText(getString(R.string.body_fat_guest_profile_explain));
        // The link text opens a chooser over apps that handle a bare mailto: URI, passing the
        // purchase-link string as the message body.
        explain.setActionText(getString(R.string.body_fat_guest_profile_explain_link),
                getResources().getColor(R.color.blue),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setType("text/plain");
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.buy_scio_link));

                        startActivity(Intent.createChooser(intent,
                                getString(R.string.email_chooser_title)));


                    }
                });
    }

    /**
     * Loads the stored profile into the fields and marks each shown value with a grey border and
     * its flag; absent values leave the field unset for validate to catch.
     */
    private void setupRegularMode() {

        UserModel userModel = getPrefs().getUserModel();
        bday = userModel.getBirthday();

        // Height and weight are rebuilt into "number unit" strings only when a number is stored,
        // so an empty stored height leaves height null.
        if(!StringUtils.isEmpty(userModel.getHeight())){
            height = userModel.getHeight()+" "+userModel.getHeightUnit();
        }

        if(!StringUtils.isEmpty(userModel.getWeight())){
            weight = userModel.getWeight()+" "+userModel.getWeightUnit();
        }

        String genderStr = userModel.getGender();
        if (!StringUtils.isEmpty(genderStr)) {
            try {
                // An unknown stored name throws before the assignment, leaving gender null; the
                // catch swallows it and the user must pick again.
                gender = Gender.valueOf(genderStr);

                switch (gender) {
                    case FEMALE:
                        setFemaleGender();
                        break;
                    case MALE:
                        setMaleGender();
                        break;
                }
            }catch (Exception e){
                //We do nothing
            }
        }

        if(bday != null){
            String[] birthDayArr = bday.split(" ");

            // The stored month is zero-based, so one is added for LocalDate: a stored month of 0
            // means January.
            LocalDate birthdate = new LocalDate(Integer.valueOf(birthDayArr[0]), Integer.valueOf(birthDayArr[1])+1, Integer.valueOf(birthDayArr[2]));
            LocalDate now = new LocalDate();
            Period period = new Period(birthdate, now, PeriodType.yearMonthDay());
            // Age shows as "years.months" from a year-month-day period, so 34 years and 2 months
            // reads "34.2" and 34 years and 11 months reads "34.11".
            ageTV.setText(period.getYears() + "."+period.getMonths());

            // mutate gives this view its own drawable state, so restyling the border does not
            // change other views sharing the same background resource.
            GradientDrawable drawable = (GradientDrawable) ageTV.getBackground().mutate();
            drawable.setStroke(ViewUtils.toPx(this, 1), getResources().getColor(R.color.grey));

            isAgeSet = true;
        }

        if(height != null) {
            // A feet height is shown only outside a Chinese locale. Under one, "5.11 FT" skips
            // this block, and the field stays empty and unset even though height holds a value, so
            // the user must pick again.
            if (!height.split(" ")[1].equals(FEET) || !LocaleUtils.isChinese(this)) {
                heightTV.setText(getHeightString(height));

                isHeightSet = true;

                GradientDrawable drawable = (GradientDrawable) heightTV.getBackground().mutate();
                drawable.setStroke(ViewUtils.toPx(this, 1), getResources().getColor(R.color.grey));
            }
        }

        if(weight != null){
            // Same rule for pounds: "150.5 LBS" under a Chinese locale stays hidden and unset.
            if (!weight.split(" ")[1].equals(LBS) || !LocaleUtils.isChinese(this)) {
                weightTv.setText(getWeightString(weight));

                isWeightSet = true;

                GradientDrawable drawable = (GradientDrawable) weightTv.getBackground().mutate();
                drawable.setStroke(ViewUtils.toPx(this, 1), getResources().getColor(R.color.grey));
            }
        }
    }

    /**
     * Keeps the number as it is and replaces only the unit with the text
     * StringUtils.tryGetStringAsKey returns for it; "150.5 LBS" keeps "150.5" followed by that
     * text.
     */
    private String getWeightString(String value){

        String unitStr = StringUtils.tryGetStringAsKey(this, value.split(" ")[1]);

        return value.split(" ")[0] + " " + unitStr;
    }

    /**
     * Routes taps from the layout by view id; anything not handled here goes to the base activity.
     */
    @Override
    public void clickHandler(View view) {
        switch (view.getId()){
            case R.id.height:

                HeightPickerFragment heightPickerFragmentFragment = new HeightPickerFragment();
                heightPickerFragmentFragment.setListener(new HeightPickerFragment.OnValuesSetListener() {
                    @Override
                    public void onValuesSet(int integer, int fraction, String unit) {

                        // Stored as "integer.fraction unit", the same shape setupRegularMode
                        // builds from the user model and getHeightString and saveRegularProfile
                        // split on the space. Centimetres take two digits: 2 m 5 cm is "2.05 M".
                        final String height = integer+"."+(unit.equals("M") && fraction < 10 ? "0" : "")+fraction+" "+unit;

                        BodyFatMyProfileActivity.this.height = height;

                        heightTV.setText(getHeightString(height));

                        isHeightSet = true;

                        GradientDrawable drawable = (GradientDrawable) heightTV.getBackground().mutate();
                        drawable.setStroke(ViewUtils.toPx(BodyFatMyProfileActivity.this, 1), getResources().getColor(R.color.grey));

                    }
                });
                // The picker is seeded with the current height string, which may be null when
                // nothing is known yet.
                heightPickerFragmentFragment.setHeight(height);
                heightPickerFragmentFragment.show(getFragmentManager(), "");
                break;

            case R.id.weight:

                WeightPickerFragment weightPickerFragmentFragment = new WeightPickerFragment();
                weightPickerFragmentFragment.setListener(new WeightPickerFragment.OnValuesSetListener() {
                    @Override
                    public void onValuesSet(int integer, int fraction, String unit) {

                        // Fractions are not padded here: integer 150 and fraction 5 give "150.5".
                        String weight = integer+"."+fraction+" "+unit;

                        BodyFatMyProfileActivity.this.weight = weight;

                        weightTv.setText(getWeightString(weight));

                        isWeightSet = true;

                        GradientDrawable drawable = (GradientDrawable) weightTv.getBackground().mutate();
                        drawable.setStroke(ViewUtils.toPx(BodyFatMyProfileActivity.this, 1), getResources().getColor(R.color.grey));
                    }
                });
                // Seeded with the current weight string, null when nothing is known yet.
                weightPickerFragmentFragment.setWeight(weight);
                weightPickerFragmentFragment.show(getFragmentManager(), "");
                break;

            case R.id.age:
                BirthDayPickerFragment birthDayPickerFragment = new BirthDayPickerFragment();
                birthDayPickerFragment.setListener(new BirthDayPickerFragment.OnValuesSetListener() {
                    @Override
                    public void onValuesSet(int year, int month, int day) {

                        // The month is kept zero-based as the picker reports it, matching what
                        // setupRegularMode reads; only the LocalDate below adds one.
                        BodyFatMyProfileActivity.this.bday = year+" "+month+" "+day;

                        JodaTimeAndroid.init(BodyFatMyProfileActivity.this);
                        LocalDate birthdate = new LocalDate(year, month + 1, day);
                        LocalDate now = new LocalDate();
                        Period period = new Period(birthdate, now, PeriodType.yearMonthDay());

                        ageTV.setText(period.getYears() + "." + period.getMonths());

                        GradientDrawable drawable = (GradientDrawable) ageTV.getBackground().mutate();
                        drawable.setStroke(ViewUtils.toPx(BodyFatMyProfileActivity.this, 1), getResources().getColor(R.color.grey));

                        isAgeSet = true;

                    }
                });

                // Seeded with the stored birthday string, in the same "year month day" shape
                // written above.
                birthDayPickerFragment.setBirthDay(bday);
                birthDayPickerFragment.show(getFragmentManager(), "");

                break;

            case R.id.male:
                setMaleGender();
                break;

            case R.id.female:
                setFemaleGender();
                break;

            case R.id.scan:

                // validate flashes every missing field itself, so nothing more happens on failure.
                if (validate()) {
                    handleValidProfile();
                }
                break;

            default:
                super.clickHandler(view);
                break;
        }
    }

    /**
     * Four outcomes follow from isNextScan and mode. A guest edit saves and finishes with no
     * result, and a regular edit saves and finishes from the save callback. A regular scan saves,
     * opens ScanActivity and returns RESULT_OK; a guest scan does the same, but its saved mode
     * extra travels on the ScanActivity intent.
     */
    private void handleValidProfile() {

        if (!isNextScan) {

            if (this.mode == C.BodyFatMode.GUEST) {
                // The new Intent only receives the mode extra and is never started; the call is
                // made for the preferences it writes.
                saveGuestProfile(new Intent());
                finish();
                return;
            }
            saveRegularProfile(new Runnable() {
                @Override
                public void run() {
                    BodyFatMyProfileActivity.this.finish();
                }
            });

        } else {

            final Intent intent = new Intent(BodyFatMyProfileActivity.this, ScanActivity.class);

            if (this.mode == C.BodyFatMode.REGULAR) {

                saveRegularProfile(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                    }
                });


            } else {
                // Saving first puts the GUEST mode extra onto the intent before it starts.
                saveGuestProfile(intent);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Relies on validate having passed, since gender.name() needs a non-null gender; the birthday,
     * height and weight strings are stored as they are.
     */
    private void saveGuestProfile(Intent intent) {

        intent.putExtra("my.profile.mode", C.BodyFatMode.GUEST.name());
        getPrefs().set("body.fat.guest.mode", true);
        getPrefs().setBodyFatGuestProfile(gender.name(), bday, height, weight);
    }

    /**
     * Writes the profile into the stored user model, splitting each "number unit" string into its
     * two fields, and marks the profile as updated and not yet synced before handing off. Height
     * and weight are non-null here because their flags are only set alongside a value.
     */
    private void saveRegularProfile(Runnable callback) {

        AnalyticsPrefs analyticsPrefs = new AnalyticsPrefs(this);
        analyticsPrefs.set("body.fat.profile.updated", true);

        // Clearing guest mode here means a regular save overrides an earlier guest session.
        getPrefs().set("body.fat.guest.mode", false);
        getPrefs().setBodyFatProfileSynced(false);

        UserModel userModel = getPrefs().getUserModel();
        userModel.setGender(gender.name());
        userModel.setWeight(weight.split(" ")[0]);
        userModel.setWeightUnit(weight.split(" ")[1]);
        userModel.setHeight(height.split(" ")[0]);
        userModel.setHeightUnit(height.split(" ")[1]);
        userModel.setBirthday(bday);
        getPrefs().setUserModel(userModel);

        // Every caller's callback either finishes the screen or starts ScanActivity, so it must
        // run only after the model is stored.
        syncBodyFatProfile(callback);

    }

    /**
     * Runs the callback directly on the calling thread, so the finish or ScanActivity start
     * happens before saveRegularProfile returns.
     */
    private void syncBodyFatProfile(Runnable callback) {
        callback.run();
    }

    /**
     * Formats a height for display: "5.11 FT" becomes 5' 11" plus the unit text, while "1.75 M"
     * keeps its dot as "1.75" plus the unit text. The number part must contain a dot, which picker
     * values always do.
     */
    private String getHeightString(String value) {

        final String[] split = value.split(" ");
        String unitStr = split[1];

        // split takes a regex, so the dot is escaped to match it literally.
        String[] heights = split[0].split("\\.");
        String heightUnit = StringUtils.tryGetStringAsKey(this, unitStr);

        // Compares the raw unit key, not the resolved text, so the feet layout appears in every
        // language.
        if (unitStr.equals(FEET)) {
            return heights[0] + "' " + heights[1] + "\" " + heightUnit;
        }

        return heights[0] + "." + heights[1] + " " + heightUnit;
    }

    /**
     * Marks male as chosen: white tint on a blue fill for the male icon, no tint on a dark fill
     * for the female icon, both with the same profile border. setFemaleGender mirrors this, so the
     * last tap wins.
     */
    private void setMaleGender() {

        gender = Gender.MALE;

        // mutate keeps the tint and fill from spreading to other users of the same drawable.
        maleIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        femaleIcon.getDrawable().mutate().setColorFilter(null);

        GradientDrawable drawable = (GradientDrawable) maleIcon.getBackground().mutate();
        drawable.setColor(getResources().getColor(R.color.blue));
        drawable.setStroke(ViewUtils.toPx(this, 1), getResources().getColor(R.color.body_fat_my_profile_border));

        GradientDrawable drawable1 = (GradientDrawable) femaleIcon.getBackground().mutate();
        drawable1.setColor(Color.parseColor("#1B202E"));
        drawable1.setStroke(ViewUtils.toPx(this, 1), getResources().getColor(R.color.body_fat_my_profile_border));

    }

    private void setFemaleGender() {

        gender = Gender.FEMALE;

        femaleIcon.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        maleIcon.getDrawable().mutate().setColorFilter(null);

        GradientDrawable drawable = (GradientDrawable) femaleIcon.getBackground().mutate();
        drawable.setColor(getResources().getColor(R.color.blue));
        drawable.setStroke(ViewUtils.toPx(this, 1), getResources().getColor(R.color.body_fat_my_profile_border));

        GradientDrawable drawable1 = (GradientDrawable) maleIcon.getBackground().mutate();
        drawable1.setColor(Color.parseColor("#1B202E"));
        drawable1.setStroke(ViewUtils.toPx(this, 1), getResources().getColor(R.color.body_fat_my_profile_border));
    }

    /**
     * Checks all four inputs without stopping at the first miss, so every missing one flashes
     * together; returns true only when all are set.
     */
    private boolean validate() {

        boolean result = true;

        if (gender == null) {

            animateGenderError();

            result = false;
        }

        if(!isAgeSet){
            animateError(ageTV);

            result = false;
        }

        if(!isHeightSet){
            animateError(heightTV);

            result = false;
        }

        if(!isWeightSet){
            animateError(weightTv);

            result = false;
        }

        // The shared error view fades in over 250 ms, holds for DELAY_MILLIS, then fades out over
        // 250 ms, a full cycle of about 2 seconds.
        if(!result) {

            viewById(R.id.error).animate()
                    .alpha(1f)
                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            viewById(R.id.error).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewById(R.id.error).animate()
                                            .alpha(0f)
                                            .setDuration(250)
                                            .setInterpolator(new AccelerateInterpolator())
                                            .start();
                                }
                            }, DELAY_MILLIS);
                        }
                    })
                    .start();
        }

        return result;
    }

    /**
     * Flashes both gender icon borders from grey to the error color over 250 ms, then after
     * DELAY_MILLIS fades them back to grey.
     */
    private void animateGenderError() {

        final GradientDrawable drawable = (GradientDrawable) femaleIcon.getBackground().mutate();


        int colorFrom = getResources().getColor(R.color.grey);
        final int colorTo = getResources().getColor(R.color.body_fat_error_color);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(250);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                drawable.setStroke(ViewUtils.toPx(BodyFatMyProfileActivity.this, 1), (Integer) animator.getAnimatedValue());
            }

        });

        colorAnimation.start();

        // Adding the listener after start still catches the end, since a 250 ms animation started
        // on the UI thread cannot finish before this method returns.
        colorAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                femaleIcon.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
                        colorAnimation.setDuration(250);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                drawable.setStroke(ViewUtils.toPx(BodyFatMyProfileActivity.this, 1), ((Integer) animator.getAnimatedValue()).intValue());
                            }

                        });

                        colorAnimation.start();
                    }
                }, DELAY_MILLIS);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        final GradientDrawable drawable1 = (GradientDrawable) maleIcon.getBackground().mutate();
        ValueAnimator colorAnimation1 = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation1.setDuration(250);
        colorAnimation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                drawable1.setStroke(ViewUtils.toPx(BodyFatMyProfileActivity.this, 1), (Integer) animator.getAnimatedValue());
            }

        });

        colorAnimation1.start();

        // Attached to colorAnimation, the female animation, like the listener above; the male
        // border's return to grey is scheduled when that animation ends.
        colorAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                maleIcon.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
                        colorAnimation.setDuration(250);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                drawable1.setStroke(ViewUtils.toPx(BodyFatMyProfileActivity.this, 1), ((Integer) animator.getAnimatedValue()).intValue());
                            }

                        });

                        colorAnimation.start();
                    }
                }, DELAY_MILLIS);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Same flash as animateGenderError for one field: border to the error color over 250 ms, held
     * for DELAY_MILLIS, then back to grey, the same grey that marks a filled field.
     */
    private void animateError(final TextView tv){

        final GradientDrawable drawable = (GradientDrawable) tv.getBackground().mutate();


        int colorFrom = getResources().getColor(R.color.grey);
        final int colorTo = getResources().getColor(R.color.body_fat_error_color);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(250);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                drawable.setStroke(ViewUtils.toPx(BodyFatMyProfileActivity.this, 1), (Integer) animator.getAnimatedValue());
            }

        });

        colorAnimation.start();

        colorAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The reverse animation is posted on the field itself, so the delay runs on that
                // view's handler.
                tv.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
                        colorAnimation.setDuration(250);
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            @Override
                            public void onAnimationUpdate(ValueAnimator animator) {
                                drawable.setStroke(ViewUtils.toPx(BodyFatMyProfileActivity.this, 1), ((Integer) animator.getAnimatedValue()).intValue());
                            }

                        });

                        colorAnimation.start();
                    }
                }, DELAY_MILLIS);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}

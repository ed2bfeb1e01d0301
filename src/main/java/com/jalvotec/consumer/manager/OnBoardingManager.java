/*
 * Tracks a user's progress through onboarding as a string state kept in Prefs, and launches the
 * activity for the next step. updateState writes that state, and isCompleted and startNextStep
 * read it back, so the flow advances only when callers update the state after each step finishes.
 * reportOnboardingAnalytics does not use the state: it flattens the collected onboarding counters,
 * flags and timings into a single analytics event.
 */
package com.jalvotec.consumer.manager;

import android.content.Context;
import android.content.Intent;

import com.jalvotec.consumer.activities.onboarding.OnBoarding1ConnectActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding3CalibrateActivity;
import com.jalvotec.consumer.activities.onboarding.OnBoarding5ScanExplainActivity;
import com.jalvotec.consumer.analytics.analytics.BaseAnalyticsEvent;
import com.jalvotec.consumer.analytics.analytics.IAnalyticsProvider;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.Prefs;

public class OnBoardingManager {

    /**
     * Returns true only when the stored state equals DONE. Because equals is called on the
     * constant, a null stored state gives false instead of throwing.
     */
    public static boolean isCompleted(Context context) {
        String state = new Prefs(context).getOnboardingState();

        if (OnboardingState.DONE.equals(state)) {
            return true;
        }

        return false;
    }

    public static void startNextStep(Context context) {
        String state = new Prefs(context).getOnboardingState();

        // The stored state must be non-null here, because a String switch throws
        // NullPointerException on null. DONE, or any value not listed, matches no case and starts
        // nothing.
        switch (state) {
            // Each case launches from the given context without FLAG_ACTIVITY_NEW_TASK, so that
            // context needs to be an Activity for startActivity to succeed.
            case OnboardingState.NEVER:
                context.startActivity(new Intent(context, OnBoarding1ConnectActivity.class));
                break;
            case OnboardingState.PAIRED:
                context.startActivity(new Intent(context, OnBoarding3CalibrateActivity.class));
                break;
            case OnboardingState.CALIBRATED:
                context.startActivity(new Intent(context, OnBoarding5ScanExplainActivity.class));
                break;
        }

    }

    /**
     * Always opens the first connect screen, whatever the stored state is, and leaves that state
     * unchanged.
     */
    public static void startParingFlow(Context context) {
        context.startActivity(new Intent(context, OnBoarding1ConnectActivity.class));
    }

    /**
     * Stores the given value as is, without checking it. A string outside OnboardingState makes
     * startNextStep start nothing and makes isCompleted return false.
     */
    public static void updateState(Context context, String newState) {
        new Prefs(context).setOnboardingState(newState);



    }

    /**
     * Builds a single "First guide" event from the collected fields and passes it to the provider.
     * Boolean flags are sent as the strings yes or no, and counters are sent unchanged.
     */
    public static void reportOnboardingAnalytics(Context context, IAnalyticsProvider provider, AnalyticsPrefs.OnboardingAnalytics onboardingAnalytics){


        BaseAnalyticsEvent event = new BaseAnalyticsEvent("First guide");
                event.setValue("num_my_scio_not_on",onboardingAnalytics.numberOfTimesUserClickedScioWontTurnOn);
                event.setValue("buy_scio", onboardingAnalytics.isBuyScioClicked?"yes":"no");
                event.setValue("pairing_screen_spent_time",onboardingAnalytics.timeSpentInPairingScreen);
                event.setValue("is_BT_on", onboardingAnalytics.isBluetoothOn?"yes":"no");
                event.setValue("num_no_scio_found",onboardingAnalytics.numberOfScioNoFound);
                event.setValue("num_reset_BT",onboardingAnalytics.numberOfResetBluetooth);
                event.setValue("num_scio_not_listed",onboardingAnalytics.numberOfTimesUserClickedScioNotListed);
                // Each timing is divided by 1000 in integer arithmetic, so the remainder is
                // dropped: for example, 2500 becomes 2.
                event.setValue("time_to_connect",(onboardingAnalytics.timeTookUntilConnectToSCio) / (long)1000);

                event.setValue("num_calibrate_how_do_i_know",onboardingAnalytics.numberOfTimesUserClickedHowDoIKnow);
                event.setValue("num_times_SCiO_disconnected",onboardingAnalytics.numberOfTimesScioDisconnected);
                event.setValue("num_invalid_calibration",onboardingAnalytics.numberOfInvalidCalibration);
                event.setValue("time_to_calibrate",onboardingAnalytics.timeTookFromFirstCalibrationScreenToMyFirstScan / (long)1000);

                event.setValue("time_to_first_scan",onboardingAnalytics.timeTookFromMyFirstScanToCongradulationScreen  / (long)1000);
                event.setValue("num_of_errors",onboardingAnalytics.numberOfScanErrors );
                event.setValue("num_of_high_ambient",onboardingAnalytics.numberOfHighAmbient);
                event.setValue("num_of_low_intensity",onboardingAnalytics.numberOfWeakSignal);
                event.setValue("graph_question_mark",onboardingAnalytics.isClickedQuestionMark?"yes":"no");


                event.setValue("terminated by",onboardingAnalytics.terminatedBy);
                event.setValue("num_of_shares",onboardingAnalytics.numberOfShares);
                event.setValue("time_to_start_up",onboardingAnalytics.timeFromStartToEnd / (long)1000);
                event.setValue("time_to_success_calibration",onboardingAnalytics.timeToSuccessCalibration / (long)1000);
                provider.tagEvent(context, event);




    }




    /**
     * The string values of the onboarding states as stored in Prefs. They must stay compile-time
     * constants, because startNextStep uses them as switch case labels.
     */
    public static final class OnboardingState {
        public static final String NEVER = "none";
        public static final String PAIRED = "paired";
        public static final String CALIBRATED = "calibrated";
        public static final String DONE = "done";

    }
}

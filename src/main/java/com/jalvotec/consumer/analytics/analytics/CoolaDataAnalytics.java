/*
 * Builds screen-view and offline-analysis events from user data held in Prefs and sends each one
 * through CoolaDataTracker. A fixed map decides which activity class names produce a screen event
 * and gives the screen name reported for each. Names not in the map send nothing. Both public
 * methods fill a property map, wrap it in a BaseAnalyticsEvent and hand it to trackEvent.
 */
package com.jalvotec.consumer.analytics.analytics;

import com.jalvotec.common.model.UserModel;
import com.jalvotec.consumer.utils.Prefs;
import com.cooladata.android.CoolaDataTracker;

import java.util.HashMap;
import java.util.Map;

public class CoolaDataAnalytics {

    /**
     * Maps activity class names to the screen_name value that is sent. It also acts as the
     * allow-list that screenEvent checks first.
     */
    HashMap<String, String> eventTriggerScreens = new HashMap<String, String>();

    /**
     * Package-private, so instances are created inside this package, such as the shared one held
     * by AnalyticsFactory.
     */
    CoolaDataAnalytics() {
        eventTriggerScreens.put("SplashScreenActivity", "Splash");
        eventTriggerScreens.put("HomeActivity", "Home");
        eventTriggerScreens.put("ScanActivity", "Scan");
        eventTriggerScreens.put("MultiScanActivity", "Multiple Scan");
        eventTriggerScreens.put("ResultsActivity", "Results");
        eventTriggerScreens.put("MyScansActivity", "My Scans");
    }

    //Track screen view with user email, userID and user details
    public void screenEvent(Prefs prefs,String classname) {

        if(!eventTriggerScreens.containsKey(classname)){
            return;
        }

        // get current user
        UserModel userModel = prefs.getUserModel();
        Map<String,Object> eventProperties = new HashMap<>();

        //set properties
        eventProperties.put("screen_name", eventTriggerScreens.get(classname));
        eventProperties.put("user_id",  prefs.getUserID());
        eventProperties.put("username",  prefs.getUserEmail());

        // When no user model is stored, every user field is still sent with an empty value, so
        // each screen event carries the same set of keys.
        if (userModel!=null) {
            eventProperties.put("user_type", userModel.getType());
            eventProperties.put("user_first_name",userModel.getFirstName());
            eventProperties.put("user_last_name",userModel.getLastName());
            eventProperties.put("user_main_org_internal_name",userModel.getOrganizationInternalName());
            eventProperties.put("user_main_org_name",userModel.getOrganization());
            // Stored as the text of the boolean, "true" or "false".
            eventProperties.put("user_is_internal",String.valueOf(userModel.isInternalUser()));
        }else{
            eventProperties.put("user_type","");
            eventProperties.put("user_first_name","");
            eventProperties.put("user_last_name","");
            eventProperties.put("user_main_org_internal_name","");
            eventProperties.put("user_main_org_name","");
            eventProperties.put("user_is_internal","");
        }

        // send event
        trackEvent(new BaseAnalyticsEvent("Screen",eventProperties));
    }

    //Track offline analysis result
    public void offlineAnalysisEvent(Prefs prefs, String batchId, String recordId, int isSuccess, String networkStatus) {
        Map<String, Object> eventProperties = new HashMap<>();

        eventProperties.put("user_id",  prefs.getUserID());
        eventProperties.put("username",  prefs.getUserEmail());
        eventProperties.put("batch_id",  batchId);
        eventProperties.put("record_id",  recordId);
        // is_success is stored as the int passed in, not converted to text the way the user fields
        // in screenEvent are.
        eventProperties.put("is_success",  isSuccess);
        eventProperties.put("network_status",  networkStatus);

        trackEvent(new BaseAnalyticsEvent("OfflineAnalysis",eventProperties));
    }

    /**
     * Passes the event name and its property map to CoolaDataTracker.trackEvent. Both public
     * methods send through here.
     */
    private void trackEvent(BaseAnalyticsEvent event) {
        // send event
        CoolaDataTracker.trackEvent(event.getName(), event.getValues());
    }
}

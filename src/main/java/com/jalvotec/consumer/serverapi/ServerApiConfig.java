/*
 * Holds the app id, secret and plus-joined scope string that ServerAPI's getAppId, getAppSecret
 * and getScopes return.
 */
package com.jalvotec.consumer.serverapi;

public class ServerApiConfig {
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String APP_SECRET = "YOUR_APP_SECRET";
    public static final String SCOPES = "workshop" +
            "+widget" +
            "+user_profile" +
            "+change_pass" +
            "+user_device" +
            "+mobile_info" +
            "+user_edit_profile";
}

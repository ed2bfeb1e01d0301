// Stand-in for the maker's common library: which server the app talks to.
package com.jalvotec.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvotec.consumer.R;

/**
 * Keeps the server type ("production") and cloud platform ("Default", "Amazon_US") that the app
 * picks. Every type and platform maps to the one base URL that a setting gives: the default
 * SharedPreferences key "server.url", else the string resource server_url.
 */
public class ServerPrefs {

    public static final String SERVER_URL = "server.url";
    private static final String SERVER_TYPE = "server.type";
    private static final String CLOUD_PLATFORM = "server.cloud.platform";

    private final SharedPreferences sp;

    public ServerPrefs(Context context) {
        sp = prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(app != null ? app : context);
    }

    public String getServerType() {
        return sp.getString(SERVER_TYPE, "production");
    }

    public void setServerType(String serverType) {
        sp.edit().putString(SERVER_TYPE, serverType).commit();
    }

    public String getCloudPlatform() {
        return sp.getString(CLOUD_PLATFORM, "Default");
    }

    public void setCloudPlatform(String cloudPlatform) {
        sp.edit().putString(CLOUD_PLATFORM, cloudPlatform).commit();
    }

    /**
     * Base URL for relative API paths, without a trailing slash (paths start with "/").
     */
    public static String getSamplesServer(Context context) {
        String url = prefs(context).getString(SERVER_URL, null);
        if (StringUtils.isEmpty(url)) {
            url = context.getString(R.string.server_url);
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static void setServerUrl(Context context, String url) {
        prefs(context).edit().putString(SERVER_URL, url).commit();
    }
}

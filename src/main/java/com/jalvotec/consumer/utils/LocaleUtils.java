package com.jalvotec.consumer.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.Locale;

/**
 * Keeps the app in the language the user chose, whatever the device language. The application
 * sets the locale at start; every activity then applies it to its own configuration.
 */
public class LocaleUtils {

    private static Locale locale;

    /**
     * Chooses the app's locale and makes it the process default. Screens built afterwards use it.
     */
    public static void setLocale(Locale newLocale) {
        locale = newLocale;
        if (locale != null) {
            Locale.setDefault(locale);
        }
    }

    /**
     * True when the app shows Chinese: the chosen locale, or the context's own when none was
     * chosen.
     */
    public static boolean isChinese(Context context) {
        Locale current = locale != null ? locale : context.getResources().getConfiguration().locale;
        return current != null && "zh".equals(current.getLanguage());
    }

    /**
     * Gives an activity the chosen locale. It must run before the activity's resources are first
     * used, which is why activities call it while they are being constructed.
     */
    public static void updateConfig(ContextThemeWrapper wrapper) {
        if (locale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            wrapper.applyOverrideConfiguration(configuration);
        }
    }

    /**
     * Applies the chosen locale to the application's resources, on top of the given (system)
     * configuration. The application calls it at start and on every configuration change.
     */
    public static void updateConfig(Context app, Configuration configuration) {
        if (locale == null) {
            return;
        }
        Configuration config = new Configuration(configuration);
        config.locale = locale;
        Resources resources = app.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}

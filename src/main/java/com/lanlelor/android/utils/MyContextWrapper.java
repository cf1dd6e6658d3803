/*
 * Both methods build a Locale from the language code, make it the JVM default, and set it together
 * with its layout direction, so right-to-left languages also mirror layouts. wrap returns a new
 * context carrying a changed copy of the configuration, while setLocale changes the given
 * context's own resources in place.
 */
package com.lanlelor.android.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Gives a context the app's chosen locale (attachBaseContext) or sets it on an existing one.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // Copied so that the base context's configuration is left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return new MyContextWrapper(context.createConfigurationContext(configuration));
    }

    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, String language) {
        if (context == null) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // Rewrites the existing Resources object, so every later lookup through it uses the new
        // locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

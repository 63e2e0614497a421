/*
 * Carries a theme from where a fragment is created to where it inflates its views. suggestTheme
 * writes a theme resource id into the fragment's argument bundle under EXTRA_THEME, and
 * themedContext later reads it back to wrap the hosting context. Both calls must work on the same
 * bundle, so suggestTheme has to run before the arguments are handed to the fragment. A zero id
 * means no theme on both sides.
 */
package com.pellavan.mosaic.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

/**
 * Lets a fragment inflate its views with the theme of the context that created it, whatever
 * context later hosts it.
 */
public class MosaicFragmentUtils {
    /**
     * Argument key, prefixed with the class name so it stays apart from keys the fragment puts in
     * its own arguments.
     */
    private static final String EXTRA_THEME = "com.pellavan.mosaic.app.MosaicFragmentUtils:theme";

    /**
     * Stores in the fragment's arguments the theme of the creating context: its activity's theme
     * from the manifest, else the application's. Nothing is stored when neither has one.
     *
     * @param fragmentClass the fragment the arguments are for.
     */
    public static void suggestTheme(Context context, Bundle args, Class<?> fragmentClass) {
        int theme = 0;
        if (context instanceof Activity) {
            try {
                theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0)
                        .getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                MosaicLog.w("MosaicFragmentUtils", "No activity info to theme %s", fragmentClass.getSimpleName());
            }
        }
        // Reached for a context that is not an activity, for a failed lookup, and for an activity
        // whose lookup gave zero.
        if (theme == 0) {
            theme = context.getApplicationInfo().theme;
        }
        if (theme != 0) {
            args.putInt(EXTRA_THEME, theme);
        }
    }

    /**
     * The context wrapped in the theme that suggestTheme stored in the arguments, or the context
     * itself when there is none (null arguments included).
     */
    public static Context themedContext(Context context, Bundle args) {
        int theme = args == null ? 0 : args.getInt(EXTRA_THEME, 0);
        if (theme == 0) {
            return context;
        }
        return new ContextThemeWrapper(context, theme);
    }
}

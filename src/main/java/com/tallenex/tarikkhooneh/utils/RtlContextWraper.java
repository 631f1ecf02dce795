/*
 * Wraps a Context so its resources use a fixed "fa" locale together with the layout direction that
 * locale implies. wrap reads the current locale from the Configuration, through the locale list on
 * API 24 and up or the single locale field before that. It swaps in the fixed locale only when the
 * two differ. On API 17 and up it builds a new context from the changed configuration before
 * wrapping it.
 */
package com.tallenex.tarikkhooneh.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * for dealing with RTL layout direction
 */
public class RtlContextWraper extends ContextWrapper {
        private final static String LANGUAGE = "fa";
        /**
         * Built once from LANGUAGE and compared with equals, so a system locale that also carries
         * a country, such as fa_IR, counts as different and is replaced.
         */
        private final static Locale locale = new Locale(LANGUAGE);

        private RtlContextWraper(Context base) {
            super(base);
        }

        public static RtlContextWraper wrap(Context context) {

            Configuration config = context.getResources().getConfiguration();
            Locale sysLocale = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sysLocale = getSystemLocale(config);
            } else {
                sysLocale = getSystemLocaleLegacy(config);
            }

            if (!sysLocale.equals(locale)) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    config.setLocale(locale);
                    // Derives the layout direction from the locale; "fa" gives right to left.
                    config.setLayoutDirection(locale);
                } else {
                    config.locale = locale;
                }

            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                context = context.createConfigurationContext(config);

            return new RtlContextWraper(context);
        }

        @SuppressWarnings("deprecation")
        private static Locale getSystemLocaleLegacy(Configuration config){
            return config.locale;
        }

        @TargetApi(Build.VERSION_CODES.N)
        private static Locale getSystemLocale(Configuration config){
            return config.getLocales().get(0);
        }

        @SuppressWarnings("deprecation")
        private static void setSystemLocaleLegacy(Configuration config, Locale locale){
            config.locale = locale;
        }

        @TargetApi(Build.VERSION_CODES.N)
        private static void setSystemLocale(Configuration config, Locale locale){
            config.setLocale(locale);
    }


}

/*
 * Holds a process-wide locale and currency in static fields that init replaces; until init runs
 * they are the US locale and the dollar. The getters read these fields. The price helpers scale
 * minor units by the currency's fraction digits, and append the currency code when the symbol
 * alone would be ambiguous.
 */
package com.pellavan.mosaic.app;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Currency;
import java.util.Locale;

/**
 * The app's locale: the device's language with the country the shop sells to, and that
 * country's currency. Prices are integer minor units (cents).
 */
public class MosaicLocale {
    private static Locale sLocale = Locale.US;
    private static Currency sCurrency = Currency.getInstance(Locale.US);

    /**
     * The country is the device locale's, else the SIM's, else the US.
     */
    public static void init(Context context) {
        // Only the country comes from the device or the SIM; the language is always the device's.
        // For example, a device set to French with no country and a SIM country of "ca" gives
        // fr_CA.
        Locale deviceLocale = context.getResources().getConfiguration().locale;
        String country = deviceLocale.getCountry();
        if (TextUtils.isEmpty(country)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = telephony != null ? telephony.getSimCountryIso() : null;
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.US.getCountry();
        }
        // SIM country codes come in lower case, so "ca" becomes "CA" here before the currency
        // lookup.
        Locale locale = new Locale(deviceLocale.getLanguage(), country.toUpperCase(Locale.US));

        Currency currency = null;
        try {
            // Currency.getInstance throws for a country code it doesn't know and may return null
            // for a country without a currency; both cases fall back to the dollar below.
            currency = Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            // not a country that has a currency of its own
        }
        sLocale = locale;
        sCurrency = currency != null ? currency : Currency.getInstance(Locale.US);
    }

    public static Locale getLocale() {
        return sLocale;
    }

    public static String getCountry() {
        return sLocale.getCountry();
    }

    public static String getLanguage() {
        return sLocale.getLanguage();
    }

    public static Currency getCurrency() {
        return sCurrency;
    }

    /**
     * The name of the locale's country in the app's language.
     */
    public static String getDisplayCountry(Locale locale) {
        return locale.getDisplayCountry(sLocale);
    }

    public static double centsToDollars(long cents) {
        return centsToDollars(sCurrency, cents);
    }

    /**
     * Minor units to major units: 1999 USD gives 19.99, 1999 JPY stays 1999.
     */
    public static double centsToDollars(Currency currency, long cents) {
        // getDefaultFractionDigits gives -1 for pseudo-currencies, so the max turns that into a
        // divisor of 1.
        return cents / Math.pow(10, Math.max(0, currency.getDefaultFractionDigits()));
    }

    public static String currencyFormat(String formatted) {
        return currencyFormat(sCurrency, formatted);
    }

    /**
     * Makes an amount already formatted for the app's locale plain about its currency: a bare "$"
     * stands for several currencies, so any but the US dollar gets its code ("$5.00 CAD").
     */
    public static String currencyFormat(Currency currency, String formatted) {
        // Both conditions must hold: the symbol in the app's locale is exactly "$", and the code
        // is not USD. A currency shown with any other symbol, such as "CA$", keeps the text as it
        // is.
        if ("$".equals(currency.getSymbol(sLocale)) && !"USD".equals(currency.getCurrencyCode())) {
            return formatted + " " + currency.getCurrencyCode();
        }
        return formatted;
    }
}

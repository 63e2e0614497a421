/*
 * Sends app metrics to Leanplum as a Tracker.MetricsProvider. init picks production or development
 * credentials from the app environment, registers MosaicConstants' annotated fields as Leanplum
 * variables and installs two callbacks: one stores whether the start call succeeded in
 * MosaicConstants.leanPlumStarted, the other logs each variable after changes arrive. startSession
 * clears that flag and starts Leanplum with user attributes. trackEvent and trackTransaction send
 * nothing while the flag is false, so events raised before a successful start response are
 * dropped. Timing events are ignored.
 */
package com.pellavan.mosaic.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumDeviceIdMode;
import com.leanplum.annotations.Parser;
import com.leanplum.annotations.Variable;
import com.leanplum.callbacks.StartCallback;
import com.leanplum.callbacks.VariablesChangedCallback;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.Environment;
import com.pellavan.mosaic.app.reqs.PurchaseMosaicRequest;

import java.lang.reflect.Field;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class LeanplumProvider extends Tracker.MetricsProvider {
    private static final String TAG = "LeanplumProvider";

    /**
     * The choice depends only on whether the environment is PRODUCTION; every other environment
     * uses development mode.
     */
    public static void setAppId(Context context) {
        if (MosaicApplication.get(context).getEnvironment() == Environment.PRODUCTION) {
            Leanplum.setAppIdForProductionMode("YOUR_LEANPLUM_APP_ID", "YOUR_LEANPLUM_PRODUCTION_KEY");
        } else {
            Leanplum.setAppIdForDevelopmentMode("YOUR_LEANPLUM_APP_ID", "YOUR_LEANPLUM_DEVELOPMENT_KEY");
        }
    }

    @Override
    public void init(final Context context, AppIdentity id) {
        setAppId(context);
        // The Leanplum device id is taken from the advertising id.
        Leanplum.setDeviceIdMode(LeanplumDeviceIdMode.ADVERTISING_ID);

        // Registers the @Variable static fields of MosaicConstants with Leanplum; the change
        // handler below walks these same fields.
        Parser.parseVariablesForClasses(MosaicConstants.class);

        Leanplum.addStartResponseHandler(new StartCallback() {
            @Override
            public void onResponse(boolean success) {
                // trackEvent and trackTransaction read this shared flag, so a failed start leaves
                // tracking off until a later start succeeds.
                MosaicConstants.leanPlumStarted = success;
                MosaicLog.i(TAG, "Leanplum started success=" + MosaicConstants.leanPlumStarted);
            }
        });

        Leanplum.addVariablesChangedHandler(new VariablesChangedCallback() {
            @Override
            public void variablesChanged() {
                // Every declared field is reflected over but only @Variable fields are touched,
                // and null is passed as the instance because the fields are static.
                Field [] fields = MosaicConstants.class.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    Variable var = fields[i].getAnnotation(Variable.class);
                    if (var != null) {
                        try {
                            // Outside production every boolean variable is set to true after each
                            // change, replacing the value Leanplum supplied.
                            if (MosaicApplication.get(context).getEnvironment() != Environment.PRODUCTION &&
                                    fields[i].getType() == boolean.class) {
                                fields[i].setBoolean(null, true);
                            }

                            Log.i(TAG, fields[i].getName() + " = " + fields[i].get(null));
                        } catch (IllegalAccessException e) {
                            // A field that cannot be read is still listed, with its value logged
                            // as UNKNOWN.
                            Log.i(TAG, fields[i].getName() + " = UNKNOWN");
                        }
                    }
                }
            }
        });
    }

    @Override
    public void startSession(Activity activity) {
        super.startSession(activity);

        // Tracking stays off from here until the start callback reports success for this session.
        MosaicConstants.leanPlumStarted = false;

        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("locale", MosaicLocale.getLocale().toString());
        attributes.put("language", MosaicLocale.getLanguage());
        attributes.put("environment", MosaicApplication.get(activity).getEnvironment().name());
        attributes.put("user", MosaicApplication.get(activity).getUserNewReturning());

        // The partner name from the launching intent is added only when it is present.
        String partner = activity.getIntent().getStringExtra("com.pellavan.mosaic.partner.PartnerName");
        if (partner != null) {
            attributes.put("partner", partner);
        }
        Leanplum.start(activity, attributes);
    }

    @Override
    public void trackEvent(Context context, String eventName, Map<String, ? extends Object> params) {
        MosaicLog.i(TAG, "Leanplum event=\"" + eventName + "\" started=" + MosaicConstants.leanPlumStarted);
        if (MosaicConstants.leanPlumStarted) {
            // The map is copied so the caller's map is left unchanged, and any "user" key already
            // in params is overwritten.
            Map<String,Object> parameters = new HashMap<String,Object>(params);
            parameters.put("user", MosaicApplication.get(context).getUserNewReturning());
            Leanplum.track(eventName, parameters);
        }
    }

    @Override
    public void trackTransaction(Context context, String name, Currency currency, PurchaseMosaicRequest.Order order, OrderReceipt receipt) {
        MosaicLog.i(TAG, "Leanplum transaction=\"" + name + "\" started=" + MosaicConstants.leanPlumStarted);
        if (MosaicConstants.leanPlumStarted) {
            User user = MosaicApplication.get(context).getMosaicAccount();

            Map<String,Object> parameters = new HashMap<String,Object>();
            parameters.put("customer_id", user.getCustomerId());
            parameters.put("mosaic_user_id", user.getId());
            // Amounts are divided by 10 to the power of the currency's fraction digits: with 2
            // digits 1999 becomes 19.99, and with 0 digits it stays 1999.0.
            parameters.put("expected_price", (double)order.getExpectedPrice() / Math.pow(10, currency.getDefaultFractionDigits()));
            parameters.put("credit_balance", (double)order.getCreditBalance() / Math.pow(10, currency.getDefaultFractionDigits()));
            parameters.put("price_configuration", order.getPriceConfiguration());
            parameters.put("quantity", receipt.getQuantity());
            parameters.put("gift", order.isGift());
            parameters.put("google_wallet", order.isGoogleWallet());
            parameters.put("currency", currency.getCurrencyCode());

            // Goes through trackEvent, which checks the started flag again and adds the user
            // attribute.
            trackEvent(context, name, parameters);
        }
    }

    @Override
    public void trackTiming(Context context, Tracker.TimingType type, String name, long elapsedMilliseconds) {
        // Timing events are not sent to Leanplum.
    }
}

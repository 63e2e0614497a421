/*
 * Sends app metrics to Mixpanel as a Tracker.MetricsProvider. init has to run first: it creates
 * the Mixpanel instance that every other method uses and identifies it with the device id.
 * startSession registers the new-or-returning user value as a super property, which Mixpanel adds
 * to later events. Transactions become ordinary events carrying account and order details, flush
 * pushes queued events, and timing is ignored.
 */
package com.pellavan.mosaic.app;

import android.app.Activity;
import android.content.Context;

import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.PurchaseMosaicRequest;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelMetricsProvider extends Tracker.MetricsProvider {

    /**
     * This is null until init runs, and every other method dereferences it.
     */
    private MixpanelAPI mMixPanel;

    @Override
    public void init(Context context, AppIdentity id) {
        mMixPanel = MixpanelAPI.getInstance(context.getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
        mMixPanel.identify(id.getDeviceId());
    }

    @Override
    public void startSession(Activity activity) {
        super.startSession(activity);
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("user", MosaicApplication.get(activity).getUserNewReturning());
        mMixPanel.registerSuperProperties(new JSONObject(properties));    
    }

    @Override
    public void trackEvent(Context context, String eventName, Map<String, ? extends Object> params) {
        try {
            // If params cannot be converted to JSON, the JSONException is logged and the event is
            // dropped.
            mMixPanel.track(eventName, convertMapToJSONObject(params));
        } catch (JSONException e) {
            MosaicLog.e("earmark", "Exception", e);
        }
    }

    @Override
    public void trackTransaction(Context context, String name, Currency currency, PurchaseMosaicRequest.Order order, OrderReceipt receipt) {
        User user = MosaicApplication.get(context).getMosaicAccount();

        Map<String,Object> parameters = new HashMap<String,Object>();
        parameters.put("customer_id", user.getCustomerId());
        parameters.put("mosaic_user_id", user.getId());
        parameters.put("quantity", receipt.getQuantity());
        parameters.put("gift", order.isGift());
        parameters.put("currency", currency.getCurrencyCode());

        // The amount is divided by 10 to the power of the currency's fraction digits, so with 2
        // digits 500 becomes 5.0; unlike the Leanplum provider, no expected price or wallet flag
        // is sent.
        parameters.put("credit_balance", (double)order.getCreditBalance() / Math.pow(10, currency.getDefaultFractionDigits()));
        parameters.put("price_configuration", order.getPriceConfiguration());

        trackEvent(context, name, parameters);
    }

    @Override
    public void flush(Context context) {
        // Sends queued events to Mixpanel now instead of waiting for the library's own schedule.
        mMixPanel.flush();
    }

    @Override
    public void trackTiming(Context context, Tracker.TimingType type, String name, long elapsedMilliseconds) {
    }
}

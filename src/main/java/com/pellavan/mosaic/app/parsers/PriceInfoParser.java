/*
 * Builds PriceInfo from a price section: four per-country price maps, the balance, the currency
 * and a price configuration name. The maps are parsed by one LocaleDoubleMapParser. An optional
 * root key makes the parser read a nested object instead of the object it is given.
 */
package com.pellavan.mosaic.app.parsers;

import android.text.TextUtils;

import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceInfoParser extends MosaicBaseRequest.BaseParser<PriceInfo> {

    /**
     * With no root, parse reads the given object directly, which is how AllInOneResponseParser and
     * RepurchaseInfoResponseParser use it after extracting "price_info" themselves.
     */
    public PriceInfoParser() {
        this(null);
    }

    public PriceInfoParser(String root) {
        mRoot = root;
    }

    @Override
    public PriceInfo parse(JSONObject json)
            throws JSONException {
        if (!TextUtils.isEmpty(mRoot)) {
            json = json.getJSONObject(mRoot);
        }
        // LocaleMapParser.parse keeps its working state in local variables, so one instance serves
        // all four maps.
        LocaleDoubleMapParser priceMapParser = new LocaleDoubleMapParser();

        String currencyCode = json.getString("currency");

        if (currencyCode == null) {
            currencyCode = "USD";
        }
        // A missing "price_configuration" becomes "default"; every other key here is required.
        return new PriceInfo(priceMapParser.parse(json.getJSONObject("intl_book_price")),
                priceMapParser.parse(json.getJSONObject("intl_tax")),
                priceMapParser.parse(json.getJSONObject("intl_shipping_prices")),
                priceMapParser.parse(json.getJSONObject("intl_additional_shipping_price")),
                json.getLong("balance"),
                Currency.getInstance(currencyCode),
                json.optString("price_configuration", "default"));
    }

    private final String mRoot;
}

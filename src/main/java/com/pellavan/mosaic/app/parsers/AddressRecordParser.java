/*
 * Turns server address JSON into AddressRecord objects that wrap an android.location.Address. The
 * single-object parse builds the Address from fixed required keys plus a variable run of numbered
 * street keys. The array parse unwraps each element's "address" object and hands it to the
 * single-object parse. A missing required key throws JSONException, which aborts the whole parse.
 */
package com.pellavan.mosaic.app.parsers;

import android.location.Address;
import android.text.TextUtils;

import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;
import com.pellavan.mosaic.database.AddressRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressRecordParser extends MosaicBaseRequest.BaseParser<AddressRecord> {

    @Override
    public AddressRecord parse(JSONObject jsonAddressRecord)
            throws JSONException {
        long id = jsonAddressRecord.getLong("id");
        String countryCode = jsonAddressRecord.getString("country");

        // Pairs the app's current language with the record's country, so language "en" and country
        // "CA" give en_CA; the display country name is also derived from this Locale.
        Locale mosaicLocale = new Locale(MosaicLocale.getLocale().getLanguage(), countryCode);
        Address address = new Address(mosaicLocale);

        address.setCountryCode(countryCode);
        address.setCountryName(MosaicLocale.getDisplayCountry(mosaicLocale));
        // Street lines are "street", "street2", "street3", ... up to the first empty one
        int i = 1;
        while (true) {
            String key = (i == 1) ? "street" : "street" + i;
            String value;
            // isNull is also true for an absent key, so a missing street key ends the run instead
            // of throwing.
            if (jsonAddressRecord.isNull(key)) {
                value = null;
            } else {
                value = jsonAddressRecord.optString(key);
            }

            address.setAddressLine(i - 1, value);
            i++;
            if (TextUtils.isEmpty(value)) break;
        }

        address.setAdminArea(jsonAddressRecord.getString("state"));
        address.setLocality(jsonAddressRecord.getString("city"));
        address.setPremises(jsonAddressRecord.getString("name"));
        address.setPostalCode(jsonAddressRecord.getString("zip"));

        // The server id goes in as the fourth argument; the first three get Long.MIN_VALUE and
        // nulls rather than values from the JSON.
        return new AddressRecord(Long.MIN_VALUE, null, null, id, address);
    }

    @Override
    public List<AddressRecord> parse(JSONArray jsonAddressRecordList)
            throws JSONException {
        // Empty input returns the immutable Collections.emptyList(); a mutable ArrayList is
        // created only when the first record is added.
        List<AddressRecord> addressRecords = Collections.emptyList();
        for (int i = 0, l = jsonAddressRecordList.length(); i < l; i++) {
            JSONObject jsonAddressRecord = jsonAddressRecordList.getJSONObject(i).getJSONObject("address");
            AddressRecord addressRecord = parse(jsonAddressRecord);
            if (addressRecords.isEmpty()) {
                addressRecords = new ArrayList<AddressRecord>();
            }
            addressRecords.add(addressRecord);
        }
        return addressRecords;
    }
}

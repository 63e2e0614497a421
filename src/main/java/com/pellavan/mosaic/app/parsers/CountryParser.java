/*
 * Copies the top-level "countries" array into a new list of strings in server order; a missing
 * array throws JSONException, and an empty one yields an empty but mutable list.
 */
package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryParser extends MosaicBaseRequest.BaseParser<ArrayList<String>> {

    @Override
    public ArrayList<String> parse(JSONObject jsonCountry)
            throws JSONException {
        ArrayList<String> countries = new ArrayList<String>();
        JSONArray countriesJSON = jsonCountry.getJSONArray("countries");
        for (int i = 0, l = countriesJSON.length(); i < l; i++) {
            countries.add(countriesJSON.getString(i));
        }

        return countries;
    }

}

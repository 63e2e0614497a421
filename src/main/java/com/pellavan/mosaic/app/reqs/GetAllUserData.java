/*
 * Fetches everything stored for a user in one GET to /users/retrieve_stored_data.json, keyed by
 * uuid and code, and parses the reply into an AllUserData bundle. The inline parser reads the user
 * object with UserParser. It then walks the credit_cards, addresses and orders arrays, unwrapping
 * each element and handing it to the matching parser.
 */
package com.pellavan.mosaic.app.reqs;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.parsers.AddressRecordParser;
import com.pellavan.mosaic.app.parsers.CreditCardParser;
import com.pellavan.mosaic.app.parsers.OrderReceiptParser;
import com.pellavan.mosaic.app.parsers.UserParser;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.CreditCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllUserData extends MosaicBaseRequest<GetAllUserData.AllUserData> {
    public GetAllUserData(String uuid, String code) {
        super(Method.GET, "/users/retrieve_stored_data.json", new BaseParser<AllUserData>() {
            @Override
            public AllUserData parse(JSONObject jsonObject) throws JSONException {
                // Every key read below is required. getJSONObject and getJSONArray throw
                // JSONException when a key is missing, which fails the whole parse.
                User user = new UserParser().parse(jsonObject.getJSONObject("user"));

                CreditCardParser creditCardParser = new CreditCardParser();
                List<CreditCard> cards = new ArrayList<CreditCard>();
                JSONArray array = jsonObject.getJSONArray("credit_cards");
                // Each array element is a wrapper object, so [{"credit_card":{...}}] yields one
                // CreditCard built from the inner object. An empty array gives an empty list.
                for (int i = 0, len = array.length(); i < len; i++) {
                    CreditCard card = creditCardParser.parse(array.getJSONObject(i).getJSONObject("credit_card"));
                    cards.add(card);
                }

                AddressRecordParser addressRecordParser = new AddressRecordParser();
                List<AddressRecord> addresses = new ArrayList<AddressRecord>();
                array = jsonObject.getJSONArray("addresses");
                for (int i = 0, len = array.length(); i < len; i++) {
                    AddressRecord record = addressRecordParser.parse(array.getJSONObject(i).getJSONObject("address"));
                    addresses.add(record);
                }

                List<OrderReceipt> orders = new ArrayList<>();
                OrderReceiptParser orderReceiptParser = new OrderReceiptParser();
                array = jsonObject.getJSONArray("orders");
                for (int i = 0, len = array.length(); i < len; i++) {
                    OrderReceipt order = orderReceiptParser.parse(array.getJSONObject(i).getJSONObject("order"));
                    orders.add(order);
                }

                // Each list keeps the order of its response array.
                return new AllUserData(user, cards, addresses, orders);
            }
        });

        addParameter("uuid", uuid);
        addParameter("code", code);
        addParameter("access_token", "");
    }

    @Override
    public int getRequestType() {
        return R.id.request_type_get_all_user_data_for_reauth;
    }

    /**
     * Result holder whose final fields point at the lists the parser built. The lists themselves
     * can still be changed by whoever holds them.
     */
    public static class AllUserData {
        public final User user;
        public final List<CreditCard> cards;
        public final List<AddressRecord> addresses;
        public final List<OrderReceipt> orders;

        public AllUserData(User user, List<CreditCard> cards, List<AddressRecord> addresses, List<OrderReceipt> orders) {
            this.user = user;
            this.cards = cards;
            this.addresses = addresses;
            this.orders = orders;
        }
    }
}

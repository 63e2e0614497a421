/*
 * Maps a card object onto a new CreditCard: it copies the last four digits and the token as
 * strings and converts "card_type" through CardType.findByString. All three keys are required, and
 * a missing one throws JSONException before the card is created.
 */
package com.pellavan.mosaic.app.parsers;

import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.purchase.CardType;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardParser extends MosaicBaseRequest.BaseParser<CreditCard> {

    @Override
    public CreditCard parse(JSONObject jsonCreditCard)
            throws JSONException {
        String lastFour = jsonCreditCard.getString("last4");
        String token = jsonCreditCard.getString("token");
        CardType type = CardType.findByString(jsonCreditCard.getString("card_type"));
        CreditCard card = new CreditCard();
        card.setLastFour(lastFour);
        card.setToken(token);
        card.setType(type);
        return card;
    }

}

/*
 * Sends a credit card validation request on a background thread. A response with both a customer
 * id and a token becomes a saved CreditCard, and the same response updates the cached user
 * account's customer id and email. The outcome is a pair of an exception, or null, and the card,
 * or null, and it is cached through setLastLoad.
 */
package com.pellavan.mosaic.database.loaders;

import android.content.Context;
import android.util.Pair;

import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.obj.CreditCardValidationError;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.ValidateCreditCard;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.purchase.CardType;
import com.pellavan.mosaic.purchase.EncryptedString;

public class ValidateCreditCardLoader extends SmartAsyncTaskLoader<Pair<Exception, CreditCard>> {

  /**
   * Built once in the constructor, so each load sends the same card details again.
   */
  private final ValidateCreditCard mRequest;
  private final CardType mCardType;
  private final String mLastFour;
  private final String mEmail;

  public ValidateCreditCardLoader(Context context,
                                  CardType cardType,
                                  String lastFour,
                                  User user,
                                  String name,
                                  String email,
                                  EncryptedString creditCardNumber,
                                  EncryptedString dateMMyy,
                                  EncryptedString cvv) {
    super(context);

    // The full number, expiry and CVV go only into the request. The stored card keeps just the
    // last four digits, the type and the returned token.
    mRequest = new ValidateCreditCard(user, name, email, creditCardNumber, dateMMyy, cvv);
    mCardType = cardType;
    mLastFour = lastFour;
    mEmail = email;
  }

  @Override
  public Pair<Exception, CreditCard> loadInBackground() {
    Exception exception = null;
    CreditCard creditCard = null;

    try {
      // Any exception from sending or reading the response is caught below and returned in the
      // pair.
      final ValidateCreditCard.ValidateCreditCardResponse result =
        mRequest.sendNow(getContext()).get(0);


      // Both values are required. Without either one, nothing is written and a validation error is
      // reported.
      if (result.customerId != null && result.token != null) {
        creditCard = new CreditCard();
        creditCard.setLastFour(mLastFour);
        creditCard.setType(mCardType);
        creditCard.setToken(result.token);
        // The card is written before the account is updated. If the account update then throws,
        // the pair holds both the exception and the already saved card.
        MosaicApplication.get(getContext()).getMetaData().write(creditCard);

        final User user = MosaicApplication.get(getContext()).getMosaicAccount();

        user.setCustomerId(result.customerId);
        user.setEmail(mEmail);
        // make sure to cache the updated user account
        MosaicApplication.get(getContext()).updateMosaicAccount(user);
      } else {
        exception = new CreditCardValidationError();
      }
    } catch (Exception e) {
      // Every failure, checked or not, is reported to the caller rather than thrown.
      exception = e;
    }

    // Kept, so a start after the screen stops delivers this result instead of validating again.
    setLastLoad(Pair.create(exception, creditCard));
    return getLastLoad();
  }
}

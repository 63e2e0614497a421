/*
 * Loads every saved credit card from the application metadata on a background thread and caches
 * the list for later delivery.
 */
package com.pellavan.mosaic.database.loaders;

import android.content.Context;

import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.database.CreditCard;

import java.util.List;

public class LoadCreditCardsTask extends SmartAsyncTaskLoader<List<CreditCard>> {

  public LoadCreditCardsTask(Context context) {
    super(context);
  }

  @Override
  public List<CreditCard> loadInBackground() {
    List<CreditCard> cards = MosaicApplication.get(getContext()).getMetaData().getAllCreditCards();
    // Caching makes SmartAsyncTaskLoader's onStartLoading deliver this list on a later start
    // instead of leaving it empty.
    setLastLoad(cards);
    return cards;
  }
}

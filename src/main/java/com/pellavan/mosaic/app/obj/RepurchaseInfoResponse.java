/*
 * Pairs the price information for buying a book again with the list of supported country strings,
 * both set once as public final fields.
 */
package com.pellavan.mosaic.app.obj;

import java.util.ArrayList;

public class RepurchaseInfoResponse {
  public final PriceInfo mPriceInfo;
  public final ArrayList<String> mSupportedCountries;

  public RepurchaseInfoResponse(PriceInfo priceInfo, ArrayList<String> supportedCountries) {
    mPriceInfo = priceInfo;
    mSupportedCountries = supportedCountries;
  }
}

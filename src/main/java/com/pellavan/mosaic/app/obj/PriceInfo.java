/*
 * Holds repurchase prices, tax and shipping costs as per-locale maps, together with a balance, a
 * currency and a price configuration string. Writing it through Java serialization also writes
 * each LocaleMap, which must be serializable for that to succeed.
 */
package com.pellavan.mosaic.app.obj;

import com.pellavan.mosaic.app.MosaicLocale;

import java.io.Serializable;
import java.util.Currency;

public class PriceInfo implements Serializable {
  /**
   * Fixed serialization version; changing it makes previously serialized instances fail to load.
   */
  private static final long serialVersionUID = 1L;

  private final LocaleMap<Double> mIntlBookPrice;
  private final LocaleMap<Double> mIntlTax;
  private final LocaleMap<Double> mIntlShippingPrice;
  private final LocaleMap<Double> mIntlAdditionalShipping;

  // Currently understood balance is for US-dollar balance only.
  private long mBalance;
  private Currency mCurrency;

  private String mPriceConfiguration;

  public PriceInfo(LocaleMap<Double> intBookPrice,
                   LocaleMap<Double> intlTax,
                   LocaleMap<Double> intlShipPrice,
                   LocaleMap<Double> intlAdditionalShipping,
                   long balance,
                   Currency currency,
                   String priceConfiguration) {
    mIntlBookPrice = intBookPrice;
    mIntlTax = intlTax;
    mIntlShippingPrice = intlShipPrice;
    mIntlAdditionalShipping = intlAdditionalShipping;
    mBalance = balance;
    mCurrency = currency;
    mPriceConfiguration = priceConfiguration;
  }

  /**
   * The stored balance is reported only while the app-wide currency from MosaicLocale is USD, not
   * mCurrency. For any other code, such as EUR, 0 is returned and mBalance is left unchanged.
   */
  public long getBalance() {
    return !MosaicLocale.getCurrency().getCurrencyCode().equals("USD") ? 0 : mBalance;
  }

  public LocaleMap<Double> getIntlBookPrice() {
    return mIntlBookPrice;
  }

  public LocaleMap<Double> getIntlTax() {
    return mIntlTax;
  }

  public LocaleMap<Double> getIntlShippingPrice() {
    return mIntlShippingPrice;
  }

  public LocaleMap<Double> getIntlAdditionalShipping() {
    return mIntlAdditionalShipping;
  }

  public Currency getCurrency() {
    return mCurrency;
  }

  public void setBalance(long balance) {
    mBalance = balance;
  }

  public String getPriceConfiguration() {
    return mPriceConfiguration;
  }
}

package com.pellavan.mosaic.purchase;

import java.util.Locale;

/**
 * Notified by the country picker; the locale carries the chosen country.
 */
public interface CountrySelectionChangedListener {
  /**
   * Method will be called when country selection has been changed in the country picker.
   * 
   * @param selectedLocale
   *          locale that has been selected in the country selector.
   */
  public void onCountrySelectionChange(Locale selectedLocale);
}

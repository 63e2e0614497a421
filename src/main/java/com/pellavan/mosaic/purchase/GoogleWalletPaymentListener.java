/*
 * Callback for one event: the user chose to pay with Google Wallet.
 */
package com.pellavan.mosaic.purchase;

public interface GoogleWalletPaymentListener {
    void onPayWithGoogleWallet();
}

// Stand-in for the Google Play services wallet (billing service): the intent extras and values of
// the wallet's activity results.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";
    public static final String EXTRA_FULL_WALLET = "com.google.android.gms.wallet.EXTRA_FULL_WALLET";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.wallet.EXTRA_ERROR_CODE";
    public static final String EXTRA_IS_USER_PREAUTHORIZED = "com.google.android.gms.wallet.EXTRA_IS_USER_PREAUTHORIZED";

    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_TEST = 3;

    // Activity result code of a failed wallet call; the reason is in EXTRA_ERROR_CODE.
    public static final int RESULT_ERROR = 1;
    public static final int ERROR_CODE_SERVICE_UNAVAILABLE = 402;

    private WalletConstants() {
    }
}

// Stand-in for the Google Play services wallet (billing service): no wallet can be had here and
// nothing is ever paid. The answers go to onActivityResult of the activity the GoogleApiClient was
// built with, on the main thread: checkForPreAuthorization answers "not pre-authorised"; loading
// or changing a masked wallet and loading a full wallet answer RESULT_ERROR with
// ERROR_CODE_SERVICE_UNAVAILABLE; a transaction status is only logged. (A client only connects
// when a test has called GoogleApiClient.setAvailableForTest(true).)
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Wallet {
    private static final String TAG = "Wallet";

    public static final Api<WalletOptions> API = new Api<WalletOptions>("Wallet.API");

    private Wallet() {
    }

    // Nothing reads the options back, so the builder takes the values and keeps none.
    public static final class WalletOptions {
        private WalletOptions() {
        }

        public static final class Builder {
            public Builder setEnvironment(int environment) {
                return this;
            }

            public Builder setTheme(int theme) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }

    public static final class Payments {
        private Payments() {
        }

        public static void checkForPreAuthorization(GoogleApiClient client, int requestCode) {
            Intent data = new Intent();
            data.putExtra(WalletConstants.EXTRA_IS_USER_PREAUTHORIZED, false);
            answer(client, requestCode, Activity.RESULT_OK, data);
        }

        public static void loadMaskedWallet(GoogleApiClient client, MaskedWalletRequest request, int requestCode) {
            Log.i(TAG, "masked wallet asked for " + request.getEstimatedTotalPrice() + " " + request.getCurrencyCode());
            unavailable(client, requestCode);
        }

        public static void changeMaskedWallet(GoogleApiClient client, String googleTransactionId,
                                              String merchantTransactionId, int requestCode) {
            unavailable(client, requestCode);
        }

        public static void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
            Log.i(TAG, "full wallet asked for " + request.getCart().getTotalPrice() + " " + request.getCart().getCurrencyCode());
            unavailable(client, requestCode);
        }

        public static void notifyTransactionStatus(GoogleApiClient client, NotifyTransactionStatusRequest request) {
            Log.i(TAG, "transaction " + request.getGoogleTransactionId() + " status " + request.getStatus());
        }

        private static void unavailable(GoogleApiClient client, int requestCode) {
            Intent data = new Intent();
            data.putExtra(WalletConstants.EXTRA_ERROR_CODE, WalletConstants.ERROR_CODE_SERVICE_UNAVAILABLE);
            answer(client, requestCode, WalletConstants.RESULT_ERROR, data);
        }

        // Delivers the result as the wallet's own screen would: to the activity's onActivityResult.
        private static void answer(GoogleApiClient client, final int requestCode, final int resultCode,
                                   final Intent data) {
            final Context context = client.getContext();
            if (!(context instanceof Activity)) {
                Log.w(TAG, "no activity to answer request " + requestCode);
                return;
            }
            // The answer is posted to the main thread and handed straight to onActivityResult,
            // whatever state the activity is then in; Android itself delivers activity results
            // just before the activity's onResume.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                                int.class, int.class, Intent.class);
                        onActivityResult.setAccessible(true);
                        onActivityResult.invoke(context, requestCode, resultCode, data);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        throw new IllegalStateException(cause);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        }
    }
}

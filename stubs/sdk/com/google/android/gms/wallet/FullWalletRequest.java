// Stand-in for the Google Play services wallet (billing service): asks for the full wallet (the
// card to charge) of a masked wallet's transaction. The builder holds the values; the getters
// return them.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    private String mGoogleTransactionId;
    private String mMerchantTransactionId;
    private Cart mCart;

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getGoogleTransactionId() {
        return mGoogleTransactionId;
    }

    public String getMerchantTransactionId() {
        return mMerchantTransactionId;
    }

    public Cart getCart() {
        return mCart;
    }

    public static final class Builder {
        private final FullWalletRequest mRequest = new FullWalletRequest();

        private Builder() {
        }

        public Builder setGoogleTransactionId(String googleTransactionId) {
            mRequest.mGoogleTransactionId = googleTransactionId;
            return this;
        }

        public Builder setMerchantTransactionId(String merchantTransactionId) {
            mRequest.mMerchantTransactionId = merchantTransactionId;
            return this;
        }

        public Builder setCart(Cart cart) {
            mRequest.mCart = cart;
            return this;
        }

        public FullWalletRequest build() {
            return mRequest;
        }
    }
}

// Stand-in for the Google Play services wallet (billing service): asks for the full wallet (the
// card to charge) of a masked wallet's transaction. The builder holds the cart, which the
// stand-in's wallet logs; the transaction ids are taken and not kept, as nothing reads them back.
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    private Cart mCart;

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Cart getCart() {
        return mCart;
    }

    public static final class Builder {
        private final FullWalletRequest mRequest = new FullWalletRequest();

        private Builder() {
        }

        /**
         * Unlike the wallet's request, this one has no getGoogleTransactionId or
         * getMerchantTransactionId.
         */
        public Builder setGoogleTransactionId(String googleTransactionId) {
            return this;
        }

        public Builder setMerchantTransactionId(String merchantTransactionId) {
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

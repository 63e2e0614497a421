// Stand-in for the Google Play services wallet (billing service): asks for a masked wallet (the
// buyer's chosen card and address). The builder holds the currency and the estimated total, which
// the stand-in's wallet logs; the other values are taken and not kept, as nothing reads them back.
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {
    private String mCurrencyCode;
    private String mEstimatedTotalPrice;

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getEstimatedTotalPrice() {
        return mEstimatedTotalPrice;
    }

    public static final class Builder {
        private final MaskedWalletRequest mRequest = new MaskedWalletRequest();

        private Builder() {
        }

        /**
         * Merchant name, merchant transaction id, the phone and shipping flags and the cart are
         * dropped in this stub, while the wallet SDK's builder keeps them on the request.
         */
        public Builder setMerchantName(String merchantName) {
            return this;
        }

        public Builder setMerchantTransactionId(String merchantTransactionId) {
            return this;
        }

        public Builder setPhoneNumberRequired(boolean phoneNumberRequired) {
            return this;
        }

        public Builder setShippingAddressRequired(boolean shippingAddressRequired) {
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            mRequest.mCurrencyCode = currencyCode;
            return this;
        }

        public Builder setCart(Cart cart) {
            return this;
        }

        public Builder setEstimatedTotalPrice(String estimatedTotalPrice) {
            mRequest.mEstimatedTotalPrice = estimatedTotalPrice;
            return this;
        }

        public MaskedWalletRequest build() {
            return mRequest;
        }
    }
}

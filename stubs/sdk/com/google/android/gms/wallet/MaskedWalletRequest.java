// Stand-in for the Google Play services wallet (billing service): asks for a masked wallet (the
// buyer's chosen card and address). The builder holds the values; the getters return them.
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {
    private String mMerchantName;
    private String mMerchantTransactionId;
    private boolean mPhoneNumberRequired;
    private boolean mShippingAddressRequired;
    private String mCurrencyCode;
    private Cart mCart;
    private String mEstimatedTotalPrice;

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getMerchantName() {
        return mMerchantName;
    }

    public String getMerchantTransactionId() {
        return mMerchantTransactionId;
    }

    public boolean isPhoneNumberRequired() {
        return mPhoneNumberRequired;
    }

    public boolean isShippingAddressRequired() {
        return mShippingAddressRequired;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public Cart getCart() {
        return mCart;
    }

    public String getEstimatedTotalPrice() {
        return mEstimatedTotalPrice;
    }

    public static final class Builder {
        private final MaskedWalletRequest mRequest = new MaskedWalletRequest();

        private Builder() {
        }

        public Builder setMerchantName(String merchantName) {
            mRequest.mMerchantName = merchantName;
            return this;
        }

        public Builder setMerchantTransactionId(String merchantTransactionId) {
            mRequest.mMerchantTransactionId = merchantTransactionId;
            return this;
        }

        public Builder setPhoneNumberRequired(boolean phoneNumberRequired) {
            mRequest.mPhoneNumberRequired = phoneNumberRequired;
            return this;
        }

        public Builder setShippingAddressRequired(boolean shippingAddressRequired) {
            mRequest.mShippingAddressRequired = shippingAddressRequired;
            return this;
        }

        public Builder setCurrencyCode(String currencyCode) {
            mRequest.mCurrencyCode = currencyCode;
            return this;
        }

        public Builder setCart(Cart cart) {
            mRequest.mCart = cart;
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

// Stand-in for the Google Play services wallet (billing service): the cart of a wallet request.
// The builder holds the currency and the total, which the stand-in's wallet logs; the lines are
// taken and not kept, as nothing reads them back.
package com.google.android.gms.wallet;

public final class Cart {
    private String mCurrencyCode;
    private String mTotalPrice;

    private Cart() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getTotalPrice() {
        return mTotalPrice;
    }

    public static final class Builder {
        private final Cart mCart = new Cart();

        private Builder() {
        }

        public Builder setCurrencyCode(String currencyCode) {
            mCart.mCurrencyCode = currencyCode;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            mCart.mTotalPrice = totalPrice;
            return this;
        }

        /**
         * Unlike the wallet's Cart, this Cart has no getLineItems.
         */
        public Builder addLineItem(LineItem lineItem) {
            return this;
        }

        public Cart build() {
            return mCart;
        }
    }
}

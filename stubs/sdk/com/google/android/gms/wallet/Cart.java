// Stand-in for the Google Play services wallet (billing service): the cart of a wallet request.
// The builder holds the values; the getters return them.
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Cart {
    private String mCurrencyCode;
    private String mTotalPrice;
    private final List<LineItem> mLineItems = new ArrayList<LineItem>();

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

    public List<LineItem> getLineItems() {
        return Collections.unmodifiableList(mLineItems);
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

        public Builder addLineItem(LineItem lineItem) {
            mCart.mLineItems.add(lineItem);
            return this;
        }

        public Cart build() {
            return mCart;
        }
    }
}

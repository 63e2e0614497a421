// Stand-in for the Google Play services wallet (billing service): one line of a Cart. The builder
// holds the values; the getters return them.
package com.google.android.gms.wallet;

public final class LineItem {
    private String mCurrencyCode;
    private String mDescription;
    private String mQuantity;
    private String mUnitPrice;
    private String mTotalPrice;
    private int mRole = Role.REGULAR;

    public interface Role {
        int REGULAR = 0;
        int TAX = 1;
        int SHIPPING = 2;
    }

    private LineItem() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getQuantity() {
        return mQuantity;
    }

    public String getUnitPrice() {
        return mUnitPrice;
    }

    public String getTotalPrice() {
        return mTotalPrice;
    }

    public int getRole() {
        return mRole;
    }

    public static final class Builder {
        private final LineItem mItem = new LineItem();

        private Builder() {
        }

        public Builder setCurrencyCode(String currencyCode) {
            mItem.mCurrencyCode = currencyCode;
            return this;
        }

        public Builder setDescription(String description) {
            mItem.mDescription = description;
            return this;
        }

        public Builder setQuantity(String quantity) {
            mItem.mQuantity = quantity;
            return this;
        }

        public Builder setUnitPrice(String unitPrice) {
            mItem.mUnitPrice = unitPrice;
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            mItem.mTotalPrice = totalPrice;
            return this;
        }

        public Builder setRole(int role) {
            mItem.mRole = role;
            return this;
        }

        public LineItem build() {
            return mItem;
        }
    }
}

// Stand-in for the Google Play services wallet (billing service): one line of a Cart. Nothing reads
// a line back, so the builder takes the values and keeps none.
package com.google.android.gms.wallet;

public final class LineItem {

    /**
     * The wallet's LineItem.Role also has REGULAR, which is left out here.
     */
    public interface Role {
        int TAX = 1;
        int SHIPPING = 2;
    }

    private LineItem() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setCurrencyCode(String currencyCode) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setQuantity(String quantity) {
            return this;
        }

        public Builder setUnitPrice(String unitPrice) {
            return this;
        }

        public Builder setTotalPrice(String totalPrice) {
            return this;
        }

        public Builder setRole(int role) {
            return this;
        }

        public LineItem build() {
            return new LineItem();
        }
    }
}

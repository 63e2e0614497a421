/*
 * Maps each payment method to a short code and back.
 */
package com.pellavan.mosaic.purchase;

public enum PaymentMethod {
    CreditCard("CC"),
    GoogleWallet("GW");

    private String code;
    private PaymentMethod(String code) {
        this.code = code;
    }

    /**
     * Case-sensitive lookup: "GW" gives GoogleWallet, while null, "gw" or any unknown code falls
     * back to CreditCard.
     */
    public static PaymentMethod fromCode(String code) {
        if (code != null) {
            for (PaymentMethod result : values()) {
                if (result.getCode().equals(code)) {
                    return result;
                }
            }
        }

        // as default, assume they used a credit card
        return CreditCard;
    }

    public String getCode() {
        return code;
    }
}

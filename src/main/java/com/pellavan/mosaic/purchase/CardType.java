/*
 * Classifies card numbers into brands by regular expression and resolves brand names typed as
 * text. Each constant has a full-number pattern and a looser prefix pattern, and UNKNOWN, whose
 * pattern matches anything, is the fallback of all three lookups.
 */
package com.pellavan.mosaic.purchase;

import android.content.Context;
import android.text.TextUtils;

import com.pellavan.mosaic.R;

import java.util.Currency;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.regex.Pattern;

public enum CardType {
    VISA("^4[0-9]{12}(?:[0-9]{3})?$", "^4[0-9].*", R.string.visa),
    MASTERCARD("^5[1-5][0-9]{14}$", "^5[1-5].*", R.string.mastercard),
    AMERICAN_EXPRESS("^3[47][0-9]{13}$", "^3[47].*", R.string.american_express, "amex"),
    DINERS_CLUB("^3(?:0[0-5]|[68][0-9])[0-9]{11}$", "^3(?:0[0-5]|[68][0-9])[0-9]{11}$", R.string.diners_club, "diners"),
    DISCOVER("^6(?:011|5[0-9]{2})[0-9]{12}$", "^6(?:011|5[0-9]{2})", R.string.discover),
    JCB("^(?:2131|1800|35\\d{3})\\d{11}$", R.string.jcb),
    UNKNOWN(".*", R.string.unknown_card),

    ;

    /**
     * Full-number pattern, used by getCardType and getCardTypeForDisplay.
     */
    final Pattern pattern;
    /**
     * Partial-number pattern for matching while typing; constructors without one reuse the full
     * pattern.
     */
    final Pattern prefix;
    final int nameId;
    final String alias;

    CardType(String pattern, int nameId) {
        this(pattern, pattern, nameId);
    }

    CardType(String pattern, String prefix, int nameId) {
        this(pattern, prefix, nameId, null);
    }

    CardType(String pattern, String prefix, int nameId, String alias) {
        this.pattern = Pattern.compile(pattern);
        this.prefix = Pattern.compile(prefix);
        this.nameId = nameId;
        this.alias = alias;
    }

    /**
     * Matches the constant name or alias case-insensitively, e.g. "AMEX" lowercases to "amex" and
     * returns AMERICAN_EXPRESS; null, empty or unmatched text gives UNKNOWN.
     */
    public static CardType findByString(String value) {
        if (!TextUtils.isEmpty(value)) {
            value = value.toLowerCase();
            for (CardType type : values()) {
                if (TextUtils.equals(type.name().toLowerCase(), value)
                        || !TextUtils.isEmpty(type.alias) && TextUtils.equals(type.alias.toLowerCase(), value)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * The first type in declaration order whose prefix or full pattern matches wins. Outside USD
     * only VISA and MASTERCARD are kept, so "34" with EUR matches AMERICAN_EXPRESS and becomes
     * UNKNOWN.
     */
    public static CardType getCardTypeForDisplay(Currency currency, CharSequence value) {
        for (CardType cardType : values()) {
            if (!TextUtils.isEmpty(value)
                    && (cardType.prefix.matcher(value).matches() || cardType.pattern
                            .matcher(value).matches())) {
                if (currency.getCurrencyCode().equals("USD")
                        || cardType == VISA
                        || cardType == MASTERCARD) {
                    return cardType;
                }
                return UNKNOWN;
            }
        }
        return UNKNOWN;
    }

    public static CardType getCardType(CharSequence value) {
        CardType card = UNKNOWN;
        if (!TextUtils.isEmpty(value)) {
            // UNKNOWN is left out because its pattern matches everything; EnumSet iterates in
            // declaration order, so VISA is tested first.
            for (CardType type : EnumSet.complementOf(EnumSet.of(CardType.UNKNOWN))) {
                if (type.pattern.matcher(value).matches()) {
                    card = type;
                    break;
                }
            }
        }
        return card;
    }

    public String getName(final Context ctx) {
        return ctx.getString(nameId);
    }
}

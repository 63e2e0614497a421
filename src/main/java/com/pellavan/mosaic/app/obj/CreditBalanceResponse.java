/*
 * Immutable holder for three balance figures given as longs, each set once by the constructor.
 */
package com.pellavan.mosaic.app.obj;

public class CreditBalanceResponse {
    public final long mNewBalance;
    public final long mExistingBalance;
    public final long mBalance;

    public CreditBalanceResponse(long newBalance, long existingBalance, long balance) {
        mNewBalance = newBalance;
        mExistingBalance = existingBalance;
        mBalance = balance;
    }
}

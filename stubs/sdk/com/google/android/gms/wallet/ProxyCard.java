// Stand-in for the Google Play services wallet (billing service): the card of a full wallet. The
// stand-in never hands out a full wallet (nothing is ever paid); a card only comes out of a
// parcelled one.
package com.google.android.gms.wallet;

import android.os.Parcel;

public final class ProxyCard {
    private final String mPan;
    private final String mCvn;
    private final int mExpirationMonth;
    private final int mExpirationYear;

    ProxyCard(Parcel in) {
        mPan = in.readString();
        mCvn = in.readString();
        mExpirationMonth = in.readInt();
        mExpirationYear = in.readInt();
    }

    void writeToParcel(Parcel out) {
        out.writeString(mPan);
        out.writeString(mCvn);
        out.writeInt(mExpirationMonth);
        out.writeInt(mExpirationYear);
    }

    public String getPan() {
        return mPan;
    }

    public String getCvn() {
        return mCvn;
    }

    public int getExpirationMonth() {
        return mExpirationMonth;
    }

    public int getExpirationYear() {
        return mExpirationYear;
    }
}

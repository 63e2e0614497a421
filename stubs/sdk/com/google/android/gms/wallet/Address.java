// Stand-in for the Google Play services wallet (billing service): the shipping address of a
// wallet. The stand-in never hands out a wallet; an address only comes out of a parcelled one.
package com.google.android.gms.wallet;

import android.os.Parcel;

/**
 * Not Parcelable here, unlike the wallet's Address. It is only written and read inside a
 * FullWallet's parcel, in the field order of the constructor.
 */
public final class Address {
    private final String mName;
    private final String mAddress1;
    private final String mAddress2;
    private final String mAddress3;
    private final String mCity;
    private final String mState;
    private final String mCountryCode;
    private final String mPostalCode;

    Address(Parcel in) {
        mName = in.readString();
        mAddress1 = in.readString();
        mAddress2 = in.readString();
        mAddress3 = in.readString();
        mCity = in.readString();
        mState = in.readString();
        mCountryCode = in.readString();
        mPostalCode = in.readString();
    }

    void writeToParcel(Parcel out) {
        out.writeString(mName);
        out.writeString(mAddress1);
        out.writeString(mAddress2);
        out.writeString(mAddress3);
        out.writeString(mCity);
        out.writeString(mState);
        out.writeString(mCountryCode);
        out.writeString(mPostalCode);
    }

    public String getName() {
        return mName;
    }

    public String getAddress1() {
        return mAddress1;
    }

    public String getAddress2() {
        return mAddress2;
    }

    public String getAddress3() {
        return mAddress3;
    }

    public String getCity() {
        return mCity;
    }

    public String getState() {
        return mState;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getPostalCode() {
        return mPostalCode;
    }
}

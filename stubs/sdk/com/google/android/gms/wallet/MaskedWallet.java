// Stand-in for the Google Play services wallet (billing service): the buyer's chosen card and
// address, as the wallet's screen returns it in EXTRA_MASKED_WALLET. The stand-in never hands one
// out (its wallet calls answer unavailable); the type carries what the callers read.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class MaskedWallet implements Parcelable {
    private final String mGoogleTransactionId;
    private final String mEmail;
    private final Address mShippingAddress;
    private final String[] mPaymentDescriptions;

    private MaskedWallet(Parcel in) {
        mGoogleTransactionId = in.readString();
        mEmail = in.readString();
        mShippingAddress = new Address(in);
        mPaymentDescriptions = in.createStringArray();
    }

    public String getGoogleTransactionId() {
        return mGoogleTransactionId;
    }

    public String getEmail() {
        return mEmail;
    }

    public Address getShippingAddress() {
        return mShippingAddress;
    }

    public String[] getPaymentDescriptions() {
        return mPaymentDescriptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mGoogleTransactionId);
        out.writeString(mEmail);
        mShippingAddress.writeToParcel(out);
        out.writeStringArray(mPaymentDescriptions);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel in) {
            return new MaskedWallet(in);
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}

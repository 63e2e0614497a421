// Stand-in for the Google Play services wallet (billing service): the card to charge and the
// address, as the wallet's screen returns it in EXTRA_FULL_WALLET. The stand-in never hands one
// out (nothing is ever paid); the type carries what the callers read.
package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

public final class FullWallet implements Parcelable {
    private final String mGoogleTransactionId;
    private final String mEmail;
    private final Address mShippingAddress;
    private final String[] mPaymentDescriptions;
    private final ProxyCard mProxyCard;

    /**
     * The fields are read in the order writeToParcel writes them. Unlike the wallet's FullWallet,
     * this one carries no billing address and no merchant transaction id.
     */
    private FullWallet(Parcel in) {
        mGoogleTransactionId = in.readString();
        mEmail = in.readString();
        mShippingAddress = new Address(in);
        mPaymentDescriptions = in.createStringArray();
        mProxyCard = new ProxyCard(in);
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

    public ProxyCard getProxyCard() {
        return mProxyCard;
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
        mProxyCard.writeToParcel(out);
    }

    public static final Creator<FullWallet> CREATOR = new Creator<FullWallet>() {
        @Override
        public FullWallet createFromParcel(Parcel in) {
            return new FullWallet(in);
        }

        @Override
        public FullWallet[] newArray(int size) {
            return new FullWallet[size];
        }
    };
}

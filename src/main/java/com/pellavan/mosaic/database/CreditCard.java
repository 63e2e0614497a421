/*
 * Holds a stored payment card: its card type, last four digits, token, a wallet flag and a list of
 * payment descriptions, on top of the id and timestamps kept by BaseDatabaseObject. It moves
 * between Android components as a Parcelable. writeToParcel and CREATOR handle the fields in one
 * fixed order, and the two must be kept in step. A card counts as saved once it has a non-empty
 * token.
 */
package com.pellavan.mosaic.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;

import com.pellavan.mosaic.purchase.CardType;

import java.util.Date;

/**
 * Simple data class to represent credit cards.
 */
public class CreditCard extends BaseDatabaseObject implements Parcelable {

    public static Creator<CreditCard> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<CreditCard>() {

        @Override
        public CreditCard createFromParcel(Parcel source, ClassLoader loader) {
            // Reads in exactly the order writeToParcel writes: id, created date, modified date,
            // type ordinal, last four, then token. Java evaluates constructor arguments left to
            // right, so that order holds.
            CreditCard card = new CreditCard(
                    source.readLong(), readDate(source), readDate(source),
                    CardType.values()[source.readInt()], source.readString(),
                    source.readString());
            // The wallet flag travels as an int, 1 for true and 0 for false, and is set after
            // construction because the constructor always starts it as false.
            card.setGoogleWallet(source.readInt() == 1);
            card.setGooglePaymentDescriptions(source.createStringArray());
            return card;
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }

    });
    
    private CardType mType;
    private String mLastFour;
    private String mToken;
    private boolean mGoogleWallet;
    /**
     * Free-form text set only through its setter or a parcel. It may stay null, and it is parceled
     * as a whole array.
     */
    private String[] googlePaymentDescriptions;
    
    public CreditCard(long id, Date timeCreated, Date lastModified, CardType type, String lastFour, String token) {
        super(id, timeCreated, lastModified);
        mType = type;
        mLastFour = lastFour;
        mToken = token;
        // A card built from stored fields starts outside the wallet, so callers such as CREATOR
        // set the flag afterwards.
        mGoogleWallet = false;
    }
    
    public CreditCard() {
        // A blank card has type UNKNOWN rather than null, so writeToParcel can take the type's
        // ordinal.
        mType = CardType.UNKNOWN;
        mGoogleWallet = false;
    }
    
    /**
     * @return The last four digits of this credit card (used for display purposes)
     */
    public String getLastFour() {
        return mLastFour;
    }

    public void setLastFour(String lastFour) {
        mLastFour = lastFour;
    }
    
    /**
     * @return The token of this card; the card counts as saved when it is set
     */
    public String getToken() {
        return mToken;
    }
    
    public void setToken(String token) {
        mToken = token;
    }
    
    /**
     * True for any token with at least one character. Both null and "" mean unsaved.
     */
    public boolean isSaved() {
    	return !TextUtils.isEmpty(mToken);
    }
    
    public CardType getType() {
        return mType;
    }
    
    public void setType(CardType type) {
        mType = type;
    }
    
    public boolean isGoogleWallet(){
    	return mGoogleWallet;
    }
    
    public void setGoogleWallet(boolean isGoogleWallet){
    	mGoogleWallet = isGoogleWallet;
    }

	public String[] getGooglePaymentDescriptions() {
		return googlePaymentDescriptions;
	}

	public void setGooglePaymentDescriptions(String[] googlePaymentDescriptions) {
		this.googlePaymentDescriptions = googlePaymentDescriptions;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(getId());
        parcelDate(dest, getTimeCreated());
        parcelDate(dest, getLastModified());
        // The type is stored by its ordinal. Reordering CardType's constants would change which
        // type an already written parcel reads back as.
        dest.writeInt(mType.ordinal());
        dest.writeString(mLastFour);
        dest.writeString(mToken);
        dest.writeInt(mGoogleWallet ? 1 : 0);
        dest.writeStringArray(googlePaymentDescriptions);
	}
    
}

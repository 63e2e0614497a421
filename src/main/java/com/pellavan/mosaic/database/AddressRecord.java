/*
 * Pairs an android.location.Address with a server-assigned address id and the local id and dates
 * inherited from BaseDatabaseObject, and makes the whole record parcelable. The full constructor
 * rebuilds every field and is what CREATOR calls when unparcelling; the two other constructors
 * leave the base at its defaults and start the server id at Long.MIN_VALUE. writeToParcel and
 * CREATOR must keep the same field order: id, time created, last modified, server id, then the
 * Address. getFormattedAddress turns the wrapped Address into multi-line display text.
 */
package com.pellavan.mosaic.database;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;

import com.pellavan.mosaic.app.MosaicLocale;

import java.util.Date;
import java.util.Locale;

public class AddressRecord extends BaseDatabaseObject
        implements Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; the first readDate is the
     * creation time and the second the last-modified time, and a stored 0 comes back as null.
     */
    public static Parcelable.Creator<AddressRecord> CREATOR =
            ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<AddressRecord>() {
        @Override
        public AddressRecord createFromParcel(Parcel source, ClassLoader loader) {
            return new AddressRecord(source.readLong(),
                    readDate(source),
                    readDate(source),
                    source.readLong(),
                    source.<Address>readParcelable(loader));
        }

        @Override
        public AddressRecord[] newArray(int size) {
            return new AddressRecord[size];
        }
    });

    private Address mAddress;

    /**
     * mMosaicAddressId -
     * Mosaic Server assigned unique id for an address
     */
    private long mMosaicAddressId;

    public AddressRecord(long id, Date timeCreated, Date lastModified, long mosaicAddressId, Address address) {
        super(id, timeCreated, lastModified);
        mAddress = address;
        mMosaicAddressId = mosaicAddressId;
    }

    /**
     * Builds the locale from the app's language plus the given country, e.g. language "en" with
     * code "CA" gives en_CA. The implicit super() leaves the base id at NO_ID with null dates.
     */
    public AddressRecord(String countryCode) {
        Locale addressLocale = new Locale(MosaicLocale.getLocale().getLanguage(), countryCode);
        mAddress = new Address(addressLocale);
        mAddress.setCountryCode(countryCode);
        mMosaicAddressId = Long.MIN_VALUE;
    }

    /**
     * The Address is kept by reference, so later changes to it show through this record.
     */
    public AddressRecord(Address address) {
        mAddress = address;
        mMosaicAddressId = Long.MIN_VALUE;
    }

    public Address getAddress() {
        return mAddress;
    }

    public long getMosaicAddressId() {
        return mMosaicAddressId;
    }

    public void setMosaicAddressId(long addressId) {
        mMosaicAddressId = addressId;
    }

    /**
     * Example: premises "Unit 4", line "1 Main St", locality "Springfield", admin area "IL",
     * postal code "62701" gives "Unit 4\n1 Main St\nSpringfield, IL  62701". Premises, lines and
     * admin area are skipped when null or empty, but locality and postal code are skipped only
     * when null.
     */
    public String getFormattedAddress() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(getAddress().getPremises())) {
            sb.append(getAddress().getPremises()).append("\n");
        }
        // The bound is inclusive; getMaxAddressLineIndex returns -1 when there are no lines, so
        // the loop then runs zero times.
        for (int i = 0; i <= getAddress().getMaxAddressLineIndex(); i++) {
            String addressLine = getAddress().getAddressLine(i);
            if (!TextUtils.isEmpty(addressLine)) {
                sb.append(addressLine).append("\n");
            }
        }
        if (getAddress().getLocality() != null) {
            sb.append(getAddress().getLocality());
        }
        if (!TextUtils.isEmpty(getAddress().getAdminArea())) {
            sb.append(", ").append(getAddress().getAdminArea());
        }
        if (getAddress().getPostalCode() != null) {
            sb.append("  ").append(getAddress().getPostalCode());
        }
        // The country name is added only when the address's country code differs from the app's
        // country; a null code also counts as different.
        if (!MosaicLocale.getCountry().equals(getAddress().getCountryCode())) {
            sb.append("\n").append(getAddress().getCountryName());
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(getId());
        parcelDate(out, getTimeCreated());
        parcelDate(out, getLastModified());
        out.writeLong(mMosaicAddressId);
        // The Address is written with the same flags and read back with the class loader passed to
        // createFromParcel.
        out.writeParcelable(mAddress, flags);
    }
}

/*
 * Wraps a java.util.UUID and can remember the undashed text it was parsed from, so toString
 * returns the form it came in. Equality, hashing and ordering depend only on the UUID value.
 * Parcelling carries both 64-bit halves and the remembered text. Instances come from fromString,
 * randomUUID or the parcel creator, since both constructors are private.
 */
package com.pellavan.mosaic.app.obj;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import java.util.UUID;

public class MosaicUUID implements Comparable<MosaicUUID>, Parcelable {
    public static Parcelable.Creator<MosaicUUID> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<MosaicUUID>(){

        @Override
        public MosaicUUID createFromParcel(Parcel parcel, ClassLoader loader) {
            // Java evaluates arguments left to right, so the most significant half is read first,
            // in the order writeToParcel writes them.
            UUID uuid = new UUID(parcel.readLong(), parcel.readLong());
            String hashedUUID = parcel.readString();
            return new MosaicUUID(uuid, hashedUUID);
        }

        @Override
        public MosaicUUID[] newArray(int size) {
            return new MosaicUUID[size];
        }
    });
    /**
     * Hashed String representation of the UUID, if null, use the UUID's own string form
     */
    private final String mHashedUUID;

    /**
     * The actual UUID Pointer
     */
    private final UUID mUUID;

    public static MosaicUUID fromString(String uuidStr) {
        UUID uuid;
        String hashedUUID = null;
        try {
            uuid = UUID.fromString(uuidStr);
        } catch(IllegalArgumentException e) {
            // Not in the dashed UUID format: keep the original string and insert the dashes to parse it
            hashedUUID = uuidStr;
            StringBuilder dashed = new StringBuilder();
            dashed.append(uuidStr);
            // Each index counts the dashes already inserted, so 32 hex digits such as
            // 0123456789abcdef0123456789abcdef become 01234567-89ab-cdef-0123-456789abcdef. Text
            // shorter than 23 characters throws from insert, and text that is still malformed
            // throws IllegalArgumentException from the second parse.
            dashed.insert(8, '-');
            dashed.insert(13, '-');
            dashed.insert(18, '-');
            dashed.insert(23, '-');
            uuid = UUID.fromString(dashed.toString());
        }

        return new MosaicUUID(uuid, hashedUUID);
    }

    private MosaicUUID(UUID uuid) {
        this(uuid, null);
    }

    private MosaicUUID(UUID uuid, String hashedUUID) {
        mHashedUUID = hashedUUID;
        mUUID = uuid;
    }

    public int clockSequence() {
        return mUUID.clockSequence();
    }

    @Override
    public int compareTo(MosaicUUID another) {
        // Compares the other value against this one, which reverses UUID's natural order, so a
        // sort puts the values in descending order.
        return another.mUUID.compareTo(mUUID);
    }

    @Override
    public boolean equals(Object o) {
        // The dashed and undashed forms of one value are equal because the remembered text is
        // ignored; hashCode follows the same rule.
        return o instanceof MosaicUUID ? ((MosaicUUID)o).mUUID.equals(mUUID) : false;
    }

    public long getMostSignificantBits() {
        return mUUID.getMostSignificantBits();
    }

    public long getLeastSignificantBits() {
        return mUUID.getLeastSignificantBits();
    }

    @Override
    public String toString() {
        return mHashedUUID != null ? mHashedUUID : mUUID.toString();
    }

    public UUID getUUID() {
        return mUUID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mUUID.getMostSignificantBits());
        dest.writeLong(mUUID.getLeastSignificantBits());
        dest.writeString(mHashedUUID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        return mUUID.hashCode();
    }

    public static MosaicUUID randomUUID() {
        return new MosaicUUID(UUID.randomUUID());
    }
}

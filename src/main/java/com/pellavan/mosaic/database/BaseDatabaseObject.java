/*
 * Holds the local id, creation date and last-modified date shared by stored objects; id and
 * creation date are fixed at construction, and only the last-modified date can change. The static
 * parcelDate and readDate encode a Date as epoch milliseconds with 0 standing for null, for use in
 * subclasses' parcel code.
 */
package com.pellavan.mosaic.database;

import android.os.Parcel;

import java.util.Date;

public class BaseDatabaseObject
        implements DatabaseObject {

    private final long mId;
    private final Date mTimeCreated;
    private Date mLastModified;

    /**
     * NO_ID and null dates mark an object that has not been stored yet.
     */
    public BaseDatabaseObject() {
        this(NO_ID, null, null);
    }

    public BaseDatabaseObject(long id, Date timeCreate, Date lastModified) {
        mId = id;
        mTimeCreated = timeCreate;
        mLastModified = lastModified;
    }

    @Override
    public final long getId() {
        return mId;
    }

    @Override
    public final Date getLastModified() {
        return mLastModified;
    }

    @Override
    public final Date getTimeCreated() {
        return mTimeCreated;
    }

    /**
     * Because 0 stands for null, a Date at exactly the epoch reads back as null.
     */
    public static void parcelDate(Parcel parcel, Date date) {
        parcel.writeLong(date == null ? 0 : date.getTime());
    }

    public static Date readDate(Parcel parcel) {
        long epochMillis = parcel.readLong();
        if (epochMillis != 0) {
            return new Date(epochMillis);
        }
        return null;
    }

    public void setLastModified(Date lastModified) {
        this.mLastModified = lastModified;
    }
}

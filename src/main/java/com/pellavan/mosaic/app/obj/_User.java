/*
 * Abstract base for the user record: timestamps, email, access token, customer id and numeric id.
 * Its parcel format is extended by subclasses, which write after super.writeToParcel and read
 * after readFromParcel.
 */
package com.pellavan.mosaic.app.obj;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

abstract class _User implements Parcelable {
  protected Date mUpdatedAt;
  protected Date mCreatedAt;
  protected String mEmail;
  protected String mAccessToken;
  protected String mCustomerId;
  protected long mId;

  protected _User(Date updatedAt, Date createdAt, String email, String accessToken,
              String customerId, long id) {
    this();
    mUpdatedAt = updatedAt;
    mCreatedAt = createdAt;
    mEmail = email;
    mAccessToken = accessToken;
    mCustomerId = customerId;
    mId = id;
  }

  protected _User() {

  }

  public Date getUpdatedAt() {
    return mUpdatedAt;
  }

  public Date getCreatedAt() {
    return mCreatedAt;
  }

  public String getEmail() {
    return mEmail;
  }

  public String getAccessToken() {
    return mAccessToken;
  }

  public String getCustomerId() {
    return mCustomerId;
  }

  public long getId() {
    return mId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Integer.MIN_VALUE marks a missing date
    out.writeLong(mUpdatedAt == null ? Integer.MIN_VALUE : mUpdatedAt.getTime());
    out.writeLong(mCreatedAt == null ? Integer.MIN_VALUE : mCreatedAt.getTime());
    out.writeString(mEmail);
    out.writeString(mAccessToken);
    out.writeString(mCustomerId);
    out.writeLong(mId);
  }


  /**
   * A date read as the marker is skipped rather than set. The field keeps whatever it held before,
   * which is null on an object from the no-argument constructor.
   */
  public void readFromParcel(Parcel in) {
    long date = in.readLong();

    if (date != Integer.MIN_VALUE) {
      mUpdatedAt = new Date(date);
    }

    date = in.readLong();

    if (date != Integer.MIN_VALUE) {
      mCreatedAt = new Date(date);
    }

    // The remaining fields follow writeToParcel's order exactly: email, access token, customer id,
    // then id.
    mEmail = in.readString();
    mAccessToken = in.readString();
    mCustomerId = in.readString();
    mId = in.readLong();
  }
}

/*
 * Extends the parcelable _User with three extra fields, mBranchId, mBranchShortUrl and
 * mBranchIdSet, written after the base fields. writeToParcel calls the base writer first and
 * CREATOR calls readFromParcel first, so both sides keep the same order.
 */
package com.pellavan.mosaic.app.obj;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class User extends _User {
  protected String mBranchId;
  protected String mBranchShortUrl;
  protected boolean mBranchIdSet;

  public User() {
    super();
  }

  /**
   * The id comes third here but last among the base constructor's parameters, and this constructor
   * reorders it when calling super.
   */
  public User(Date updatedAt, Date createdAt, long id, String email, String accessToken,
              String customerId, String branchId, String branchShortUrl, boolean branchIdSet) {
    super(updatedAt, createdAt, email, accessToken, customerId, id);
    mBranchId = branchId;
    mBranchShortUrl = branchShortUrl;
    mBranchIdSet = branchIdSet;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeString(mBranchId);
    out.writeString(mBranchShortUrl);
    // The boolean is written as an int, 1 for true and 0 for false; the reader treats only 1 as
    // true.
    out.writeInt(mBranchIdSet ? 1 : 0);
  }

  public void setCustomerId(String value) {
    mCustomerId = value;
  }

  public void setEmail(String email) {
    mEmail = email;
  }

  public String getBranchId() {
    return mBranchId;
  }

  public void setBranchId(String branchId) {
    mBranchId = branchId;
  }

  public String getBranchShortUrl() {
    return mBranchShortUrl;
  }

  public void setBranchShortUrl(String branchShortUrl) {
    mBranchShortUrl = branchShortUrl;
  }

  public boolean isBranchIdSet() {
    return mBranchIdSet;
  }

  public void setBranchIdSet(boolean branchIdSet) {
    mBranchIdSet = branchIdSet;
  }

  public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
    @Override
    public User[] newArray(int size) {
      return new User[size];
    }

    @Override
    public User createFromParcel(Parcel in) {
      // The no-argument constructor leaves every field unset. readFromParcel then fills the base
      // fields before the three extra ones are read.
      final User object = new User();
      object.readFromParcel(in);
      object.mBranchId = in.readString();
      object.mBranchShortUrl = in.readString();
      object.mBranchIdSet = in.readInt() == 1;
      return object;
    }
  };
}

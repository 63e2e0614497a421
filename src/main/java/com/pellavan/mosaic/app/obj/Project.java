/*
 * Immutable description of a book project: its ids, page and pattern ordering, device and app
 * details, page color, timestamps and cover image URLs. The constructor sets every field once, and
 * getters expose them. The two UUID lists are stored as passed, so changes made to those lists
 * elsewhere show up here.
 */
package com.pellavan.mosaic.app.obj;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class Project implements Parcelable {
  private final String mOutput;
  private final long mId;
  private final String mUserId;
  private final String mOrder;
  private final String mDeviceVersion;
  private final String mDeviceType;
  private final String mAppVersion;
  private final PageColor mColor;
  private final String mPageOrder;
  private final Date mCreatedAtTime;
  private final Date mUpdatedAtTime;
  /**
   * final fixes only the list reference; the list contents can still change.
   */
  private final List<MosaicUUID> mBookPatternOrderUuids;
  private final List<MosaicUUID> mBookPageOrderUuids;
  private final String mCoverImageUrl;
  private final String mLargeCoverImageUrl;

  /**
   * Parameter order differs from field order, so callers must follow this signature. For example,
   * updatedAtTime is the third argument and createdAtTime the ninth.
   */
  public Project(long id, String order, Date updatedAtTime, List<MosaicUUID> bookPatternOrderUuids,
                 String deviceVersion, String deviceType, PageColor color, String pageOrder,
                 Date createdAtTime, String appVersion, List<MosaicUUID> bookPageOrderUuids,
                 String userId, String output, String coverImageUrl, String largeCoverImageUrl) {
    mId = id;
    mOrder = order;
    mUpdatedAtTime = updatedAtTime;
    mBookPatternOrderUuids = bookPatternOrderUuids;
    mDeviceVersion = deviceVersion;
    mDeviceType = deviceType;
    mColor = color;
    mPageOrder = pageOrder;
    mCreatedAtTime = createdAtTime;
    mAppVersion = appVersion;
    mBookPageOrderUuids = bookPageOrderUuids;
    mUserId = userId;
    mOutput = output;
    mCoverImageUrl = coverImageUrl;
    mLargeCoverImageUrl = largeCoverImageUrl;
  }

  public User getUser() {
    return null;
  }

  public long getId() {
    return mId;
  }

  public String getOrder() {
    return mOrder;
  }

  public Date getUpdatedAtTime() {
    return mUpdatedAtTime;
  }

  public List<MosaicUUID> getBookPatternOrderUuids() {
    return mBookPatternOrderUuids;
  }

  public String getDeviceVersion() {
    return mDeviceVersion;
  }

  public String getDeviceType() {
    return mDeviceType;
  }

  public PageColor getColor() {
    return mColor;
  }

  public String getPageOrder() {
    return mPageOrder;
  }

  public Date getCreatedAtTime() {
    return mCreatedAtTime;
  }

  public String getAppVersion() {
    return mAppVersion;
  }

  public List<MosaicUUID> getBookPageOrderUuids() {
    return mBookPageOrderUuids;
  }

  public String getUserId() {
    return mUserId;
  }

  public String getOutput() {
    return mOutput;
  }

  public String getCoverImageUrl() {
    return mCoverImageUrl;
  }

  public String getLargeCoverImageUrl() {
    return mLargeCoverImageUrl;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

  }
}

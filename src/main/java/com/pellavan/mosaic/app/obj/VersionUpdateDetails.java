/*
 * Holds what to show when an app update is required: a store link, title, message and button
 * label. Getters replace a null or empty value with a default: the Play Store app link, the
 * update_required string for title and message, or the platform OK label. The parcel carries the
 * raw values, so empty fields stay empty and are defaulted again after reading.
 */
package com.pellavan.mosaic.app.obj;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pellavan.mosaic.R;

public class VersionUpdateDetails implements Parcelable {
  public final static String GOOGLE_PLAY_APP_URL = "market://details?id=com.pellavan.mosaic";
  public final static String GOOGLE_PLAY_WEB_URL = "http://play.google.com/store/apps/details?id=com.pellavan.mosaic";

  private String url;
  private String title;
  private String message;
  private String buttonLabel;

  public VersionUpdateDetails(String url, String title, String message, String buttonLabel) {
    this.url = url;
    this.title = title;
    this.message = message;
    this.buttonLabel = buttonLabel;
  }

  public String getUrl() {
    // TextUtils.isEmpty covers both null and the empty string, so either one gives the market
    // link.
    return TextUtils.isEmpty(url) ? GOOGLE_PLAY_APP_URL : url;
  }

  public String getTitle(Context context) {
    // Falls back to the same update_required resource that getMessage uses.
    return TextUtils.isEmpty(title) ? context.getText(R.string.update_required).toString() : title;
  }

  public String getMessage(Context context) {
    return TextUtils.isEmpty(message) ? context.getText(R.string.update_required).toString() : message;
  }

  public String getButtonLabel(Context context) {
    return TextUtils.isEmpty(buttonLabel) ? context.getText(android.R.string.ok).toString() : buttonLabel;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(url);
    dest.writeString(title);
    dest.writeString(message);
    dest.writeString(buttonLabel);
  }

  public static final Parcelable.Creator<VersionUpdateDetails> CREATOR = new Parcelable.Creator<VersionUpdateDetails>() {
    @Override
    public VersionUpdateDetails createFromParcel(Parcel source) {
      return new VersionUpdateDetails(source);
    }

    @Override
    public VersionUpdateDetails[] newArray(int size) {
      return new VersionUpdateDetails[size];
    }
  };

  /**
   * Reads the four strings in the order writeToParcel wrote them; swapping any two reads would
   * swap those fields after a round trip.
   */
  private VersionUpdateDetails(Parcel source) {
    url = source.readString();
    title = source.readString();
    message = source.readString();
    buttonLabel = source.readString();
  }
}

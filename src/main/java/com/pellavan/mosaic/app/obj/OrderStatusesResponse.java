/*
 * Bundles order receipts, saved addresses and an email that travel together. It is parcelled as
 * two typed lists followed by the email string, and CREATOR reads them back in that same order.
 */
package com.pellavan.mosaic.app.obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.pellavan.mosaic.database.AddressRecord;

import java.util.ArrayList;
import java.util.List;

public class OrderStatusesResponse implements Parcelable {
  private List<OrderReceipt> receipts = new ArrayList<OrderReceipt>();
  private List<AddressRecord> addresses = new ArrayList<AddressRecord>();
  private String email;

  public OrderStatusesResponse() {
  }

  /**
   * The given lists are copied into this object's own lists, so later changes to the caller's
   * lists are not seen here.
   */
  public OrderStatusesResponse(List<OrderReceipt> receipts, List<AddressRecord> addresses, String email) {
    this();
    this.receipts.addAll(receipts);
    this.addresses.addAll(addresses);
    this.email = email;
  }

  /**
   * Returns the live list, not a copy; createFromParcel fills it in place through this getter.
   */
  public List<OrderReceipt> getReceipts() {
    return receipts;
  }

  public List<AddressRecord> getAddresses() {
    return addresses;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<OrderStatusesResponse> CREATOR = new Parcelable.Creator<OrderStatusesResponse>() {
    @Override
    public OrderStatusesResponse createFromParcel(Parcel in) {
      OrderStatusesResponse response = new OrderStatusesResponse();

      // readTypedList appends into the empty lists that the no-argument constructor created.
      in.readTypedList(response.getReceipts(), OrderReceipt.CREATOR);
      in.readTypedList(response.getAddresses(), AddressRecord.CREATOR);
      response.setEmail(in.readString());

      return response;
    }

    @Override
    public OrderStatusesResponse[] newArray(int size) {
      return new OrderStatusesResponse[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(receipts);
    dest.writeTypedList(addresses);
    dest.writeString(email);
  }
}

/*
 * Abstract base holding an order's pricing and shipping fields: shipping method, card token, tax
 * rate, quantity, the book, balance and shipping amounts, and four ids. It provides getters and a
 * parcel format. writeToParcel and readFromParcel handle the same eleven fields in the same order.
 * OrderReceipt places them right after its id, so a change here shifts every field it writes after
 * them.
 */
package com.pellavan.mosaic.app.obj;

import android.os.Parcel;
import android.os.Parcelable;

abstract class _OrderReceipt implements Parcelable {
  protected String mShippingMethod;
  protected String mCreditCardToken;
  protected double mTaxRate;
  protected int mQuantity;
  protected int mBookPrice;
  protected int mBalanceUsed;
  protected int mShippingPrice;
  protected long mOrderId;
  protected long mCustomerOrderId;
  protected long mAddressId;
  protected long mMosaicProjectId;

  /**
   * Parameter order differs from OrderReceipt's constructor, which lists orderId and
   * customerOrderId before the prices. OrderReceipt reorders them when calling super.
   */
  protected _OrderReceipt(String shippingMethod, String creditCardToken,
                          double taxRate, int quantity, int bookPrice, int balanceUsed,
                          int shippingPrice, long orderId, long customerOrderId,
                          long addressId, long mosaicProjectId) {
    this();
    mShippingMethod = shippingMethod;
    mCreditCardToken = creditCardToken;
    mTaxRate = taxRate;
    mQuantity = quantity;
    mBookPrice = bookPrice;
    mBalanceUsed = balanceUsed;
    mShippingPrice = shippingPrice;
    mOrderId = orderId;
    mCustomerOrderId = customerOrderId;
    mAddressId = addressId;
    mMosaicProjectId = mosaicProjectId;
  }

  /**
   * Leaves every field at its default so a subclass can fill them from a Parcel through
   * readFromParcel.
   */
  protected _OrderReceipt() {

  }

  public String getShippingMethod() {
    return mShippingMethod;
  }

  public String getCreditCardToken() {
    return mCreditCardToken;
  }

  public double getTaxRate() {
    return mTaxRate;
  }

  public int getQuantity() {
    return mQuantity;
  }

  public int getBookPrice() {
    return mBookPrice;
  }

  public int getBalanceUsed() {
    return mBalanceUsed;
  }

  public int getShippingPrice() {
    return mShippingPrice;
  }

  public long getOrderId() {
    return mOrderId;
  }

  public long getCustomerOrderId() {
    return mCustomerOrderId;
  }

  public long getAddressId() {
    return mAddressId;
  }

  public long getMosaicProjectId() {
    return mMosaicProjectId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(mShippingMethod);
    out.writeString(mCreditCardToken);
    // Each write type must match the read in readFromParcel, for example writeDouble with
    // readDouble; otherwise every later field is misread.
    out.writeDouble(mTaxRate);
    out.writeInt(mQuantity);
    out.writeInt(mBookPrice);
    out.writeInt(mBalanceUsed);
    out.writeInt(mShippingPrice);
    out.writeLong(mOrderId);
    out.writeLong(mCustomerOrderId);
    out.writeLong(mAddressId);
    out.writeLong(mMosaicProjectId);
  }


  /**
   * Public and not final, so a subclass rebuilding itself calls this at the point where its
   * writeToParcel called super.writeToParcel.
   */
  public void readFromParcel(Parcel in) {
    mShippingMethod = in.readString();
    mCreditCardToken = in.readString();
    mTaxRate = in.readDouble();
    mQuantity = in.readInt();
    mBookPrice = in.readInt();
    mBalanceUsed = in.readInt();
    mShippingPrice = in.readInt();
    mOrderId = in.readLong();
    mCustomerOrderId = in.readLong();
    mAddressId = in.readLong();
    mMosaicProjectId = in.readLong();
  }
}

/*
 * Holds one placed order's receipt and carries it between Android components as a Parcel. The
 * pricing and shipping fields live in _OrderReceipt; this class adds timestamps, a status, linked
 * address and card records, a payment method, a currency and a total. writeToParcel writes the id,
 * then the base fields through super.writeToParcel, then this class's fields, and CREATOR reads
 * them back in that same order. A field added on one side must be added at the same position on
 * the other. The public constructor does not set the address or the credit card; they are attached
 * afterwards through their setters.
 */
package com.pellavan.mosaic.app.obj;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.DatabaseObject;
import com.pellavan.mosaic.purchase.PaymentMethod;

import java.util.Currency;
import java.util.Date;

public class OrderReceipt extends _OrderReceipt implements DatabaseObject {
  private final long mId;
  private Date mOrderedAt;
  private Date mTimeLastModified;
  private Date mLastStatusAt;
  private Date mEstimatedDeliveryAt;
  private Status mStatus;
  private AddressRecord mAddress;
  private CreditCard mCreditCard;
  private PaymentMethod paymentMethod;
  private String sourceDescription;
  private Currency mCurrency;
  private int mTotalPrice;

  /**
   * Status is parcelled by ordinal, so reordering or inserting constants changes which status
   * existing parcelled data maps to. Each constant pairs a title string resource with a details
   * resource, where 0 means no details.
   */
  public static enum Status {
    CANCELLED(R.string.cancelled, R.string.order_has_been_cancelled),
    /**
     * PROBLEM has no details resource, so getDetails returns an empty string for it.
     */
    PROBLEM(R.string.problem_detected, 0),
    PRINTING(R.string.printing, R.string.mosaic_is_printing),
    /**
     * RECEIVED shows the same title and details as PRINTING.
     */
    RECEIVED(R.string.printing, R.string.mosaic_is_printing),
    SHIPPING(R.string.shipping, R.string.mosaic_is_in_flight),
    DELIVERING(R.string.delivering, R.string.mosaic_is_out_for_delivery),
    DELIVERED(R.string.delivered, R.string.mosaic_is_delivered);

    public final int title;
    public final int details;

    Status(int title, int details) {
      this.title = title;
      this.details = details;
    }

    /**
     * Resource id 0 is treated as absent and yields an empty string instead of a resource lookup.
     */
    private CharSequence getText(Context context, int value) {
      return value == 0 ? "" : context.getText(value);
    }

    public CharSequence getTitle(Context context) {
      return getText(context, title);
    }

    public CharSequence getDetails(Context context) {
      return getText(context, details);
    }
  }



  /**
   * The ids, prices and shipping values are passed up to the base class in its own parameter
   * order. paymentMethodCode is resolved through PaymentMethod.fromCode, so callers pass the
   * stored code rather than the object.
   */
  public OrderReceipt(long id,
                      Date timeOrderedAt, Date timeLastModified,
                      Date timeLastStatusAt, Date timeEstimatedDeliveryAt,
                      Status status,
                      long orderId, long customerOrderId,
                      String shippingMethod,
                      String creditCardToken,
                      double taxRate, int quantity, int bookPrice, int balanceUsed,
                      int shippingPrice,
                      long addressId,
                      long mosaicProjectId,
                      String paymentMethodCode,
                      String sourceDescription,
                      Currency currency,
                      int totalPrice) {
    super(shippingMethod, creditCardToken, taxRate, quantity, bookPrice, balanceUsed,
        shippingPrice, orderId, customerOrderId, addressId, mosaicProjectId);
    mOrderedAt = timeOrderedAt;
    mTimeLastModified = timeLastModified;
    mLastStatusAt = timeLastStatusAt;
    mEstimatedDeliveryAt = timeEstimatedDeliveryAt;
    mStatus = status;
    mId = id;
    this.paymentMethod = PaymentMethod.fromCode(paymentMethodCode);
    this.sourceDescription = sourceDescription;
    mCurrency = currency;
    mTotalPrice = totalPrice;
  }

  /**
   * Used only by CREATOR: it sets the final id and leaves every other field for createFromParcel
   * to fill.
   */
  private OrderReceipt(long id) {
    mId = id;
  }
  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeLong(mId);

    super.writeToParcel(out, flags);

    // Each date slot is written whether or not a date is set, so the positions of all later fields
    // stay fixed.
    out.writeLong(mOrderedAt == null ? 0 : mOrderedAt.getTime());
    out.writeLong(mTimeLastModified == null ? 0 : mTimeLastModified.getTime());
    out.writeLong(mLastStatusAt == null ? 0 : mLastStatusAt.getTime());
    out.writeLong(mEstimatedDeliveryAt == null ? 0 : mEstimatedDeliveryAt.getTime());
    // -1 stands for no status, and createFromParcel indexes values() only for ordinals of 0 or
    // more.
    out.writeInt(mStatus == null ? -1 : mStatus.ordinal());

    // Address and card are written as nested parcelables, which records their class so CREATOR can
    // rebuild them.
    out.writeParcelable(mAddress, flags);
    out.writeParcelable(mCreditCard, flags);
    out.writeString(paymentMethod.getCode());
    out.writeString(sourceDescription);
    // Currency is Serializable, so it goes through Java serialization rather than a dedicated
    // parcel field.
    out.writeSerializable(mCurrency);
    out.writeInt(mTotalPrice);
  }

  public Date getLastStatusAt() {
    return mLastStatusAt;
  }

  public Date getEstimatedDeliveryAt() {
    return mEstimatedDeliveryAt;
  }

  public Date getOrderedAt() {
    return mOrderedAt;
  }

  public Status getStatus() {
    return mStatus;
  }

  public void setStatus(Status status) {
    mStatus = status;
  }

  @Override
  public long getId() {
    return mId;
  }

  @Override
  public Date getLastModified() {
    return mTimeLastModified;
  }

  /**
   * The creation time reported through DatabaseObject is the order time.
   */
  @Override
  public Date getTimeCreated() {
    return mOrderedAt;
  }

  public AddressRecord getAddress() {
    return mAddress;
  }

  public void setAddress(AddressRecord address) {
    mAddress = address;
  }

  public CreditCard getCreditCard() {
    return mCreditCard;
  }

  public void setCreditCard(CreditCard creditCard) {
    mCreditCard = creditCard;
  }

  public PaymentMethod getPaymentMethod() {
    return paymentMethod;
  }

  public void setPaymentMethod(PaymentMethod paymentMethod) {
    this.paymentMethod = paymentMethod;
  }

  public String getSourceDescription() {
    return sourceDescription;
  }

  public void setSourceDescription(String description) {
    sourceDescription = description;
  }

  public Currency getCurrency() {
    return mCurrency;
  }

  public void setCurrency(Currency currency) {
    mCurrency = currency;
  }

  public int getTotalPrice() {
    return mTotalPrice;
  }

  public void setTotalPrice(int totalPrice) {
    mTotalPrice = totalPrice;
  }

  public static final Parcelable.Creator<OrderReceipt> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<OrderReceipt>() {

    @Override
    public OrderReceipt createFromParcel(Parcel in, final ClassLoader loader) {

      // Reading must follow writeToParcel exactly: the id first, then the base fields through
      // readFromParcel, then this class's fields.
      OrderReceipt object = new OrderReceipt(in.readLong());

      object.readFromParcel(in);

      object.mOrderedAt = readDate(in);
      object.mTimeLastModified = readDate(in);
      object.mLastStatusAt = readDate(in);
      object.mEstimatedDeliveryAt = readDate(in);

      int ordinal = in.readInt();
      if (ordinal >= 0) {
        // For example, a written 4 maps to SHIPPING, the fifth constant. A written -1 leaves
        // mStatus null.
        object.mStatus = OrderReceipt.Status.values()[ordinal];
      }

      // When the framework passes no class loader, the expected class's own loader is used so the
      // nested parcelable can be resolved.
      object.mAddress = in.readParcelable(loader != null ? loader : AddressRecord.class.getClassLoader());
      object.mCreditCard = in.readParcelable(loader != null ? loader : CreditCard.class.getClassLoader());
      object.setPaymentMethod(PaymentMethod.fromCode(in.readString()));
      object.setSourceDescription(in.readString());
      object.mCurrency  = (Currency) in.readSerializable();
      object.mTotalPrice = in.readInt();

      return object;
    }

    @Override
    public OrderReceipt[] newArray(int size) {
      return new OrderReceipt[size];
    }

    // writeToParcel writes a null date as 0, which is read back as null.
    private Date readDate(Parcel in) {
      long time = in.readLong();
      return time == 0 ? null : new Date(time);
    }
  });
}

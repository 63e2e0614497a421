/*
 * Computes and shows an order's price breakdown in cents: books times quantity, shipping, tax, any
 * stored balance credit and the total. Coupon prices are then laid over that breakdown. Prices
 * arrive through setPrices or the individual setters. Once every value is present and quantity is
 * positive, update does the arithmetic and caches each computed amount. loadCoupon sends a coupon
 * price request with this fragment as observer, and onComplete compares the coupon amounts with
 * the cached ones, so update must run first; results are reported through the CouponListener. All
 * amounts are formatted with the currency's default number of fraction digits.
 */
package com.pellavan.mosaic.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.location.Address;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.reqs.GetCouponPriceRequest;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;
import com.pellavan.mosaic.app.reqs.PurchaseMosaicRequest;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class SummaryFragment extends Fragment implements MosaicBaseRequest.SuccessObserver<GetCouponPriceRequest.CouponPrice>,
        MosaicBaseRequest.FailureObserver<GetCouponPriceRequest.CouponPrice>{
    
    /**
     * Told when the coupon request succeeds, whether or not it returned a coupon, or when it
     * fails.
     */
    public interface CouponListener {
        public void onCouponLoaded();
        public void onCouponLoadFail();
    }
    
    private TextView mPriceJustForBook;
    private TextView mPriceJustForBookCoupon;
    private TextView mBookCount;
    private TextView mShippingValue;
    private TextView mShippingCouponValue;
    private TextView mCouponMessage;
    private LinearLayout mCouponMessageContainer;
    private TextView mTotal;
    private TextView mTotalCoupon;
    private ViewGroup mTaxInfo;
    private TextView mTaxLabel;
    private TextView mTaxValue;
    private TextView mTaxValueCoupon;
    private ViewGroup mBalanceInfo;
    private TextView mBalanceLabel;
    private TextView mBalanceValue;
    private int mQuantity;
    /**
     * Stored credit in cents, applied against the total. update waits until it is set.
     */
    private Long mBalance;
    private Integer mBookPrice;
    private Double mShippingPrice;
    /**
     * Tax rate, shown as a percent and multiplied by the pre-tax total.
     */
    private Double mTax;
    private Double mAdditionalShipping;
    /**
     * Optional known total; when it is set, update derives tax from it instead of from the rate.
     * setPrices clears it.
     */
    private Integer mTotalPrice;
    private Currency mCurrency;
    private String mCouponCode;
    /**
     * This field and the three below hold shipping, tax, total and book subtotal in cents as last
     * computed by update. applyCoupoun compares the coupon amounts against them.
     */
    private Long mShippingCalculation;
    private Long mTaxCalculation;
    private CouponListener mCouponListener;
    private int mTotalPriceInCents;
    private int mBookPriceCalculation;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_summary, container, false);
        mPriceJustForBook = (TextView) v.findViewById(R.id.price_for_quantity);
        mPriceJustForBookCoupon = (TextView) v.findViewById(R.id.price_for_quantity_coupon);
        mBookCount = (TextView) v.findViewById(R.id.line_item_quantity);
        mShippingValue = (TextView) v.findViewById(R.id.price_of_shipping);
        mShippingCouponValue = (TextView) v.findViewById(R.id.price_of_shipping_coupon);
        mCouponMessage = (TextView) v.findViewById(R.id.coupon_message);
        mCouponMessageContainer = (LinearLayout) v.findViewById(R.id.coupon_message_container);
        mTotal = (TextView) v.findViewById(R.id.price_of_total);
        mTotalCoupon = (TextView) v.findViewById(R.id.price_of_total_coupon);
        mTaxInfo = (ViewGroup) v.findViewById(R.id.tax_info);
        mTaxLabel = (TextView) v.findViewById(R.id.line_item_tax);
        mTaxValue = (TextView) v.findViewById(R.id.price_of_tax);
        mTaxValueCoupon = (TextView) v.findViewById(R.id.price_of_tax_coupon);
        mBalanceInfo = (ViewGroup) v.findViewById(R.id.balance_info);
        mBalanceLabel = (TextView) v.findViewById(R.id.line_item_balance);
        mBalanceValue = (TextView) v.findViewById(R.id.price_applied_to_balance);
        return v;
    }

    @Override
    public void onFailure(MosaicBaseRequest<GetCouponPriceRequest.CouponPrice> originatingRequest, Throwable throwable) {
        // mCouponListener is set by loadCoupon, the method that sends this request, so it is
        // present here.
        mCouponListener.onCouponLoadFail();
    }

    @Override
    public void onComplete(GetCouponPriceRequest.CouponPrice value) {
        if (value != null) {
            applyCoupoun(value);
        } else {
            // With no coupon the message row is hidden and the plain totals stay as update left
            // them.
            mCouponMessageContainer.setVisibility(View.GONE);
        }
        mCouponListener.onCouponLoaded();
    }

    public void setPrices(Address address, PriceInfo info) {
        // The address's locale picks the regional prices, while the currency comes from the app
        // locale.
        mCurrency = MosaicLocale.getCurrency();
        Locale l = PurchaseUtils.localeOfAddress(address);
        // The book price is truncated to whole cents.
        mBookPrice = info.getIntlBookPrice().getIntlDefaultingFor(l).intValue();
        mTax = info.getIntlTax().getIntlDefaultingFor(l);
        mShippingPrice = info.getIntlShippingPrice().getIntlDefaultingFor(l);
        mAdditionalShipping = info.getIntlAdditionalShipping().getIntlDefaultingFor(l);
        mBalance = info.getBalance();
        // Clearing the override lets update compute tax from the rate for these new prices.
        mTotalPrice = null; // clear.
        update();
    }
    
    private void applyCoupoun(GetCouponPriceRequest.CouponPrice coupon) {
        Activity activity = getActivity();
        // The request completes asynchronously, so the fragment may have been detached by now; in
        // that case nothing is shown.
        if (isAdded() && activity != null) {
            String message = coupon.getMessage();
            StringBuilder couponText = new StringBuilder(3);
            couponText.append(getString(R.string.coupon_applied));
            couponText.append(" ");
            couponText.append(message);
            mCouponMessage.setText(couponText.toString());
            mCouponMessageContainer.setVisibility(View.VISIBLE);
            // apply coupon.
            NumberFormat f = NumberFormat.getCurrencyInstance(MosaicLocale.getLocale());
            f.setCurrency(mCurrency);
            f.setMinimumFractionDigits(mCurrency.getDefaultFractionDigits());
            f.setMaximumFractionDigits(mCurrency.getDefaultFractionDigits());
            int cbp = coupon.getBookPrice();
            // Each coupon amount is shown only where it differs from update's figure. The old book
            // and shipping amounts are struck through, while the old tax is hidden.
            if (cbp != mBookPriceCalculation) {
                mPriceJustForBook.setPaintFlags(mPriceJustForBook.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mPriceJustForBookCoupon.setText(MosaicLocale.currencyFormat(mCurrency, f.format(MosaicLocale
                        .centsToDollars(mCurrency, cbp))));
                mPriceJustForBookCoupon.setVisibility(View.VISIBLE);
            }
            int csp = coupon.getShippingPrice();
            if (csp != mShippingCalculation) {
                mShippingValue.setPaintFlags(mShippingValue.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mShippingCouponValue.setText(MosaicLocale.currencyFormat(mCurrency, f.format(MosaicLocale
                        .centsToDollars(mCurrency, csp))));
                mShippingCouponValue.setVisibility(View.VISIBLE);
            }
            int ctax = coupon.getSalesTaxAmount();
            if(ctax != mTaxCalculation) {
                mTaxValue.setVisibility(View.GONE);
                mTaxValueCoupon.setText(MosaicLocale.currencyFormat(mCurrency, f.format(MosaicLocale
                        .centsToDollars(mCurrency, ctax))));
                mTaxValueCoupon.setVisibility(View.VISIBLE);
            }
            int ctotal = coupon.getTotalPrice();
            if (ctotal != mTotalPriceInCents) {
                // Have to do some arithmetic
               mTotal.setVisibility(View.GONE);
               mTotalCoupon.setVisibility(View.VISIBLE);
               // With credit, the coupon total shown is what remains after the balance. A coupon
               // total of 2500 with balance 1000 shows 1500. With balance 3000 it shows 0, lowers
               // mBalance to 500 and reports 2500 as applied.
               if (mBalance > 0) {
                   // Resets the hidden original total to the pre-coupon figure, with no balance
                   // deducted.
                   mTotal.setText(MosaicLocale.currencyFormat(mCurrency, f.format(MosaicLocale
                           .centsToDollars(mCurrency, mTotalPriceInCents))));
                   int c;
                   if (mBalance < ctotal) {
                       c = (int)(ctotal - mBalance);
                   } else {
                       c = (int)(ctotal - mBalance);
                       if (c < 0) {
                           c = 0;
                       }
                       mBalance -= ctotal;
                       mBalanceValue.setText(getString(R.string.balance_applied, MosaicLocale.currencyFormat(
                               mCurrency, f.format(MosaicLocale.centsToDollars(mCurrency, ctotal)))));
                       mBalanceInfo.setVisibility(View.VISIBLE);
                   }
                   mTotalCoupon.setText(MosaicLocale.currencyFormat(mCurrency,
                           f.format(MosaicLocale.centsToDollars(mCurrency, c))));
                   // Keeps the coupon total before credit, which matches what update stores.
                   mTotalPriceInCents = ctotal;
               } else {
                   mTotalCoupon.setText(MosaicLocale.currencyFormat(mCurrency,
                           f.format(MosaicLocale.centsToDollars(mCurrency, ctotal))));
                   mTotalPriceInCents = ctotal;
               }

            }
        }
    }
    
    public void setQuantity(int quantity) {
        // Setting the quantity triggers a full recalculation, unlike the single-price setters.
        mQuantity = quantity;
        update();
    }
    
    public long getBalance() {
        return mBalance;
    }
    
    /**
     * Does not refresh the display; update must run to apply it.
     */
    public void setBalance(long balance) {
        mBalance = balance;
    }
    
    public void update() {
        // Returns without touching the views until every price and the balance are set and at
        // least one item is ordered.
        if (mBookPrice == null || mTax == null || mShippingPrice == null || mAdditionalShipping == null || mBalance == null
                || mQuantity <= 0) {
            return; // not ready yet.
        }
        
        // Book price 1500 with quantity 3 gives 4500.
        final int priceOfQuantity = mBookPrice * mQuantity;
        mBookPriceCalculation = priceOfQuantity;
        mBookCount.setText(getResources().getQuantityString(R.plurals.x_mosaics_times, mQuantity, mQuantity));
        NumberFormat f = NumberFormat.getCurrencyInstance(MosaicLocale.getLocale());
        f.setCurrency(mCurrency);
        f.setMinimumFractionDigits(mCurrency.getDefaultFractionDigits());
        f.setMaximumFractionDigits(mCurrency.getDefaultFractionDigits());            
        mPriceJustForBook.setText(MosaicLocale.currencyFormat(mCurrency, f.format(MosaicLocale
                .centsToDollars(mCurrency, priceOfQuantity))));
        long total = priceOfQuantity;
        // Starts as the rate truncated to a whole number and is replaced below when a positive
        // rate applies.
        mTaxCalculation = mTax.longValue();

        // Shipping is the base price plus the additional price for each item after the first, and
        // the compound += truncates the sum to a long. With base 500, additional 200 and 3 items:
        // 500 + 400 = 900.
        long price = Math.round(mShippingPrice); // base shipping price.
        price += ((mQuantity - 1) * mAdditionalShipping); // additional shipping costs.
        // Zero or negative shipping shows the free label and caches 0.
        if (price > 0) {
            mShippingValue.setText(MosaicLocale.currencyFormat(mCurrency, f.format(MosaicLocale.centsToDollars(mCurrency,
                    price))));
            mShippingCalculation = price;
        } else {
            mShippingValue.setText(R.string.free);
            mShippingCalculation = 0l;
        }

        total += price;

        int visibility = View.GONE;
        if (mTax > 0.0d) {
            NumberFormat percentF = NumberFormat.getPercentInstance(MosaicLocale.getLocale());
            percentF.setRoundingMode(RoundingMode.HALF_UP);
            percentF.setMinimumFractionDigits(2);
            percentF.setMaximumFractionDigits(3);

            mTaxLabel.setText(getString(R.string.tax_at_x, percentF.format(mTax)));
            // Tax is charged on books plus shipping: 5400 at a rate of 0.08 gives 432, making
            // 5832.
            price = Math.round(total * mTax);
            if (mTotalPrice != null) { // a known total price overrides the computed tax.
                if(mTotalPrice == 0) { // tax on the books only, without shipping.
                    price = Math.round(priceOfQuantity * mTax);
                } else {
                    // Tax becomes whatever makes the total equal the known total, so a known 6000
                    // against 5400 gives 600.
                    price = mTotalPrice - total;
                }
            } 
            mTaxCalculation = price;
            mTaxValue.setText(f.format(MosaicLocale.centsToDollars(price)));
            total += price;
            visibility = View.VISIBLE;
        }
        mTaxInfo.setVisibility(visibility);
        
        visibility = View.GONE;
        long balanceApplied = 0;
        // Credit covers at most the whole total. Balance 1000 against 5832 applies 1000 and shows
        // 4832 due, while 7000 applies 5832 and shows 0.
        if (mBalance > 0) {
            mBalanceLabel.setText(getString(R.string.balance_credit, MosaicLocale.currencyFormat(mCurrency,
                    f.format(MosaicLocale.centsToDollars(mCurrency, mBalance)))));
            if (mBalance >= total) {
                balanceApplied = total;
            } else {
                balanceApplied = mBalance;
            }
            mBalanceValue.setText(getString(R.string.balance_applied,
                    MosaicLocale.currencyFormat(mCurrency, f.format(MosaicLocale.centsToDollars(mCurrency, balanceApplied)))));
            visibility = View.VISIBLE;
        }
        mBalanceInfo.setVisibility(visibility);

        mTotal.setText(MosaicLocale.currencyFormat(mCurrency,
                f.format(MosaicLocale.centsToDollars(mCurrency, total - balanceApplied))));
        // The cached total leaves out the applied balance, so it is 5832 here even though 4832 is
        // shown.
        mTotalPriceInCents = (int)total;
    }
    
    // Reads the saved coupon code and requests its price for the order.
    public void loadCoupon(PurchaseMosaicRequest.Order order, CouponListener listener) {
        Context context = getActivity();
        mCouponListener = listener;
        // Without an attached activity no request is sent, and the stored listener is never
        // called.
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // The code may be null when none was saved, and it is sent with the request all the
            // same.
            mCouponCode = sp.getString("currCouponCode", null);
            // The request uses the application context, which outlives this fragment, and reports
            // both success and failure back to this fragment.
            new GetCouponPriceRequest(mCouponCode, order).send(context.getApplicationContext()).notifyWhenComplete(this)
                    .notifyWhenFails(this);
        }
    }
    
    public String getCouponCode() {
        return mCouponCode;
    }
    
    /**
     * Total in cents before balance credit, taken from update or from a differing coupon total; 0
     * before either has run.
     */
    public int getTotalPriceInCents() {
        return mTotalPriceInCents;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    /**
     * These setters only store values; update or setQuantity must run to recompute the display.
     */
    public void setBookPrice(Integer bookPrice) {
        this.mBookPrice = bookPrice;
    }

    public void setShippingPrice(Double shippingPrice) {
        this.mShippingPrice = shippingPrice;
    }

    public void setTax(Double tax) {
        this.mTax = tax;
    }

    public void setAdditionalShipping(Double additionalShipping) {
        this.mAdditionalShipping = additionalShipping;
    }

    /**
     * Sets the known-total override that update uses in place of the rate-based tax; a value of 0
     * limits tax to the books alone.
     */
    public void setTotalPrice(int totalPrice) {
        this.mTotalPrice = totalPrice;
    }
}

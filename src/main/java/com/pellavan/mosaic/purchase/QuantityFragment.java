/*
 * Holds the chosen print quantity, shows it with its total price, and lets the user change it
 * through a number picker in a popup. The quantity lives in mValue and starts at 1. It is saved to
 * and restored from the instance state. onResume loads the current price info, binds the labels
 * and takes the shipping locale from the last address for the payment method. A tap opens the
 * popup. Each picker change updates the labels at once. Dismissing the popup copies the picker
 * value back and notifies the listeners registered through mSupport.
 */
package com.pellavan.mosaic.purchase;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.view.NumberPicker;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A NumberPicker fragment that allows the user to choose the number of mosaics to print. The total
 * price is shown as well.
 */
public class QuantityFragment extends Fragment implements Changable,
        PopupWindow.OnDismissListener, NumberPicker.OnValueChangeListener,
        View.OnClickListener, Bundler {
    /**
     * Notified only from onDismiss. setQuantity and picker changes alone do not reach these
     * listeners.
     */
    private final ValueChangedSupport mSupport = new ValueChangedSupport();
    /**
     * Non-null only while a popup exists. dismissWindows clears it.
     */
    private PopupWindow mWindow;
    private int mValue;
    private PriceInfo mPriceInfo;
    /**
     * Key into the application's last-address map. It must be set before onResume so the right
     * address supplies the shipping locale.
     */
    private PaymentMethod paymentMethod;
    private SimpleInputListener simpleInputListener;
    /**
     * Kept after the popup closes. onDismiss reads it, and setQuantity pushes new values into it.
     */
    private NumberPicker mPicker;
    /**
     * Drives the per-book price. It starts as the app locale and is replaced by setAddress or
     * setShippingLocale.
     */
    private Locale mShippingLocale;

    private TextView mTouchTarget;
    private TextView quantityLabel;
    private TextView priceLabel;

    /**
     * Returns true only if a popup was open. If the dismiss listener is still attached, dismissing
     * here runs onDismiss and reports the picker value as a change.
     */
    public boolean dismissWindows() {
        boolean changes = false;
        if (null != mWindow) {
            mWindow.dismiss();
            mWindow = null;
            changes = true;
        }
        return changes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            mValue = savedInstanceState.getInt("quantity", 1);
        } else {
            // The default of 1 also applies when a saved bundle lacks "quantity".
            mValue = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources.Theme theme = inflater.getContext().getTheme();
        TypedArray a = theme.obtainStyledAttributes(null, R.styleable.QuantitySelector, R.attr.quantitySelectorStyle, 0);
        // Both this lookup and the Google Wallet one read the same attribute. A theme that sets
        // quantityLayout therefore gives both payment methods that layout, and only the fallback
        // differs.
        int layoutId = a.getResourceId(R.styleable.QuantitySelector_quantityLayout, R.layout.fragment_quantity);
        if (getActivity() instanceof PurchaseMosaicWithSavedInformation) {
            PaymentMethod paymentMethod = ((PurchaseMosaicWithSavedInformation) getActivity()).getPaymentMethod();
            if (paymentMethod == PaymentMethod.GoogleWallet) {
                layoutId = a.getResourceId(R.styleable.QuantitySelector_quantityLayout, R.layout.fragment_quantity_right);
            }
        }
        a.recycle();
        View v = inflater.inflate(layoutId, container, false);

        mShippingLocale = MosaicLocale.getLocale();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so a price change made while paused is shown.
        mPriceInfo = MosaicApplication.get(getActivity()).getCurrentPriceInfo();

        mTouchTarget = (TextView) getView().findViewById(R.id.quantity_field);
        mTouchTarget.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Medium.ttf"));
        quantityLabel = (TextView) getView().findViewById(R.id.quantity_label);
        priceLabel = (TextView) getView().findViewById(R.id.price_label);
        // The whole view, the label and the field all open the popup through onClick.
        getView().setOnClickListener(this);
        quantityLabel.setOnClickListener(this);
        mTouchTarget.setOnClickListener(this);

        // With no saved address for this payment method, the locale from onCreateView or
        // setShippingLocale stays in use.
        AddressRecord lastAddress = MosaicApplication.get(getActivity()).getLastAddresses().get(paymentMethod);
        if (lastAddress != null) {
            setAddress(lastAddress.getAddress());
        }
        setLabelBasedOnSelection();
    }

    @Override
    public void registerValueChangeListener(ValueChangedListener l) {
        mSupport.register(l);
    }

    @Override
    public void onClick(View v) {
        attachPopup();
    }

    public void setShippingLocale(Locale locale) {
        mShippingLocale = locale;
    }

    /**
     * quantityLabel must already be bound by onResume. price_label may be absent from the inflated
     * layout, in which case findViewById returned null and the price is skipped.
     */
    public void setLabelBasedOnSelection() {
        quantityLabel.setText(getQuantityString(getQuantity()));
        if (null != priceLabel) {
            priceLabel.setText(getPriceString(getQuantity()));
        }
    }

    public void setQuantity(int value) {
        mValue = value;
        if (null != mPicker) {
            mPicker.setValue(mValue);
        }
        setLabelBasedOnSelection();
    }

    public int getQuantity() {
        return mValue;
    }

    /**
     * For example, a per-book value of 2500 for the shipping locale and a quantity of 3 give 7500.
     * With no price info the result is 0.
     */
    public int getPriceInCents(int quantity) {
        // Always utilize the default pricing
        return mPriceInfo == null ? 0 : mPriceInfo.getIntlBookPrice().getIntlDefaultingFor(mShippingLocale).intValue() * quantity;
    }

    public void setPriceInfo(PriceInfo priceInfo) {
        mPriceInfo = priceInfo;
        setLabelBasedOnSelection();
    }

    /**
     * Fraction digits are fixed at zero, so the amount shows as whole currency units. Spaces
     * become non-breaking so the price does not wrap inside itself.
     */
    public String getPriceString(int quantity) {
        int centsPrice = getPriceInCents(quantity);
        NumberFormat toDollar = NumberFormat.getCurrencyInstance(MosaicLocale.getLocale());
        toDollar.setCurrency(MosaicLocale.getCurrency());
        toDollar.setMinimumFractionDigits(0);
        toDollar.setMaximumFractionDigits(0);
        return MosaicLocale.currencyFormat(toDollar.format(MosaicLocale.centsToDollars(centsPrice))).replace(" ", "\u00A0");
    }

    /**
     * Returns null when not attached, and setText then shows an empty label.
     */
    public CharSequence getQuantityString(int quantity) {
        if (!isAdded()) {
            // Not attached to an activity, so resources are unavailable
            return null;
        }
        String string = getResources().getQuantityString(R.plurals.x_mosaics_times, quantity, quantity);
        // The plural string carries HTML. Each superscript part is also shrunk to 60% size over
        // the same range with the same flags.
        Spannable spanned = SpannableString.valueOf(Html.fromHtml(string));
        SuperscriptSpan spans[] = spanned.getSpans(0, spanned.length(), SuperscriptSpan.class);
        for (SuperscriptSpan s : spans) {
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
            int start = spanned.getSpanStart(s);
            int end = spanned.getSpanEnd(s);
            int flags = spanned.getSpanFlags(s);
            spanned.setSpan(sizeSpan, start, end, flags);
        }
        return spanned;
    }

    public void setAddress(Address address) {
        mShippingLocale = PurchaseUtils.localeOfAddress(address);
        setLabelBasedOnSelection();
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("quantity", mValue);
    }
    /**
     * The listener is told first, then a fresh picker limited to 1 to 40 without wrapping is built
     * around the current quantity.
     */
    public void attachPopup() {
        if (simpleInputListener != null) {
            simpleInputListener.onReceiveInput(this);
        }

        Context context = getActivity();
        mPicker = new NumberPicker(context);
        mPicker.setGravity(Gravity.CENTER);
        mPicker.setMaxValue(40);
        mPicker.setMinValue(1);
        mPicker.setValue(getQuantity());

        mPicker.setWrapSelectorWheel(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mPicker.setLayoutParams(layoutParams);

        mPicker.setOnValueChangedListener(this);

        // Touches outside close the window, which calls onDismiss.
        mWindow = new PopupWindow(mPicker,context.getResources().getDimensionPixelSize(R.dimen.quantity_selector_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.quantity_selector));
        mWindow.setOnDismissListener(this);
        mWindow.setOutsideTouchable(true);
        mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        popup();
    }

    public void popup() {
        if (null != mWindow) {
            // Anchored below the quantity field, shifted right by its width and down by half its
            // height.
            mWindow.showAsDropDown(mTouchTarget, mTouchTarget.getWidth(), mTouchTarget.getHeight() / 2);
            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "Quantity selector tapped", "user",
                    MosaicApplication.get(getActivity()).getUserNewReturning());
        }
    }


    @Override
    public void onPause() {
        if (null != mWindow) {
            // Disable the callback so dismissing here doesn't report a change
            mWindow.setOnDismissListener(null);
            dismissWindows();
        }
        super.onPause();
    }

    @Override
    public void onDismiss() {
        if (null != mPicker) {
            // mValue is usually already current from onValueChange. The listeners are told here,
            // once per popup, using this fragment's id.
            mValue = mPicker.getValue();
            setLabelBasedOnSelection();
            mSupport.onChanged(getId());
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Labels update on every step of the picker, and each step is tracked.
        setQuantity(newVal);
        MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "Quantity changed", "quantity", String.valueOf(newVal), "user",
                MosaicApplication.get(getActivity()).getUserNewReturning());
    }

    public void setSimpleInputListener(SimpleInputListener simpleInputListener) {
        this.simpleInputListener = simpleInputListener;
    }

    @Override
    public Bundle getValue() {
        Bundle bundle = new Bundle();
        bundle.putInt("quantity", getQuantity());
        // The section ordinal lets the receiver tell which order-details section this bundle came
        // from.
        bundle.putInt("com.pellavan.mosaic.Section", OrderDetailsFragment.Section.Quantity.ordinal());
        return bundle;
    }

}

/*
 * Inflates the first checkout step, whose child forms come from fragment tags in its layout, and
 * wires them up in onViewCreated. Address changes go to this fragment's country callback, which
 * reprices the quantity form. Input on either form is forwarded to the host activity by form id,
 * once the step is resumed. The wallet button's visibility is checked again on every resume, and
 * its clicks go to a listener that the host sets. The coupon line is filled only when the host
 * calls setCouponMessage.
 */
package com.pellavan.mosaic.purchase;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicApplication;

import java.util.Locale;

/**
 * Step one of PurchaseMosaic: quantity, shipping address and email, plus the stored coupon's
 * message and the Google Wallet button. The chosen shipping country prices the quantity, and
 * every input in the address or the quantity is reported to the activity as a value change of
 * that form.
 */
public class FragmentBundleOne extends Fragment implements CountrySelectionChangedListener {

    /**
     * Set by the host. Until it is set, wallet clicks are ignored.
     */
    private GoogleWalletPaymentListener mGoogleWalletPaymentListener;
    private TextView mCouponMessage;
    private View mWalletButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bundle_one, container, false);
        mCouponMessage = (TextView) view.findViewById(R.id.coupon_text);
        mWalletButton = view.findViewById(R.id.wallet_button);
        mWalletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before the listener is set does nothing, so the tracking event is logged
                // only for clicks that reach a listener.
                if (mGoogleWalletPaymentListener != null) {
                    MosaicApplication.get(v.getContext()).getTracker().track(v.getContext(), "Wallet tapped");
                    mGoogleWalletPaymentListener.onPayWithGoogleWallet();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The forms are <fragment> tags of this layout, so they exist once it is inflated.
        final ShippingAddressFormFragment shippingAddress = getShippingAddress();
        shippingAddress.setCountrySelectionChangedListener(this);
        // Reports the child's own id, which is the id of its fragment tag, so the host can tell
        // the address form from the quantity form.
        shippingAddress.setSimpleInputListener(new SimpleInputListener() {
            @Override
            public void onReceiveInput(Object input) {
                onInputChanged(shippingAddress.getId());
            }
        });
        final QuantityFragment quantity = getQuantity();
        quantity.setSimpleInputListener(new SimpleInputListener() {
            @Override
            public void onReceiveInput(Object input) {
                onInputChanged(quantity.getId());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a change in wallet availability made while the step was
        // paused shows when it returns.
        mWalletButton.setVisibility(MosaicApplication.get(getActivity()).isGoogleWalletAvailable()
                ? View.VISIBLE : View.GONE);
    }

    /**
     * The host is told which form changed, for example so that the quantity's price follows the
     * address. Input before this step is resumed (fields filled while the forms are set up) is
     * not reported.
     */
    private void onInputChanged(int id) {
        // The instanceof test also covers a null activity after detach, because null is never an
        // instance of anything.
        if (isResumed() && getActivity() instanceof Changable.ValueChangedListener) {
            ((Changable.ValueChangedListener) getActivity()).valueChanged(id);
        }
    }

    @Override
    public void onCountrySelectionChange(Locale selectedLocale) {
        QuantityFragment quantity = getQuantity();
        // The locale is stored even when the quantity form is not resumed, so its label is right
        // once it resumes.
        quantity.setShippingLocale(selectedLocale);
        // The price label is bound when the quantity resumes, and it is written then anyway.
        if (quantity.isResumed()) {
            quantity.setLabelBasedOnSelection();
        }
    }

    public QuantityFragment getQuantity() {
        return (QuantityFragment) getChildFragmentManager().findFragmentById(R.id.quantity);
    }

    public ShippingAddressFormFragment getShippingAddress() {
        return (ShippingAddressFormFragment) getChildFragmentManager().findFragmentById(R.id.shipping_address);
    }

    public EmailFormFragment getEmail() {
        return (EmailFormFragment) getChildFragmentManager().findFragmentById(R.id.email_entry);
    }

    /**
     * Shows the message of the coupon stored from a coupon link, or hides the line when there is
     * none.
     */
    public void setCouponMessage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String code = prefs.getString("currCouponCode", null);
        String message = prefs.getString("currCouponMsg", null);
        // Both keys must be present; a code without a message, or a message without a code, hides
        // the line. mCouponMessage is only set in onCreateView, so this must be called after the
        // view exists.
        if (code != null && message != null) {
            mCouponMessage.setText(getString(R.string.your_coupon) + " " + message);
            mCouponMessage.setVisibility(View.VISIBLE);
        } else {
            mCouponMessage.setVisibility(View.GONE);
        }
    }

    public void setGoogleWalletPaymentListener(GoogleWalletPaymentListener listener) {
        mGoogleWalletPaymentListener = listener;
    }
}

/*
 * Holds an order's quantity, shipping address, delivery estimate, payment source, email and card
 * fields, and renders them as text lines of an order summary. Callers fill the state through
 * setters, and onStart pushes it into the views, so values set before the fragment starts appear
 * then; later setter calls change only the fields until the next onStart, though
 * updateDeliveryEstimateFromAddress can be called again to refresh the delivery line.
 * getSectionDescription builds the text for each section. Raw card strings are wrapped in
 * EncryptedString with the environment taken from MosaicApplication through the current activity.
 */
package com.pellavan.mosaic.purchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.obj.LocaleMap;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.CreditCard;

import java.util.Date;
import java.util.Locale;

public class OrderDetailsFragment extends Fragment {

    /**
     * Defaults to one; it also selects the plural form and the count shown in the Quantity
     * section.
     */
    private int quantity = 1;
    private TextView quantityTextView;

    /**
     * Controls the whole quantity row in onStart, not just its text.
     */
    private boolean quantityVisible = true;

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    private TextView addressTextView;
    /**
     * Per-locale delivery dates; when set, they take precedence over estimatedDeliveryDate in
     * updateDeliveryEstimateFromAddress.
     */
    private LocaleMap<Date> allEstimatedDeliveryDates;
    private Date estimatedDeliveryDate;
    private TextView deliveryTextView;

    private CreditCard storedCreditCard;
    private PaymentMethod paymentMethod;
    private ImageView walletBadgeView;
    private TextView paymentTextView;

    private EncryptedString creditCardNumber;
    private EncryptedString creditCardExpirationDate;
    private EncryptedString creditCardCVV;

    private AddressRecord address;
    private TextView emailTextView;
    private String email;
    private boolean walletBadgeVisible;

    public LocaleMap<Date> getAllEstimatedDeliveryDates() {
        return allEstimatedDeliveryDates;
    }

    public void setAllEstimatedDeliveryDates(LocaleMap<Date> allEstimatedDeliveryDates) {
        this.allEstimatedDeliveryDates = allEstimatedDeliveryDates;
    }

    public Date getEstimatedDeliveryDate() {
        return estimatedDeliveryDate;
    }

    public void setEstimatedDeliveryDate(Date estimatedDeliveryDate) {
        this.estimatedDeliveryDate = estimatedDeliveryDate;
    }

    public CreditCard getStoredCreditCard() {
        return storedCreditCard;
    }

    public void setStoredCreditCard(CreditCard storedCreditCard) {
        this.storedCreditCard = storedCreditCard;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public AddressRecord getAddress() {
        return address;
    }

    public void setAddress(AddressRecord address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isWalletBadgeVisible() {
        return walletBadgeVisible;
    }

    public void setWalletBadgeVisible(boolean visible) {
        this.walletBadgeVisible = visible;
    }

    public boolean isQuantityVisible() {
        return quantityVisible;
    }

    public void setQuantityVisible(boolean quantityVisible) {
        this.quantityVisible = quantityVisible;
    }

    public String getFundingSourceDescription() {
        return fundingSourceDescription;
    }

    public void setFundingSourceDescription(String fundingSourceDescription) {
        this.fundingSourceDescription = fundingSourceDescription;
    }

    /**
     * Fallback payment text, used when a Google Wallet card has no payment descriptions or when no
     * card is stored.
     */
    private String fundingSourceDescription;

    public enum Section {
        Quantity, Address, Payment, Email,
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        // Views are cached because onStart and updateDeliveryEstimateFromAddress write into them,
        // so both must run only after this method.
        quantityTextView = (TextView) view.findViewById(R.id.order_details_quantity_text);
        addressTextView = (TextView) view.findViewById(R.id.order_details_address_text);
        deliveryTextView = (TextView) view.findViewById(R.id.order_details_delivery_text);
        walletBadgeView = (ImageView) view.findViewById(R.id.order_details_wallet_badge);
        paymentTextView = (TextView) view.findViewById(R.id.order_details_payment_text);
        emailTextView = (TextView) view.findViewById(R.id.order_details_email_text);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        quantityTextView.setText(getSectionDescription(Section.Quantity));
        addressTextView.setText(getSectionDescription(Section.Address));
        // GONE rather than INVISIBLE, so the hidden badge takes no layout space.
        walletBadgeView.setVisibility(walletBadgeVisible ? View.VISIBLE : View.GONE);
        paymentTextView.setText(getSectionDescription(Section.Payment));
        emailTextView.setText(getSectionDescription(Section.Email));
        updateDeliveryEstimateFromAddress();
        // Looks the container up through the activity rather than this fragment's view, so it must
        // be in the activity's hierarchy by the time onStart runs.
        getActivity().findViewById(R.id.order_details_quantity_container).setVisibility(quantityVisible ? View.VISIBLE : View.GONE);
    }

    public void updateDeliveryEstimateFromAddress() {
        // Without an address nothing changes, and the delivery line keeps whatever text it had.
        if (address != null) {
            if (allEstimatedDeliveryDates != null) {
                Locale addressLocale = address.getAddress().getLocale();
                // Chooses the date for the address's locale; this branch passes false as the last
                // formatting argument, while the single-date branch below passes true.
                Date estimatedDeliveryDate = allEstimatedDeliveryDates.getIntlDefaultingFor(addressLocale);
                String deliveryString = StringUtils.formatShippingDate(getActivity(), estimatedDeliveryDate, false);
                deliveryTextView.setText(deliveryString);
            } else if (estimatedDeliveryDate != null) {
                String deliveryString = StringUtils.formatShippingDate(getActivity(), estimatedDeliveryDate, true);
                deliveryTextView.setText(deliveryString);
            }
        }
    }

    public String getSectionDescription(final Section section) {
        switch (section) {
            case Quantity:
                // quantity both picks the plural form and fills the format, so a quantity of 1 and
                // a quantity of 3 use different plural strings showing those numbers.
                return getResources().getQuantityString(R.plurals.x_mosaics_times, quantity, quantity);
            case Address:
                // Empty rather than null, so setText clears the view when no address is set.
                return address == null ? "" : address.getFormattedAddress();
            case Payment:
                // A stored card that is not Google Wallet shows its type name, then on a second
                // line the saved-card text filled with its last four digits.
                if (storedCreditCard != null && !storedCreditCard.isGoogleWallet()) {
                    final String typeName = storedCreditCard.getType().getName(getActivity());
                    return typeName + "\n" + getString(R.string.saved_card_format, storedCreditCard.getLastFour());
                } else if (storedCreditCard != null || fundingSourceDescription != null) {
                    if (storedCreditCard != null && storedCreditCard.getGooglePaymentDescriptions() != null) {
                        return TextUtils.join("\n", storedCreditCard.getGooglePaymentDescriptions());
                    } else {
                        return fundingSourceDescription;
                    }
                }
                // No stored card and no funding description gives null.
                return null;
            case Email:
                // Null and empty email both become an empty string.
                return TextUtils.isEmpty(email) ? "" : email;
            default:
                return null;
        }
    }

    public void setCreditCardNumber(String creditCardNumber) {
        // Null or empty input is ignored, leaving any earlier value in place.
        if (!TextUtils.isEmpty(creditCardNumber)) {
            // Strips every non-digit before wrapping, so "4111 1111-1111 1111" is stored as
            // "4111111111111111".
            this.creditCardNumber = new EncryptedString(creditCardNumber.replaceAll("\\D", ""), MosaicApplication.get(getActivity()).getEnvironment());
        }
    }

    /**
     * Stores an already wrapped value as is, with no digit stripping; null clears it.
     */
    public void setEncryptedCreditCardNumber(EncryptedString creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public EncryptedString getCreditCardNumber() {
        return creditCardNumber;
    }

    public void setCreditCardExpirationDate(String creditCardExpirationDate) {
        if (!TextUtils.isEmpty(creditCardExpirationDate)) {
            // Unlike the card number, the expiration date is wrapped exactly as typed.
            this.creditCardExpirationDate = new EncryptedString(creditCardExpirationDate, MosaicApplication.get(getActivity()).getEnvironment());
        }
    }

    public void setEncryptedCreditCardExpirationDate(EncryptedString creditCardExpirationDate) {
        this.creditCardExpirationDate = creditCardExpirationDate;
    }

    public EncryptedString getCreditCardExpirationDate() {
        return creditCardExpirationDate;
    }

    public void setCreditCardCVV(String creditCardCVV) {
        if (!TextUtils.isEmpty(creditCardCVV)) {
            // The CVV is also wrapped unchanged; empty input keeps the previous value.
            this.creditCardCVV = new EncryptedString(creditCardCVV, MosaicApplication.get(getActivity()).getEnvironment());
        }
    }

    public void setEncryptedCreditCardCVV(EncryptedString creditCardCVV) {
        this.creditCardCVV = creditCardCVV;
    }

    public EncryptedString getCreditCardCVV() {
        return creditCardCVV;
    }
}

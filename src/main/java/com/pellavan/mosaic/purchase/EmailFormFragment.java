/*
 * Shows a single email field and serves as Validator and Bundler for the order form.
 * getValidationEvents reports one event when the trimmed text is not an address. getValue packs
 * the trimmed text together with the Email section index. Both read the view made in onCreateView,
 * so they work only after that view exists.
 */
package com.pellavan.mosaic.purchase;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.view.EditTextWithLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * Form for entering the customer's email address.
 */
public class EmailFormFragment extends Fragment implements Validator, Bundler {

    private EditTextWithLabel mEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_form, container, false);
        mEmail = (EditTextWithLabel) view.findViewById(R.id.email);
        // Sets the keyboard and input mode for addresses; the text itself is not restricted.
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return view;
    }

    /**
     * The entered address without surrounding spaces.
     */
    public String getEmailAddress() {
        return String.valueOf(mEmail.getText()).trim();
    }

    @Override
    public List<ValidationEvent> getValidationEvents() {
        List<ValidationEvent> events = new ArrayList<ValidationEvent>();
        // An empty field also fails the pattern, so it produces the same event.
        if (!Patterns.EMAIL_ADDRESS.matcher(getEmailAddress()).matches()) {
            events.add(new ValidationEvent(getText(R.string.invalid_email_address),
                    getText(R.string.please_enter_a_valid_email_address)));
        }
        return events;
    }

    @Override
    public Bundle getValue() {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("email", getEmailAddress());
        // Tells the receiver this result belongs to the Email section.
        bundle.putInt(EditWithFormFragment.EXTRA_SECTION, OrderDetailsFragment.Section.Email.ordinal());
        return bundle;
    }
}

package com.pellavan.mosaic.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.reqs.Environment;

import java.util.Collections;
import java.util.List;

/**
 * Returns the entered information through an Intent.
 * Upon saving, the contents of the form are extracted via an implementation
 * of Bundler#getValue
 */

public class EditWithFormFragment extends MosaicActivity
	implements View.OnClickListener {
	
	
	/**
	 * Holds the Bundle returned by the form's Bundler.getValue.
	 */
	public static final String EXTRA_RESULT = "RESULT";
	
	/**
	 * Extra for enum-ed Section for Payment based dataTypes
	 */
	public static final String EXTRA_SECTION = "com.pellavan.mosaic.Section";
	
	public static final String EXTRA_PAYMENT_METHOD = "com.pellavan.mosaic.PaymentMethod";
	
	private PaymentMethod paymentMethod;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		// The payment method is passed only to the shipping address form.
		if (intent.hasExtra(EXTRA_PAYMENT_METHOD)) {
			paymentMethod = PaymentMethod.fromCode(intent.getStringExtra(EXTRA_PAYMENT_METHOD));
		}
		
		// Null when the intent's MIME type matches no DataType: there is no form to show.
		final DataType type = DataType.of(intent.getType());
		if (type == null) {
			finish();
			return;
		}
		
		FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
		Fragment.SavedState previousState = null;
		{
			// Remove existing data for when this data is being edited. A form restored with the
			// activity hands what the user entered on to the new form.
			Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("Tag!");
			if (previousFragment != null) {
				previousState = getSupportFragmentManager().saveFragmentInstanceState(previousFragment);
				txn.remove(previousFragment);
			}
		}
		
		// The content view must be set before findViewById can find the button.
		setContentView(R.layout.activity_edit_something);
		findViewById(R.id.button).setOnClickListener(this);
		
		// Block screenshots while a card number is entered in production
		if (MosaicApplication.get(this).getEnvironment() == Environment.PRODUCTION && type == DataType.CreditCard &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// FLAG_SECURE blocks screenshots and non-secure displays. It is applied only to the
			// credit card form in production.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		Fragment fragment;
		
		switch (type) {
		case Quantity:
			fragment = Fragment.instantiate(this, QuantityFragment.class.getName());
			setTitle(R.string.change_quantity);
			break;
		case CreditCard:
			fragment = Fragment.instantiate(this, CreditCardFormFragment.class.getName());
			setTitle(R.string.add_new_credit_card);
			break;
		case ShippingAddress:
			final ShippingAddressFormFragment shippingFragment = (ShippingAddressFormFragment)  Fragment.instantiate(this, ShippingAddressFormFragment.class.getName());
			shippingFragment.setPaymentMethod(paymentMethod);
			fragment = shippingFragment;
			setTitle(R.string.add_new_shipping_information);
			break;
		case Email:
			fragment = Fragment.instantiate(this, EmailFormFragment.class.getName());
			setTitle(R.string.add_new_email);
			break;
		default:
			fragment = null;
			finish();
			break;
		}
		
		{
			fragment.setInitialSavedState(previousState);
			txn.add(R.id.fragment_content, fragment, "Tag!");
		}
		txn.commit();
		
	}

	@Override
	public void onClick(View v) {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		// A form that is not a Validator is treated as having no errors.
		List<Validator.ValidationEvent> errors = Collections.emptyList();
		
		if (fragment instanceof Validator) {
			final Validator validator = (Validator) fragment;
			errors = validator.getValidationEvents();
		}
		if (!errors.isEmpty())
		{
			// Only the first error is shown, even when several fields are invalid.
			showValidationError(errors.get(0));	
		} else {
			submitData();
		}
		
	}

	private void submitData() {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_content);
		
		// Bundle the contents of the form
		Bundle valueBundle = null;
		if (fragment instanceof Bundler) {
			final Bundler values = (Bundler) fragment;
			valueBundle = values.getValue();
		}
		
		// Create a result Intent and set the result code
		final Intent result = getIntent();
		// valueBundle stays null when the form is not a Bundler.
		result.putExtra(EXTRA_RESULT, valueBundle);
		
		setResult(Activity.RESULT_OK, result);
		finish();
	}
	
	private void showValidationError(Validator.ValidationEvent pendingValidationError) {
		
		// Show the validation error in a dialog
		final FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
		
		// We don't want multiple of the same dialog
		Fragment existingDialog = getSupportFragmentManager().findFragmentByTag("validationerror");
		if (existingDialog != null) {
			txn.remove(existingDialog);
		}

		showDialogWith(txn, pendingValidationError.mDataMissing, pendingValidationError.mDescription,
                getText(android.R.string.yes), "validationerror");
	}
	
	public enum DataType {
		
		Quantity("application/quantity"),
    	CreditCard("application/credit_card"),
    	ShippingAddress("application/shipping_address"),
    	Email("application/email");
		
		final String mimeType;
		DataType(final String mimeType) {
			this.mimeType = mimeType;
		}
		
		public static DataType of(final String mime) {
			for (final DataType data : values()) {
				// TextUtils.equals accepts null, so an intent without a type just falls through to
				// null.
				if (TextUtils.equals(data.mimeType, mime)) {
					return data;
				}
			}
			return null;
		}
	}
	 
	
	
}

/*
 * Builds the payment card form, checks the card number, expiry date and CVV, and packs them into a
 * Bundle for the hosting activity. onCreateView wires up the three EditText fields, the label
 * fonts and the border lines. onViewCreated attaches the number formatter, whose card-type
 * callback updates the card image. Validation and bundling read the field text at call time,
 * removing separators through getCleanedCreditCardNumber, so both need the view to exist. The
 * static Bundle getters read back the keys that getValue writes.
 */
package com.pellavan.mosaic.purchase;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.drawable.BorderLineDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Form for entering the credit card number, expiration date and CVV.
 */
public class CreditCardFormFragment extends Fragment implements Validator, Bundler, CreditCardNumberFormatter.CardTypeListener {
	
	/**
	 * Holds the number as typed, including the separators the formatter inserts, so every reader
	 * cleans it first.
	 */
	private EditText mCreditCardNumber;
	
	private EditText mDate;
	private EditText mCvv;
	
	private ImageView mCardType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_credit_card_form, container, false);
		
		mCreditCardNumber = (EditText) view.findViewById(R.id.card_number_field);
        
        
		mDate = (EditText) view.findViewById(R.id.expiration_date_field);
		mCvv = (EditText) view.findViewById(R.id.cvv_field);
		
		mCardType = (ImageView) view.findViewById(R.id.card_type);
		// Shows the unknown-card image until the formatter reports a type after the first input.
		mCardType.setImageLevel(CardType.UNKNOWN.ordinal());
		
		// Move to the CVV field once a complete "MM/YY" date has been typed
		mDate.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Only key releases are checked, so each keystroke tests the text once; returning
				// false leaves the key to normal handling.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (mDate.getText() != null && mDate.getText().toString().matches("\\d{2}/\\d{2}")) {
						mCvv.requestFocus();
					}
				}
				
				return false;
			}
		});

	    // Each field gets its own watcher, so each of the three events is tracked at most once per
	    // view.
	    mCreditCardNumber.addTextChangedListener(new EventTextWatcher("Card Number Entered"));
	    mDate.addTextChangedListener(new EventTextWatcher("Expiration date entered"));
	    mCvv.addTextChangedListener(new EventTextWatcher("CVV entered"));

		// Change label fonts
		TextView cardNumberLabel = (TextView) view.findViewById(R.id.card_number_label);
		cardNumberLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"Roboto-Medium.ttf"));
		
		TextView expirationDateLabel = (TextView) view.findViewById(R.id.expiration_date_label);
		expirationDateLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"Roboto-Medium.ttf"));
		
		TextView cvvLabel = (TextView) view.findViewById(R.id.cvv_label);
		if (cvvLabel != null) {
			cvvLabel.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"Roboto-Medium.ttf"));
		}
		
		// Hook the border lines up to the fields' focus changes
        BorderLineDrawable.onClickFocus(mCreditCardNumber, cardNumberLabel, view.findViewById(R.id.card_number_line));
        BorderLineDrawable.onFocusUpdate(view.findViewById(R.id.borderline1), mCreditCardNumber);

        BorderLineDrawable.onClickFocus(mDate, expirationDateLabel);
        BorderLineDrawable.onFocusUpdate(view.findViewById(R.id.borderline2), mDate, mCvv);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Attaching also installs the formatter as the key listener, which limits input to digits
		// and spaces; card type changes come back to this fragment through onNewCardType.
		final CreditCardNumberFormatter formatter = new CreditCardNumberFormatter(this);
		formatter.attachTo(mCreditCardNumber);
		mDate.addTextChangedListener(new ExpirationDateFormatter());
	}
	
	static boolean isValidCVV(CharSequence cvv, CardType cardType) {
		// American Express CVVs need four digits and every other type needs three; an empty CVV
		// passes isDigitsOnly but fails the length test.
		int length = cardType != CardType.AMERICAN_EXPRESS ? 3 : 4;
		return TextUtils.isDigitsOnly(cvv) && cvv.length() == length;
	}
	
	static boolean isValidExpirationDate(CharSequence expiration) {
		
		String inputDate = String.valueOf(expiration);
		// Needs a slash with something after it; the text before the first slash is the month and
		// the rest is the year.
		boolean valid = inputDate.contains("/") && !inputDate.endsWith("/");
		
		if (valid) {
			// indexOf finds the first slash, so "1/2/3" puts "2/3" in the year, which then fails
			// the digit check.
			final String strMonth = inputDate.substring(0, inputDate.indexOf("/"));
			final String strYear = inputDate.substring(inputDate.indexOf("/") + 1);
			
			// Both parts must be non-empty and all digits, so "1/" or "ab/26" fail here before any
			// parsing.
			valid &= TextUtils.isDigitsOnly(strMonth) && !TextUtils.isEmpty(strMonth) && TextUtils.isDigitsOnly(strYear) && !TextUtils.isEmpty(strYear);
			
			if (valid) {
				final Calendar currentTime = Calendar.getInstance(MosaicLocale.getLocale());
				final Calendar inputTime = Calendar.getInstance(MosaicLocale.getLocale());

				int month = Integer.valueOf(strMonth);
				valid &= month <= 12 && month > 0;
				inputTime.set(Calendar.MONTH, month);
				
				int year = Integer.valueOf(strYear);
				// For example, "08/27" gives year 27, and 27 + 100 + 1900 = 2027; a year of "00"
				// skips the +100 and gives 1900.
				if (year > 0) {
					year += 100; // Two-digit years are taken as years after 2000
				}
				year += 1900;
				
				inputTime.set(Calendar.YEAR, year);
				
				// The date passes only if that moment lies after now; the month range check above
				// is combined with &=, so an out-of-range month still fails.
				valid &= currentTime.getTime().before(inputTime.getTime());
			}
		}
		return valid;
	}
	
	/**
	 * Runs the Luhn test. Starting from the rightmost digit, every second digit is doubled and, if
	 * it is above 9, replaced by the sum of its digits; then all digits are added. For 79927398713
	 * the sum is 70, and 70 % 10 == 0 passes.
	 */
	static boolean isLuhnChecksumApply(CharSequence cardNumber) {
		
		boolean valid = !TextUtils.isEmpty(cardNumber) && TextUtils.isDigitsOnly(cardNumber);
		if (!valid) { // Test to see if it's a formatted CC number.. if it's not, just return false
			cardNumber = String.valueOf(cardNumber).replaceAll(String.format("\\w|%s", Pattern.quote("-")), "");
			valid = !TextUtils.isEmpty(cardNumber) && TextUtils.isDigitsOnly(cardNumber);
		}
		
		if (valid) {
			char[] c = String.valueOf(cardNumber).toCharArray();
			byte[] digits = new byte[cardNumber.length()];
		
			// Starts false for the rightmost digit, so the check digit is never doubled; it flips
			// after each digit.
			boolean until = false;
			for (int i = c.length - 1; i >= 0; i--) {
				digits[i] = Byte.valueOf(String.valueOf(c[i]));
				
				if (until) {
					digits[i] *= 2;
					
					if (digits[i] > 9) {
						// Sum its digits
						digits[i] = (byte)((digits[i] % 10) + ((digits[i] / 10) % 10)); 
					}
				}
				
				if (until) {
					until = false;
				} else {
					until = true;
				}
			}
			
			int sum = 0;
			for (byte digit : digits) {
				sum += digit;
			}
			
			final boolean lastSumCheck = (sum % 10) == 0;
			// Recomputes the check digit from the other digits: for 79927398713, (70 - 3) * 9 =
			// 603, and 603 % 10 = 3 matches the last digit.
			final boolean checksumNumberCheck = (((sum - digits[digits.length - 1]) * 9) % 10) == digits[digits.length - 1];
			valid = lastSumCheck && checksumNumberCheck;
		}
		
		return valid;
	}

    @Override
    public List<ValidationEvent> getValidationEvents() {
        final List<ValidationEvent> events = new ArrayList<ValidationEvent>();

        // Errors are added in order: card number, then date, then CVV. The activity shows only the
        // first one, and each failure also sends a tracking event.
        if (TextUtils.isEmpty(mCreditCardNumber.getText()) || !isLuhnChecksumApply(getCleanedCreditCardNumber())) {
            events.add(new ValidationEvent(getText(R.string.invalid_credit_card_number), getText(R.string.please_enter_a_valid_credit_card)));
            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "Card Number validation error");
        }

        if (TextUtils.isEmpty(mDate.getText()) || !isValidExpirationDate(mDate.getText())) {
            events.add(new ValidationEvent(getText(R.string.invalid_expiration_date), getText(R.string.please_enter_a_valid_expiration_date)));
            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "Expiration date validation error");
        }

        // The CVV length depends on the type detected from the current card number, so changing
        // the number can change whether the same CVV passes.
        if (TextUtils.isEmpty(mCvv.getText()) || !isValidCVV(mCvv.getText(), getCardType())) {
            events.add(new ValidationEvent(getText(R.string.invalid_cvv), getText(R.string.please_enter_a_valid_cvv)));
            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "CVV validation error");
        }
        
        return events;
    }
    
    public EncryptedString getCreditCardNumber() {
    	// Uses the cleaned number, so the separators added while typing are left out.
    	CharSequence cardNumber = getCleanedCreditCardNumber();
    	return new EncryptedString(String.valueOf(cardNumber), MosaicApplication.get(getActivity()).getEnvironment());
    }
    
    /** Returns only the normalized, valid characters of the credit card **/
    private CharSequence getCleanedCreditCardNumber() {
    	CharSequence cardNumber = mCreditCardNumber.getText();
        if (!TextUtils.isEmpty(cardNumber)) {
        	// \W removes every non-word character, including the regular and no-break spaces the
        	// formatter inserts: "4111 1111" becomes "41111111".
        	cardNumber = String.valueOf(cardNumber).replaceAll("\\W", "");
        }
        
        return cardNumber;
    }
    
    public EncryptedString getCvv() {
    	return new EncryptedString(String.valueOf(mCvv.getText()), MosaicApplication.get(getActivity()).getEnvironment());
    }
    
    public EncryptedString getExpirationDate() {
    	return new EncryptedString(String.valueOf(mDate.getText()), MosaicApplication.get(getActivity()).getEnvironment());
    }
    
    public CardType getCardType() {
    	CharSequence cardNumber = getCleanedCreditCardNumber();
    	return CardType.getCardType(cardNumber);
    }
    
    public String getLastFourDigits() {
    	String last = null;
    	final CharSequence cardNumber = getCleanedCreditCardNumber();

        // Stays null unless the cleaned number passes the Luhn test and is longer than four
        // digits.
        if (!TextUtils.isEmpty(cardNumber) && isLuhnChecksumApply(cardNumber) && cardNumber.length() > 4) {
            last = String.valueOf(cardNumber.subSequence(cardNumber.length() - 4, cardNumber.length()));
        }

        return last;
    }

	@Override
	public Bundle getValue() {
		
		CreditCard card = new CreditCard();
		// The plain CreditCard holds only the last four digits and the type; the full number,
		// expiry and CVV go in as EncryptedString values.
		card.setLastFour(getLastFourDigits());
		card.setType(getCardType());
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("card", card);
		bundle.putParcelable("ccnumber", getCreditCardNumber());
		bundle.putParcelable("expiration", getExpirationDate());
		bundle.putParcelable("cvv", getCvv());
		
		// Marks the bundle as belonging to the payment section for the receiver.
		bundle.putInt(EditWithFormFragment.EXTRA_SECTION, OrderDetailsFragment.Section.Payment.ordinal());
		
		return bundle;
	}
	
	/**
	 * These keys must match the ones written in getValue.
	 */
	public static CreditCard getCreditCard(Bundle bundle) {
		return bundle.getParcelable("card");
	}
	public static EncryptedString getCreditCardNumber(Bundle bundle) {
		return bundle.getParcelable("ccnumber");
	}
	public static EncryptedString getExpirationDate(Bundle bundle) {
		return bundle.getParcelable("expiration");
	}

	public static EncryptedString getCvv(Bundle bundle) {
		return bundle.getParcelable("cvv");
	}

	@Override
	public void onNewCardType(CardType cardType) {
		// The type's ordinal is used as the image level, the same scheme as the UNKNOWN level set
		// in onCreateView.
		mCardType.setImageLevel(cardType.ordinal());
	}
	
	public void requestFocus() {
	    // The field is null until onCreateView runs, so an early call does nothing.
	    if (mCreditCardNumber != null) {
            mCreditCardNumber.requestFocus();
        }
	}
	
	/**
	 * Sends a tracking event upon the user's first input in a particular field.
	 */
    private class EventTextWatcher implements TextWatcher {
        
        /** Only track once */
        private boolean eventTracked;
        
        private String event;
        
        /**
         * @param event Event name to track.
         */
        public EventTextWatcher(final String event) {
            this.event = event;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on the first change that leaves non-empty text; the flag then stops any
            // further tracking by this watcher.
            if (!eventTracked && !TextUtils.isEmpty(event) && !TextUtils.isEmpty(s)) {
                MosaicApplication.get(getActivity()).getTracker().track(getActivity(), event, "user", MosaicApplication.get(getActivity()).getUserNewReturning());
                eventTracked = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}

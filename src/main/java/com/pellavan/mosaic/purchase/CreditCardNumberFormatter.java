/*
 * Formats a card number field while the user types, separating digit groups with no-break spaces,
 * and reports the detected card type to a listener. attachTo registers the same object as text
 * watcher and key listener. beforeTextChanged records the old length, onTextChanged reports the
 * type, and afterTextChanged rewrites the spacing, using the old length to tell deleting from
 * typing.
 */
package com.pellavan.mosaic.purchase;

import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.widget.EditText;

import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.MosaicLog;

import java.util.Arrays;
import java.util.List;

/**
 * Groups the digits of a credit card number with spaces while typing
 * and reports the detected card type.
 */
public class CreditCardNumberFormatter extends NumberKeyListener
    implements TextWatcher{
	
	private final CardTypeListener mListener;
	
	private int mOldLength;
	
	public CreditCardNumberFormatter(CardTypeListener listener) {
		mListener = listener;
	}
	
	public void attachTo(final EditText editText) {
		editText.addTextChangedListener(this);
		editText.setKeyListener(this);
	}
	
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		mOldLength = s.length();
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (mListener != null && !TextUtils.isEmpty(s)) {
			mListener.onNewCardType(CardType.getCardTypeForDisplay(MosaicLocale.getCurrency(), s));
		}
	}

	@Override
	public void afterTextChanged(final Editable s) {
		
		// While editing, the formatter marks the text with itself as a zero-width span; its own
		// edits call the watcher again, and the nested call finds the mark and does nothing.
		CreditCardNumberFormatter[] formatters = s.getSpans(0, 0, CreditCardNumberFormatter.class);
		if (formatters == null || formatters.length <= 0) {
			s.setSpan(this, 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // So we don't recurse into itself

		    MosaicLog.d("Formatter", "Before Length: %s - After Length: %s", mOldLength, s.length());

		    boolean removingCharacters = mOldLength > s.length(); 
			
			final int originalLength = s.length();
			
			final CardType cardType = CardType.getCardTypeForDisplay(MosaicLocale.getCurrency(), s);
			int maxCardNumberLength = 16;
			// Separator positions in the formatted text: 16 digits give "1234 5678 9012 3456", 19
			// characters; American Express uses 4 and 11 for 15 digits, as in "3782 822463 10005".
			List<Integer> indexesOfSpaces = Arrays.asList(4, 9, 14);
			if (cardType == CardType.AMERICAN_EXPRESS) {
				indexesOfSpaces = Arrays.asList(4, 11);
				maxCardNumberLength--;
			}
			
			int initialLength = s.length();
			// The bound follows the text as spaces are inserted or removed
			for (int i = 0, augment = 0; i < initialLength + augment; augment = s.length() - initialLength, i++) {
				final char currentCharacter = s.charAt(i);
				// A digit at a separator position gets a space inserted before it, so "12345"
				// becomes "1234 5"; a space at any other position is removed.
				if (Character.isDigit(currentCharacter) && indexesOfSpaces.contains(i)) {
					MosaicLog.d("Formatter", "inserting a space");
					s.insert(i, String.valueOf(SPACE));
				} else if (Character.isSpaceChar(currentCharacter) && !indexesOfSpaces.contains(i)) {
					MosaicLog.d("Formatter", "removing a space");
					s.delete(i, i + 1);
				}
			}
			
			// After the fourth digit is typed, "1234" becomes "1234 ", so the next digit follows
			// the separator.
			if (indexesOfSpaces.contains(s.length()) && !removingCharacters) {
				s.append(SPACE);
				MosaicLog.d("Formatter", "appending a space at the end");
			}
			
			// The limit is the digit count plus the separators: 19 characters, or 17 for American
			// Express.
			if (s.length() > maxCardNumberLength + indexesOfSpaces.size()) {
				MosaicLog.d("Formatter", "truncating space off the end");
				s.delete(maxCardNumberLength + indexesOfSpaces.size(), s.length());
			}
			
			if (removingCharacters) {
				// Drop trailing spaces so that backspace moves past the separators
				MosaicLog.d("Formatter", "Removing Trailing Spaces on delete");
				while (!TextUtils.isEmpty(s) && (Character.isSpaceChar(s.charAt(s.length() - 1)) ||  Character.isWhitespace(s.charAt(s.length() - 1)))) {
					s.delete(s.length() - 1, s.length());
				}
				
				// originalLength is the length before formatting. Deleting the space of "1234 "
				// leaves "1234", whose length 4 is a separator position, so the digit before it is
				// also removed, giving "123".
				if (indexesOfSpaces.contains(originalLength)) {
					s.delete(s.length() - 1, s.length());
				}
			}

			MosaicLog.d("Formatter", "Final Result: [%s]", s);
			
			s.removeSpan(this); // Remove the marker span again
		}
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER;
	}

	
	/**
	 * Character.isSpaceChar is true for the no-break space, so the loop treats it like a typed
	 * blank.
	 */
	final char SPACE = '\u00A0'; // not just a regular blank space
	
	@Override
	protected char[] getAcceptedChars() {
		return new char[] {'1', '2', '3', '4', '5', '6', '7', '8', '9', '0', ' ', SPACE};
	}
	
	public static interface CardTypeListener {
		void onNewCardType(CardType cardType);
	}
}

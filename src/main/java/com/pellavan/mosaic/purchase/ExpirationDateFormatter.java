/*
 * A text watcher that rewrites the field after each edit to at most four digits in MM/YY shape. It
 * compares the length seen before the edit with the length after it to tell deleting from typing.
 * Its own replace call fires it again, and a flag stops that nested pass.
 */
package com.pellavan.mosaic.purchase;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a card's expiration date in the form "MM/YY" while typing: only digits, at most four, with
 * a slash after the month. The slash is added as soon as the month is complete; when deleting, it
 * can be deleted like any other character, so backspace is not stuck on it.
 */
public class ExpirationDateFormatter implements TextWatcher {

	private int mOldLength;
	private boolean mFormatting;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		mOldLength = s.length();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The replace below fires this watcher again.
		if (mFormatting) {
			return;
		}
		mFormatting = true;

		// Compares against the length captured in beforeTextChanged. Pasting a shorter text over a
		// selection also counts as removing.
		boolean removingCharacters = mOldLength > s.length();

		StringBuilder digits = new StringBuilder();
		// Non-digits, an old slash included, are dropped, and everything after the fourth digit is
		// cut: "08/275" keeps "0827".
		for (int i = 0; i < s.length() && digits.length() < 4; i++) {
			if (Character.isDigit(s.charAt(i))) {
				digits.append(s.charAt(i));
			}
		}

		// For example, "0827" becomes "08/27", and typing "08" gives "08/".
		String formatted = digits.toString();
		if (digits.length() > 2) {
			formatted = digits.substring(0, 2) + "/" + digits.substring(2);
		} else if (digits.length() == 2 && (!removingCharacters || s.toString().endsWith("/"))) {
			// Deleting the year keeps "08/"; deleting the slash then leaves "08".
			formatted = digits + "/";
		}

		// Replacing only when the text differs avoids a needless edit and a cursor jump when the
		// text is already in shape.
		if (!formatted.contentEquals(s)) {
			s.replace(0, s.length(), formatted);
		}

		mFormatting = false;
	}
}

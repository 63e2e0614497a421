/*
 * Robolectric tests for ExpirationDateFormatter, attached as a text watcher to a real EditText.
 * The helpers type and backspace change the text one character at a time at its end, as a keyboard
 * does, and each step checks the formatted text.
 */
package com.pellavan.mosaic.purchase;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpirationDateFormatterTest {

    private EditText mField;

    @Before
    public void setUp() {
        mField = new EditText(RuntimeEnvironment.getApplication());
        mField.addTextChangedListener(new ExpirationDateFormatter());
    }

    private void type(String keys) {
        for (char c : keys.toCharArray()) {
            // One append per character, so the watcher reformats after every key and not once for
            // the whole string.
            mField.append(String.valueOf(c));
        }
    }

    private void backspace() {
        Editable text = mField.getText();
        text.delete(text.length() - 1, text.length());
    }

    private String text() {
        return mField.getText().toString();
    }

    @Test
    public void typingKeepsMonthSlashYear() {
        type("0");
        assertEquals("0", text());
        type("8");
        assertEquals("08/", text());
        type("27");
        assertEquals("08/27", text());
        // At most four digits.
        type("1");
        assertEquals("08/27", text());
    }

    @Test
    public void onlyDigitsAndOneSlashAreKept() {
        type("a0-8/");
        assertEquals("08/", text());
        // setText replaces the whole text in one change, as a paste does, and that text is
        // formatted too: "0827" gains the slash and "12/3456" is cut to four digits.
        mField.setText("0827");
        assertEquals("08/27", text());
        mField.setText("12/3456");
        assertEquals("12/34", text());
    }

    @Test
    public void backspaceGoesPastTheSlash() {
        type("082");
        assertEquals("08/2", text());
        backspace();
        assertEquals("08/", text());
        // Once the slash is deleted, the watcher does not put it back for two digits, so the next
        // backspace removes a digit.
        backspace();
        assertEquals("08", text());
        backspace();
        assertEquals("0", text());
    }
}

/*
 * Tests the app's NumberPicker, set up with the range 1 to 40 and a listener that records each
 * reported change as an {old, new} pair. setValue clamps into the range without reporting. The +
 * and minus child buttons, found by their text, step the value and report each step. At the ends
 * they hold unless wrapping is on.
 */
package com.pellavan.mosaic.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {

    private NumberPicker mPicker;
    /** Reported changes as {oldVal, newVal}. */
    private final List<int[]> mChanges = new ArrayList<int[]>();

    @Before
    public void setUp() {
        // Set up as QuantityFragment does.
        mPicker = new NumberPicker(RuntimeEnvironment.getApplication());
        // With the range 1 to 40 and no value set, the picker starts at 1, as the first test
        // asserts.
        mPicker.setMaxValue(40);
        mPicker.setMinValue(1);
        mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mChanges.add(new int[]{oldVal, newVal});
            }
        });
    }

    /**
     * Searches only direct children. contentEquals compares against the button's CharSequence
     * text, and a missing button fails the test rather than doing nothing.
     */
    private void click(String text) {
        for (int i = 0; i < mPicker.getChildCount(); i++) {
            View child = mPicker.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) {
                child.performClick();
                return;
            }
        }
        fail("no button " + text);
    }

    private void increment() {
        click("+");
    }

    private void decrement() {
        // The minus button's text is U+2212, the minus sign, not an ASCII hyphen.
        click("\u2212");
    }

    @Test
    public void valueStaysWithinTheBounds() {
        assertEquals(1, mPicker.getValue());
        mPicker.setValue(41);
        assertEquals(40, mPicker.getValue());
        mPicker.setValue(0);
        assertEquals(1, mPicker.getValue());
        mPicker.setValue(12);
        assertEquals(12, mPicker.getValue());
        // Setting the value is not a change to report.
        assertTrue(mChanges.isEmpty());
    }

    @Test
    public void buttonsStepTheValueAndReportIt() {
        // The value goes 5 to 6, then 5, then 4, giving three reports: (5,6), (6,5), (5,4).
        mPicker.setValue(5);
        increment();
        decrement();
        decrement();
        assertEquals(4, mPicker.getValue());
        assertEquals(3, mChanges.size());
        assertEquals(5, mChanges.get(0)[0]);
        assertEquals(6, mChanges.get(0)[1]);
        assertEquals(6, mChanges.get(1)[0]);
        assertEquals(5, mChanges.get(1)[1]);
        assertEquals(4, mChanges.get(2)[1]);
    }

    @Test
    public void endsHoldWithoutWrappingAndMeetWithIt() {
        mPicker.setWrapSelectorWheel(false);
        mPicker.setValue(40);
        increment();
        assertEquals(40, mPicker.getValue());
        mPicker.setValue(1);
        decrement();
        assertEquals(1, mPicker.getValue());
        assertTrue(mChanges.isEmpty());

        mPicker.setWrapSelectorWheel(true);
        // With wrapping, 1 steps down to 40 and 40 steps up to 1. The presses at the ends above
        // reported nothing, so the first pair is (1,40).
        decrement();
        assertEquals(40, mPicker.getValue());
        increment();
        assertEquals(1, mPicker.getValue());
        assertEquals(2, mChanges.size());
        assertEquals(1, mChanges.get(0)[0]);
        assertEquals(40, mChanges.get(0)[1]);
    }
}

/*
 * A vertical layout, built in code, of a plus button, a value label and a minus button. Clicks
 * step the value by one through changeValueBy, which wraps or stops at the bounds and tells the
 * listener only on a real change. The setters clamp the value without notifying anyone. Both
 * bounds and the value start at 0, so a new picker shows 0 and both buttons do nothing until a
 * maximum is set.
 */
package com.pellavan.mosaic.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Picks a whole number between a minimum and a maximum: a "+" button above the value and a "-"
 * button below it. Only the buttons report changes to the listener; setValue does not.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private final Button mIncrement;
    private final TextView mValueText;
    private final Button mDecrement;

    private int mMinValue = 0;
    private int mMaxValue = 0;
    private int mValue = 0;
    /**
     * Whether stepping past one end continues at the other.
     */
    private boolean mWrapSelectorWheel = true;
    private OnValueChangeListener mListener;

    public NumberPicker(Context context) {
        super(context);
        setOrientation(VERTICAL);

        // The children are built here, so the picker needs no layout resource.
        mIncrement = new Button(context);
        mIncrement.setText("+");
        mIncrement.setOnClickListener(this);

        mValueText = new TextView(context);
        mValueText.setTextAppearance(context, android.R.style.TextAppearance_Large);

        mDecrement = new Button(context);
        // The Unicode minus sign, not a hyphen.
        mDecrement.setText("\u2212");
        mDecrement.setOnClickListener(this);

        // The three children share one LayoutParams instance, so changing it for one child changes
        // it for all three.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(mIncrement, params);
        addView(mValueText, params);
        addView(mDecrement, params);

        updateValueText();
    }

    @Override
    public void onClick(View v) {
        if (v == mIncrement) {
            changeValueBy(1);
        } else if (v == mDecrement) {
            changeValueBy(-1);
        }
    }

    /**
     * With min 1, max 5 and wrapping on, + at 5 gives 1 and - at 1 gives 5. With wrapping off,
     * both stay where they are, and since the value is unchanged the listener is not called.
     */
    private void changeValueBy(int step) {
        int newValue = mValue + step;
        if (newValue > mMaxValue) {
            newValue = mWrapSelectorWheel ? mMinValue : mMaxValue;
        } else if (newValue < mMinValue) {
            newValue = mWrapSelectorWheel ? mMaxValue : mMinValue;
        }
        if (newValue != mValue) {
            int oldValue = mValue;
            mValue = newValue;
            updateValueText();
            if (mListener != null) {
                mListener.onValueChange(this, oldValue, newValue);
            }
        }
    }

    private void updateValueText() {
        mValueText.setText(String.valueOf(mValue));
    }

    /**
     * A value below the new minimum moves up to it.
     */
    public void setMinValue(int minValue) {
        mMinValue = minValue;
        if (mValue < mMinValue) {
            mValue = mMinValue;
            updateValueText();
        }
    }

    /**
     * A value above the new maximum moves down to it.
     */
    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        if (mValue > mMaxValue) {
            mValue = mMaxValue;
            updateValueText();
        }
    }

    /**
     * Values outside the bounds are clamped to them. The listener is not told.
     */
    public void setValue(int value) {
        // Clamps the value: with bounds 1 to 5, setValue(9) gives 5 and setValue(-2) gives 1. The
        // outer max is applied last, so if the minimum is above the maximum any value becomes the
        // minimum.
        mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        updateValueText();
    }

    public int getValue() {
        return mValue;
    }

    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        mWrapSelectorWheel = wrapSelectorWheel;
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        mListener = listener;
    }
}

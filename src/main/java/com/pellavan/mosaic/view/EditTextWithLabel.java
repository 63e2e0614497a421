/*
 * A compound form field: a RelativeLayout that inflates a label, an EditText and a border line
 * into itself, and forwards text, hint, input type, watcher and length-limit calls to the
 * EditText. Taps on the layout or the label, and focus given to the layout, are passed on to the
 * EditText. The EditText's own focus changes swap the border between the active and inactive
 * drawables. Styled attributes supply the label text, the hint and both text appearances.
 */
package com.pellavan.mosaic.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellavan.mosaic.R;

import java.util.ArrayList;

public class EditTextWithLabel extends RelativeLayout implements View.OnFocusChangeListener, View.OnClickListener {
    private TextView mLabel;
    private EditText mField;
    private View mBorder;

    public EditTextWithLabel(Context context) {
        this(context, null);
    }

    public EditTextWithLabel(Context context, AttributeSet attrs) {
        // Without a style argument, the theme's editTextWithLabelStyle attribute supplies the
        // defaults.
        this(context, attrs, R.attr.editTextWithLabelStyle);
    }

    public EditTextWithLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);

        // Must come before the findViewById calls below, which look up the inflated children.
        inflate(context, R.layout.view_edittextwithlabel, this);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EditTextWithLabel, defStyle, defStyle);

        mLabel = (TextView) findViewById(R.id.label);
        mLabel.setText(a.getText(R.styleable.EditTextWithLabel_labelText));
        mLabel.setOnClickListener(this);

        int labelAppearance = a.getResourceId(R.styleable.EditTextWithLabel_labelTextAppearance, 0);
        if (labelAppearance != 0) {
            mLabel.setTextAppearance(context, labelAppearance);
        }
        // Set after the label's text appearance, so this asset font replaces any typeface that
        // appearance set.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
        mLabel.setTypeface(tf);

        mField = (EditText) findViewById(R.id.field);
        mField.setHint(a.getText(R.styleable.EditTextWithLabel_fieldHint));
        mField.setOnFocusChangeListener(this);

        int fieldAppearance = a.getResourceId(R.styleable.EditTextWithLabel_fieldTextAppearance, 0);
        if (fieldAppearance != 0) {
            mField.setTextAppearance(context, fieldAppearance);
        }

        mBorder = findViewById(R.id.borderline);

        // Recycled only after the last attribute read; the TypedArray must not be used afterwards.
        a.recycle();
    }

    public CharSequence getText() {
        return mField.getText();
    }

    public void setHint(CharSequence hint) {
        mField.setHint(hint);
    }
    
    public CharSequence getHint() {
    	return mField.getHint();
    }
    
    public void setText(CharSequence text) {
    	mField.setText(text);
    }

    public void addTextChangedListener(TextWatcher watcher) {
        mField.addTextChangedListener(watcher);
    }
    
    public void setInputType(int type) {
    	mField.setInputType(type);
    }
    
    /**
     * Drops any existing LengthFilter and keeps the others, so repeated calls do not stack limits.
     * For example, filters [F, LengthFilter(10)] with setLimit(20) become [F, LengthFilter(20)].
     */
    public void setLimit(int charLimit) {
    	InputFilter[] currentFilters = mField.getFilters();
    	ArrayList<InputFilter> newFilters = new ArrayList<InputFilter>();
    	for (InputFilter filter: currentFilters) {
    		if (!(filter instanceof InputFilter.LengthFilter)) {
    			newFilters.add(filter);
    		}
    	}
    	newFilters.add(new InputFilter.LengthFilter(charLimit));
    	mField.setFilters(newFilters.toArray(new InputFilter[newFilters.size()]));
    }
    
    public void setInvalidInputAppearance(boolean invalid) {
        // Only the text colour depends on invalid; the hint colour is set to tan either way.
        mField.setTextColor(getResources().getColor(invalid ? R.color.invalid_input : R.color.dark_brown));
        mField.setHintTextColor(getResources().getColor(R.color.tan));
    }
    
    public void setRequiredInputHint(boolean required) {
    	// Replaces whatever hint the fieldHint attribute or setHint gave.
    	mField.setHint(getResources().getText(required ? R.string.required : R.string.optional));
    }
    
    @Override
    public void onClick(View v) {
        mField.requestFocus();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Focus that lands on the layout itself is moved into the EditText, whose listener then
        // updates the border.
        if (gainFocus) {
            mField.requestFocus();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    	mBorder.setBackgroundResource(hasFocus ? R.drawable.active_textfield : R.drawable.inactive_textfield);
    }

}

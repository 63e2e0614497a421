/*
 * An image view whose checked flag is merged into its drawable state and also drawn in onDraw, as
 * a translucent black fill with a white frame over the image. setChecked refreshes the state and
 * redraws only when the value really changes, and toggle goes through setChecked.
 */
package com.pellavan.mosaic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * A photo cell that can be checked. The checked state is part of the drawable state, so state
 * lists in the layout follow it, and a checked photo is dimmed and framed.
 */
public class CheckableImageView extends ImageView implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	/**
	 * 40% black over the photo.
	 */
	private static final int CHECKED_DIM = 0x66000000;

	/**
	 * Frame width in dp.
	 */
	private static final float CHECKED_FRAME_WIDTH = 3f;

	private final Paint mDimPaint = new Paint();
	private final Paint mFramePaint = new Paint();
	private boolean mChecked;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDimPaint.setColor(CHECKED_DIM);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Paint.Style.STROKE);
		// The width in dp is scaled by screen density, so 3dp becomes 9 pixels at density 3. It is
		// fixed at construction.
		mFramePaint.setStrokeWidth(CHECKED_FRAME_WIDTH * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Skipping an unchanged value avoids a drawable-state refresh and a redraw that would
		// change nothing.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
			invalidate();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Runs from the super constructor too, while mChecked is still false.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChecked) {
			// The dim covers the whole view, padding included, not only the image bounds.
			canvas.drawRect(0, 0, getWidth(), getHeight(), mDimPaint);
			// The stroke is centred on the rectangle, so it is inset by half its width.
			float inset = mFramePaint.getStrokeWidth() / 2;
			canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mFramePaint);
		}
	}
}

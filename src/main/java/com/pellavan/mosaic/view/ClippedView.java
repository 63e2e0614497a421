/*
 * An image view that stores a clip rectangle and applies it around the whole draw pass. It
 * restores the canvas afterwards, so the clip does not carry over to siblings drawn on the same
 * canvas.
 */
package com.pellavan.mosaic.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that clips its drawing to the bounds given to setClipBounds. It keeps the bounds
 * itself and clips the canvas in draw, so it works the same below API 18, where View has no clip
 * bounds.
 */
public class ClippedView extends ImageView {

	private final Rect mClipBounds = new Rect();
	private boolean mClipped = false;

	public ClippedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Bounds in the view's own coordinates. The rect is copied; null draws the whole view again.
	 */
	@Override
	public void setClipBounds(Rect clipBounds) {
		mClipped = clipBounds != null;
		if (mClipped) {
			// Copying into the view's own Rect means later changes to the caller's rect have no
			// effect until setClipBounds is called again.
			mClipBounds.set(clipBounds);
		}
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		if (mClipped) {
			// Restoring to the saved count undoes the clip even if super.draw leaves extra saves
			// on the canvas.
			int saveCount = canvas.save();
			canvas.clipRect(mClipBounds);
			super.draw(canvas);
			canvas.restoreToCount(saveCount);
		} else {
			super.draw(canvas);
		}
	}
}

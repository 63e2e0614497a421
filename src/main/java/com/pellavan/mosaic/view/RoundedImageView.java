package com.pellavan.mosaic.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pellavan.mosaic.R;

/**
 * Transparent corners layout
 */
public class RoundedImageView extends ImageView {

	/**
	 * Draws the image into an offscreen bitmap, then paints that bitmap through a shader inside a
	 * rounded rectangle.
	 */
	final Paint mPaint = new Paint();
	final RectF mRectF = new RectF();
	final int mCornerRadius;
	private Bitmap mBitmap;
	private BitmapShader mShader;

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Corner radius in pixels from a dimension resource.
		mCornerRadius = context.getResources().getDimensionPixelSize(R.dimen.rounded_corner);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mCornerRadius = context.getResources().getDimensionPixelSize(R.dimen.rounded_corner);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Drops the offscreen bitmap and its shader. The next onDraw allocates fresh ones.
		removeBitmap();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		removeBitmap();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		removeBitmap();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (isDrawingCacheEnabled() && getDrawingCache() != null) {
			// just a wrapper
			canvas.drawBitmap(getDrawingCache(), null, null);
		} else {
			canvas.drawColor(Color.TRANSPARENT);
			// This is a lot of shenanigans to get a rounded corner on the image
			mPaint.setAntiAlias(true); // set anti alias so it smooths
			mPaint.setFilterBitmap(true); // set filter so it doesn't get that
											// burnt pixel eating effect if it
											// scales it
			final int width = getMeasuredWidth();
			final int height = getMeasuredHeight();
			// Reallocated when missing, recycled or resized. Measured width and height must be
			// positive, since Bitmap.createBitmap rejects 0. ARGB_8888 costs 4 bytes per pixel: a
			// 400x300 view takes 480,000 bytes.
			if (mBitmap == null || mBitmap.isRecycled() || mBitmap.getHeight() != height
					|| mBitmap.getWidth() != width) {
				removeBitmap();
				mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			Canvas bitmapCanvas = new Canvas(mBitmap);
			bitmapCanvas.drawColor(Color.TRANSPARENT);
			// Renders the image into the offscreen bitmap, not onto the screen.
			super.onDraw(bitmapCanvas);
			// The shader is tied to the current mBitmap. removeBitmap clears both together, so a
			// shader never outlives its bitmap.
			if (mShader == null) {
				mShader = new BitmapShader(mBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			mPaint.setShader(mShader);
			// Sized to the view, which the bitmap and its shader match, not to the canvas.
			mRectF.set(0f, 0f, width, height);
			canvas.drawRoundRect(mRectF, mCornerRadius, mCornerRadius, mPaint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// retain the appearance but save the memory
		super.onDetachedFromWindow();
		removeBitmap();
	}

	private void removeBitmap() {
		if (mBitmap != null) {
			// Frees the pixel memory now. Nulling the fields makes the next onDraw reallocate.
			mBitmap.recycle();
		}
		mBitmap = null;
		mShader = null;
	}
}

/*
 * Holds a page's front and back textures as deferred bitmaps with their content sizes, and
 * computes a fixed layout of thirteen cover rectangles. setTexture stores one side's source and
 * size and raises the changed flag. reset swaps both sources for ones that return null and clears
 * the flag. getTexture resolves a side's bitmap and writes the fraction of it that the content
 * covers.
 */
package com.pellavan.mosaic.preview;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class CurlPage {

	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;

	private DeferredBitmap mTextureFront;
	private DeferredBitmap mTextureBack;

	private RectF mFrontSize;
	private RectF mBackSize;

	private boolean mTexturesChanged;

	public CurlPage() {
		reset();
	}

	/**
	 * Float division gives the content's share of the bitmap; for example, content 300x200 on a
	 * 512x256 bitmap yields (0, 0, 0.586, 0.781).
	 */
	private void updateRect(RectF content, Bitmap texture, RectF output) {
		float sx = content.width() / texture.getWidth();
		float sy = content.height() / texture.getHeight();
		output.set(0, 0, sx, sy);
	}

	/**
	 * Each rectangle is a copy of one of four size templates, sized as percentages of the
	 * arguments and moved by a shift picked from its index group. With 1000x600, small_a is
	 * 147.5x150 and small is 65.5x39.96, so index 2 starts at x = 2 * (147.5 + 65.5) = 426, y = 0.
	 */
	public static RectF[] getCoverPageRects(int horizontal_size, int vertical_size) {
		RectF[] pages = new RectF[13];

		float hor_margin = 6.55f;
		float ver_margin = 6.66f;
		float hor_small_a_percent = 14.75f;
		float ver_small_a_percent = 25.0f;

		float horz_small_d = horizontal_size * hor_margin / 100.0f;
		float verz_small_d = vertical_size * ver_margin / 100.0f;

		RectF small = new RectF(0,0, horz_small_d, verz_small_d);
		
		float horz_small_a = horizontal_size * hor_small_a_percent / 100.0f;
		float verz_small_a = vertical_size * ver_small_a_percent / 100.0f;
		
		RectF small_a = new RectF(0,0, horz_small_a, verz_small_a);

		// The medio width reuses this variable at the same percent as small_a, so the two
		// templates are equally wide.
		hor_margin = 14.75f;

		float horz_medio = horizontal_size * hor_margin / 100.0f;
		float verz_medio = vertical_size * 46.66f / 100.0f;

		RectF medio = new RectF(0,0, horz_medio, verz_medio);
		
		float horz_big = horizontal_size * 36.06f / 100.0f;
		float verz_big = vertical_size * 15.0f / 100.0f;

		RectF big = new RectF(0,0, horz_big, verz_big);

		for (int i = 0; i < pages.length; i++) {

			float hor_shift = 0;
			float ver_shift = 0;

			// Top row: each index steps right by one small_a width plus one small gap, whatever
			// template it gets below.
			if (0 <= i && i <= 4) {
				hor_shift = i * (small_a.width() + small.width());
				ver_shift = 0;
			} else if (5 <= i && i <= 6) {
				ver_shift = small_a.height() + small.height();
				if (i == 5) {
					hor_shift = 0;
				} else {
					// With 1000x600 this is 360.6 + 147.5 + 2 * 65.5 = 639.1, at y = 150 + 39.96 =
					// 189.96.
					hor_shift = big.width() + medio.width() + small.width() * 2;	
				}
			} else if (7 <= i && i <= 9) {
				ver_shift = medio.height() + small.height();
				if (i == 9) {
					hor_shift = medio.width() * 2 + big.width() + small.width() * 3;
				} else {
					if (i == 7) {
						hor_shift = 0;
					} else {
						hor_shift = medio.width() + small.width();	
					}
				}

			} else {
				// Indices 10 to 12 step right by one medio width plus gap for each index past 9.
				hor_shift = (medio.width() + small.width()) * (i-9);
				if (i == 12) {
					ver_shift = medio.height() + small_a.height() + small.height() * 2;	
				} else {
					ver_shift = big.height() + medio.height() + small.height() * 2;
				}
				
			}

			switch (i) {
			case 0:
				pages[i] = new RectF(small_a);
				break;
			case 1:
				pages[i] = new RectF(small_a);
				break;
			case 2:
				pages[i] = new RectF(medio);
				break;
			case 3:
				pages[i] = new RectF(small_a);
				break;
			case 4:
				pages[i] = new RectF(medio);
				break;
			case 5:
				pages[i] = new RectF(big);
				break;
			case 6:
				pages[i] = new RectF(medio);
				break;
			case 7:
				pages[i] = new RectF(medio);
				break;
			case 8:
				pages[i] = new RectF(big);
				break;
			case 9:
				pages[i] = new RectF(small_a);
				break;
			case 10:
				pages[i] = new RectF(small_a);
				break;
			case 11:
				pages[i] = new RectF(small_a);
				break;
			case 12:
				pages[i] = new RectF(big);
				break;
			default:
				break;
			}
			
			// Templates start at (0,0), so the shift becomes the rect's top-left corner.
			pages[i].offset(hor_shift, ver_shift);
		}

		return pages;
	}

	public Bitmap getTexture(RectF output, int side) {
		RectF size = mFrontSize;
		DeferredBitmap deferredTexture = mTextureFront;

		if (side == SIDE_BACK) {
			size = mBackSize;
			deferredTexture = mTextureBack;
		}

		Bitmap texture = deferredTexture.get();

		updateRect(size, texture, output);

		return texture;
	}

	/**
	 * True from any setTexture call until the next reset.
	 */
	public boolean getTexturesChanged() {
		return mTexturesChanged;
	}

	public void reset() {
		mTextureFront = new DeferredBitmap() {
			public Bitmap get() {
				return null;
			}
		};
		mTextureBack = new DeferredBitmap() {
			public Bitmap get() {
				return null;
			}
		};
		mTexturesChanged = false;
	}

	/**
	 * The flag is raised for any side value, even one that neither case matches.
	 */
	public void setTexture(RectF size, DeferredBitmap texture, int side) {
		switch (side) {
		case SIDE_FRONT:
			mTextureFront = texture;
			mFrontSize = size;
			break;
		case SIDE_BACK:
			mTextureBack = texture;
			mBackSize = size;
			break;
		}

		mTexturesChanged = true;
	}

}

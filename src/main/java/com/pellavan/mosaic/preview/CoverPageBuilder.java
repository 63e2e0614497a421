/*
 * Renders an album's cover into a bitmap of the album's size and draws each photo of the cover
 * order into the matching tile from CurlPage.getCoverPageRects. The finished cover is stored on
 * the album as PNG bytes. A caller that builds several covers can pass one bitmap map to every
 * call, so each photo's thumbnail is decoded only once. Without the map, every decoded thumbnail
 * is recycled right after it is drawn.
 */
package com.pellavan.mosaic.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.pellavan.mosaic.app.obj.MosaicUUID;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.Photo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Draws an album's cover thumbnail: the 13 cover photos of the album's cover order, each filling
 * (centre-cropped) its tile of CurlPage.getCoverPageRects, on the album's page color.
 */
public class CoverPageBuilder {

	public CoverPageBuilder() {
	}

	public void buildThumb(Context context, Album album, List<Photo> photos) {
		buildThumb(context, album, photos, null);
	}

	/**
	 * Sets the cover on the album as PNG bytes of the album's cover size. An album without a cover
	 * order gets one first. Photos of the order that are missing, or whose thumbnail does not
	 * decode, leave their tile empty.
	 *
	 * @param bitmaps decoded photo thumbnails by photo, kept across calls; may be null. Bitmaps
	 *            found here are used, and the ones decoded here are added.
	 */
	public void buildThumb(Context context, Album album, List<Photo> photos,
			Map<MosaicUUID, Bitmap> bitmaps) {
		if (album.getCoverPageOrder() == null) {
			// shuffleCover works on its own copy of the list, so nothing it does to that list
			// reaches the caller's photos.
			album.shuffleCover(new ArrayList<Photo>(photos));
		}
		MosaicUUID[] order = album.getCoverPageOrder();

		Rect size = album.getSize(context.getResources());
		Bitmap cover = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(cover);
		canvas.drawColor(album.getPageDrawColor());

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		RectF[] tiles = CurlPage.getCoverPageRects(size.width(), size.height());
		// Stops when either the tiles or the order entries run out; with fewer entries, the
		// remaining tiles keep the page color.
		for (int i = 0; i < tiles.length && i < order.length; i++) {
			Photo photo = findPhoto(photos, order[i]);
			if (photo == null) {
				continue;
			}

			Bitmap bitmap = bitmaps != null ? bitmaps.get(order[i]) : null;
			// cached means the map owns the bitmap, so this method must not recycle it.
			boolean cached = bitmap != null;
			if (!cached) {
				// Decoded for the whole cover size, not the tile size; the crop below picks the
				// part that is drawn.
				bitmap = photo.getDeferredBitmap(size.width(), size.height()).get();
				if (bitmap == null) {
					continue;
				}
				if (bitmaps != null) {
					bitmaps.put(order[i], bitmap);
					cached = true;
				}
			}

			// The source rect crops the bitmap to the tile's aspect ratio, so photos are scaled
			// evenly and never stretched.
			canvas.drawBitmap(bitmap, centerCrop(bitmap, tiles[i]), tiles[i], paint);

			if (!cached) {
				// Only a bitmap decoded in this call and not handed to the map is freed here.
				bitmap.recycle();
			}
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		cover.compress(Bitmap.CompressFormat.PNG, 100, stream);
		// The bitmap is needed only to produce the PNG bytes, so it is freed before the album
		// receives them.
		cover.recycle();
		album.setThumb(stream.toByteArray());
	}

	private static Photo findPhoto(List<Photo> photos, MosaicUUID uuid) {
		for (Photo photo : photos) {
			// A null id in the order matches no photo, so its tile stays empty.
			if (uuid != null && uuid.equals(photo.getMosaicUUID())) {
				return photo;
			}
		}
		return null;
	}

	/**
	 * The largest centred part of the bitmap with the tile's aspect ratio. For example, a 400x300
	 * bitmap in a square tile gives Rect(50, 0, 350, 300).
	 */
	private static Rect centerCrop(Bitmap bitmap, RectF tile) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Compares aspect ratios by cross-multiplying: 400 * 1 > 300 * 1 for a square tile, so the
		// bitmap is wider and its sides are cut.
		if (width * tile.height() > height * tile.width()) {
			int cropWidth = Math.round(height * tile.width() / tile.height());
			int left = (width - cropWidth) / 2;
			return new Rect(left, 0, left + cropWidth, height);
		} else {
			int cropHeight = Math.round(width * tile.height() / tile.width());
			int top = (height - cropHeight) / 2;
			return new Rect(0, top, width, top + cropHeight);
		}
	}
}

/*
 * Checks that CoverPageBuilder renders an album's cover thumbnail, under Robolectric with native
 * graphics. setUp gives 20 photos solid-colour PNG thumbnails and sets a cover order of 13 of
 * them. Each test builds the cover, decodes the album's thumb through cover(), and samples pixels
 * at the centres of the tiles that CurlPage.getCoverPageRects lays out for that size. Every photo
 * has its own colour, so a tile's centre pixel names the photo drawn there.
 */
package com.pellavan.mosaic.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.pellavan.mosaic.app.obj.MosaicUUID;
import com.pellavan.mosaic.app.obj.PageColor;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.Photo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverPageBuilderTest {

    private Context mContext;
    private Album mAlbum;
    private final List<Photo> mPhotos = new ArrayList<Photo>();
    /**
     * Cover order handed to the album in setUp; entry i is the photo expected in tile i.
     */
    private final MosaicUUID[] mOrder = new MosaicUUID[13];
    /**
     * Each photo's fill colour by id, the exact value expected at the centre of its tile.
     */
    private final Map<MosaicUUID, Integer> mColors = new HashMap<MosaicUUID, Integer>();

    /**
     * Fills a 40x30 bitmap with one colour and encodes it as PNG, which is lossless, so decoding
     * gives back exactly that colour.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mAlbum = new Album(1);
        // A white page lets the gap between tiles be checked against Color.WHITE.
        mAlbum.setPageColor(PageColor.WHITE);
        // 20 photos of distinct colors; the cover takes the last 13, last first.
        for (int i = 0; i < 20; i++) {
            Photo photo = new Photo(Uri.parse("file:///photo" + i + ".png"));
            // UUID(0, i + 1) gives a distinct id per index, so mColors and mOrder can key on it.
            MosaicUUID uuid = MosaicUUID.fromString(new UUID(0, i + 1).toString());
            // For example, i = 0 gives rgb(0, 250, 40) and i = 1 gives rgb(10, 240, 200); red
            // rises by 10 each step, so all 20 colours differ.
            int color = Color.rgb(10 * i, 250 - 10 * i, i % 2 == 0 ? 40 : 200);
            photo.setMosaicUUID(uuid);
            photo.setThumb(png(color));
            mColors.put(uuid, color);
            mPhotos.add(photo);
        }
        for (int i = 0; i < 13; i++) {
            // i = 0 takes photo 19 and i = 12 takes photo 7, so photos 0 to 6 never reach the
            // cover.
            mOrder[i] = mPhotos.get(19 - i).getMosaicUUID();
        }
        mAlbum.setCoverPageOrder(mOrder);
    }

    /**
     * Checks that the decoded thumb has the size Album.getSize reports; the tile rectangles are
     * derived from the bitmap's size, so a mismatch would sample the wrong pixels.
     */
    private Bitmap cover() {
        assertNotNull(mAlbum.getThumb());
        Bitmap cover = BitmapFactory.decodeByteArray(mAlbum.getThumb(), 0, mAlbum.getThumb().length);
        Rect size = mAlbum.getSize(mContext.getResources());
        assertEquals(size.width(), cover.getWidth());
        assertEquals(size.height(), cover.getHeight());
        return cover;
    }

    @Test
    public void drawsEachCoverPhotoInItsTileOnThePageColor() {
        new CoverPageBuilder().buildThumb(mContext, mAlbum, mPhotos);

        Bitmap cover = cover();
        // Sampling the centre of each tile keeps the check away from tile edges, where the sampled
        // pixel may not be the photo's fill.
        RectF[] tiles = CurlPage.getCoverPageRects(cover.getWidth(), cover.getHeight());
        for (int i = 0; i < 13; i++) {
            assertEquals("tile " + i, (int) mColors.get(mOrder[i]),
                    cover.getPixel((int) tiles[i].centerX(), (int) tiles[i].centerY()));
        }
        // Between the first two tiles of the top row.
        int gapX = (int) ((tiles[0].right + tiles[1].left) / 2);
        // Halfway between tile 0 and tile 1 the page colour shows, so the tiles do not touch.
        assertEquals(Color.WHITE, cover.getPixel(gapX, (int) tiles[0].centerY()));
    }

    @Test
    public void usesAndFillsTheBitmapCache() {
        // Only the first cover photo is pre-cached, as a blue bitmap unlike its thumbnail, so a
        // blue tile 0 proves the cache was read instead of the thumb.
        Map<MosaicUUID, Bitmap> cache = new HashMap<MosaicUUID, Bitmap>();
        Bitmap cached = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        cached.eraseColor(Color.BLUE);
        cache.put(mOrder[0], cached);

        new CoverPageBuilder().buildThumb(mContext, mAlbum, mPhotos, cache);

        Bitmap cover = cover();
        RectF tile = CurlPage.getCoverPageRects(cover.getWidth(), cover.getHeight())[0];
        assertEquals(Color.BLUE, cover.getPixel((int) tile.centerX(), (int) tile.centerY()));
        // Afterwards the cache holds one entry per cover photo: the pre-cached one plus the 12
        // others, and none for the 7 photos off the cover.
        assertEquals(13, cache.size());
        for (MosaicUUID uuid : mOrder) {
            assertTrue(cache.containsKey(uuid));
        }
    }
}

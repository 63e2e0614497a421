/*
 * Holds a photo book's local id, server id, status, page color, cover layout as an ordered array
 * of photo UUIDs, thumbnail bytes and content path, and makes them parcelable. writeToParcel and
 * CREATOR share one fixed field order, and enums travel as ordinals. Equality and hashing use only
 * the local id, so two copies with different state still compare equal. getDeferredBitmap decodes
 * the thumbnail only when asked, falling back to a BookMaker lookup by server id. shuffleCover
 * fills the cover layout from a random pick of photos.
 */
package com.pellavan.mosaic.database;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.Randleton;
import com.pellavan.mosaic.app.obj.MosaicUUID;
import com.pellavan.mosaic.app.obj.PageColor;
import com.pellavan.mosaic.preview.DeferredBitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Album
        implements Parcelable, DatabaseObject, Thumbnail {
    /**
     * Field order: local id, server id, last-updated millis, original order id, status ordinal,
     * page color ordinal, comma-joined cover UUIDs, thumb-stored flag, thumb length or -1, thumb
     * bytes, path string. Adding or reordering Status or PageColor constants changes which
     * constant a written ordinal maps back to.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>(){
        @Override
        public Album createFromParcel(Parcel source) {
            Album album = new Album(source.readLong());
            album.setMosaicId(source.readLong());
            long lastUpdated = source.readLong();
            // A written 0 means the date was null, so lastUpdated is left null.
            if (lastUpdated != 0) {
                album.setLastUpdated(new Date(lastUpdated));
            }
            album.setOriginalOrderId(source.readLong());
            album.setStatus(Status.values()[source.readInt()]);
            album.setPageColor(PageColor.values()[source.readInt()]);
            String coverPageOrder = source.readString();
            if (!TextUtils.isEmpty(coverPageOrder)) {
                // Reverses the TextUtils.join in writeToParcel, one UUID per comma-separated
                // piece; a null or empty string leaves the cover order null.
                String[] order = coverPageOrder.split(",");
                MosaicUUID[] uuids = new MosaicUUID[order.length];
                for (int i = 0, l = uuids.length; i < l; i++) {
                    uuids[i] = MosaicUUID.fromString(order[i]);
                }
                album.setCoverPageOrder(uuids);
            }
            album.setThumbStored(source.readInt() == 1);
            int thumbSize = source.readInt();
            // The int is only a presence flag, -1 meaning no thumbnail; createByteArray reads its
            // own length prefix written by writeByteArray.
            if (thumbSize >= 0) {
                album.setThumb(source.createByteArray());
            }
            String path = source.readString();
            // A null path string maps back to a null Uri instead of being parsed.
            if (path == null) {
                album.setPath(null);
            } else {
                album.setPath(Uri.parse(path));
            }
            return album;
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };


    /**
     * Final, and the only field used by equals and hashCode.
     */
    private final long mId;

    private long mMosaicId;
    private Date lastUpdated;          // Tracks when this album was last updated
    private long mOriginalOrderId;
    private MosaicUUID[] mCoverPageOrder;
    private PageColor mPageColor;

    private Status mStatus;

    private Uri mPath;
    private boolean mThumbStored;
    private byte[] mThumb;

    /**
     * A new album gets Long.MIN_VALUE for server id and original order id, DETACHED status and
     * white pages; date, cover order, path and thumbnail start null.
     */
    public Album(long bookId) {
        mId = bookId;
        mOriginalOrderId = Long.MIN_VALUE;
        mMosaicId = Long.MIN_VALUE;
        mStatus = Status.DETACHED;
        mPageColor = PageColor.WHITE;
    }

    /**
     * Copies everything except the thumbnail bytes; the cover order array is shared by reference,
     * not copied.
     */
    public Album(Album book) {
        this(book.getId());
        setMosaicId(book.getMosaicId());
        setLastUpdated(book.getLastUpdated());
        setStatus(book.getStatus());
        setThumbStored(book.isThumbStored());
        setPageColor(book.getPageColor());
        setOriginalOrderId(book.getOriginalOrderId());
        setCoverPageOrder(book.getCoverPageOrder());
        setPath(book.getPath());
    }

    public PageColor getPageColor() {
        return mPageColor;
    }

    public void setPageColor(PageColor pageColor) {
        mPageColor = pageColor;
    }

    /**
     * Any color other than WHITE gives black, and WHITE or null gives white.
     */
    public int getPageDrawColor() {
        return mPageColor != null && mPageColor != PageColor.WHITE ? Color.BLACK : Color.WHITE;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public void setPath(Uri path) {
        mPath = path;
    }

    @Override
    public Uri getPath() {
        return mPath;
    }

    public void setThumbStored(boolean thumbStored) {
        mThumbStored = thumbStored;
    }

    @Override
    public void setThumb(byte[] thumb) {
        mThumb = thumb;
    }

    /**
     * The rectangle starts at 0,0 with width and height from the cover dimension resources, in
     * pixels.
     */
    @Override
    public Rect getSize(Resources res) {
        return new Rect(0, 0,
                res.getDimensionPixelSize(R.dimen.cover_width),
                res.getDimensionPixelSize(R.dimen.cover_height));
    }

    @Override
    public long getId() {
        return mId;
    }

    public String getIdAsString() {
        return String.valueOf(mId);
    }

    /**
     * Both date getters return lastUpdated, so there is no separate creation time.
     */
    @Override
    public Date getTimeCreated() {
        return lastUpdated;
    }

    @Override
    public Date getLastModified() {
        return lastUpdated;
    }

    public Status getStatus() {
        return mStatus;
    }

    public boolean isThumbStored() {
        return mThumbStored;
    }

    public byte[] getThumb() {
        return mThumb;
    }

    public long getMosaicId() {
        return mMosaicId;
    }

    public void setMosaicId(long bookId) {
        mMosaicId = bookId;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public long getOriginalOrderId() {
        return mOriginalOrderId;
    }

    public void setOriginalOrderId(long orderId) {
        mOriginalOrderId = orderId;
    }

    public MosaicUUID[] getCoverPageOrder() {
        return mCoverPageOrder;
    }

    public void setCoverPageOrder(MosaicUUID[] coverPageOrder) {
        mCoverPageOrder = coverPageOrder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeLong(mMosaicId);
        // Null is written as 0, which CREATOR turns back into null.
        out.writeLong(lastUpdated == null ? 0 : lastUpdated.getTime());
        out.writeLong(mOriginalOrderId);
        out.writeInt(mStatus.ordinal());
        out.writeInt(mPageColor.ordinal());
        String coverPageOrder = null;
        if (mCoverPageOrder != null) {
            coverPageOrder = TextUtils.join(",", mCoverPageOrder);
        }
        out.writeString(coverPageOrder);
        out.writeInt(mThumbStored ? 1 : 0);
        // -1 tells CREATOR no byte array follows; otherwise the length flag precedes the array.
        if (mThumb == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(mThumb.length);
            out.writeByteArray(mThumb);
        }
        if (mPath == null) {
            out.writeString(null);
        } else {
            out.writeString(mPath.toString());
        }
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits, which still matches equals since equal ids give
        // equal hashes.
        return (int)mId;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Album && ((Album)object).mId == mId;
    }

    public static enum Status {
        /**
         * Never attached to Mosaic server
         */
        DETACHED,

        /**
         * Created and attached to Mosaic Server but not completed by end user
         */
        UNFINISHED,

        /**
         * Finished and previously ORDERED!
         */
        PREVIOUSLY_ORDERED
    }

    /**
     * Nothing is decoded until get() runs, and mThumb is read at that moment, so a thumbnail set
     * after this call is still used.
     */
    public DeferredBitmap getDeferredBitmap(final BookMaker bookMaker) {
        return new DeferredBitmap() {
            @Override
            public Bitmap get() {
                byte[] imageData = mThumb;
                // The BookMaker lookup by server id happens only when no bytes are held here and a
                // BookMaker was given.
                if (imageData == null && bookMaker != null) {
                    imageData = bookMaker.getAlbumThumbByMosaicId(mMosaicId);
                }
                Bitmap bmp;
                if (imageData == null) {
                    // With no bytes from either source, a 1x1 bitmap is returned so callers get a
                    // non-null placeholder.
                    bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                } else {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    // inScaled false keeps the decoded pixel size rather than scaling for screen
                    // density; decodeByteArray returns null if the bytes can't be decoded.
                    decodeOptions.inScaled = false;
                    decodeOptions.inJustDecodeBounds = false;
                    decodeOptions.inPurgeable = true;
                    decodeOptions.inInputShareable = true;
                    bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, decodeOptions);
                }
                return bmp;
            }
        };
    }

    /**
     * Picks up to 13 distinct photos at random, sorts them by aspect ratio and then applies fixed
     * swaps. The swaps reach index 12, so with fewer than 13 photos the order stays sorted.
     */
    public void shuffleCover(ArrayList<Photo> photos) {
        // Works on a copy so the caller's list is untouched, and removing each pick from it
        // prevents the same photo being chosen twice.
        ArrayList<Photo> remaining = new ArrayList<Photo>(photos);
        ArrayList<Photo> template = new ArrayList<Photo>();
        while (remaining.size() > 0 && template.size() < 13) {
            template.add(remaining.remove(Randleton.get().nextInt(remaining.size())));
        }
        // Sorts narrowest to widest by width divided by height.
        Collections.sort(template, new CoverIndexComparator());
        if (template.size() == 13) {
            // Traced on sorted slots a0..a12, the swaps give a6, a4, a0, a7, a1, a12, a2, a3, a11,
            // a9, a5, a8, a10, so the first slot holds the seventh narrowest photo and the widest
            // lands in slot 5.
            Collections.swap(template, 0, 2);
            Collections.swap(template, 1, 4);
            Collections.swap(template, 0, 6);
            Collections.swap(template, 3, 7);
            Collections.swap(template, 12, 5);
            Collections.swap(template, 11, 8);
            Collections.swap(template, 10, 12);
        }

        // The array length equals the number picked, from 0 for an empty list up to 13.
        mCoverPageOrder = new MosaicUUID[template.size()];
        for (int i = 0; i < mCoverPageOrder.length; i++) {
            mCoverPageOrder[i] = template.get(i).getMosaicUUID();
        }
    }

    private class CoverIndexComparator
            implements Comparator<Photo> {
        @Override
        public int compare(Photo lhs, Photo rhs) {
            Rect lhsBounds = lhs.getIntrinsicBounds();
            Rect rhsBounds = rhs.getIntrinsicBounds();
            // A zero height makes the float division give infinity or NaN rather than throwing;
            // Float.compare sorts NaN after every other value.
            float lhsAr = ((float)lhsBounds.width()) / lhsBounds.height();
            float rhsAr = ((float)rhsBounds.width()) / rhsBounds.height();
            return Float.compare(lhsAr, rhsAr);
        }
    }

}

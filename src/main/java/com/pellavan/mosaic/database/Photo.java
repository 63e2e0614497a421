/*
 * Describes one photo by its Uri. It carries an optional thumbnail held as encoded image bytes, a
 * status saying where the photo lives, an optional MosaicUUID and partner name, and the source
 * file's modification time. The constructor gives scheme-less paths the file scheme and records
 * the file's time. loadThumb fills the thumb through ImageLoader, while getIntrinsicBounds and
 * getDeferredBitmap decode it on demand. An empty thumb array marks a failed load and counts as no
 * image. Equality depends only on the Uri, and writeToParcel and CREATOR share one field order.
 */
package com.pellavan.mosaic.database;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.text.TextUtils;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.obj.MosaicUUID;
import com.pellavan.mosaic.preview.DeferredBitmap;

import java.io.File;
import java.util.Date;

/**
 * Information about a photo to be used in a {@link BookMaker}. The path
 * may point to any scheme in order to load the photo.
 */
public class Photo implements Parcelable, DatabaseObject, Thumbnail {
    
    public static Creator<Photo> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Photo>() {

        @Override
        public Photo createFromParcel(Parcel source, ClassLoader loader) {
            Uri uri;
            // A null loader falls back to the class loaders of Uri and MosaicUUID themselves.
            if(loader == null)
                uri = source.readParcelable(Uri.class.getClassLoader());
            else
                uri = source.readParcelable(loader);
            
            Photo photo = new Photo(uri);
            int len = source.readInt();
            // writeToParcel puts a marker before the array, with -1 for a missing thumb. Only a
            // non-negative marker means an array follows, so a null thumb reads back as null.
            if (len >= 0) {
                photo.setThumb(source.createByteArray());
            }
            // Status goes by ordinal, so reordering Status's constants would change what older
            // parcels read back as.
            photo.setStatus(Status.values()[source.readInt()]);
            MosaicUUID tempId;
            if(loader == null)
            	tempId = source.readParcelable(MosaicUUID.class.getClassLoader());
            else
            	tempId = source.readParcelable(loader);
            photo.setMosaicUUID(tempId);
            photo.setPartner(source.readString());
            // Set last, after the constructor may have read the time from the file, so the
            // parceled value wins.
            photo.setFileLastModified(source.readLong());
            return photo;
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    });
    
    /**
     * Represents where this photo can be found.
     */
    public enum Status {
        
        SAVED, UNSAVED, REMOTE, LINKED;
        
    }
    
    /**
     * Encoded image bytes (PNG when made by ImageLoader). Null means not yet loaded, and an empty
     * array means loading failed.
     */
    private byte[] mThumb;
    // The last date this file was modified
    private long mFileLastModified = 0;
    private Status mStatus;
    private final Uri mPath;
    private MosaicUUID mMosaicUUID;
    private String mPartner;
    /**
     * Size decoded from mThumb and cached here. It is reset whenever the thumb changes.
     */
    private Rect mBounds;
    
    /**
     * @param path
     */
    public Photo(Uri path) {
    	this(path, false);
    }
    
    /**
     * Copy constructor
     * 
     * @param photo
     */
    public Photo(Photo photo) {
        // Thumb and cached bounds are not copied, so the copy loads or receives its own thumb. The
        // status and file time set by the constructor are then overwritten with the source's
        // values.
        this(photo.getPath(), false);
        
        setMosaicUUID(photo.getMosaicUUID());
        setStatus(photo.getStatus());
        setPartner(photo.getPartner());
        setFileLastModified(photo.getFileLastModified());
    }
    
    /**
     * @param path        the Uri to load this path from, paths without a scheme
     *                    get the file scheme
     * @param fromPartner whether or not this was loaded from a partner
     */
    public Photo(Uri path, boolean fromPartner) {
    	// Need to determine if we will be loading this from a partner
    	if (fromPartner) {
    		// Partner photos keep their Uri as given, with no scheme added and no file time read.
    		mStatus = Status.REMOTE;
    	} else {
	    	// Need to determine if the path is a local file path
	        if (TextUtils.isEmpty(path.getScheme())) {
	            // No scheme, treat it as a file
	            path = path.buildUpon().scheme("file").build();
	        }
	        // File photos keep their file's modification time; MosaicActivity.onResume checks it
	        if ("file".equals(path.getScheme())) {
	            File f = new File(path.getPath());
	            
	            // A missing file leaves the time at 0.
	            if (f.exists()) {
	                mFileLastModified = f.lastModified();
	            }
	        }
	        
	        mStatus = Status.UNSAVED;
    	}
        
        mPath = path;
        mMosaicUUID = null;
        mPartner = null;
        mBounds = null;
    }
    
    @Override
    public void setThumb(byte[] thumb) {
        mThumb = thumb;
        // Clear cached bounds
        mBounds = null;
    }
    
    public void setPartner(String partner) {
        mPartner = partner;
    }
    
    /**
     * @return the path of this photo
     */
    @Override
    public Uri getPath() {
        return mPath;
    }
    
    @Override
    public Rect getSize(Resources resources) {
        // Every photo reports the same size, taken from the thumbnail dimension resources rather
        // than from its own bytes.
        return new Rect(0, 0, resources.getDimensionPixelSize(R.dimen.thumbnail_width),
                resources.getDimensionPixelSize(R.dimen.thumbnail_height));
    }
    
    /**
     * The id a content Uri ends with; NO_ID for a path that does not end in one, such as a file.
     */
    @Override
    public long getId() {
        return TextUtils.isDigitsOnly(String.valueOf(mPath.getLastPathSegment())) ? ContentUris.parseId(mPath) : NO_ID;
    }
    
    @Override
    public Date getLastModified() {
        // Returns the current time on each call, since no timestamp is stored.
        return new Date();
    }
    
    @Override
    public Date getTimeCreated() {
        return new Date();
    }
    
    /**
     * @return the thumb
     */
    public byte[] getThumb() {
        return mThumb;
    }
    
    public String getPartner() {
        return mPartner;
    }
    
    /**
     * Returns the <strong>intrinsic</strong> size of this photo.
     */
    public Rect getIntrinsicBounds() {
        // A failed load leaves an empty thumbnail, which has no size either.
        if (mThumb == null || mThumb.length == 0) {
            // Stands in for a photo with no decodable thumb, so the result is never 0 by 0.
            return new Rect(0, 0, 1, 1);
        }
        if (mBounds == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            // Decodes only the header to read width and height, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(mThumb, 0, mThumb.length, options);
            
            mBounds = new Rect(0, 0, options.outWidth, options.outHeight);
        }
        return mBounds;
    }
    
    public DeferredBitmap getDeferredBitmap(final int bestWidth, final int bestHeight) {
        // Decoding happens only when get is called, using whatever the thumb holds at that moment.
        return new DeferredBitmap() {
            @Override
            public Bitmap get() {
                if (mThumb == null || mThumb.length == 0) {
                    // A missing or failed thumb yields a blank 1 by 1 bitmap, matching
                    // getIntrinsicBounds.
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(mThumb, 0, mThumb.length, options);
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    // The ratio we're going to downscale by
                    int scale = Math.min(Math.round((float) options.outWidth / bestWidth),
                            Math.round((float) options.outHeight / bestHeight));
                    options.inSampleSize = scale;
                    
                    return BitmapFactory.decodeByteArray(mThumb, 0, mThumb.length, options);
                }
            }
        };
    }
    
    public void loadThumb(Context context) {
        // Only a null thumb starts a load, so a failed load (an empty array) is not retried. The
        // load runs on the calling thread.
        if (mThumb == null) {
            int bestWidth = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
            int bestHeight = context.getResources()
                    .getDimensionPixelSize(R.dimen.thumbnail_height);
            ImageLoader task = new ImageLoader(MosaicApplication.get(context).getBookMaker(), this);
            task.load(context, bestWidth, bestHeight);
        }
    }
    
    public MosaicUUID getMosaicUUID() {
        return mMosaicUUID;
    }
    
    public void setMosaicUUID(MosaicUUID id) {
        mMosaicUUID = id;
    }
    
    public Status getStatus() {
        return mStatus;
    }
    
    public void setStatus(Status status) {
        mStatus = status;
    }
    
    /**
     * Returns the last known modification date of the file member.
     * 
     * @return 0 if the date was unknown, if this is not a file based
     *         Photo (then this information is irrelevant) or the time
     *         in milliseconds since 1970, UTC (as defined by File.lastModified())
     */
    public long getFileLastModified() {
        return mFileLastModified;
    }
    
    public void setFileLastModified(long millisSinceEpoch) {
        mFileLastModified = millisSinceEpoch;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Photo))
            return false;
        Photo other = (Photo) obj;
        // Two Photos with the same Uri are equal however their thumb, status or partner differ, so
        // a set or map keeps one entry per Uri.
        if (mPath == null) {
            if (other.mPath != null)
                return false;
        } else if (!mPath.equals(other.mPath))
            return false;
        return true;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mPath, flags);
        // -1 is the null marker CREATOR checks for.
        if (mThumb == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(mThumb.length);
            dest.writeByteArray(mThumb);
        }
        // A null status is written as UNSAVED, so a parceled photo never reads back with a null
        // status.
        dest.writeInt(mStatus != null ? mStatus.ordinal() : Status.UNSAVED.ordinal());
        dest.writeParcelable(mMosaicUUID, flags);
        dest.writeString(mPartner);
        dest.writeLong(mFileLastModified);
	}
    
}

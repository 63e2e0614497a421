/*
 * Carries a change in a photo's selection as a broadcast. selected() puts this event, a selected
 * flag and an event type into an intent with ACTION_PHOTO_SELECTED, and receivers registered with
 * FILTER rebuild all three with parseFrom. The event itself is Parcelable and holds the photo and
 * a reset flag; the selected flag and type travel as separate intent extras, not inside the
 * parcel.
 */
package com.pellavan.mosaic.books;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.pellavan.mosaic.database.Photo;

public class PhotoSelectedEvent implements Parcelable {
	private static final String ACTION_PHOTO_SELECTED = "com.pellavan.mosaic.ACTION_PHOTO_SELECTED";
	public static final IntentFilter FILTER = new IntentFilter(ACTION_PHOTO_SELECTED);
	
	public static class SelectedEventData {
		public Boolean mSelected;
		public String mEventType;
		
		public SelectedEventData(Boolean selected, String eventType) {
			mSelected = selected;
			mEventType = eventType;
		}
	}
	
	public final Photo mPhoto;
	
	public final boolean mNeedsReset;

	/**
	 * Returns null when the intent has no event extra. Otherwise the selected flag defaults to
	 * false and the event type may be null.
	 */
	public static Pair<PhotoSelectedEvent, SelectedEventData> parseFrom(Intent intent) {
		final PhotoSelectedEvent photoSelectedEvent = intent.getParcelableExtra(
				PhotoSelectedEvent.class.getName());
		Pair<PhotoSelectedEvent, SelectedEventData> result = null;
		if (photoSelectedEvent != null) {
			result =  Pair.create(photoSelectedEvent, new SelectedEventData(
					photoSelectedEvent.isSelected(intent),
					photoSelectedEvent.getEventType(intent)));
		}
		return result;
	}
	public PhotoSelectedEvent(Photo photo) {
		this(photo, false);
	}
	
	public PhotoSelectedEvent(Photo photo, boolean needsReset) {
		mPhoto = photo;
		mNeedsReset = needsReset;
	}
	
	/**
	 * Reads the given intent, not any state of this object.
	 */
	public boolean isSelected(Intent intent) {
		return intent.getBooleanExtra("selected", false);
	}
	
	public String getEventType(Intent intent) {
		return intent.getStringExtra("eventType");
	}
	
	public void selected(Context context, boolean selected, String eventType) {
		Intent intent = new Intent(ACTION_PHOTO_SELECTED);
		// The key is the class name, which is the key parseFrom reads.
		intent.putExtra(PhotoSelectedEvent.class.getName(), this);
		intent.putExtra("selected", selected);
		intent.putExtra("eventType", eventType);
		context.sendBroadcast(intent);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the photo first and then the reset flag as 1 or 0; createFromParcel must read
		// them back in this same order.
		dest.writeParcelable(mPhoto, flags);
		dest.writeInt(mNeedsReset ? 1 : 0);
	}

	public static Parcelable.Creator<PhotoSelectedEvent> CREATOR = new Parcelable.Creator<PhotoSelectedEvent>() {
		@Override
		public PhotoSelectedEvent createFromParcel(Parcel source) {
			Photo photo = source.readParcelable(Photo.class.getClassLoader());
			boolean needsReset = source.readInt() == 1;
			return new PhotoSelectedEvent(photo, needsReset);
		}

		@Override
		public PhotoSelectedEvent[] newArray(int size) {
			return new PhotoSelectedEvent[size];
		}
	};
}

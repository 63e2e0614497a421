/*
 * Cursor adapter for a photo grid that shows each media row as a checkable thumbnail. A row's
 * checked state comes from a per-position cache. The first time a position is checked, its state
 * falls back to a set of selected file URIs, and that result is then cached for the position.
 * setSelection and notifyDataSetChanged clear the position cache, so states are worked out again
 * from the URI set.
 */
package com.pellavan.mosaic.books;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.ImageHelper;
import com.pellavan.mosaic.view.CheckableImageView;

import java.util.Set;

public class CursorAdapterSelectionAware extends CursorAdapter {
    /**
     * This is the caller's own set, kept by reference, so setSelection empties and refills that
     * same set.
     */
    private final Set<Uri> mSelectedUris;
    /**
     * Maps a cursor position to its checked state. A missing key means the state has not been
     * resolved yet.
     */
    private SparseBooleanArray mSelectedPositions = new SparseBooleanArray();

    public CursorAdapterSelectionAware(Context context, Cursor c, boolean autoRequery, Set<Uri> cachedChecked) {
        super(context, c, autoRequery);
        mSelectedUris = cachedChecked;
    }

    public void setSelection(Set<Uri> cachedChecked) {
        mSelectedUris.clear();
        mSelectedUris.addAll(cachedChecked);
        mSelectedPositions.clear();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return LayoutInflater.from(context).inflate(R.layout.single_photo_image, viewGroup, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        String dataStr = cursor.getString(dataIndex);
        if (!TextUtils.isEmpty(dataStr)) {
            Uri photo = Uri.parse(StringUtils.encodeFile(cursor.getString(dataIndex)));
            // A path with no scheme gets "file", so a plain absolute path becomes a file URI.
            if (TextUtils.isEmpty(photo.getScheme())) {
                photo = photo.buildUpon().scheme("file").build();
            }
            if (photo != null) {
                CheckableImageView civ = (CheckableImageView) view;
                // The cursor position keys the cache, so a row's state stays fixed until the cache
                // is cleared, even if the URI set changes.
                civ.setChecked(isItemChecked(cursor.getPosition(), photo));
                ImageHelper.bind(civ, photo, ImageHelper.ScaleType.CenterCrop);
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Replaces the cache with the caller's array, which isItemChecked then also writes into.
     */
    public void setChecked(SparseBooleanArray checked) {
        mSelectedPositions = checked;
    }

    public boolean isItemChecked(int position, Uri photo) {
        boolean checked;
        // indexOfKey tells a cached false apart from an unresolved position, which get alone would
        // not.
        if (mSelectedPositions.indexOfKey(position) >= 0) {
            checked = mSelectedPositions.get(position);
        } else {
            //fall back to the cached selection and remember it for this position
            checked = mSelectedUris.contains(photo);
            mSelectedPositions.put(position, checked);
        }
        return checked;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing first means states are resolved again from the URI set once rows shift after a
        // data change.
        mSelectedPositions.clear();
        super.notifyDataSetChanged();
    }
}

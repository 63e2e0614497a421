/*
 * Shows the selected photos as a list of thumbnails, built from a photo list and an album passed
 * in as arguments. Tapping a photo opens EditPhotoSelection for it. When that screen returns OK
 * with a delete action, the fragment broadcasts a PhotoSelectedEvent with the selected flag false
 * and a reset request. The list itself changes only when setPhotos is called.
 */
package com.pellavan.mosaic.books;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.ImageHelper;
import com.pellavan.mosaic.app.ListBackedAdapter;
import com.pellavan.mosaic.app.MosaicFragmentUtils;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.Photo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectedPhotoTrayFragment extends MosaicListFragment {
	private static final String ALBUM = "album";
	private static final String PHOTOS = "photos";
	/**
	 * Matched in onActivityResult to pick out results from the edit screen.
	 */
	private static final short REQUEST_ID = 138;
	private PhotoAdapter mAdapter;
	private Album mAlbum;

	/**
	 * The photos and album go into the arguments, which onViewCreated falls back to when saved
	 * state does not hold them.
	 */
	public static SelectedPhotoTrayFragment newInstance(Context context,
			ArrayList<Photo> photos, Album album) {
		Bundle args = new Bundle();
		args.putParcelableArrayList(PHOTOS, photos);
		args.putParcelable(ALBUM, album);
		MosaicFragmentUtils.suggestTheme(context, args,
				SelectedPhotoTrayFragment.class);
		return (SelectedPhotoTrayFragment) Fragment.instantiate(context,
				SelectedPhotoTrayFragment.class.getName(), args);
	}

	@Override
	public int getEmptyLayout() {
		return 0;
	}

	/**
	 * The adapter is made and attached on the first call. Every call then replaces its whole
	 * content with the given photos.
	 */
	public void setPhotos(Collection<Photo> photos) {
		if (mAdapter == null) {
			mAdapter = new PhotoAdapter();
			setListAdapter(mAdapter);
		}

		mAdapter.clear();
		mAdapter.addAll(photos);

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void setupEmptyView(View emptyView) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The divider height resource also serves as the list's right padding.
		int trayMargin = getResources().getDimensionPixelSize(
				R.dimen.tray_divider_height);
		getListView().setDividerHeight(trayMargin);
		ListView list = getListView();
		getListView().setPadding(list.getPaddingLeft(), list.getPaddingTop(),
				trayMargin, list.getPaddingBottom());

		// Saved state is checked before the arguments, separately for the album and for the
		// photos.
		mAlbum = getAlbum(savedInstanceState);
		if (mAlbum == null) {
			mAlbum = getAlbum(getArguments());
		}

		List<Photo> photos = getPhotos(savedInstanceState);
		if (photos == null) {
			photos = getPhotos(getArguments());
		}
		// If there is no photo list in either place, no adapter is attached.
		if (photos != null) {
			setPhotos(photos);
		}

	}

	private static Album getAlbum(Bundle bundle) {
		if (bundle != null) {
			return bundle.getParcelable(ALBUM);
		}
		return null;
	}

	private static ArrayList<Photo> getPhotos(Bundle bundle) {
		if (bundle != null) {
			return bundle.getParcelableArrayList(PHOTOS);
		}
		return null;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Photo photo = (Photo) l.getItemAtPosition(position);
		startActivityForResult(EditPhotoSelection.intentFor(v.getContext(),
				photo), REQUEST_ID);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ID:
			if (resultCode == Activity.RESULT_OK) {
				Photo photo = EditPhotoSelection.getPhoto(data);
				// Only a delete result has an effect. The activity check skips the broadcast when
				// the fragment is no longer attached.
				if (TextUtils.equals(data.getAction(), Intent.ACTION_DELETE)) {
					PhotoSelectedEvent event = new PhotoSelectedEvent(photo,
							true);
					if (getActivity() != null) {
						event.selected(getActivity(), false, null);
					}
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private static class PhotoAdapter extends ListBackedAdapter<Photo> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused. The layout's root must be an ImageView, because the view is cast to
			// one directly.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.single_photo_tray_item, parent, false);
			}
			ImageView imageView = (ImageView) convertView;
			Photo photo = getItem(position);
			ImageHelper.bind(imageView, photo.getPath(),
					ImageHelper.ScaleType.CenterInside);
			return convertView;
		}
	}
}

/*
 * Lists the device's photo albums from a grouped MediaStore image query and, when the Facebook
 * feature flag is on, puts two fixed rows above them for the user's own and friends' Facebook
 * photos. createCursor builds the rows, the anonymous CursorAdapter draws them, and
 * handleItemClick turns a tap into an ACTION_PICK broadcast to this app's own package naming the
 * source and album. For a Facebook row with no known user, fetchUserInfo first reuses or opens a
 * session and requests the current user, then retries the tap once. userId and userPictureUri are
 * kept in the saved instance state, and the cursor is closed in onDestroy.
 */
package com.pellavan.mosaic.books;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.ImageHelper;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicConstants;
import com.pellavan.mosaic.view.RoundedImageView;

public class ListOfPhotoAlbumsFragment extends MosaicListFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Null until onViewCreated calls setupAdapter, which is why refresh checks it.
	 */
	CursorAdapter mAdapter;

	/**
	 * Latest cursor from createCursor (the MergeCursor when the Facebook rows are on); it is
	 * closed before a new query replaces it and again in onDestroy.
	 */
	private Cursor mCursor;

	/**
	 * The Facebook user counts as fetched only when both userId and userPictureUri are non-null;
	 * handleItemClick fetches first if either is missing.
	 */
	private String userId;
	private Uri userPictureUri;

	@Override
	public int getEmptyLayout() {
		// MosaicListFragment shows this layout as the list's empty view when there are no rows.
		return R.layout.album_none;
	}

	@Override
	public void setupEmptyView(View emptyView) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the values written in onSaveInstanceState under the same keys, so a recreated
		// fragment need not fetch the Facebook user again.
		if (savedInstanceState != null) {
			userId = savedInstanceState.getString("com.pellavan.mosaic.photo.facebookUserId");
			userPictureUri = savedInstanceState.getParcelable("com.pellavan.mosaic.photo.facebookPictureUrl");
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupBackground calls getView(), so it can only run once the view exists.
		setupBackground();
		setupAdapter();
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.pellavan.mosaic.photo.facebookUserId", userId);
		outState.putParcelable("com.pellavan.mosaic.photo.facebookPictureUrl", userPictureUri);
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	private void setupBackground() {
		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.bg_pattern);
		if (bg != null) {
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			// setBackground exists only from JELLY_BEAN; older releases take the deprecated
			// setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				getView().setBackgroundDrawable(bg);
			} else {
				getView().setBackground(bg);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private Cursor createCursor() {
		// The old cursor is closed here because CursorAdapter.swapCursor in refresh hands it back
		// without closing it.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		// Column order is relied on by index elsewhere: 1 is the bucket id, 2 the album name, 3
		// the per-bucket count and 5 the file path of one image in the bucket.
		String[] columns = new String[] { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				String.format("COUNT(%s) as count",
						MediaStore.Images.Media.BUCKET_ID),
				MediaStore.Images.Media.MIME_TYPE,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.ORIENTATION};
		// The unbalanced parentheses depend on the provider wrapping the selection in parentheses,
		// which lets GROUP BY bucket and HAVING count > 0 follow the MIME filter, so each row is
		// one album; the sort "count DESC" puts the largest album first.
		String selection = String
				.format("%s IN ('image/jpeg', 'image/png')) GROUP BY (%s) HAVING (count > 0",
						MediaStore.Images.Media.MIME_TYPE,
						MediaStore.Images.Media.BUCKET_ID);
		mCursor = getActivity().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				selection, null, "count DESC");
		if(MosaicConstants.useFacebookPhotoSourceFeature) {
			// two placeholder rows for the Facebook and friends entries at the top of the list
			MatrixCursor extras = new MatrixCursor(columns, 2);
			// Each placeholder row is seven nulls, one per column. Putting them first in the
			// MergeCursor makes list positions 0 and 1 the Facebook rows and starts device albums
			// at position 2, which is why bindView and handleItemClick branch on position.
			extras.addRow(new String[7]);
			extras.addRow(new String[7]);
			mCursor = new MergeCursor(new Cursor[] {extras, mCursor});
		}
		return mCursor;
	}

	private void setupAdapter() {
		// Flags 0 registers no content observer, so new photos appear only when refresh()
		// re-queries.
		mAdapter = new CursorAdapter(getActivity(), createCursor(), 0) {

	    @Override
	    public void changeCursor(Cursor cursor) {
	      super.changeCursor(cursor);
	    }

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				View view = LayoutInflater.from(context).inflate(
						R.layout.album_one_line, null);
				bindView(view, context, cursor);
				return view;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				RoundedImageView image = (RoundedImageView) view
						.findViewById(R.id.image);
				int thumbSize = getResources().getDimensionPixelSize(
						R.dimen.square_album_thumb_size);
				TextView title = (TextView) view.findViewById(R.id.title);
				TextView count = (TextView) view.findViewById(R.id.count);
				// Row 0 shows the user's Graph picture only when a session is open and
				// fetchUserInfo has stored the user; otherwise it shows the static Facebook cover.
				if(MosaicConstants.useFacebookPhotoSourceFeature && cursor.getPosition() == 0) {
					count.setVisibility(View.GONE);

					if(Session.getActiveSession() == null || Session.getActiveSession().isClosed()) {
						image.setImageResource(R.drawable.facebook_album_cover);
					} else if(userId != null && userPictureUri != null) {
						MosaicApplication.with(getActivity())
								.load(userPictureUri)
								.placeholder(R.drawable.album_placeholder)
								.resize(thumbSize, thumbSize).centerCrop().into(image);
					} else {
						image.setImageResource(R.drawable.facebook_album_cover);
					}
					title.setText(R.string.facebook);
				} else if(MosaicConstants.useFacebookPhotoSourceFeature && cursor.getPosition() == 1) {
					count.setVisibility(View.GONE);
					image.setImageResource(R.drawable.facebook_friends_album_cover);
					title.setText(getResources().getString(R.string.friends));
				} else {
					// Reads the album name and count by column index; the count also picks the
					// plural form, e.g. 1 and 5 can give different wording for the same string.
					String albumName = cursor.getString(2);
					int albumCount = cursor.getInt(3);
					title.setText(albumName);
					count.setVisibility(View.VISIBLE);
					count.setText(getResources().getQuantityString(
							R.plurals.x_photos, albumCount, albumCount));
					String resource = cursor.getString(5);
					// The stored path is encoded and, if the parsed URI still has no scheme, given
					// the "file" scheme so ImageHelper receives a full file URI.
					Uri resourceUri = Uri.parse(StringUtils.encodeFile(resource));
					if (TextUtils.isEmpty(resourceUri.getScheme())) {
						resourceUri = resourceUri.buildUpon().scheme("file")
								.build();
					}
					ImageHelper.bind(image, resourceUri, ImageHelper.ScaleType.CenterCrop, R.drawable.album_placeholder);
				}
			}

		};
		setListAdapter(mAdapter);
	}

	/**
	 * The same GraphUserCallback serves both branches below: directly when a session is already
	 * open, or from the status callback once a new session opens.
	 */
	private void fetchUserInfo(final Runnable onCompleted) {
		Request.GraphUserCallback callback = new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// On success the user id and its Graph picture URL are stored and the list redrawn
				// so row 0 switches to the picture; the loading overlay is removed and onCompleted
				// runs whether or not the request succeeded.
				if (response.getError() == null && user != null) {
					userId = user.getId();
					userPictureUri = Uri.parse(String.format(
									"https://graph.facebook.com/%s/picture?type=normal", user
											.getId()));
					((BaseAdapter)getListAdapter()).notifyDataSetChanged();
				}
				if (getActivity() instanceof MosaicActivity) {
					((MosaicActivity) getActivity()).removeFullScreenLoading();
				}
				if(onCompleted != null) {
					onCompleted.run();
				}
			}
		};
		// An open active session is reused; otherwise a new one is made active and opened for read
		// with the photo and friend permissions, and the user request follows from the status
		// callback.
		if(Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
			Request.executeBatchAsync(Request.newMeRequest(Session.getActiveSession(), callback));
		} else {
			Session session = new Session(getActivity());
			Session.setActiveSession(session);

			Session.OpenRequest openRequest = new Session.OpenRequest(
					getActivity());
			openRequest.setPermissions("email", "user_photos", "friends_photos", "friends_birthday");
			openRequest.setCallback(new Session.StatusCallback() {

				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					// Status callbacks can arrive after the fragment has detached, and everything
					// below needs the activity.
					if (getActivity() != null) {
						// user has either logged in valid session, or cancelled
						// dialog
						if (session.isOpened() && exception == null) {
							MosaicApplication
									.get(getActivity())
									.getTracker()
									.track(getActivity(),
											"Facebook access authorized");
							Request.executeBatchAsync(Request.newMeRequest(
									session, callback));
						} else if (exception != null
								&& getActivity() instanceof MosaicActivity) {
							// operation failed? cancel
							((MosaicActivity) getActivity())
									.removeFullScreenLoading();
						}
					}
				}

			});
			session.openForRead(openRequest);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// retry=true allows exactly one follow-up attempt after a user fetch.
		handleItemClick(parent, view, position, id, true);
	}
	
	private void handleItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id, boolean retry) {
		// Positions 0 and 1 are the placeholder rows only when the feature flag is on; otherwise
		// every position is a device album.
		if (MosaicConstants.useFacebookPhotoSourceFeature && (position == 0 || position == 1)) {
			if(userId == null || userPictureUri == null) {
				if (getActivity() instanceof MosaicActivity) {
					((MosaicActivity) getActivity()).showFullScreenLoading();
				}
				Runnable onCompleted;
				// The follow-up call passes retry=false, so if the user is still missing it starts
				// one more fetch with no callback and the chain stops there.
				if(retry) {
					onCompleted = new Runnable() {
						@Override
						public void run() {
							handleItemClick(parent, view, position, id, false);
						}
					};
				} else {
					onCompleted = null;
				}
				fetchUserInfo(onCompleted);
			} else if(position < 2) {
				Intent chooseAlbum = new Intent(Intent.ACTION_PICK);
				chooseAlbum.setPackage(view.getContext().getPackageName());
				chooseAlbum.putExtra(
						"com.pellavan.mosaic.photo.source",
						PhotoSourceConstants.SOURCE_FACEBOOK);
				// Position 0 asks for the user's own albums and position 1 for friends', which
				// also gets the extra facebookFriends flag.
				chooseAlbum.putExtra("com.pellavan.mosaic.photo.identity",
						position == 0 ? PhotoSourceConstants.IDENTITY_USER : PhotoSourceConstants.IDENTITY_FRIEND);
				if(position== 1) {
					chooseAlbum.putExtra("com.pellavan.mosaic.photo.facebookFriends", Boolean.TRUE);
				}
				chooseAlbum.putExtra("com.pellavan.mosaic.photo.facebookUserId", userId);
				// setPackage limits the broadcast to receivers in this app's package.
				view.getContext().sendBroadcast(chooseAlbum);
			}
		} else {
			// The list position maps directly onto the adapter's cursor, placeholders included, so
			// columns 1 and 2 give the tapped album's bucket id and name.
			Cursor cursor = ((CursorAdapter) getListAdapter()).getCursor();
			cursor.moveToPosition(position);
			Intent chooseAlbum = new Intent(Intent.ACTION_PICK);
			chooseAlbum.setPackage(view.getContext().getPackageName());
			chooseAlbum.putExtra(
					"com.pellavan.mosaic.photo.source",
					PhotoSourceConstants.SOURCE_DEVICE);
			chooseAlbum.putExtra(MediaStore.Images.Media.BUCKET_ID,
					cursor.getString(1));
			chooseAlbum.putExtra(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					cursor.getString(2));
			view.getContext().sendBroadcast(chooseAlbum);
		}
	}

	/**
	 * Re-runs the album query and swaps it in; createCursor has already closed the previous
	 * cursor.
	 */
	public void refresh() {
		if (mAdapter != null) {
			mAdapter.swapCursor(createCursor());
			mAdapter.notifyDataSetChanged();
		}
	}
}

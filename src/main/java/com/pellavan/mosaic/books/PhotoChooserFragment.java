/*
 * Shows the images of one MediaStore bucket in a grid through a CursorLoader and lets the user
 * toggle up to 20 of them. The selection lives in one mSelection set that the adapter shares, so
 * grid checks follow it after notifyDataSetChanged. The starting selection comes from saved state,
 * else the arguments, else is empty, and is saved back on onSaveInstanceState. Each accepted
 * toggle posts a PhotoSelectedEvent carrying the new state.
 */
package com.pellavan.mosaic.books;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.ImageHelper;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.view.CheckableImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PhotoChooserFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
    AdapterView.OnItemSelectedListener, PhotoChooser {
	
	/**
	 * WIDTH, HEIGHT and DATE_TAKEN are requested only on JELLY_BEAN and later; older releases get
	 * the shorter projection.
	 */
	private static String[] COLUMNS = null; 
	static {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			COLUMNS = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
				    MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE,
				    MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};		
		} else {
			 COLUMNS = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
			    MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE,
			    MediaStore.Images.Media.MIME_TYPE};
		}
	}

  /**
   * These keys serve both the fragment arguments and the loader params bundle.
   */
  private static final String BUCKET_ID = "id";
  private static final String ALBUM_NAME = "album_name";
  private static final String LOADER_ID = "loader";
  private static final String SELECTED_IDS = "selected_ids";

  private GridView mGrid;
  private CursorAdapterSelectionAware mImages;

  private Set<Uri> mSelection;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * The loader id lets several instances run separate loaders under one LoaderManager.
   */
  public static PhotoChooserFragment newInstance(Context context, String bucketId, String albumName, int loader, ArrayList<Uri> selected) {
    Bundle args = new Bundle();
    args.putString(BUCKET_ID, bucketId);
    args.putString(ALBUM_NAME, albumName);
    args.putInt(LOADER_ID, loader);
    args.putParcelableArrayList(SELECTED_IDS, selected);
    return (PhotoChooserFragment) PhotoChooserFragment.instantiate(context, PhotoChooserFragment.class.getName(), args);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mGrid = (GridView) inflater.inflate(R.layout.fragment_photo_picker, container, false);
    mGrid.setCacheColorHint(0);
    mGrid.setOnItemClickListener(this);
    return mGrid;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ArrayList<Uri> selected = null;
    mSelection = new HashSet<Uri>();
    // Saved state wins over the arguments, so selections made before recreation are kept.
    if (savedInstanceState != null) {
      selected = savedInstanceState.getParcelableArrayList(SELECTED_IDS);
    }
    if (selected == null) {
      selected = getArguments().getParcelableArrayList(SELECTED_IDS);
    }
    if (selected == null) {
      selected = new ArrayList<Uri>();
    }
    // setSelection needs both mGrid from onCreateView and the mSelection set made just above, and
    // creates the adapter on first use with no cursor until the loader delivers one.
    setSelection(new HashSet<Uri>(selected));
    final String id = getArguments().getString(BUCKET_ID);
    final String albumName = getArguments().getString(ALBUM_NAME);
    Bundle params = new Bundle();
    params.putString(BUCKET_ID, id);
    params.putString(ALBUM_NAME, albumName);
    // restartLoader drops any previous loader with this id, so the query always runs with the
    // current bucket.
    getLoaderManager().restartLoader(getArguments().getInt(LOADER_ID), params, this);
  }

  public void setSelection(Set<Uri> selected) {
    // The first visible position is saved so the grid does not jump after the adapter refreshes.
    int selection = mGrid.getFirstVisiblePosition();
    mSelection.clear();
    mSelection.addAll(selected);
    if (mImages == null) {
      // The adapter keeps this exact set, which is why the method clears and refills mSelection
      // instead of assigning a new set.
      mImages = new CursorAdapterSelectionAware(getActivity(), null, false, mSelection);
      mGrid.setAdapter(mImages);
    }
    mImages.notifyDataSetChanged();
    mGrid.setSelection(selection);
    mGrid.clearChoices();
    mGrid.setRecyclerListener(new ImageHelper.RecyclerNotifier());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelableArrayList(SELECTED_IDS, new ArrayList<Uri>(mSelection));
  }

  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    String bucketId = args.getString(BUCKET_ID);
    String albumName = args.getString(ALBUM_NAME);
    Log.i("PhotoChooserFragment","albumName="+albumName);
    String orderBy = MediaStore.Images.Media.DATE_MODIFIED;
    // The bucket filter and a closing parenthesis wrap whatever condition getResolverQuery
    // returns, with bucketId bound to the ?, and the newest-modified photos come first.
    return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        COLUMNS,
        CreateMosaic.getResolverQuery(String.format("%s=? AND (", MediaStore.Images.Media.BUCKET_ID), ")"),
        new String[] { bucketId },
        String.format("%s desc", orderBy));
  }

  public void onLoaderReset(Loader<Cursor> loader) {
    // Clearing the adapter's cursor on reset releases the data the loader is about to close.
    mImages.changeCursor(null);
  }

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mImages.changeCursor(data);
	}

  public void onItemSelected(AdapterView<?> grid, View view, int position, long id) {
    onChange(grid, view, position, id);
  }

  public void onNothingSelected(AdapterView<?> parent) {}

  public void onItemClick(AdapterView<?> grid, View view, int position, long id) {
    onChange(grid, view, position, id);
  }

  public void onChange(AdapterView<?> grid, View view, int position, long id) {
    // The item is the adapter's cursor, moved to the tapped position before the file path is read.
    Cursor cursor = (Cursor) grid.getItemAtPosition(position);
    cursor.moveToPosition(position);
    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
    String path = StringUtils.encodeFile(filePath);
    CheckableImageView checkableView = (CheckableImageView) view;
    Photo p = new Photo(Uri.parse(path));
    PhotoSelectedEvent event = null;
    boolean selected = false;
    String eventString = null;
    // The requested state is the opposite of the view's current check.
    boolean selectedState = checkableView.isChecked() ? false : true;
    // With 20 already selected, tapping an unchecked photo only vibrates and sends no event;
    // unchecking still works because it does not test capacity.
    if (selectedState && atCapacity()) {
      view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    if (selectedState && !atCapacity()) {
      event = new PhotoSelectedEvent(p);
      selected = true;
      eventString = "Photo Selected";
      // The set is keyed by what Photo.getPath returns for the encoded file URI, which must match
      // the URIs the adapter checks against.
      mSelection.add(p.getPath());
    } else if (!selectedState) {
      event = new PhotoSelectedEvent(p);
      selected = false;
      eventString = "Photo Deselected";
      mSelection.remove(p.getPath());
    }
    if (event != null) {
      mImages.notifyDataSetChanged();
      Context context = view.getContext();
      final boolean finalSelected = selected;
      final String finalEventString = eventString;
      final PhotoSelectedEvent e = event;
      // The event fires after the click handling returns, on the view's message queue, with the
      // context captured beforehand.
      view.post(new Runnable() {
        @Override
        public void run() {
          e.selected(context, finalSelected, finalEventString);
        }
      });
    }
  }

  public boolean atCapacity() {
    // Caps the selection at 20 photos; for example 19 selected still accepts one more, and 20
    // accepts none.
    return mSelection.size() >= 20;
  }

}

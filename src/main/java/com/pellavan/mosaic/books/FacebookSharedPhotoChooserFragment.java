/*
 * Shows in a grid the photos in which both the current user and one other user are tagged, and
 * lets the user check up to 20 of them. The user id and initial selection come from newInstance
 * arguments, saved state overrides them on recreation, and onViewCreated attaches the adapter and
 * fetches only when no photos are loaded. The fetch reuses the active Facebook session or opens
 * one, sends a single FQL query and appends each returned row as a map of string keys to the
 * photos list. The adapter and onItemClick share selectedPhotoUris, keyed by each photo's src_big
 * URL.
 */
package com.pellavan.mosaic.books;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.ImageHelper;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.view.CheckableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookSharedPhotoChooserFragment extends Fragment implements AdapterView.OnItemClickListener, PhotoChooser {
    /**
     * The other user's id, inserted as text into the query's second photo_tag subquery.
     */
    private String userId;
    /**
     * Checked photos as URIs of their src_big URLs; taps, setSelection and restored state change
     * it, and the adapter reads it.
     */
    private Set<Uri> selectedPhotoUris;
    private GridView gridView;
    /**
     * One map per returned row, keyed with the same photo constants as the album chooser; null
     * until the query first succeeds and not kept in saved state.
     */
    private List<Map<String, String>> photos;

    /**
     * Stores the user id and preselected photos as fragment arguments so they are available again
     * after system recreation.
     */
    public static FacebookSharedPhotoChooserFragment newInstance(String userId, ArrayList<Photo> selectedPhotos) {
        FacebookSharedPhotoChooserFragment fragment = new FacebookSharedPhotoChooserFragment();

        Bundle args = new Bundle();
        args.putString("com.pellavan.mosaic.photo.facebookUserId", userId);
        args.putParcelableArrayList("selectedPhotos", selectedPhotos);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedPhotoUris = new HashSet<Uri>();

        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("com.pellavan.mosaic.photo.facebookUserId");
            ArrayList<Photo> selectedPhotos = args.getParcelableArrayList("selectedPhotos");
            if (selectedPhotos != null) {
                for (Photo photo : selectedPhotos) {
                    // Only the paths are kept; a preselected photo shows as checked when its path
                    // equals a row's src_big URI.
                    selectedPhotoUris.add(photo.getPath());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved values take over from those read in onCreate; the selection is replaced only if a
        // saved list exists.
        if (savedInstanceState != null) {
            userId = savedInstanceState.getString("com.pellavan.mosaic.photo.facebookUserId");
            List<Uri> selectedPhotoList = savedInstanceState.getParcelableArrayList("com.pellavan.mosaic.photo.selectedPhotoURIs");
            if (selectedPhotoList != null) {
                selectedPhotoUris = new HashSet<Uri>();
                for (Uri uri : selectedPhotoList) {
                    selectedPhotoUris.add(uri);
                }
            }
        }

        gridView = (GridView) inflater.inflate(R.layout.fragment_photo_picker, container, false);
        gridView.setCacheColorHint(0);
        gridView.setOnItemClickListener(this);

        return gridView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();

        // The adapter is attached first so the query callback can refresh it; a retained instance
        // that still holds rows skips the query.
        if (photos == null || photos.size() == 0) {
            fetchSharedAlbumPhotos();
        }
    }

    @Override
    public void setSelection(Set<Uri> selectionSet) {
        // Replaces the selection wholesale without redrawing the grid; new checkmarks appear on
        // the next refresh.
        selectedPhotoUris.clear();
        selectedPhotoUris.addAll(selectionSet);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.pellavan.mosaic.photo.facebookUserId", userId);

        ArrayList<Uri> selectedPhotoList = new ArrayList<Uri>(selectedPhotoUris);
        outState.putParcelableArrayList("com.pellavan.mosaic.photo.selectedPhotoURIs", selectedPhotoList);
    }

    private void setupAdapter() {
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return photos != null ? photos.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Map<String, String> photo = photos.get(position);

                Uri imageUri = null;
                if (photo.get("com.pellavan.mosaic.photo.facebookPhotoThumbnailUrl") != null) {
                    imageUri = Uri.parse(photo.get("com.pellavan.mosaic.photo.facebookPhotoThumbnailUrl"));
                }

                Uri originalImageUri = null;
                if (photo.get("com.pellavan.mosaic.photo.facebookPhotoSourceUrl") != null) {
                    originalImageUri = Uri.parse(photo.get("com.pellavan.mosaic.photo.facebookPhotoSourceUrl"));
                }

                CheckableImageView view;
                if (convertView == null) {
                    view = (CheckableImageView) LayoutInflater.from(getActivity()).inflate(R.layout.single_photo_image, parent, false);
                } else {
                    view = (CheckableImageView) convertView;
                }

                // The checkmark depends on the src_big URL, which is also what onItemClick stores,
                // while the thumbnail URL only feeds the image.
                view.setChecked(selectedPhotoUris.contains(originalImageUri));
                ImageHelper.bind(view, imageUri, ImageHelper.ScaleType.CenterCrop);

                return view;
            }
        });
    }

    private void fetchSharedAlbumPhotos() {
        // Parses the single query result into photos, refreshes the grid and removes the loading
        // overlay whatever the outcome; there is no paging here.
        final Request.Callback sharedPhotosCallback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {

                if (response != null && response.getError() == null && response.getGraphObject()!= null) {
                    // The data array holds one object per row with the selected pid, src_big and
                    // images columns.
                    List<GraphObject> objects = response.getGraphObject().getPropertyAsList("data", GraphObject.class);
                    if (photos == null) {
                        photos = new ArrayList<Map<String, String>>();
                    }

                    for (GraphObject graphObject : objects) {
                        Map<String, String> photo = new HashMap<String, String>();
                        // String.valueOf turns a missing column into the text "null", so both keys
                        // are always set.
                        photo.put("com.pellavan.mosaic.photo.facebookPhotoId", String.valueOf(graphObject.getProperty("pid")));
                        photo.put("com.pellavan.mosaic.photo.facebookPhotoSourceUrl", String.valueOf(graphObject.getProperty("src_big")));


                        boolean preferredThumbnailFound = false;
                        List<GraphObject> images = graphObject.getPropertyAsList("images", GraphObject.class);
                        if (images != null) {

                            //Prefer an image with a 320 px side as thumbnail
                            for (GraphObject image : images) {
                                // The first image with a 320 px height or width wins; for 720x960
                                // followed by 240x320, the second is picked by its height.
                                if (((Integer) image.getProperty("height")) == 320 || ((Integer) image.getProperty("width")) == 320) {
                                    photo.put("com.pellavan.mosaic.photo.facebookPhotoThumbnailUrl", String.valueOf(image.getProperty("source")));
                                    preferredThumbnailFound = true;
                                    break;
                                }
                            }
                        }

                        // Falls back to the first image, or leaves the thumbnail unset when images
                        // is missing or empty.
                        if (!preferredThumbnailFound && images != null && !images.isEmpty()) {
                            photo.put("com.pellavan.mosaic.photo.facebookPhotoThumbnailUrl", String.valueOf(images.get(0).getProperty("source")));
                        }

                        photos.add(photo);
                    }

                    ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();

                }

                if (getActivity() instanceof MosaicActivity) {
                    ((MosaicActivity)getActivity()).removeFullScreenLoading();
                }
            }

        };

        // With an open session the query goes out at once; otherwise a new session is opened first
        // and the query is sent from its status callback.
        if (Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
            if (getActivity() instanceof MosaicActivity) {
                ((MosaicActivity)getActivity()).showFullScreenLoading();
            }
            Bundle parameters = new Bundle();
            // Keeps photos whose pid is both in the set tagged with me() and in the set tagged
            // with userId, so both users appear in each result.
            parameters.putString("q", String.format("SELECT pid, src_big, images FROM photo WHERE pid IN (SELECT pid FROM photo_tag WHERE subject=me()) AND pid IN (SELECT pid FROM photo_tag WHERE subject=%s)", userId));
            // The query runs as a GET on the /fql path with its text in the q parameter.
            Request request = new Request(Session.getActiveSession(), "/fql", parameters, HttpMethod.GET, sharedPhotosCallback);
            Request.executeBatchAsync(request);

        } else {
            final Session session = new Session(getActivity());
            Session.setActiveSession(session);
            Session.OpenRequest request = new Session.OpenRequest(getActivity());
            request.setPermissions("email", "user_photos", "friends_photos", "friends_birthday");
            request.setCallback(new Session.StatusCallback() {
                @Override
                public void call(final Session session, SessionState sessionState, Exception e) {
                    if (getActivity() != null) {
                        // Only an open session without error sends the query; status changes that
                        // are neither leave the screen as it is.
                        if (session.isOpened() && e == null) {
                            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "Facebook access authorized");
                            Bundle parameters = new Bundle();
                            parameters.putString("q", String.format("SELECT pid, src_big, images FROM photo WHERE pid IN (SELECT pid FROM photo_tag WHERE subject=me()) AND pid IN (SELECT pid FROM photo_tag WHERE subject=%s)", userId));
                            Request request = new Request(session, "/fql", parameters, HttpMethod.GET, sharedPhotosCallback);
                            Request.executeBatchAsync(request);
                        } else if (e != null) {
                            if (getActivity() instanceof MosaicActivity) {
                                ((MosaicActivity) getActivity()).removeFullScreenLoading();
                            }
                        }
                    }
                }
            });

            session.openForRead(request);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        gridView.setSelection(position);

        // The tapped row's src_big URL is the selection key, matching the adapter's lookup.
        String photoURL = photos.get(position).get("com.pellavan.mosaic.photo.facebookPhotoSourceUrl");
        if (photoURL != null) {
            final Uri photoUri = Uri.parse(photoURL);
            Photo p = new Photo(photoUri, true);
            p.setPartner("facebook");

            final PhotoSelectedEvent event = new PhotoSelectedEvent(p);

            boolean changed = false;
            boolean selected = false;
            String eventType = null;
            // Tapping a checked photo always unchecks it; an unchecked one is added only below 20,
            // and at 20 the tap just gives haptic feedback, forced regardless of system settings.
            if (selectedPhotoUris.contains(photoUri)) {
                changed = true;
                selected = false;
                selectedPhotoUris.remove(photoUri);
                eventType = "Facebook shared photo deselected";
            } else if (selectedPhotoUris.size() < 20) {
                changed = true;
                selected = true;
                selectedPhotoUris.add(photoUri);
                eventType = "Facebook shared photo selected";
            } else {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }

            // eventType is set in both changing branches, so the posted event never carries null.
            if (changed) {
                final boolean isSelected = selected;
                final String type = eventType;
                // Posting runs the event after the click handler returns, on the UI thread.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        event.selected(view.getContext(), isSelected, type);
                    }
                });
            }
        }

        ((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
    }
}

/*
 * Shows one Facebook album's photos in a grid and lets the user check up to 20 of them. Arguments
 * from newInstance seed the album id, identity flag and initial selection, saved state overrides
 * them on recreation, and onViewCreated attaches the adapter and fetches only when no photos are
 * loaded. The fetch reuses the active Facebook session or opens one with read permissions, then
 * pages through the album, appending each photo as a map of string keys to the shared photos list.
 * The adapter and onItemClick share selectedPhotoUris, keyed by source URL, so a tap toggles
 * membership and the redraw shows the checkmark.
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

public class FacebookPhotoChooserFragment extends Fragment implements AdapterView.OnItemClickListener, PhotoChooser {
    /**
     * Album id formatted into each /<id>/photos request path.
     */
    private String albumId;
    private int photoIdentity;
    /**
     * Checked photos as URIs of their source URLs; the adapter reads it for checkmarks, and taps,
     * setSelection and restored state change it.
     */
    private Set<Uri> selectedPhotoUris;
    private GridView gridView;
    /**
     * Loaded photos in server order, one map per photo with id, source URL and optional thumbnail
     * URL keys; null until the first successful response, and not saved in the instance state.
     */
    private List<Map<String, String>> photos;

    public FacebookPhotoChooserFragment() {
    }

    /**
     * Packs the identity, album id and preselected photos into the arguments bundle so they
     * survive fragment recreation by the system.
     */
    public static FacebookPhotoChooserFragment newInstance(int photoIdentity, String albumId, ArrayList<Photo> selectedPhotos) {
        FacebookPhotoChooserFragment fragment = new FacebookPhotoChooserFragment();

        Bundle args = new Bundle();
        args.putInt("com.pellavan.mosaic.photo.identity", photoIdentity);
        args.putString("com.pellavan.mosaic.photo.facebookAlbumId", albumId);
        args.putParcelableArrayList("selectedPhotos", selectedPhotos);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before reading arguments so the set is never null, even for a fragment built
        // without newInstance.
        selectedPhotoUris = new HashSet<Uri>();

        Bundle args = getArguments();
        if (args != null) {
            photoIdentity = args.getInt("com.pellavan.mosaic.photo.identity");
            albumId = args.getString("com.pellavan.mosaic.photo.facebookAlbumId");
            ArrayList<Photo> selectedPhotos = args.getParcelableArrayList("selectedPhotos");
            if (selectedPhotos != null) {
                for (Photo photo : selectedPhotos) {
                    // Only each Photo's path is kept; it must equal the URI parsed from a source
                    // URL for the grid to show that photo as checked.
                    selectedPhotoUris.add(photo.getPath());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation the saved values replace those taken from the arguments in onCreate;
        // the selection is swapped only when a saved list is present.
        if (savedInstanceState != null) {
            photoIdentity = savedInstanceState.getInt("com.pellavan.mosaic.photo.identity");
            albumId = savedInstanceState.getString("com.pellavan.mosaic.photo.facebookAlbumId");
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
        // The adapter is attached before any fetch so the response callback can reach it through
        // gridView.getAdapter().
        setupAdapter();

        // Photos are not saved in the bundle, so a recreated fragment fetches again, while one
        // whose view is rebuilt but whose instance survives keeps its list and skips the request.
        if (photos == null || photos.size() == 0) {
            fetchAlbumPhotos();
        }
    }

    @Override
    public void setSelection(Set<Uri> selectionSet) {
        // Replaces the whole selection with the given set's elements; the grid is not refreshed
        // here, so checkmarks change on its next redraw.
        selectedPhotoUris.clear();
        selectedPhotoUris.addAll(selectionSet);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.pellavan.mosaic.photo.identity", photoIdentity);
        outState.putString("com.pellavan.mosaic.photo.facebookAlbumId", albumId);

        // The selection is stored as a parcelable ArrayList and read back into a new set in
        // onCreateView.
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
                // The thumbnail key is absent when the photo had no images list, leaving imageUri
                // null for ImageHelper.bind.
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

                // Checked state is looked up by the full-size source URL, the same key onItemClick
                // stores, not by the thumbnail URL that is displayed.
                view.setChecked(selectedPhotoUris.contains(originalImageUri));
                ImageHelper.bind(view, imageUri, ImageHelper.ScaleType.CenterCrop);

                return view;
            }
        });
    }

    private void fetchAlbumPhotos() {

        // Handles every page of the album: parses photos, schedules the next page with itself as
        // callback, and refreshes the grid; the loading overlay is removed after each response,
        // successful or not.
        final Request.Callback photosCallback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if (response != null && response.getError() == null && response.getGraphObject()!= null) {
                    List<GraphObject> objects = response.getGraphObject().getPropertyAsList("data", GraphObject.class);
                    // Created lazily and never cleared, so later pages append after earlier ones.
                    if (photos == null) {
                        photos = new ArrayList<Map<String, String>>();
                    }

                    for (GraphObject graphObject : objects) {
                        Map<String, String> photo = new HashMap<String, String>();
                        // String.valueOf stores a missing property as the text "null", so the id
                        // and source URL keys are always present.
                        photo.put("com.pellavan.mosaic.photo.facebookPhotoId", String.valueOf(graphObject.getProperty("id")));
                        photo.put("com.pellavan.mosaic.photo.facebookPhotoSourceUrl", String.valueOf(graphObject.getProperty("source")));

                        boolean preferredThumbnailFound = false;
                        List<GraphObject> images = graphObject.getPropertyAsList("images", GraphObject.class);
                        if (images != null) {

                            //Prefer an image with a 320 px side as thumbnail
                            for (GraphObject image : images) {
                                // Picks the first image with a height or width of exactly 320; for
                                // sizes 960x720 then 320x240 the second is chosen because its
                                // width is 320.
                                if (((Integer) image.getProperty("height")) == 320 || ((Integer) image.getProperty("width")) == 320) {
                                    photo.put("com.pellavan.mosaic.photo.facebookPhotoThumbnailUrl", String.valueOf(image.getProperty("source")));
                                    preferredThumbnailFound = true;
                                    break;
                                }
                            }
                        }

                        // Without a 320 px match the first listed image becomes the thumbnail; an
                        // empty or missing list leaves no thumbnail at all.
                        if (!preferredThumbnailFound && images != null && !images.isEmpty()) {
                            photo.put("com.pellavan.mosaic.photo.facebookPhotoThumbnailUrl", String.valueOf(images.get(0).getProperty("source")));
                        }

                        photos.add(photo);
                    }

                    // A next link means more photos exist; the after cursor from cursors is sent
                    // as a parameter to fetch the page following this one.
                    GraphObject paging = response.getGraphObject().getPropertyAs("paging", GraphObject.class);
                    if (paging != null && paging.getProperty("next") != null) {
                        String nextCursor = (String) paging.getPropertyAs("cursors", GraphObject.class).getProperty("after");
                        if (nextCursor != null) {
                            // Passing this as callback makes every later page run the same
                            // parsing, paging and refresh steps until no next link remains.
                            Request request = Request.newGraphPathRequest(Session.getActiveSession(), String.format("/%s/photos", albumId), this);
                            Bundle parameters = new Bundle();
                            parameters.putString("after", nextCursor);
                            request.setParameters(parameters);
                            Request.executeBatchAsync(request);
                        }
                    }

                    ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                }

                // Runs after every response, failed ones included, so the loading overlay does not
                // stay up.
                if (getActivity() instanceof MosaicActivity) {
                    ((MosaicActivity)getActivity()).removeFullScreenLoading();
                }
            }

        };

        // An open session is reused directly; otherwise a new session is made active and opened
        // before the first request.
        if (Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
            if (getActivity() instanceof MosaicActivity) {
                ((MosaicActivity)getActivity()).showFullScreenLoading();
            }

            Request request = Request.newGraphPathRequest(Session.getActiveSession(), String.format("/%s/photos", albumId), photosCallback);
            Request.executeBatchAsync(request);

        } else {
            final Session session = new Session(getActivity());
            Session.setActiveSession(session);
            Session.OpenRequest request = new Session.OpenRequest(getActivity());
            request.setPermissions("email", "user_photos", "friends_photos", "friends_birthday");
            request.setCallback(new Session.StatusCallback(){
                @Override
                public void call(final Session session, SessionState sessionState, Exception e) {
                    // Status callbacks can arrive after the fragment is detached; with no activity
                    // nothing is done.
                    if (getActivity() != null) {
                        if (session.isOpened() && e == null) {
                            MosaicApplication.get(getActivity()).getTracker().track(getActivity(), "Facebook access authorized");
                            Request request = Request.newGraphPathRequest(session, String.format("/%s/photos", albumId), photosCallback);
                            Request.executeBatchAsync(request);
                        } else if (e != null) {
                            if (getActivity() instanceof MosaicActivity) {
                                ((MosaicActivity)getActivity()).removeFullScreenLoading();
                            }
                        }
                    }
                }
            });

            // Opening for read starts the login and permission flow; the status callback above
            // issues the photos request once the session opens.
            session.openForRead(request);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        gridView.setSelection(position);

        // Selection is keyed by the source URL, matching the adapter's checked-state lookup.
        String photoURL = photos.get(position).get("com.pellavan.mosaic.photo.facebookPhotoSourceUrl");
        if (photoURL != null) {
            final Uri photoUri = Uri.parse(photoURL);
            Photo p = new Photo(photoUri, true);
            p.setPartner("facebook");

            final PhotoSelectedEvent event = new PhotoSelectedEvent(p);

            boolean changed = false;
            boolean selected = false;
            String eventType = "";
            // A selected photo can always be removed. A new one is added only while fewer than 20
            // are selected; at 20 the tap only gives haptic feedback, which is forced even when it
            // is turned off globally. IDENTITY_USER picks the own-photo event names, and any
            // other value picks the friend's.
            if (selectedPhotoUris.contains(photoUri)) {
                changed = true;
                selected = false;
                selectedPhotoUris.remove(photoUri);
                if (photoIdentity == PhotoSourceConstants.IDENTITY_USER) {
                    eventType = "Facebook photo deselected";
                } else {
                    eventType = "Facebook friend's photo deselected";
                }
            } else if (selectedPhotoUris.size() < 20) {
                changed = true;
                selected = true;
                selectedPhotoUris.add(photoUri);
                if (photoIdentity == PhotoSourceConstants.IDENTITY_USER) {
                    eventType = "Facebook photo selected";
                } else {
                    eventType = "Facebook friend's photo selected";
                }
            } else {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }

            if (changed) {
                final boolean isSelected = selected;
                final String type = eventType;
                // Posting defers the event to a later pass of the UI thread's message queue, after
                // this click handler has finished.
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

/*
 * Shows a Facebook user's or friend's photo albums as a list and broadcasts the album picked.
 * onViewCreated starts up to two Graph API loads through the active Session, and opens a Session
 * with read permissions if none is open. The first load fetches the albums and follows paging
 * cursors. For a friend, the second runs an FQL query for photos tagged with both the viewer and
 * that friend. Each callback sets its own finished flag and calls checkIfLoadingCompleted, which
 * hides the loading screen once both flags are set, puts a synthetic shared album at the top when
 * a shared photo was found, and refreshes the adapter.
 */
package com.pellavan.mosaic.books;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.view.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own item click listener. The fields hold the three arguments, the loaded rows and
 * the flags that checkIfLoadingCompleted combines.
 */
public class ListOfFacebookPhotoAlbumsFragment extends MosaicListFragment implements
    AdapterView.OnItemClickListener {
  /**
   * Rows are keyed by the com.pellavan.mosaic.photo.* strings. The list stays null until the first
   * album page or the completion step creates it, which is why getCount checks for null.
   */
  private List<Map<String, String>> albums;
  private int photoIdentity;
  private String userId;
  private View emptyView;
  private String userName;
  /**
   * Source of the single image chosen by the shared-photos query. When several photos match, each
   * overwrites it, so the last one processed wins.
   */
  private Uri sharedAlbumPhotoUri;
  /**
   * Both flags must be true before checkIfLoadingCompleted acts. The request callbacks set their
   * flag whether or not the response had an error.
   */
  private boolean finishedLoadingAlbums;
  private boolean finishedLoadingSharedPhotos;
  /**
   * Shared by both fetches, so the loading screen is shown once even when both loads start, and it
   * is removed only once.
   */
  private boolean showFullScreenLoading;

  /**
   * Packs the three values under the same keys that onCreate, onCreateView and onSaveInstanceState
   * read and write, so they survive recreation.
   */
  public static ListOfFacebookPhotoAlbumsFragment newInstance(int photoIdentity, String userId,
      String userName) {
    ListOfFacebookPhotoAlbumsFragment fragment = new ListOfFacebookPhotoAlbumsFragment();

    Bundle args = new Bundle();
    args.putInt("com.pellavan.mosaic.photo.identity", photoIdentity);
    args.putString("com.pellavan.mosaic.photo.facebookUserId", userId);
    args.putString("com.pellavan.mosaic.photo.facebookUserName", userName);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // With no arguments, the defaults stay: identity 0 and a null user id and name.
    Bundle args = getArguments();
    if (args != null) {
      photoIdentity = args.getInt("com.pellavan.mosaic.photo.identity");
      userId = args.getString("com.pellavan.mosaic.photo.facebookUserId");
      userName = args.getString("com.pellavan.mosaic.photo.facebookUserName");
    }
  }

  @Override
  public int getEmptyLayout() {
    return R.layout.album_none;
  }

  @Override
  public void setupEmptyView(View emptyView) {
    this.emptyView = emptyView;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Saved state written by onSaveInstanceState takes precedence over the values onCreate read
    // from the arguments.
    if (savedInstanceState != null) {
      photoIdentity = savedInstanceState.getInt("com.pellavan.mosaic.photo.identity");
      userId = savedInstanceState.getString("com.pellavan.mosaic.photo.facebookUserId");
      userName = savedInstanceState.getString("com.pellavan.mosaic.photo.facebookUserName");
    }
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupBackground();
    // The adapter is installed before any fetch starts, so callbacks can always call
    // notifyDataSetChanged on getListAdapter.
    setupAdapter();
    getListView().setOnItemClickListener(this);
    // Kept hidden until an album page has been parsed, so the empty layout does not show while
    // loading.
    emptyView.setVisibility(View.GONE);

    // When the view is rebuilt on the same fragment instance, albums already held are reused
    // without refetching, and the flags keep their earlier values.
    if (albums == null || albums.size() == 0) {
      finishedLoadingAlbums = false;
      fetchPhotoAlbums();

      // Shared photos are loaded only for IDENTITY_FRIEND; otherwise that load is marked
      // finished at once so completion depends on the albums alone.
      if (photoIdentity == PhotoSourceConstants.IDENTITY_FRIEND) {
        finishedLoadingSharedPhotos = false;
        fetchSharedAlbumPhotos();
      } else {
        finishedLoadingSharedPhotos = true;
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("com.pellavan.mosaic.photo.identity", photoIdentity);
    outState.putString("com.pellavan.mosaic.photo.facebookUserId", userId);
    outState.putString("com.pellavan.mosaic.photo.facebookUserName", userName);
  }

  /**
   * Tiles bg_pattern over the fragment's root view. Below API 16 it uses setBackgroundDrawable,
   * because setBackground is not available there.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void setupBackground() {
    BitmapDrawable background = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_pattern);
    if (background != null) {
      background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        getView().setBackgroundDrawable(background);
      } else {
        getView().setBackground(background);
      }
    }
  }

  private void setupAdapter() {
    // Reads the albums field directly, so any change to that list must be followed by
    // notifyDataSetChanged. getItemId returns 0 for every row.
    setListAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return albums != null ? albums.size() : 0;
      }

      @Override
      public Object getItem(int position) {
        return albums.get(position);
      }

      @Override
      public long getItemId(int position) {
        return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        final Map<String, String> album = albums.get(position);

        // Rows are recycled, so every view state set below (image, count visibility, tag) is reset
        // on each call. This keeps a reused row from showing anything from its previous album.
        if (convertView == null) {
          convertView =
              LayoutInflater.from(getActivity()).inflate(R.layout.album_one_line, parent, false);
        }
        final RoundedImageView image = (RoundedImageView) convertView.findViewById(R.id.image);

        final int imageSize =
            getResources().getDimensionPixelSize(R.dimen.square_album_thumb_size);
        // The placeholder is set first, so a recycled row does not show the previous album's cover
        // while the new one loads.
        image.setImageResource(R.drawable.album_placeholder);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(album.get("com.pellavan.mosaic.photo.facebookAlbumName"));
        TextView count = (TextView) convertView.findViewById(R.id.count);
        // The count is stored as a decimal string. For example, "12" is parsed to 12 and picks the
        // x_photos plural form for 12.
        if (album.get("com.pellavan.mosaic.photo.facebookAlbumPhotoCount") != null) {
          int numOfPhotos =
              Integer.parseInt(album.get("com.pellavan.mosaic.photo.facebookAlbumPhotoCount"));
          count.setText(getResources().getQuantityString(R.plurals.x_photos,
              numOfPhotos, numOfPhotos));
          count.setVisibility(View.VISIBLE);
        } else {
          count.setVisibility(View.GONE);
        }

        if (album.get("com.pellavan.mosaic.photo.facebookAlbumCoverPhotoId") != null) {
          // The tag records which cover this row is waiting for. The callback compares against it
          // to detect that the row was recycled.
          convertView.setTag(album.get("com.pellavan.mosaic.photo.facebookAlbumCoverPhotoId"));

          final View finalConvertView = convertView;
          // Fetches the cover photo object by id. Its picture property is the URL that
          // MosaicApplication loads, resized to the square thumb size and center-cropped.
          Request coverRequest = Request.newGraphPathRequest(Session.getActiveSession(),
              String.format("/%s", album.get("com.pellavan.mosaic.photo.facebookAlbumCoverPhotoId")),
              new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                  if (response != null && response.getError() == null
                      && response.getGraphObject() != null) {

                    // The row may have been recycled for another album meanwhile
                    if (finalConvertView.getTag() == null
                        || !finalConvertView.getTag().equals(
                            album.get("com.pellavan.mosaic.photo.facebookAlbumCoverPhotoId"))) {
                      return;
                    }

                    MosaicApplication
                        .with(getActivity())
                        .load(
                            (String) response.getGraphObject().getProperty(
                                "picture")).placeholder(R.drawable.album_placeholder)
                        .resize(imageSize, imageSize).centerCrop().into(image);
                  }
                }
              });

          // Sends one network request each time a row is bound, so scrolling back to a row
          // requests its cover again.
          Request.executeBatchAsync(coverRequest);
        } else if ("com.pellavan.mosaic.photo.facebookSharedAlbumId".equals(album
            .get("com.pellavan.mosaic.photo.facebookAlbumId")) && sharedAlbumPhotoUri != null) {
          convertView.setTag(sharedAlbumPhotoUri);
          MosaicApplication.with(convertView.getContext()).load(sharedAlbumPhotoUri)
              .placeholder(R.drawable.album_placeholder).into(image);
        } else {
          // Clearing the tag makes any pending cover callback for this row's old album return
          // without drawing.
          convertView.setTag(null);
          image.setImageResource(R.drawable.album_placeholder);
        }
        return convertView;
      }
    });
  }

  /**
   * Loads the albums page by page. The same callback handles every page, because it passes itself
   * as the callback of the next-page request.
   */
  private void fetchPhotoAlbums() {
    final Request.Callback albumsCallback = new Request.Callback() {
      @Override
      public void onCompleted(Response response) {
        if (response != null && response.getError() == null && response.getGraphObject() != null) {
          List<GraphObject> facebookPhotoAlbums =
              response.getGraphObject().getPropertyAsList("data",
                  GraphObject.class);

          // Created here rather than per page, because later pages append to the same list.
          if (albums == null) {
            albums = new ArrayList<Map<String, String>>();
          }

          for (GraphObject facebookPhotoAlbum: facebookPhotoAlbums) {
            // Albums with no count or with zero photos are skipped, so an account with only empty
            // albums shows the empty layout.
            if (facebookPhotoAlbum.getProperty("count") == null
                || (Integer)facebookPhotoAlbum.getProperty("count") <= 0) {
              continue;
            }

            Map<String, String> album = new HashMap<String, String>();
                  album.put("com.pellavan.mosaic.photo.facebookAlbumId",
                      String.valueOf(facebookPhotoAlbum.getProperty("id")));
                  album.put("com.pellavan.mosaic.photo.facebookAlbumName",
                      String.valueOf(facebookPhotoAlbum.getProperty("name")));
                  album.put(
                      "com.pellavan.mosaic.photo.facebookAlbumPhotoCount",
                      facebookPhotoAlbum.getProperty("count") == null ? null : String
                          .valueOf(facebookPhotoAlbum.getProperty("count")));
                  album.put("com.pellavan.mosaic.photo.facebookAlbumCoverPhotoId",
                      String.valueOf(facebookPhotoAlbum.getProperty("cover_photo")));
                  albums.add(album);
          }
          // Decided by every album listed so far, not by this page alone.
          if (albums.size() > 0) {
            emptyView.setVisibility(View.GONE);
          } else {
            emptyView.setVisibility(View.VISIBLE);
          }

          // Request the next page of albums, if any
          GraphObject paging =
              response.getGraphObject().getPropertyAs("paging",
                  GraphObject.class);
          // A next link means more albums exist. The after cursor is sent as a parameter to the
          // same /{userId}/albums path.
          if (paging != null && paging.getProperty("next") != null) {
            GraphObject cursorObj =
                paging.getPropertyAs("cursors", GraphObject.class);
            String nextCursor = (String) cursorObj.getProperty("after");
            if (nextCursor != null) {
              Request request =
                  Request.newGraphPathRequest(Session.getActiveSession(),
                      String.format("/%s/albums", userId), this);
              Bundle parameters = new Bundle();
              parameters.putString("after", nextCursor);
              request.setParameters(parameters);
              Request.executeBatchAsync(request);
            }
          }

        }

        // Set after every page, so checkIfLoadingCompleted runs and refreshes the list each time.
        // With several pages, the loading screen is removed after the first page once the shared
        // load is done.
        finishedLoadingAlbums = true;
        checkIfLoadingCompleted();
      }
    };

    // An open session is reused. Otherwise a new one is made active and opened with read
    // permissions, and the request is sent from its status callback.
    if (Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
      // Only the first fetch to start shows the loading screen. In the login branch below, the
      // screen is not shown at all.
      if (!showFullScreenLoading && getActivity() instanceof MosaicActivity) {
        ((MosaicActivity) getActivity()).showFullScreenLoading();
        showFullScreenLoading = true;
      }
      Request photoAlbumsRequest = Request.newGraphPathRequest(Session.getActiveSession(),
          String.format("/%s/albums", userId), albumsCallback);
      Request.executeBatchAsync(photoAlbumsRequest);
    } else {
      Session session = new Session(getActivity());
      Session.setActiveSession(session);
      Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
      openRequest.setPermissions("email", "user_photos", "friends_photos", "friends_birthday");
      openRequest.setCallback(new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
          // The status callback can arrive after the fragment is detached. Returning then avoids
          // using a null activity.
          if (getActivity() == null) {
            return;
          }
          // After a successful open, the first page is requested with the same albumsCallback as
          // in the open-session path.
          if (session.isOpened() && exception == null) {
            MosaicApplication.get(getActivity()).getTracker().track(getActivity(),
                "Facebook access authorized");
            Request photoAlbumsRequest =
                Request.newGraphPathRequest(session, String.format("/%s/albums", userId),
                    albumsCallback);

            Request.executeBatchAsync(photoAlbumsRequest);
          } else if (exception != null && getActivity() instanceof MosaicActivity) {
            finishedLoadingAlbums = true;
            checkIfLoadingCompleted();
          }
        }
      });

      session.openForRead(openRequest);
    }
  }

  /**
   * Finds a photo in which both the viewer (me()) and userId are tagged, using an FQL query on
   * /fql. The result supplies the image for the synthetic shared album.
   */
  private void fetchSharedAlbumPhotos() {
    final Request.Callback sharedPhotosCallback = new Request.Callback() {
      @Override
      public void onCompleted(Response response) {
        if (response != null && response.getError() == null && response.getGraphObject() != null) {
          List<GraphObject> photoObjs =
              response.getGraphObject().getPropertyAsList("data",
                  GraphObject.class);
          for (GraphObject photoObj : photoObjs) {

            // Prefer the 320px rendition, otherwise fall back to the first image
            boolean foundPreferredSizePhoto = false;
            List<GraphObject> imageObjs =
                photoObj.getPropertyAsList("images", GraphObject.class);
            if (imageObjs != null) {
              for (GraphObject imageObj : imageObjs) {
                // A rendition counts if either side is 320, for example 320x240 or 480x320.
                if ((Integer) imageObj.getProperty("height") == 320
                    || (Integer) imageObj.getProperty("width") == 320) {
                  sharedAlbumPhotoUri =
                      Uri.parse(
                          String.valueOf(imageObj.getProperty("source")));
                  foundPreferredSizePhoto = true;
                  break;
                }
              }
            }

            // Without a 320 rendition, the first listed image is used, if any.
            if (!foundPreferredSizePhoto && imageObjs != null && !imageObjs.isEmpty()) {
              sharedAlbumPhotoUri =
                  Uri.parse(String.valueOf(imageObjs.get(0).getProperty(
                      "source")));
            }
          }
        }

        // Set whatever the response holds, so a failed query does not block completion. In that
        // case sharedAlbumPhotoUri stays null and no shared album is added.
        finishedLoadingSharedPhotos = true;
        checkIfLoadingCompleted();
      }
    };

    if (Session.getActiveSession() != null && !Session.getActiveSession().isClosed()) {
      if (!showFullScreenLoading && getActivity() instanceof MosaicActivity) {
        ((MosaicActivity) getActivity()).showFullScreenLoading();
        showFullScreenLoading = true;
      }

      // The friend's id is formatted into the query. Only photos whose pid appears in the tag
      // lists of both me() and that id are returned.
      Bundle params = new Bundle();
      params.putString(
          "q",
          String
              .format("SELECT pid, src_big, images FROM photo WHERE pid IN (SELECT pid FROM photo_tag WHERE subject=me()) AND pid IN (SELECT pid FROM photo_tag WHERE subject=%s)",
                  userId));

      final Request sharedPhotosRequest =
          new Request(Session.getActiveSession(), "/fql", params, HttpMethod.GET,
              sharedPhotosCallback);

      Request.executeBatchAsync(sharedPhotosRequest);
    } else {
      Session session = new Session(getActivity());
      Session.setActiveSession(session);
      Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
      openRequest.setPermissions("email", "user_photos", "friends_photos", "friends_birthday");
      openRequest.setCallback(new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
          // As for the albums, the login callback can arrive after the fragment has been detached.
          if (getActivity() == null) {
            return;
          }
          if (session.isOpened() && exception == null) {
            Context context = getActivity();
            MosaicApplication.get(context).getTracker().track(context,
                "Facebook access authorized");

            Bundle params = new Bundle();
            params.putString(
                "q",
                String
                    .format("SELECT pid, src_big, images FROM photo WHERE pid IN (SELECT pid FROM photo_tag WHERE subject=me()) AND pid IN (SELECT pid FROM photo_tag WHERE subject=%s)",
                        userId));

            final Request sharedPhotosRequest =
                new Request(session, "/fql", params, HttpMethod.GET, sharedPhotosCallback);

            Request.executeBatchAsync(sharedPhotosRequest);
          } else if (exception != null && getActivity() instanceof MosaicActivity) {
            finishedLoadingSharedPhotos = true;
            checkIfLoadingCompleted();
          }
        }
      });

      session.openForRead(openRequest);
    }
  }

  /**
   * Runs after every album page and after the shared-photo load, and does nothing until both flags
   * are true.
   */
  private void checkIfLoadingCompleted() {
    if (finishedLoadingAlbums && finishedLoadingSharedPhotos) {
      if (showFullScreenLoading && getActivity() instanceof MosaicActivity) {
        ((MosaicActivity) getActivity()).removeFullScreenLoading();
        showFullScreenLoading = false;
      }

      // Adds the shared album only when the identity is a friend, a photo was found, and no shared
      // album was inserted earlier.
      if (photoIdentity == PhotoSourceConstants.IDENTITY_FRIEND && sharedAlbumPhotoUri != null && !hasSharedAlbum()) {
        Map<String, String> album = new HashMap<String, String>();
        // The id is a fixed marker string, not a Graph id. getView, hasSharedAlbum and onItemClick
        // recognise or pass on the album by this string.
        album.put("com.pellavan.mosaic.photo.facebookAlbumId",
            "com.pellavan.mosaic.photo.facebookSharedAlbumId");
        // Only the first whitespace-separated word of userName goes into the title. For example,
        // "Ana Lima" gives "Ana".
        String firstName = userName.split("\\s")[0];
        album
            .put(
                "com.pellavan.mosaic.photo.facebookAlbumName",
                getResources().getString(
                    R.string.photos_of_you_and_friend,
                    firstName));
        // Inserted at index 0 so the shared album is listed first, also when the albums failed
        // to load.
        if (albums == null) {
          albums = new ArrayList<Map<String, String>>();
        }
        albums.add(0, album);
      }

      ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }
  }

  // Later album pages complete loading again, so the shared album must only be added once
  private boolean hasSharedAlbum() {
    // Scans every row and compares its album id with the marker string. An empty or null list
    // gives false.
    if (albums != null) {
      for (Map<String, String> album : albums) {
        if ("com.pellavan.mosaic.photo.facebookSharedAlbumId".equals(
            album.get("com.pellavan.mosaic.photo.facebookAlbumId"))) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes the same albums list the adapter displays, so the shared album at index
    // 0 is found here too.
    Map<String, String> album = albums.get(position);

    // The pick is announced as a broadcast restricted to this app's package, carrying the source,
    // identity, user ids and the album's id and name.
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setPackage(getActivity().getPackageName());
    intent.putExtra("com.pellavan.mosaic.photo.source", PhotoSourceConstants.SOURCE_FACEBOOK);
    intent.putExtra("com.pellavan.mosaic.photo.identity", photoIdentity);

    // For IDENTITY_USER the id is sent as the user id; otherwise it is sent with the name as
    // the friend's id and name.
    if (photoIdentity == PhotoSourceConstants.IDENTITY_USER) {
      intent.putExtra("com.pellavan.mosaic.photo.facebookUserId", userId);
    } else {
      intent.putExtra("com.pellavan.mosaic.photo.facebookFriendId", userId);
      intent.putExtra("com.pellavan.mosaic.photo.facebookFriendName", userName);
    }

    // For the shared album, the album id sent is the marker string rather than a Graph album id.
    intent.putExtra("com.pellavan.mosaic.photo.facebookAlbumId",
        album.get("com.pellavan.mosaic.photo.facebookAlbumId"));
    intent.putExtra("com.pellavan.mosaic.photo.facebookAlbumName",
        album.get("com.pellavan.mosaic.photo.facebookAlbumName"));
    getActivity().sendBroadcast(intent);
  }
}

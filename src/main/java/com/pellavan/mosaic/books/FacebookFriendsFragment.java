/*
 * Lists a Facebook user's friends as a sectioned list: one heading per initial letter, with
 * friends sorted by locale collation. When no search filter is set, a birthday heading comes
 * first, with up to four friends whose birthdays fall within the next 21 days. fetchFriends opens
 * a Facebook session if needed and asks for the user's friends with id, name and birthday; its
 * callback fills the friends and friendsWithUpcomingBirthdays maps, and buildFriendsList flattens
 * both into friendsList, which the anonymous adapter renders. Search calls rebuild friendsList
 * from the same maps without a new request, and tapping a friend broadcasts a pick intent with
 * that friend's id and name.
 */
package com.pellavan.mosaic.books;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.StringUtils;
import com.pellavan.mosaic.app.ImageHelper;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.view.RoundedImageView;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookFriendsFragment extends MosaicListFragment implements
    AdapterView.OnItemClickListener {
  /**
   * Caps the rows shown under the birthday heading; the sorted birthday map itself may hold more
   * entries.
   */
  private static final int MAX_FRIENDS_WITH_UPCOMING_BIRTHDAYS = 4;
  /**
   * A birthday row shows its warning sublabel only when its day count is at most this value.
   */
  private static final int DAYS_UNTIL_BIRTHDAY_WARNING_THRESHOLD = 4;

  /**
   * Group value of the birthday heading; it cannot clash with a letter heading, because those are
   * single characters.
   */
  private static final String BIRTHDAYS = "BIRTHDAYS";
  private static final String GROUP = "group";
  /**
   * Keyed by the upper-cased first letter of each name and ordered by a locale Collator, so
   * headings come out alphabetical for the current locale; stays null until the first successful
   * response.
   */
  private Map<String, List<Map<String, String>>> friends;
  /**
   * Flattened rows read by the adapter. Heading rows are maps whose only key is GROUP; friend rows
   * hold id and name keys, and birthday rows also hold the birthday text and a day count.
   */
  private List<Map<String, String>> friendsList;
  /**
   * Keyed by threshold minus birthday in milliseconds and kept in reverse numeric order.
   */
  private Map<Long, Map<String, String>> friendsWithUpcomingBirthdays;
  private String userId;
  private View emptyView;

  /**
   * Case-insensitive substring filter on names; null or empty shows every friend plus the birthday
   * section.
   */
  private String filter;

  /**
   * The user id becomes the Graph path /{userId}/friends requested in fetchFriends.
   */
  public static FacebookFriendsFragment newInstance(final String userId) {
    FacebookFriendsFragment fragment = new FacebookFriendsFragment();
    Bundle args = new Bundle();
    args.putString("com.pellavan.mosaic.photo.facebookUserId", userId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      userId = args.getString("com.pellavan.mosaic.photo.facebookUserId");
    }
  }

  @Override
  public int getEmptyLayout() {
    return R.layout.album_search_none;
  }

  @Override
  public void setupEmptyView(final View empty) {
    emptyView = empty;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
    // Saved state overrides the arguments read in onCreate. The filter is restored but the friend
    // data is not, so the filter takes effect when the refetched list is built.
    if (savedInstanceState != null) {
      userId =
          savedInstanceState.getString("com.pellavan.mosaic.photo.facebookUserId");
      filter =
          savedInstanceState
              .getString("com.pellavan.mosaic.photo.facebookFriendsFilter");
    }
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    setupBackground();
    setupAdapter();
    getListView().setOnItemClickListener(this);
    getListView().setDivider(null);
    getListView().setDividerHeight(0);
    // Needs setupEmptyView to have stored the view first, or this throws. It stays hidden until a
    // response shows whether there are any friends.
    emptyView.setVisibility(View.GONE);

    // The maps are fields, so a recreated view on the same fragment instance reuses them instead
    // of fetching again.
    if (friends == null || friends.size() == 0) {
      fetchFriends();
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("com.pellavan.mosaic.photo.facebookUserId", userId);
    outState.putString("com.pellavan.mosaic.photo.facebookFriendsFilter", filter);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void setupBackground() {
    BitmapDrawable background =
        (BitmapDrawable) getResources().getDrawable(R.drawable.bg_pattern);
    if (background != null) {
      background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
      // Before API 16 only the older setBackgroundDrawable method exists.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        getView().setBackgroundDrawable(background);
      } else {
        getView().setBackground(background);
      }
    }
  }

  private void setupAdapter() {
    setListAdapter(new BaseAdapter() {

      @Override
      public int getCount() {
        // friendsList is null until the first build; a count of 0 keeps getItem and getView from
        // being called on it.
        return (friendsList != null) ? friendsList.size() : 0;
      }

      @Override
      public Object getItem(final int position) {
        return friendsList.get(position);
      }

      @Override
      public long getItemId(final int position) {
        return 0;
      }

      @Override
      public int getItemViewType(final int position) {
        Map<String, String> item = friendsList.get(position);
        // Type 0 is a heading, type 1 a friend. With two view types, recycling only hands back a
        // convertView of the matching layout.
        return ((item.size() == 1) && (item.get(GROUP) != null)) ? 0 : 1;
      }

      @Override
      public int getViewTypeCount() {
        return 2;
      }

      @Override
      public boolean isEnabled(final int position) {
        // Headings are not clickable, so onItemClick only ever receives friend rows.
        return getItemViewType(position) == 1;
      }

      @Override
      public View getView(final int position, final View convertView,
          final ViewGroup parent) {
        View v = convertView;
        Map<String, String> friend = friendsList.get(position);
        switch (getItemViewType(position)) {
          case 0:
            if (v == null) {
              v =
                  LayoutInflater.from(getActivity()).inflate(
                      R.layout.view_list_grouping, parent, false);
            }

            ImageView birthdayIcon =
                (ImageView) v.findViewById(R.id.birthday_icon);
            // A recycled heading view may have had the icon shown, so visibility is set in both
            // directions.
            birthdayIcon.setVisibility(friend.get(GROUP).equals(BIRTHDAYS)
                ? View.VISIBLE : View.GONE);

            TextView label = (TextView) v.findViewById(R.id.label);
            label.setText(friend.get(GROUP));
            break;
          default:
            if (v == null) {
              v =
                  LayoutInflater.from(getActivity()).inflate(
                      R.layout.fragment_facebook_friends, parent, false);
            }
            RoundedImageView friendIcon =
                (RoundedImageView) v.findViewById(R.id.friend_icon);
            // The picture URL is built from the friend id, e.g. id 42 gives
            // graph.facebook.com/42/picture?type=normal.
            ImageHelper.bind(
                friendIcon,
                Uri.parse(String.format(
                    "https://graph.facebook.com/%s/picture?type=normal",
                    friend.get("com.pellavan.mosaic.photo.facebookFriendId"))),
                ImageHelper.ScaleType.CenterCrop);

            TextView nameLabel = (TextView) v.findViewById(R.id.label);
            nameLabel.setText(friend
                .get("com.pellavan.mosaic.photo.facebookFriendName"));
            TextView sublabel = (TextView) v.findViewById(R.id.sublabel);
            boolean showSublabel = false;
            // Only birthday rows carry a day count, so rows in the letter groups never show the
            // sublabel. A count of 3 passes the threshold of 4 and shows the warning with the
            // formatted date; 10 hides it.
            if (friend
                .get("com.pellavan.mosaic.photo.facebookFriendBirthdayDays") != null) {
              if (Integer
                  .parseInt(
                      friend
                          .get("com.pellavan.mosaic.photo.facebookFriendBirthdayDays")) <= DAYS_UNTIL_BIRTHDAY_WARNING_THRESHOLD) {
                sublabel.setText(getResources().getString(
                    R.string.friend_mosaic_may_not_arrive_by_birthday,
                    friend.get("com.pellavan.mosaic.photo.facebookFriendBirthday")));
                showSublabel = true;
              }
            }
            sublabel.setVisibility(showSublabel ? View.VISIBLE : View.GONE);
            break;
        }
        return v;
      }
    });
  }

  private void fetchFriends() {

    final Request.Callback friendsCallback = new Request.Callback() {

      @Override
      public void onCompleted(final Response response) {
        // The answer can arrive after the user has left and the fragment is detached; there is
        // nothing to show then.
        if (getActivity() == null) {
          return;
        }
        // On an error or a missing response or graph object, the empty view is shown and
        // friendsList is left as it was.
        if ((response != null) && (response.getError() == null)
            && (response.getGraphObject() != null)) {
          List<GraphObject> objects =
              response.getGraphObject().getPropertyAsList("data",
                  GraphObject.class);
          emptyView.setVisibility(objects.size() > 0 ? View.GONE : View.VISIBLE);

          // The map is reused across responses, so a later response appends to the existing
          // groups.
          if (friends == null) {
            friends =
                new TreeMap<String, List<Map<String, String>>>(Collator
                    .getInstance(MosaicLocale.getLocale()));
          }

          for (GraphObject graphObject : objects) {

            // Runs for every friend before grouping; it adds an entry only when a birthday falls
            // inside the window.
            registerBirthday(graphObject);

            String name = String.valueOf(graphObject.getProperty("name"));
            Map<String, String> friend = new HashMap<String, String>();
            friend.put("com.pellavan.mosaic.photo.facebookFriendId",
                String.valueOf(graphObject.getProperty("id")));
            friend.put("com.pellavan.mosaic.photo.facebookFriendName", name);

            // For example "maria" goes into group "M".
            String group = name.substring(0, 1).toUpperCase();
            List<Map<String, String>> friendsGroup = friends.get(group);
            if (friendsGroup == null) {
              friendsGroup = new ArrayList<Map<String, String>>();
            }
            friendsGroup.add(friend);
            // The put is needed when the list was newly created just above.
            friends.put(group, friendsGroup);
          }

          // The list is rebuilt from the maps so that the current filter applies.
          buildFriendsList();
          ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        } else {
          emptyView.setVisibility(View.VISIBLE);
        }

        // The loading overlay is removed on both success and failure.
        if (getActivity() instanceof MosaicActivity) {
          ((MosaicActivity) getActivity()).removeFullScreenLoading();
        }
      }

      private void registerBirthday(final GraphObject graphObject) {
        if ((graphObject != null)
            && (graphObject.getProperty("birthday") != null)) {
          // Accepts month/day with an optional year, e.g. "07/14/1990" gives month 7 and day 14; a
          // value in another form, such as "1990-07-14", does not match and adds no birthday
          // entry.
          Matcher m =
              Pattern.compile("^(\\d+)/(\\d+)(?:/\\d+)?").matcher(
                  (String) graphObject.getProperty("birthday"));
          if (m.matches()) {
            int month = Integer.parseInt(m.group(1));
            int day = Integer.parseInt(m.group(2));

            // Birthdays within the next 21 days count as upcoming
            Calendar thresholdCalendar =
                Calendar.getInstance(MosaicLocale.getLocale());
            // The threshold is now plus 21 days, keeping the current time of day.
            thresholdCalendar.add(Calendar.DATE, 21);
            long threshold = thresholdCalendar.getTimeInMillis();

            // Only month and day are overwritten, so the birthday starts in the current year and
            // keeps the time of day. The Calendar is lenient, so a day past the month's end rolls
            // forward, e.g. 2/30 becomes early March.
            Calendar birthdayCalendar =
                Calendar.getInstance(MosaicLocale.getLocale());
            // Calendar months are zero-based
            birthdayCalendar.set(Calendar.MONTH, month - 1);
            birthdayCalendar.set(Calendar.DATE, day);
            // A date already past this year comes round next year, e.g. 1/3 seen on 12/28.
            if (threshold - birthdayCalendar.getTimeInMillis() > 1814400000L) {
              birthdayCalendar.add(Calendar.YEAR, 1);
            }
            long birthday = birthdayCalendar.getTimeInMillis();

            // Example: today is June 1, so the threshold is June 22. A June 10 birthday gives a
            // diff of 11 days and is kept; June 30 gives minus 8 days and is dropped; May 20 moves
            // to next year, gives a large negative diff and is dropped.
            long diff = threshold - birthday;
            // 1814400000 ms is 21 days (21 × 86400000), so this keeps birthdays from now up to 21
            // days ahead.
            if ((diff >= 0) && (diff <= 1814400000L)) {
              if (friendsWithUpcomingBirthdays == null) {
                // A larger diff means a sooner birthday, so the reversed order lists the nearest
                // birthdays first.
                friendsWithUpcomingBirthdays =
                    new TreeMap<Long, Map<String, String>>(
                        new Comparator<Long>() {

                          @Override
                          public int compare(final Long lhs, final Long rhs) {
                            return rhs.compareTo(lhs);
                          }
                        });
              }

              // The formatted date is then used as a String.format pattern with the ordinal as its
              // argument, so any %s that the resource pattern leaves in the output receives the
              // ordinal.
              SimpleDateFormat dateFormat =
                  new SimpleDateFormat(getResources().getString(
                      R.string.birthday_date_format),
                      MosaicLocale.getLocale());

              Map<String, String> friend = new HashMap<String, String>();
              friend.put("com.pellavan.mosaic.photo.facebookFriendId",
                  String.valueOf(graphObject.getProperty("id")));
              String ordinal =
                  StringUtils.getOrdinalForDay(getResources(),
                      birthdayCalendar.get(Calendar.DATE),
                      MosaicLocale.getLocale());
              String dateFormatted = dateFormat.format(birthdayCalendar.getTime());
              String dateFormattedWithOrdinal =
                  String.format(MosaicLocale.getLocale(), dateFormatted,
                      ordinal);
              // The name in a birthday row has the date appended, as "name - date", and
              // onItemClick broadcasts that combined string as the friend name.
              friend.put("com.pellavan.mosaic.photo.facebookFriendName",
                  String.format("%s - %s", graphObject.getProperty("name"),
                      dateFormattedWithOrdinal));
              friend.put("com.pellavan.mosaic.photo.facebookFriendBirthday",
                  dateFormattedWithOrdinal);
              // Whole days from now to the birthday. Both times share the current time of day, so
              // the count is 0 to 21, and rounding absorbs an hour of daylight-saving shift.
              friend.put(
                  "com.pellavan.mosaic.photo.facebookFriendBirthdayDays",
                  String.valueOf(Math
                      .round((birthday - System.currentTimeMillis())
                          / 8.64E07)));

              // Friends with the same birthday would share a key; the later one moves just after.
              while (friendsWithUpcomingBirthdays.containsKey(diff)) {
                diff--;
              }
              friendsWithUpcomingBirthdays.put(diff, friend);
            }
          }
        }
      }
    };

    // With no session, or a closed one, a new session is opened for reading with the listed
    // permissions, and the friends request is only sent from the status callback once it is open.
    if ((Session.getActiveSession() == null)
        || Session.getActiveSession().isClosed()) {
      Session session = new Session(getActivity());
      Session.setActiveSession(session);
      Session.OpenRequest request = new Session.OpenRequest(getActivity());
      request.setPermissions("email", "user_photos", "friends_photos",
          "friends_birthday");
      request.setCallback(new Session.StatusCallback() {

        @Override
        public void call(final Session session, final SessionState state,
            final Exception exception) {
          // The status callback can fire after the fragment has been detached; nothing is done
          // then.
          if (getActivity() != null) {
            // A state that is not open and carries no exception leaves things as they are; only a
            // failure with an exception removes the loading overlay.
            if (session.isOpened() && (exception == null)) {
              MosaicApplication
                  .get(getActivity())
                  .getTracker()
                  .track(getActivity(), "Facebook access authorized");

              Request request =
                  Request.newGraphPathRequest(
                      Session.getActiveSession(),
                      String.format("/%s/friends",
                          userId), friendsCallback);
              Bundle parameters = new Bundle();
              // Limits the response to the three fields the callback reads.
              parameters.putString("fields", "id,name,birthday");
              request.setParameters(parameters);
              // Runs asynchronously; the result arrives in friendsCallback.
              Request.executeBatchAsync(request);
            } else if ((exception != null)
                && (getActivity() instanceof MosaicActivity)) {
              ((MosaicActivity) getActivity()).removeFullScreenLoading();
            }
          }
        }
      });

      session.openForRead(request);
    } else {
      // Reuses the open session; the overlay shown here is removed in friendsCallback.
      if (getActivity() instanceof MosaicActivity) {
        ((MosaicActivity) getActivity()).showFullScreenLoading();
      }
      Request request =
          Request.newGraphPathRequest(Session.getActiveSession(),
              String.format("/%s/friends",
                  userId), friendsCallback);
      Bundle parameters = new Bundle();
      parameters.putString("fields", "id,name,birthday");
      request.setParameters(parameters);
      Request.executeBatchAsync(request);
    }
  }

  private void buildFriendsList() {
    // Always starts from a fresh list, so repeated calls do not pile up rows.
    friendsList = new ArrayList<Map<String, String>>();

    // The birthday section appears only with no filter and at least one upcoming birthday.
    if (TextUtils.isEmpty(filter) && (friendsWithUpcomingBirthdays != null)
        && (friendsWithUpcomingBirthdays.size() > 0)) {
      Map<String, String> birthdayGroupEntry = new HashMap<String, String>();
      birthdayGroupEntry.put(GROUP, BIRTHDAYS);
      friendsList.add(birthdayGroupEntry);

      int friendsWithUpcomingBirthdaysAdded = 0;
      for (Map.Entry<Long, Map<String, String>> entry : friendsWithUpcomingBirthdays
          .entrySet()) {
        // Stops after four entries; the map's reverse order makes them the nearest birthdays.
        if (friendsWithUpcomingBirthdaysAdded == MAX_FRIENDS_WITH_UPCOMING_BIRTHDAYS) {
          break;
        }
        friendsList.add(entry.getValue());
        friendsWithUpcomingBirthdaysAdded++;
      }
    }
    // Before the first successful fetch there are no friends to list; the filter is applied once
    // they load.
    if (friends == null) {
      return;
    }
    for (Map.Entry<String, List<Map<String, String>>> entry : friends.entrySet()) {
      String group = entry.getKey();

      Map<String, String> groupEntry = new HashMap<String, String>();
      groupEntry.put(GROUP, group);

      friendsList.add(groupEntry);

      List<Map<String, String>> friendsGroup = entry.getValue();
      final Collator collator = Collator.getInstance(MosaicLocale.getLocale());
      // Sorts each group in place on every rebuild, using locale collation rather than raw
      // character codes.
      Collections.sort(friendsGroup, new Comparator<Map<String, String>>() {

        @Override
        public int compare(final Map<String, String> lhs,
            final Map<String, String> rhs) {
          return collator.compare(lhs
              .get("com.pellavan.mosaic.photo.facebookFriendName"),
              rhs.get("com.pellavan.mosaic.photo.facebookFriendName"));
        }
      });
      boolean itemFromGroupAdded = false;
      for (Map<String, String> friend : friendsGroup) {
        // For example, filter "an" matches both "Diana" and "ANNA".
        if (!TextUtils.isEmpty(filter)
            && !friend.get("com.pellavan.mosaic.photo.facebookFriendName")
                .toUpperCase().contains(filter.toUpperCase())) {
          continue;
        }
        friendsList.add(friend);
        itemFromGroupAdded = true;
      }

      // Drops the heading when the filter hid every member, so no empty heading is shown.
      if (!itemFromGroupAdded) {
        friendsList.remove(groupEntry);
      }
    }
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view,
      final int position, final long id) {
    Map<String, String> friend = friendsList.get(position);
    Intent intent = new Intent(Intent.ACTION_PICK);
    // setPackage limits delivery to receivers in this app's own package.
    intent.setPackage(getActivity().getPackageName());
    intent.putExtra("com.pellavan.mosaic.photo.source", PhotoSourceConstants.SOURCE_FACEBOOK);
    intent.putExtra("com.pellavan.mosaic.photo.identity", PhotoSourceConstants.IDENTITY_FRIEND);
    intent.putExtra("com.pellavan.mosaic.photo.facebookFriendId",
        friend.get("com.pellavan.mosaic.photo.facebookFriendId"));
    intent.putExtra("com.pellavan.mosaic.photo.facebookFriendName",
        friend.get("com.pellavan.mosaic.photo.facebookFriendName"));
    getActivity().sendBroadcast(intent);
  }

  /**
   * Rebuilds from the cached maps without a network request; before any data has loaded, this
   * yields an empty list.
   */
  public void setSearchQuery(final String query) {
    filter = query;
    buildFriendsList();
    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
  }

  /**
   * With the filter cleared, the birthday section can return on the rebuild.
   */
  public void clearSearchQuery() {
    filter = null;
    buildFriendsList();
    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
  }
}

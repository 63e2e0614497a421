/*
 * Drives the create-mosaic screen under Robolectric against a fake Facebook graph, with JSON
 * answers seeded per graph path before the screen opens. Each test opens CreateMosaic from the
 * book list and taps rows of whichever fragment sits in the photo_chooser container. It then waits
 * for the next chooser fragment to be swapped in and checks adapters, titles and the partner
 * photos the application keeps. setUp and tearDown clear the graph and the active session, so each
 * test sees only the answers it seeds plus the /me answer. The list, tap, click and chooser
 * helpers all read the current photo_chooser fragment, so mActivity must be set before any of them
 * runs.
 */
package com.pellavan.mosaic.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.FakeGraph;
import com.facebook.Session;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.Start;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.database.Photo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Photos chosen from Facebook: the user's albums, the friends list, photos shared with a friend. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPhotosTest {
    /**
     * Graph ids of the signed-in user and of the friend; the albums and friends paths and the
     * friend subject of the shared-photo query are all built from these strings.
     */
    private static final String ME = "100";
    private static final String FRIEND = "200";

    /**
     * JUnit builds a new instance for each test method and applies this rule around it.
     */
    @Rule
    public final Start.StandIn mServer = new Start.StandIn();

    /**
     * Set by openCreateMosaic, or directly in leavingFriendsBeforeTheyLoad; every helper finds the
     * photo_chooser and photo_tray fragments through it.
     */
    private CreateMosaic mActivity;

    @Before
    public void setUp() throws Exception {
        // Drops answers and the session left by an earlier test, so each test starts from only
        // what it seeds itself.
        FakeGraph.clear();
        Session.setActiveSession(null);
        // Gives the signed-in user the id ME, which every seeded path below is built on.
        FakeGraph.put("/me", new JSONObject().put("id", ME).put("name", "Ann Lee"));
    }

    @After
    public void tearDown() {
        // Resets again afterwards so graph answers and the session do not carry into other test
        // classes in the same run.
        FakeGraph.clear();
        Session.setActiveSession(null);
    }

    @Test
    public void photosChosenFromOwnAlbumJoinTrayAndAlbumAsPartnerPhotos() throws Exception {
        // An album with zero photos is seeded first; the expected count of 26 and Album 1 at
        // position 0 show that the list leaves it out.
        FakeGraph.add("/" + ME + "/albums", album("empty", "Empty", 0));
        // Twenty-six non-empty albums, all of which the adapter must hold in their seeded order.
        for (int i = 1; i <= 26; i++) {
            FakeGraph.add("/" + ME + "/albums", album("a" + i, "Album " + i, 2));
        }
        // Only a1 gets a cover and photos answered, since only a1 is opened; album() points each
        // cover_photo at cover-<id>.
        FakeGraph.put("/cover-a1", new JSONObject().put("id", "cover-a1").put("picture", "file:///fb/a1-cover.jpg"));
        FakeGraph.add("/a1/photos", photo("p1"));
        FakeGraph.add("/a1/photos", photo("p2"));

        openCreateMosaic();
        // Position 0 of the first chooser list leads to the user's own albums, titled Facebook.
        click(0);
        Fragment albums = chooser(ListOfFacebookPhotoAlbumsFragment.class);
        ListAdapter adapter = ((ListFragment) albums).getListAdapter();
        assertEquals(26, adapter.getCount());
        assertEquals("Album 1", ((Map<?, ?>) adapter.getItem(0)).get(PhotoSourceConstants.FACEBOOK_ALBUM_NAME_KEY));
        assertEquals("Album 26", ((Map<?, ?>) adapter.getItem(25)).get(PhotoSourceConstants.FACEBOOK_ALBUM_NAME_KEY));
        assertEquals("Facebook", mActivity.getTitle().toString());

        // Opening Album 1 swaps in the photo grid, titled with the album's name.
        click(0);
        chooser(FacebookPhotoChooserFragment.class);
        assertEquals("Album 1", mActivity.getTitle().toString());
        // Picking p1 then p2 keeps them in that order; the kept path is each photo's source URL,
        // not one of its images entries.
        click(0);
        click(1);
        assertPartnerPhotos("file:///fb/p1.jpg", "file:///fb/p2.jpg");

        // Clicking p1 a second time unchecks it, so only p2 is left in the application, the album
        // and the tray.
        click(0);
        assertPartnerPhotos("file:///fb/p2.jpg");
    }

    @Test
    public void friendsListGroupsFriendsWithNearBirthdayOnTop() throws Exception {
        // One friend's birthday is two days out, so it counts as near. Another's is six months
        // out, written as month/day with no year, and two friends have none.
        String birthday = soonBirthday();
        Calendar far = Calendar.getInstance();
        far.add(Calendar.MONTH, 6);
        FakeGraph.add("/" + ME + "/friends", friend("1", "bob Brown", null));
        FakeGraph.add("/" + ME + "/friends", friend("2", "Carla Diaz", birthday));
        FakeGraph.add("/" + ME + "/friends", friend("3", "Anna Berg",
                String.format("%02d/%02d", far.get(Calendar.MONTH) + 1, far.get(Calendar.DATE))));
        FakeGraph.add("/" + ME + "/friends", friend("4", "Bea Cole", null));

        openCreateMosaic();
        click(1);
        Fragment friends = chooser(FacebookFriendsFragment.class);
        ListAdapter adapter = ((ListFragment) friends).getListAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            // Group header rows carry a group key, other rows are labelled by friend name, giving
            // one flat list of labels to compare.
            rows.add(String.valueOf(row.containsKey("group") ? row.get("group") : row.get(PhotoSourceConstants.FACEBOOK_FRIEND_NAME_KEY)));
        }
        // Expected order: the BIRTHDAYS header, then the near-birthday friend with a suffix after
        // " - ", then letter groups. Sorting ignores case, so the name starting with a lower-case
        // b follows Bea Cole under B, and the far birthday adds no birthday row.
        assertEquals("BIRTHDAYS", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("Carla Diaz - "));
        assertEquals("[A, Anna Berg, B, Bea Cole, bob Brown, C, Carla Diaz]",
                rows.subList(2, rows.size()).toString());
        // Row 1 is the near-birthday friend; its sublabel shows the may-not-arrive warning,
        // formatted with the birthday value from that row's map.
        View near = adapter.getView(1, null, ((ListFragment) friends).getListView());
        TextView warning = (TextView) near.findViewById(R.id.sublabel);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(mActivity.getString(R.string.friend_mosaic_may_not_arrive_by_birthday,
                ((Map<?, ?>) adapter.getItem(1)).get(PhotoSourceConstants.FACEBOOK_FRIEND_BIRTHDAY_KEY)),
                warning.getText().toString());
        // Row 3 is an ordinary row (after BIRTHDAYS, the near friend and the A header), and its
        // sublabel is hidden.
        View plain = adapter.getView(3, null, ((ListFragment) friends).getListView());
        assertEquals(View.GONE, plain.findViewById(R.id.sublabel).getVisibility());
    }

    @Test
    public void leavingFriendsBeforeTheyLoad() throws Exception {
        FakeGraph.add("/" + ME + "/friends", friend("2", "Carla Diaz", soonBirthday()));

        // Opens CreateMosaic by hand, not through openCreateMosaic, to keep its ActivityController
        // for the pause, stop and destroy below.
        ListOfBooks books = Start.launch();
        books.findViewById(R.id.create_album).performClick();
        ActivityController<CreateMosaic> create = Start.start(CreateMosaic.class, Start.nextStarted());
        mActivity = create.get();
        Start.idle();
        // Friends is tapped, and the user leaves before the friends come in.
        tap(1);
        // Runs the main looper one task at a time rather than draining all queued work, so the
        // loop stops as soon as the friends fragment has a view; the 20 second cap turns a hang
        // into a failure.
        long end = System.currentTimeMillis() + 20000;
        while (!(mActivity.getSupportFragmentManager().findFragmentById(R.id.photo_chooser) instanceof FacebookFriendsFragment
                && mActivity.getSupportFragmentManager().findFragmentById(R.id.photo_chooser).getView() != null)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Tears the activity down while the friends request may still be pending; the final idle
        // lets late work run after destroy, and the test passes if nothing throws.
        create.pause().stop().destroy();
        Start.idle();
    }

    @Test
    public void sharedPhotoWithoutImagesStillGivesTheSharedAlbum() throws Exception {
        FakeGraph.add("/" + ME + "/friends", friend(FRIEND, "Carla Diaz", null));
        // The friend id is spliced in as the second tagged subject, so the query asks for photos
        // in which both the user and the friend are tagged.
        String query = "SELECT pid, src_big, images FROM photo WHERE pid IN (SELECT pid FROM photo_tag"
                + " WHERE subject=me()) AND pid IN (SELECT pid FROM photo_tag WHERE subject=" + FRIEND + ")";
        FakeGraph.add("/fql?q=" + query, new JSONObject().put("pid", "s1")
                .put("src_big", "file:///fb/s1.jpg").put("images", images("s1")));
        // s2 has src_big but no images array, yet the shared album must still be offered.
        FakeGraph.add("/fql?q=" + query, new JSONObject().put("pid", "s2").put("src_big", "file:///fb/s2.jpg"));

        openCreateMosaic();
        click(1);
        chooser(FacebookFriendsFragment.class);
        // Position 1 is the single friend, after that friend's letter header at position 0.
        click(1);
        ListFragment albums = (ListFragment) chooser(ListOfFacebookPhotoAlbumsFragment.class);
        // No albums are answered for the friend, so the only row is the shared album, named with
        // the friend's first name alone.
        assertEquals(1, albums.getListAdapter().getCount());
        assertEquals(mActivity.getString(R.string.photos_of_you_and_friend, "Carla"),
                ((Map<?, ?>) albums.getListAdapter().getItem(0)).get(PhotoSourceConstants.FACEBOOK_ALBUM_NAME_KEY));
    }

    @Test
    public void photosSharedWithFriendAreListedAndChosen() throws Exception {
        FakeGraph.add("/" + ME + "/friends", friend(FRIEND, "Carla Diaz", null));
        FakeGraph.add("/" + FRIEND + "/albums", album("f1", "Beach", 3));
        String query = "SELECT pid, src_big, images FROM photo WHERE pid IN (SELECT pid FROM photo_tag"
                + " WHERE subject=me()) AND pid IN (SELECT pid FROM photo_tag WHERE subject=" + FRIEND + ")";
        for (String pid : new String[] {"s1", "s2"}) {
            FakeGraph.add("/fql?q=" + query, new JSONObject().put("pid", pid)
                    .put("src_big", "file:///fb/" + pid + ".jpg").put("images", images(pid)));
        }

        openCreateMosaic();
        click(1);
        chooser(FacebookFriendsFragment.class);
        click(1);
        ListFragment albums = (ListFragment) chooser(ListOfFacebookPhotoAlbumsFragment.class);
        assertEquals("Carla Diaz", mActivity.getTitle().toString());
        // Two rows: the shared album first, then the friend's Beach album.
        assertEquals(2, albums.getListAdapter().getCount());
        String shared = mActivity.getString(R.string.photos_of_you_and_friend, "Carla");
        assertEquals(shared, ((Map<?, ?>) albums.getListAdapter().getItem(0)).get(PhotoSourceConstants.FACEBOOK_ALBUM_NAME_KEY));

        click(0);
        Fragment photos = chooser(FacebookSharedPhotoChooserFragment.class);
        assertEquals(shared, mActivity.getTitle().toString());
        // The shared photo chooser's root view is the grid itself, holding s1 and s2 in query
        // order.
        Adapter grid = ((AdapterView<?>) photos.getView()).getAdapter();
        assertEquals(2, grid.getCount());
        assertEquals("s2", ((Map<?, ?>) grid.getItem(1)).get(PhotoSourceConstants.FACEBOOK_PHOTO_ID_KEY));
        // Choosing s2 keeps its src_big URL as the partner photo's path.
        click(1);

        assertPartnerPhotos("file:///fb/s2.jpg");
    }

    /**
     * Starts the book list, taps create album and follows to the CreateMosaic it starts, setting
     * mActivity for the other helpers.
     */
    private void openCreateMosaic() {
        ListOfBooks books = Start.launch();
        books.findViewById(R.id.create_album).performClick();
        mActivity = Start.follow(books, CreateMosaic.class);
    }

    /** Clicks a row of the list or grid that the photo chooser shows, then lets the answers land. */
    private void click(int position) {
        tap(position);
        Start.idle();
    }

    /** Clicks a row of the list or grid that the photo chooser shows. */
    private void tap(int position) {
        // An exact 480 by 4000 layout turns the adapter's rows into child views, so even position
        // 25 of the album list has a view to click.
        AdapterView<?> list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Children are indexed from the first visible position, so the child index is the adapter
        // position minus it.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private AdapterView<?> list() {
        View view = mActivity.getSupportFragmentManager().findFragmentById(R.id.photo_chooser).getView();
        // The photo grids are the AdapterView themselves; ListFragment choosers hold theirs under
        // android.R.id.list.
        return view instanceof AdapterView ? (AdapterView<?>) view : (AdapterView<?>) view.findViewById(android.R.id.list);
    }

    /**
     * Waits until photo_chooser holds a fragment of the given type, then idles once more so work
     * queued by its creation also runs before it is returned.
     */
    private <T extends Fragment> T chooser(final Class<T> type) {
        Start.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(mActivity.getSupportFragmentManager().findFragmentById(R.id.photo_chooser));
            }
        });
        Start.idle();
        return type.cast(mActivity.getSupportFragmentManager().findFragmentById(R.id.photo_chooser));
    }

    /**
     * The same photos must appear in the same order in three places: the application's photo list,
     * the book maker's photos for the current album, and the tray adapter. Album photos must also
     * carry partner facebook and REMOTE status.
     */
    private void assertPartnerPhotos(String... paths) {
        MosaicApplication app = MosaicApplication.get(mActivity);
        List<Photo> inApp = app.getPhotos();
        List<Photo> inAlbum = app.getBookMaker().getPhotos(app.getAlbum());
        ListAdapter tray = ((ListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.photo_tray)).getListAdapter();
        assertEquals(paths.length, inApp.size());
        assertEquals(paths.length, inAlbum.size());
        assertEquals(paths.length, tray.getCount());
        for (int i = 0; i < paths.length; i++) {
            assertEquals(paths[i], inApp.get(i).getPath().toString());
            assertEquals(paths[i], inAlbum.get(i).getPath().toString());
            assertEquals("facebook", inAlbum.get(i).getPartner());
            assertEquals(Photo.Status.REMOTE, inAlbum.get(i).getStatus());
            assertEquals(paths[i], ((Photo) tray.getItem(i)).getPath().toString());
        }
    }

    /** A birthday two days from now (today, near the year's end). */
    private static String soonBirthday() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DATE, 2);
        // When two days ahead falls in the next year, today is used instead, so the birthday keeps
        // within this year; MONTH is zero-based, hence the plus one.
        if (soon.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            soon = Calendar.getInstance();
        }
        return String.format("%02d/%02d/1990", soon.get(Calendar.MONTH) + 1, soon.get(Calendar.DATE));
    }

    private static JSONObject album(String id, String name, int count) throws Exception {
        // Each album's cover_photo is cover-<id>, the path that a seeded cover answer must use.
        return new JSONObject().put("id", id).put("name", name).put("count", count).put("cover_photo", "cover-" + id);
    }

    private static JSONObject photo(String id) throws Exception {
        return new JSONObject().put("id", id).put("source", "file:///fb/" + id + ".jpg").put("images", images(id));
    }

    /**
     * Two sizes per photo, largest first; the tests expect the kept path to be the photo's plain
     * source, not either of these.
     */
    private static JSONArray images(String id) throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("height", 960).put("width", 720).put("source", "file:///fb/" + id + "-960.jpg"))
                .put(new JSONObject().put("height", 320).put("width", 240).put("source", "file:///fb/" + id + "-320.jpg"));
    }

    private static JSONObject friend(String id, String name, String birthday) throws Exception {
        JSONObject friend = new JSONObject().put("id", id).put("name", name).put("link", "https://fb.example/" + id);
        // With no birthday given, the key is left out rather than set.
        return birthday != null ? friend.put("birthday", birthday) : friend;
    }
}

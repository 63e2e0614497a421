/*
 * Shows a user's past book orders grouped by album, or a welcome screen with an auto-scrolling
 * description pager when there are none. After each resume it submits a remote order-status
 * request, and it also starts a local loader for stored receipts when no orders are held yet; a
 * successful response restarts a second loader that writes the response into metadata and rebuilds
 * the album-to-receipts map. Both loaders report to onLoadFinished, which hands results to
 * setAlbums, and once remote data has arrived local results are ignored. setAlbums picks the empty
 * or list layout, rebuilds the list fragment only when albums, statuses or receipt counts differ,
 * and refreshes the coupon banner through the coupon status request. The album map is saved in the
 * instance state and restored in onCreate unless the locale has changed.
 */
package com.pellavan.mosaic.books;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.MosaicActivity;
import com.pellavan.mosaic.app.MosaicApplication;
import com.pellavan.mosaic.app.MosaicConstants;
import com.pellavan.mosaic.app.MosaicLocale;
import com.pellavan.mosaic.app.MosaicLog;
import com.pellavan.mosaic.app.obj.OrderReceipt;
import com.pellavan.mosaic.app.obj.OrderStatusesResponse;
import com.pellavan.mosaic.app.reqs.GetCouponStatusRequest;
import com.pellavan.mosaic.app.reqs.MosaicBaseRequest;
import com.pellavan.mosaic.app.reqs.OrderStatusesRequest;
import com.pellavan.mosaic.auth.AskForEmail;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;
import com.pellavan.mosaic.notifications.NotificationService;
import com.pellavan.mosaic.sysinfo.SysInfoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the loader callback for both order loaders and as success and failure observer of the
 * coupon status request, so loader results and coupon replies both arrive on this instance.
 */
public class ListOfBooks extends MosaicActivity implements LoaderManager.LoaderCallbacks<Map<Album, List<OrderReceipt>>>, MosaicBaseRequest.SuccessObserver<GetCouponStatusRequest.CouponStatus>, MosaicBaseRequest.FailureObserver<GetCouponStatusRequest.CouponStatus> {
    /**
     * Created on the thread that constructs the activity; also the lock that guards mMarque and
     * mEmptyView in onPause, onResume, setupEmptyView and MarqueRunnable.
     */
    private Handler mHandler = new Handler();
    /**
     * Last album map shown, keyed in display order; null until it is restored or first loaded,
     * which onResume and retrieveOrders test to decide whether to blank the screen or run the
     * local loader.
     */
    private Map<Album, List<OrderReceipt>> mOrders;

    /**
     * Milliseconds of pause between marquee sweeps and after a user drags the pager.
     */
    private static final int TIME_TO_MARQUE = 2 * 1000;

    /**
     * onCreateLoader only tells LOAD_REMOTE_ORDERS apart; any other id reads the stored receipts.
     */
    private static final int LOAD_LOCAL_ORDERS = 100;
    /**
     * This loader's callbacks are the application object, not this activity.
     */
    private static final int LOOK_UP_PAST_CREDIT_CARDS_AND_ADDRESSES = 101;
    private static final int LOAD_REMOTE_ORDERS = 102;

    /**
     * Tag used to find and replace the list fragment in the content container.
     */
    private static String LIST_OF_BOOKS_TAG = ListOfBooks.class.getSimpleName();

    /**
     * Set once the welcome layout is built; pause and resume stop or restart the marquee only
     * while it is set.
     */
    private boolean mEmptyView;
    /**
     * Set by the pager's touch listener; the marquee uses it to abandon its fake drag and wait,
     * and page selection reports a swipe only when it is set.
     */
    private boolean mPageViewDragged;
    /**
     * The one marquee runnable allowed to keep running; a runnable stops rescheduling itself once
     * this points elsewhere, so replacing or nulling it ends older chains.
     */
    private Runnable mMarque;
    private TextView mCouponText;
    private boolean mIsCouponValid;
    /**
     * Set when a remote response arrives so onLoadFinished drops local-loader results that finish
     * afterwards.
     */
    private boolean retrievedRemoteData;

    /**
     * Bundle key for the album list; each album's receipts are saved under its mosaic id as a
     * string.
     */
    private static final String PAST_ALBUMS_KEY = "pastAlbums";

    @Override
    protected boolean showHomeAsUpButton() {
        return false;
    }

    @Override
    protected boolean showHomeButtonEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mPageViewDragged = false;
        this.mEmptyView = false;
        if (savedInstanceState != null) {
            Locale savedLocale = (Locale) savedInstanceState.getSerializable("locale");
            // When the locale saved in onSaveInstanceState differs from the current one, the saved
            // state is discarded: a fresh instance is started with CLEAR_TOP and this one finishes
            // before restoring anything or recording system info.
            if (savedLocale != null && !savedLocale.equals(MosaicLocale.getLocale())) {
                Intent changeIntent = new Intent(this, ListOfBooks.class);
                changeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(changeIntent);
                this.finish();

                return;
            } else {
                // Rebuilds mOrders in the saved album order; an album with no saved receipt list
                // gets an empty immutable list, and albums sharing a mosaic id read back the same
                // list.
                List<Album> pastAlbums = savedInstanceState.getParcelableArrayList(PAST_ALBUMS_KEY);
                if (pastAlbums != null) {
                    this.mOrders = new LinkedHashMap<Album, List<OrderReceipt>>();
                    for (Album album : pastAlbums) {
                        List<OrderReceipt> receipts = savedInstanceState.getParcelableArrayList(String.valueOf(album.getMosaicId()));
                        this.mOrders.put(album, receipts == null ? Collections.<OrderReceipt>emptyList() : receipts);
                    }
                }
            }
        }
        // Runs on every creation, including recreation from saved state.
        recordSystemInfo();
        // Restored orders are shown at once, so the list appears without waiting for the loaders.
        if (this.mOrders != null) {
            this.setAlbums(this.mOrders);
        }
    }

    /**
     * Builds the device description that SysInfoService receives. modelName joins model and
     * manufacturer unless the model already begins with the manufacturer's name (case-sensitive):
     * model "Acme One" with manufacturer "Acme" stays "Acme One", while model "One" gives "One
     * Acme". The device id fills both uuid and identifierForVendor.
     */
    private void recordSystemInfo() {
        final HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("uuid", MosaicApplication.get(this).getAppIdentity().getDeviceId());
        properties.put("systemName", "Android");
        properties.put("systemVersion", Build.VERSION.RELEASE);
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            properties.put("modelName", Build.MODEL);
        } else {
            properties.put("modelName", Build.MODEL + " " + Build.MANUFACTURER);
        }
        properties.put("machineName", System.getProperty("os.arch"));
        properties.put("identifierForVendor", MosaicApplication.get(this).getAppIdentity().getDeviceId());

        final Intent sysInfoIntent = SysInfoService.createIntent(this, properties);
        // Stopping first ends any running instance, so the start that follows delivers these
        // properties to a fresh one.
        this.stopService(sysInfoIntent);
        this.startService(sysInfoIntent);
    }

    /**
     * Clears the remote flag so local results may show again, starts the local loader only when
     * nothing is held yet, then submits the status request. Called from onPostResume and
     * onNewIntent.
     */
    public void retrieveOrders() {
        this.retrievedRemoteData = false;
        if (this.mOrders == null) {
            this.getSupportLoaderManager().restartLoader(LOAD_LOCAL_ORDERS, null, this);
        }

        final OrderStatusesRequest remoteRequest = new OrderStatusesRequest(MosaicApplication.get(this), new Response.Listener<OrderStatusesResponse>() {
            @Override
            public void onResponse(OrderStatusesResponse response) {
                //successfully got the statuses, let's display it
                final Bundle args = new Bundle();
                args.putParcelable("response", response);
                // Set before the restart, so a local result that finishes after this point is
                // discarded by onLoadFinished.
                ListOfBooks.this.retrievedRemoteData = true;
                ListOfBooks.this.getSupportLoaderManager().restartLoader(LOAD_REMOTE_ORDERS, args, ListOfBooks.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //can't get it for some reason
                Log.e("Order Statuses Request", "Failure loading remote orders and their statuses", error);
                // Left false on failure, so the local loader's result is still accepted and shown.
                ListOfBooks.this.retrievedRemoteData = false;
            }
        });
        remoteRequest.submit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (this.mHandler) {
            // Nulling mMarque after removing queued callbacks makes any run still reaching the
            // identity check exit without rescheduling.
            if (this.mEmptyView) {
                this.mHandler.removeCallbacks(this.mMarque);
                this.mMarque = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.mOrders == null) {
            // With no orders yet, shows the splash background on a blank view with the action bar
            // hidden until a result arrives.
            this.clearScreen();
        }

        synchronized (this.mHandler) {
            if (this.mEmptyView) {
                // A new runnable instance replaces the old reference, so any earlier chain stops
                // at its identity check.
                this.mMarque = new MarqueRunnable();
                this.mHandler.post(this.mMarque);
            }
        }

        checkForCrashes();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Orders are fetched again after every resume; the address and card lookup uses initLoader
        // here, so an existing loader is reused, while onNewIntent restarts it.
        this.retrieveOrders();
        this.getSupportLoaderManager().initLoader(LOOK_UP_PAST_CREDIT_CARDS_AND_ADDRESSES, null, MosaicApplication.get(this));
    }

    @Override
    public void onFailure(MosaicBaseRequest<GetCouponStatusRequest.CouponStatus> originatingRequest, Throwable throwable) {
        if (mCouponText != null) {
            // A failed coupon lookup hides the banner instead of showing an error.
            mCouponText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onComplete(GetCouponStatusRequest.CouponStatus value) {
        if (mCouponText != null) {
            String couponMsg = value.getMessage();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (value.isError()) {
                prefs.edit().remove("currCouponCode").apply();
                prefs.edit().remove("currCouponMsg").apply();
            }

            prefs.edit().putString("currCouponMsg", couponMsg).apply();

            StringBuilder finalCouponMsg = new StringBuilder(3);
            finalCouponMsg.append(getString(R.string.your_coupon));
            finalCouponMsg.append(" ");
            finalCouponMsg.append(couponMsg);
            mCouponText.setText(finalCouponMsg.toString());
            mCouponText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only a saved coupon code leads to a lookup: with network it sends the status request with
     * this activity as both observers, without network it shows coupon_network_issues, and with no
     * code the banner is hidden. Every branch tolerates mCouponText being null, as it is until a
     * layout with the banner has been set.
     */
    private void loadCoupon() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String code = prefs.getString("currCouponCode", null);
        if (code != null) {
            if (isNetworkAvailable()) {
                new GetCouponStatusRequest(code).send(this).notifyWhenComplete(this).notifyWhenFails(this);
            } else if (mCouponText != null) {
                mCouponText.setText(getString(R.string.coupon_network_issues));
                mCouponText.setVisibility(View.VISIBLE);
            }
        } else {
            if (mCouponText != null) {
                mCouponText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Blank placeholder screen shown while orders are loading; setAlbums replaces it with a real
     * layout.
     */
    private void clearScreen() {
        this.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.splash_background));
        View nullView = new View(this);
        this.setContentView(nullView);
        this.getSupportActionBar().hide();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent for later use.
        this.setIntent(intent);
        this.retrieveOrders();
        // Here the lookup loader is restarted rather than reused, so it runs again for the new
        // intent.
        this.getSupportLoaderManager().restartLoader(LOOK_UP_PAST_CREDIT_CARDS_AND_ADDRESSES, null, MosaicApplication.get(this));
    }

    /**
     * Receives loader results and restored state, and does nothing once the activity is finishing.
     * It schedules the user notification alarm, then shows the welcome screen for an empty map or
     * the list layout otherwise, and always reloads the coupon banner.
     */
    public void setAlbums(Map<Album, List<OrderReceipt>> inAlbums) {
        if (!this.isFinishing()) {
            NotificationService.setUserAlarm(this, MosaicConstants.getNewUserNotificationData(), MosaicConstants.getExistingUserNotificationData());
            if (inAlbums.isEmpty()) {
                this.getSupportActionBar().hide();
                this.setupEmptyView();
            } else {
                /*
                Did it change?
                 */
                boolean isDataChanged = mOrders == null || inAlbums.size() != mOrders.size();

                if (!isDataChanged) {
                    // Receipts are compared by position, which relies on both lists being in the
                    // comparator's order. Example: the same two albums with equal statuses and two
                    // receipts each, where only the second receipt's status differs, still set
                    // isDataChanged through the loop below.
                    for (Map.Entry<Album, List<OrderReceipt>> remoteEntry : inAlbums.entrySet()) {
                        Album remote = remoteEntry.getKey();

                        Album local = null;
                        for (Album l : mOrders.keySet()) {
                            if (l.getId() == remote.getId()) {
                                local = l;
                                break;
                            }
                        }
                        // An unmatched album, a different album status or a different receipt
                        // count ends the scan at once.
                        if (local == null || !remote.getStatus().equals(local.getStatus()) || (remoteEntry.getValue().size() != mOrders.get(local).size())) {
                            isDataChanged = true;
                            break;
                        }
                        // An order that moved on changes the status line too.
                        for (int i = 0; i < remoteEntry.getValue().size(); i++) {
                            isDataChanged |= remoteEntry.getValue().get(i).getStatus() != mOrders.get(local).get(i).getStatus();
                        }
                    }
                }

                // The list layout and coupon view are set up while they are not shown yet (the
                // first non-empty result, or a recreation), replacing the blank screen from
                // clearScreen.
                if (findViewById(R.id.content) == null) {
                    this.getSupportActionBar().show();
                    this.setContentView(R.layout.activity_list_of_past_projects);
                    // Fetched again after each layout change, because the earlier reference
                    // belonged to the replaced content view.
                    mCouponText = (TextView) findViewById(R.id.coupon_text);
                    this.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.window_texture));
                }

                // Stored before the fragment is built so it gets the new map; this is also what
                // onSaveInstanceState saves.
                this.mOrders = inAlbums;
                // Unchanged data leaves the current fragment in place rather than rebuilding it
                // after every resume.
                if (isDataChanged) {
                    final FragmentManager fm = this.getSupportFragmentManager();
                    final FragmentTransaction transaction = fm.beginTransaction();
                    Fragment fragment = BookListFragment.newFragment(this, mOrders);
                    // Tracked only when no list fragment existed yet, so replacements after data
                    // changes are not counted again.
                    if (fm.findFragmentByTag(LIST_OF_BOOKS_TAG) == null) {
                        getTracker().track(this, "Cover flow shown");
                    }
                    transaction.replace(R.id.content, fragment, LIST_OF_BOOKS_TAG);
                    // Allows the commit even after the state was saved, since loader results can
                    // arrive after onSaveInstanceState; such a change may then be lost when the
                    // activity is recreated.
                    transaction.commitAllowingStateLoss();
                }
            }
            loadCoupon();

            if (mCouponText != null) {
                // Tapping the banner hides it and asks again; a reply shows it once more.
                mCouponText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCouponText.setVisibility(View.GONE);
                        loadCoupon();
                    }
                });
            }
        }
    }

    /**
     * Replaces the content with the welcome layout: a button leading to the email screen for past
     * buyers, a button that starts creating a mosaic, and a description pager that the marquee
     * scrolls.
     */
    public void setupEmptyView() {
        getTracker().track(this, "Welcome Screen Shown");
        this.setContentView(R.layout.fragment_no_albums);
        mCouponText = (TextView) findViewById(R.id.coupon_text);
        // Pages are 78 percent of the display width, e.g. a 1080 px wide display gives pages of
        // 842 px (842.4 truncated).
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        View v = this.findViewById(R.id.have_albums);
        v.setOnClickListener(new StartReauth());

        v = this.findViewById(R.id.create_album);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListOfBooks.this.createNewAlbum();
                final Intent intent = new Intent(v.getContext(), CreateMosaic.class);
                v.getContext().startActivity(intent);
                MosaicApplication.get(v.getContext()).getTracker().track(v.getContext(), "Create a New Mosaic tapped", "user", MosaicApplication.get(v.getContext()).getUserNewReturning());
            }
        });

        mCouponText = (TextView) findViewById(R.id.coupon_text);

        // mEmptyView and mMarque are set under the same lock that pause and resume use.
        synchronized (this.mHandler) {
            int width = (int) (screenSize.x * 0.78f);
            final ViewPager pager = (ViewPager) this.findViewById(R.id.view_pager);
            DescriptionAdapter adapter = new DescriptionAdapter(width, this.getResources().getStringArray(R.array.home_description));

            pager.setAdapter(adapter);
            // start in the middle so the endless pager can scroll both ways
            pager.setCurrentItem(Integer.MAX_VALUE / 2, false);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // Starts at 0, so the first selection only records its position; later ones report
                // a swipe direction if the user touched the pager, e.g. 1073741824 after
                // 1073741823 reports right.
                private int previousPosition = 0;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    if (previousPosition > 0) {
                        if (mPageViewDragged) {
                            ListOfBooks.this.getTracker().track(ListOfBooks.this.getApplication(), "Message Swiped", "direction", previousPosition < position ? "right" : "left");
                        }
                    }
                    previousPosition = position;
                }
            });

            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returns false so the pager still handles the touch; the flag only tells the
                    // marquee and the swipe tracker that a person interacted.
                    mPageViewDragged = true;
                    return false;
                }
            });

            // Marks the welcome screen so pause and resume manage the marquee, then starts it
            // right away.
            this.mEmptyView = true;
            this.mMarque = new MarqueRunnable();
            mHandler.post(this.mMarque);
        }
    }

    @Override
    public Loader<Map<Album, List<OrderReceipt>>> onCreateLoader(final int id, final Bundle bundle) {
        MosaicLog.d("Loading Mosaic Orders", String.format("%s: started loading orders", id == LOAD_REMOTE_ORDERS ? "REMOTE" : "LOCAL"));
        return new SmartAsyncTaskLoader<Map<Album, List<OrderReceipt>>>(this.getApplicationContext()) {
            @Override
            public Map<Album, List<OrderReceipt>> loadInBackground() {
                Map<Album, List<OrderReceipt>> out;
                if (MosaicApplication.get(getContext()).isNewUser()) {
                    out = Collections.emptyMap();
                } else {
                    MosaicApplication application = MosaicApplication.get(getContext());
                    List<OrderReceipt> receipts;
                    // A remote loader without a response in its bundle falls back to the stored
                    // receipts.
                    if (id == LOAD_REMOTE_ORDERS && bundle != null && bundle.getParcelable("response") != null) {
                        final OrderStatusesResponse response = bundle.getParcelable("response");
                        application.getMetaData().writeAddresses(response.getAddresses());
                        application.getMetaData().writeOrders(response.getReceipts());
                        receipts = response.getReceipts();
                    } else {
                        receipts = application.getMetaData().getAllOrderReceipts();
                    }
                    final List<Album> albums = MosaicApplication.get(getContext()).getBookMaker().getAlbums();
                    out = getAssociatedAlbumsAndReceipts(albums, receipts);
                }

                return out;
            }
        };
    }

    @Override
    public void onLoaderReset(Loader<Map<Album, List<OrderReceipt>>> listenableAsyncLoader) {
        MosaicLog.d("Loading Mosaic Orders", String.format("%s: reset loading orders", listenableAsyncLoader.getId() == LOAD_REMOTE_ORDERS ? "REMOTE" : "LOCAL"));
    }


    @Override
    public void onLoadFinished(Loader<Map<Album, List<OrderReceipt>>> listenableAsyncLoader, Map<Album, List<OrderReceipt>> albums) {
        MosaicLog.d("Loading Mosaic Orders", String.format("%s: finished loading %d orders", listenableAsyncLoader.getId() == LOAD_REMOTE_ORDERS ? "REMOTE" : "LOCAL", albums != null ? albums.size() : 0));
        // Each loader is destroyed once it has delivered, so a later restart runs it again rather
        // than handing back this result.
        this.getSupportLoaderManager().destroyLoader(listenableAsyncLoader.getId());
        if (!this.isFinishing() && albums != null) {
            // Local results are shown only until remote data has arrived, while remote results are
            // always shown. Example: the response arrives, then the local loader finishes;
            // retrievedRemoteData is true, so the local map is dropped.
            if (!retrievedRemoteData || listenableAsyncLoader.getId() == LOAD_REMOTE_ORDERS) {
                setAlbums(albums);
            }
        }
    }

    /**
     * Sorts the given receipt list in place, then, for each receipt, takes the first album whose
     * mosaic id is set (not Long.MIN_VALUE) and equals the receipt's project id. Receipts of that
     * album are kept only if it has at least 20 photos. Each album's list keeps the sorted order,
     * and albums appear in the order of their first receipt.
     */
    private Map<Album, List<OrderReceipt>> getAssociatedAlbumsAndReceipts(List<Album> albums, List<OrderReceipt> orderReceipts) {
        MosaicApplication application = MosaicApplication.get(this);
        Collections.sort(orderReceipts, new OrderReceiptComparator());
        LinkedHashMap<Album, List<OrderReceipt>> out = new LinkedHashMap<Album, List<OrderReceipt>>();

        for (OrderReceipt r : orderReceipts) {
            Album match = null;
            for (Album a : albums) {
                if (a.getMosaicId() != Long.MIN_VALUE && a.getMosaicId() == r.getMosaicProjectId()) {
                    ArrayList<Photo> photos = application.getBookMaker().getPhotos(a);
                    // Example: an album with 19 photos is logged and its receipts are left out;
                    // with 20 or more it is shown.
                    if (photos.size() < 20) {
                        Log.i("ListOfBooks", a.getMosaicId() + " too few photos to display book " + photos.size());
                    } else {
                        // An album without a stored thumbnail gets a cover thumbnail built and
                        // synced, but only when every photo has a thumbnail loaded.
                        if (!a.isThumbStored()) {
                            photos = application.getBookMaker().getPhotos(a, true);
                            boolean thumbFound = true;
                            for (Photo p : photos) {
                                if (p.getThumb() == null) {
                                    thumbFound = false;
                                }
                            }
                            if (thumbFound) {
                                application.getCoverPageBuilder().buildThumb(this, a, photos);
                                application.getBookMaker().sync(this, a);
                            }
                            // Thumbnails loaded for this check are released afterwards, whether or
                            // not a cover was built.
                            for (Photo p : photos) {
                                p.setThumb(null);
                            }
                            a.setThumb(null);
                        }
                        match = a;
                    }
                    // Stops at the first album with a matching id even when it had too few photos,
                    // so later albums with that id are never tried.
                    break;
                }
            }

            if (match != null) {
                List<OrderReceipt> receipts = out.get(match);
                if (receipts == null) {
                    receipts = new ArrayList<OrderReceipt>();
                    out.put(match, receipts);
                }
                receipts.add(r);
            }
        }

        return out;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("locale", MosaicLocale.getLocale());
        if (this.mOrders != null) {
            ArrayList<Album> albums = new ArrayList<Album>(mOrders.keySet());
            outState.putParcelableArrayList(PAST_ALBUMS_KEY, albums);

            for (Album a : albums) {
                List<OrderReceipt> r = mOrders.get(a);
                ArrayList<OrderReceipt> receipts = null;
                if (r != null) {
                    receipts = new ArrayList<OrderReceipt>(r);
                }

                outState.putParcelableArrayList(String.valueOf(a.getMosaicId()), receipts);
            }
        }
    }

    /**
     * Endless description pager: the count is Integer.MAX_VALUE and positions wrap over the
     * strings by modulo, e.g. three strings at position 1073741823 show index 0, since 1073741823
     * % 3 is 0.
     */
    private static class DescriptionAdapter extends PagerAdapter {
        private final String[] mText;
        private final int mWidth;

        public DescriptionAdapter(int width, String[] text) {
            this.mText = text;
            this.mWidth = width;
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are keyed by their text: instantiateItem returns the string, and a view
            // matches when it shows that same string.
            return view instanceof TextView && TextUtils.equals(((TextView) view).getText(), String.valueOf(o));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final TextView textView = (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.mosaic_description_template, container, false);

            ViewGroup.LayoutParams params = textView.getLayoutParams();
            // Narrows each page to the width computed in setupEmptyView.
            params.width = this.mWidth;
            String text = this.mText[position % this.mText.length];
            textView.setText(text);
            container.addView(textView);

            return text;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the first child showing the text for this position.
            String text = this.mText[position % this.mText.length];
            int l = container.getChildCount();
            for (int i = 0; i < l; i++) {
                if (this.isViewFromObject(container.getChildAt(i), text)) {
                    container.removeView(container.getChildAt(i));
                    break;
                }
            }
        }
    }

    /**
     * Static and reads the context from the clicked view, so it keeps no reference to the
     * activity.
     */
    private static class StartReauth implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            MosaicApplication.get(v.getContext()).getTracker().track(v.getContext(), "Already Ordered Button Tapped");
            final Intent intent = new Intent(v.getContext(), AskForEmail.class);
            v.getContext().startActivity(intent);
        }
    }

    /**
     * Scrolls the welcome pager with fake drags. A sweep is SECTIONS steps of one tenth of the
     * pager width each, 20 ms apart; when count wraps back to 0 it ends the drag and waits
     * TIME_TO_MARQUE before the next sweep.
     */
    private class MarqueRunnable implements Runnable {

        private int count;
        private final int SECTIONS = 100;

        private MarqueRunnable() {
            this.count = 0;
        }

        @Override
        public void run() {
            synchronized (mHandler) {
                // Does nothing unless it is the current runnable and the activity is not paused;
                // returning without rescheduling ends that chain.
                if (mMarque == this && !ListOfBooks.this.isPaused()) {
                    ViewPager pager = (ViewPager) ListOfBooks.this.findViewById(R.id.view_pager);
                    if (pager != null) {
                        try {

                            // A user touch ends any fake drag in progress and waits
                            // TIME_TO_MARQUE; the following run begins a new sweep with count
                            // reset.
                            if (mPageViewDragged) {
                                mPageViewDragged = false;
                                if (pager.isFakeDragging()) {
                                    pager.endFakeDrag();
                                }
                                if (mMarque == this) {
                                    mHandler.postDelayed(this, TIME_TO_MARQUE);
                                }

                            } else {

                                if (!pager.isFakeDragging()) {
                                    pager.beginFakeDrag();
                                    count = 0;
                                }

                                if (pager.isFakeDragging()) {
                                    float width = Math.abs(pager.getWidth() / 10.0f);
                                    // A negative offset drags the content left, toward later
                                    // pages.
                                    pager.fakeDragBy(-width);
                                    count++;
                                    count %= SECTIONS;
                                }

                                if (count == 0) {
                                    if (pager.isFakeDragging()) {
                                        pager.endFakeDrag();
                                    }
                                    if (mMarque == this) {
                                        mHandler.postDelayed(this, TIME_TO_MARQUE);
                                    }
                                } else {
                                    if (mMarque == this) {
                                        mHandler.postDelayed(this, 20);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failing fake-drag call is logged and the marquee retries after the
                            // long pause instead of stopping.
                            Log.i("ListOfBooks", "Exception " + e.toString());
                            if (mMarque == this) {
                                mHandler.postDelayed(this, TIME_TO_MARQUE);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Sorts receipts ascending by last status time, then order time, then order id, reducing the
     * difference to its sign; e.g. equal status times with order times 1000 and 2000 ms give
     * -1000, hence -1.
     */
    private static class OrderReceiptComparator implements Comparator<OrderReceipt> {

        @Override
        public int compare(OrderReceipt lhs, OrderReceipt rhs) {
            long diff = lhs.getLastStatusAt().getTime() - rhs.getLastStatusAt().getTime();
            if (diff == 0) { //still the same time
                diff = lhs.getOrderedAt().getTime() - rhs.getOrderedAt().getTime();
            }
            if (diff == 0) {
                diff = lhs.getOrderId() - rhs.getOrderId();
            }

            return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
        }

        @Override
        public boolean equals(Object o) {
            // Holds no state, so any two instances count as equal.
            return o == this || o instanceof OrderReceiptComparator;
        }
    }
}

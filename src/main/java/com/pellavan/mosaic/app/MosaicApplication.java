/*
 * Acts as the process-wide hub. Static lookups turn any Context into this Application and hand out
 * a Picasso instance. Synchronized getters lazily create the single identity, tracker, databases,
 * HTTP stack and request queue, with later ones built on earlier ones. Plain fields hold state
 * that one screen sets and another reads. The account is cached in memory and mirrored to private
 * preferences, and the loader callbacks copy the newest stored address and card into the
 * per-payment-method maps.
 */
package com.pellavan.mosaic.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.wallet.WalletConstants;
import com.pellavan.mosaic.R;
import com.pellavan.mosaic.app.obj.LocaleMap;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.Environment;
import com.pellavan.mosaic.app.reqs.MosaicHttpStack;
import com.pellavan.mosaic.database.AddressRecord;
import com.pellavan.mosaic.database.Album;
import com.pellavan.mosaic.database.BookMaker;
import com.pellavan.mosaic.database.CreditCard;
import com.pellavan.mosaic.database.MetaData;
import com.pellavan.mosaic.database.Photo;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;
import com.pellavan.mosaic.preview.CoverPageBuilder;
import com.pellavan.mosaic.purchase.PaymentMethod;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The application: owns the app-wide services (tracker, databases, network) and the state that
 * screens share (the current album and photos, prices, the account, the last address and card).
 * It is also the loader callback that fills the last address and card from the stored ones.
 */
public class MosaicApplication extends Application
        implements LoaderManager.LoaderCallbacks<Pair<AddressRecord, CreditCard>> {

    /**
     * Name of the preferences file that holds the saved account's fields under their own keys. The
     * presence of the "id" key marks that an account is saved.
     */
    private static final String ACCOUNT_PREFERENCES = "account";
    private static final String API_HOST = "api_host";

    // Shared by every Picasso instance, so that clear() can empty it from anywhere.
    private static LruCache sMemoryCache;

    /**
     * Created on first use by with(), under the class lock.
     */
    private Picasso mPicasso;
    private AppIdentity mAppIdentity;
    private Tracker mTracker;
    private BookMaker mBookMaker;
    private MetaData mMetaData;
    private CoverPageBuilder mCoverPageBuilder;
    private MosaicHttpStack mHttpStack;
    private RequestQueue mRequestQueue;
    private User mAccount;

    /**
     * These fields start null and stay so until a setter is called; nothing here loads them.
     */
    private PriceInfo mCurrentPriceInfo;
    private LocaleMap<Date> mEstimatedDelivery;
    private ArrayList<String> mSupportedCountries;
    private Album mAlbum;
    private ArrayList<Photo> mPhotos;
    /**
     * Keyed by payment method, and the loader fills only the CreditCard entry. A setter replaces
     * the whole map, dropping every other entry.
     */
    private HashMap<PaymentMethod, AddressRecord> mLastAddresses = new HashMap<PaymentMethod, AddressRecord>();
    private HashMap<PaymentMethod, CreditCard> mLastCreditCards = new HashMap<PaymentMethod, CreditCard>();
    /**
     * Boxed so that null means "not yet asked". isNewUser fills it and invalidateNewUser clears
     * it.
     */
    private Boolean mNewUser;
    private boolean mFullScreenLoading;
    private CharSequence mFullScreenLoadingText;
    private boolean mPhotoDeletedError;
    private boolean mPhotoChangedError;
    private String mGoogleWalletTransactionId;
    private boolean mGoogleWalletAvailable;
    private boolean mGoogleWalletPreauth;

    public static MosaicApplication get(Context context) {
        // Given the application itself, it is returned as is. Any other Context is mapped through
        // getApplicationContext, whose result must be this class for the cast to succeed.
        if (context instanceof MosaicApplication) {
            return (MosaicApplication) context;
        }
        return (MosaicApplication) context.getApplicationContext();
    }

    public static Picasso with(Context context) {
        MosaicApplication app = get(context);
        // The class lock guards both the instance and the static cache. clear() takes the same
        // lock, so it never runs while a cache is being made. The cache is created at most once
        // per process and handed to every Picasso built here.
        synchronized (MosaicApplication.class) {
            if (app.mPicasso == null) {
                if (sMemoryCache == null) {
                    sMemoryCache = new LruCache(app);
                }
                app.mPicasso = new Picasso.Builder(app).memoryCache(sMemoryCache).build();
            }
            return app.mPicasso;
        }
    }

    /**
     * Empties the image memory cache, for screens that need the memory.
     */
    public static void clear() {
        synchronized (MosaicApplication.class) {
            if (sMemoryCache != null) {
                sMemoryCache.clear();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so MosaicLocale is
        // initialized before their code runs.
        MosaicLocale.init(this);
    }

    /**
     * The server environment named by the "environment" string resource. The "api_host" setting
     * (host[:port]), when set, points it at another machine.
     */
    public Environment getEnvironment() {
        // valueOf needs the resource to match a constant name exactly, or it throws
        // IllegalArgumentException. An empty or missing api_host leaves the host untouched.
        Environment environment = Environment.valueOf(getString(R.string.environment));
        String host = PreferenceManager.getDefaultSharedPreferences(this).getString(API_HOST, null);
        if (!TextUtils.isEmpty(host)) {
            environment.setHost(host);
        }
        return environment;
    }

    public int getGoogleWalletEnvironment() {
        // Every environment other than PRODUCTION maps to the Wallet test environment.
        return getEnvironment() == Environment.PRODUCTION ? WalletConstants.ENVIRONMENT_PRODUCTION
                : WalletConstants.ENVIRONMENT_TEST;
    }

    /**
     * The lazy getters share the instance's lock. getTracker and getHttpStack call getAppIdentity
     * while holding it, which the reentrant lock allows, so all of them share one AppIdentity.
     */
    public synchronized AppIdentity getAppIdentity() {
        if (mAppIdentity == null) {
            mAppIdentity = new AppIdentity(this);
        }
        return mAppIdentity;
    }

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = new Tracker(this, getAppIdentity());
        }
        return mTracker;
    }

    public synchronized BookMaker getBookMaker() {
        if (mBookMaker == null) {
            mBookMaker = new BookMaker(this, "books.db");
        }
        return mBookMaker;
    }

    public synchronized MetaData getMetaData() {
        if (mMetaData == null) {
            mMetaData = new MetaData(this);
        }
        return mMetaData;
    }

    public synchronized CoverPageBuilder getCoverPageBuilder() {
        if (mCoverPageBuilder == null) {
            mCoverPageBuilder = new CoverPageBuilder();
        }
        return mCoverPageBuilder;
    }

    public synchronized MosaicHttpStack getHttpStack() {
        if (mHttpStack == null) {
            mHttpStack = new MosaicHttpStack(this, getAppIdentity());
        }
        return mHttpStack;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on getHttpStack, so Volley requests and direct DownloadPreviewImage calls use
            // the same stack.
            mRequestQueue = Volley.newRequestQueue(this, getHttpStack());
        }
        return mRequestQueue;
    }

    /**
     * A new builder on the environment's URI, carrying the account's access_token when there is
     * one.
     */
    public Uri.Builder getUriBuilder() {
        // buildUpon returns a fresh builder on each call, so parameters one caller appends never
        // reach the next caller.
        Uri.Builder builder = getEnvironment().getUri().buildUpon();
        User account = getMosaicAccount();
        // Added only for a saved account with a non-empty token; otherwise the URI carries no
        // access_token at all.
        if (account != null && !TextUtils.isEmpty(account.getAccessToken())) {
            builder.appendQueryParameter("access_token", account.getAccessToken());
        }
        return builder;
    }

    /**
     * The saved account, or null before the server made one. Changes to the returned object are
     * seen by later calls; updateMosaicAccount saves them.
     */
    public synchronized User getMosaicAccount() {
        if (mAccount == null) {
            SharedPreferences prefs = getSharedPreferences(ACCOUNT_PREFERENCES, MODE_PRIVATE);
            // Until a saved id exists, this returns null on each call and reads the preferences
            // again the next time.
            if (prefs.contains("id")) {
                mAccount = new User(readDate(prefs, "updated_at"), readDate(prefs, "created_at"),
                        prefs.getLong("id", 0), prefs.getString("email", null),
                        prefs.getString("access_token", null), prefs.getString("customer_id", null),
                        prefs.getString("branch_id", null), prefs.getString("branch_short_url", null),
                        prefs.getBoolean("branch_id_set", false));
            }
        }
        return mAccount;
    }

    public synchronized void updateMosaicAccount(User user) {
        mAccount = user;
        // The cached object is replaced at once, while apply() writes asynchronously, so readers
        // in this process see the new account before it is on disk. A null date is stored as
        // Long.MIN_VALUE, which readDate turns back into null.
        getSharedPreferences(ACCOUNT_PREFERENCES, MODE_PRIVATE).edit()
                .putLong("id", user.getId())
                .putLong("updated_at", user.getUpdatedAt() != null ? user.getUpdatedAt().getTime() : Long.MIN_VALUE)
                .putLong("created_at", user.getCreatedAt() != null ? user.getCreatedAt().getTime() : Long.MIN_VALUE)
                .putString("email", user.getEmail())
                .putString("access_token", user.getAccessToken())
                .putString("customer_id", user.getCustomerId())
                .putString("branch_id", user.getBranchId())
                .putString("branch_short_url", user.getBranchShortUrl())
                .putBoolean("branch_id_set", user.isBranchIdSet())
                .apply();
    }

    private static Date readDate(SharedPreferences prefs, String key) {
        // A missing key also reads as Long.MIN_VALUE, so absent dates and null dates both come
        // back as null. Any other value, even 0, is treated as a real time.
        long time = prefs.getLong(key, Long.MIN_VALUE);
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    /**
     * A new user has never ordered a book. The answer is kept until invalidateNewUser.
     */
    public boolean isNewUser() {
        if (mNewUser == null) {
            // Cached after the first query to the BookMaker, and not changed again until
            // invalidateNewUser is called.
            mNewUser = getBookMaker().isNewUser();
        }
        return mNewUser;
    }

    /**
     * Forces the next isNewUser call to query the BookMaker again.
     */
    public void invalidateNewUser() {
        mNewUser = null;
    }

    /**
     * The "user" property of tracked events.
     */
    public String getUserNewReturning() {
        return isNewUser() ? "new" : "returning";
    }

    public PriceInfo getCurrentPriceInfo() {
        return mCurrentPriceInfo;
    }

    public void setCurrentPriceInfo(PriceInfo currentPriceInfo) {
        mCurrentPriceInfo = currentPriceInfo;
    }

    public LocaleMap<Date> getEstimatedDelivery() {
        return mEstimatedDelivery;
    }

    public void setEstimatedDelivery(LocaleMap<Date> estimatedDelivery) {
        mEstimatedDelivery = estimatedDelivery;
    }

    public ArrayList<String> getSupportedCountries() {
        return mSupportedCountries;
    }

    public void setSupportedCountries(ArrayList<String> supportedCountries) {
        mSupportedCountries = supportedCountries;
    }

    public Album getAlbum() {
        return mAlbum;
    }

    public void setAlbum(Album album) {
        mAlbum = album;
    }

    /**
     * The current album's photos; null when they have to be loaded again.
     */
    public ArrayList<Photo> getPhotos() {
        return mPhotos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        mPhotos = photos;
    }

    public HashMap<PaymentMethod, AddressRecord> getLastAddresses() {
        return mLastAddresses;
    }

    public void setLastAddresses(HashMap<PaymentMethod, AddressRecord> lastAddresses) {
        mLastAddresses = lastAddresses;
    }

    public HashMap<PaymentMethod, CreditCard> getLastCreditCards() {
        return mLastCreditCards;
    }

    public void setLastCreditCards(HashMap<PaymentMethod, CreditCard> lastCreditCards) {
        mLastCreditCards = lastCreditCards;
    }

    public boolean isFullScreenLoading() {
        return mFullScreenLoading;
    }

    public void setFullScreenLoading(boolean fullScreenLoading) {
        mFullScreenLoading = fullScreenLoading;
    }

    public CharSequence getFullScreenLoadingText() {
        return mFullScreenLoadingText;
    }

    public void setFullScreenLoadingText(CharSequence fullScreenLoadingText) {
        mFullScreenLoadingText = fullScreenLoadingText;
    }

    public void setPhotoDeletedError(boolean photoDeletedError) {
        mPhotoDeletedError = photoDeletedError;
    }

    public void setPhotoChangedError(boolean photoChangedError) {
        mPhotoChangedError = photoChangedError;
    }

    public String getGoogleWalletTransactionId() {
        return mGoogleWalletTransactionId;
    }

    public void setGoogleWalletTransactionId(String googleWalletTransactionId) {
        mGoogleWalletTransactionId = googleWalletTransactionId;
    }

    public boolean isGoogleWalletAvailable() {
        return mGoogleWalletAvailable;
    }

    public void setGoogleWalletAvailable(boolean googleWalletAvailable) {
        mGoogleWalletAvailable = googleWalletAvailable;
    }

    public boolean isGoogleWalletPreauth() {
        return mGoogleWalletPreauth;
    }

    public void setGoogleWalletPreauth(boolean googleWalletPreauth) {
        mGoogleWalletPreauth = googleWalletPreauth;
    }

    /**
     * Loads the newest stored address and card (those of the last card checkout); any loader id.
     * MetaData lists the addresses newest first and the cards newest last.
     */
    @Override
    public Loader<Pair<AddressRecord, CreditCard>> onCreateLoader(int id, Bundle args) {
        return new SmartAsyncTaskLoader<Pair<AddressRecord, CreditCard>>(this) {
            @Override
            public Pair<AddressRecord, CreditCard> loadInBackground() {
                MetaData metaData = MosaicApplication.get(getContext()).getMetaData();
                List<AddressRecord> addresses = metaData.getAllAddresses();
                List<CreditCard> cards = metaData.getAllCreditCards();
                // Takes index 0 of the addresses and the last index of the cards; either side is
                // null when its list is empty. With addresses [A2, A1] and cards [C1, C2], the
                // pair is (A2, C2).
                Pair<AddressRecord, CreditCard> last = Pair.create(addresses.isEmpty() ? null : addresses.get(0),
                        cards.isEmpty() ? null : cards.get(cards.size() - 1));
                setLastLoad(last);
                return last;
            }
        };
    }

    /**
     * The stored address and card become the credit card checkout's; a missing one leaves the
     * current entry.
     */
    @Override
    public void onLoadFinished(Loader<Pair<AddressRecord, CreditCard>> loader, Pair<AddressRecord, CreditCard> data) {
        // The loader always delivers a Pair, so only its two halves need null checks.
        if (data.first != null) {
            mLastAddresses.put(PaymentMethod.CreditCard, data.first);
        }
        if (data.second != null) {
            mLastCreditCards.put(PaymentMethod.CreditCard, data.second);
        }
    }

    /**
     * Nothing to release: the maps keep their entries after a reset.
     */
    @Override
    public void onLoaderReset(Loader<Pair<AddressRecord, CreditCard>> loader) {
    }
}

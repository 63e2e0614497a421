/*
 * Loads prices, supported countries and shipping estimates in the background and hands them to the
 * application and a listener. getCallback supplies loader callbacks whose onCreateLoader builds a
 * PriceLoader. Its loadInBackground makes sure a user account with an access token exists, then
 * fetches repurchase info and then shipping estimates, trying each request up to three times. The
 * payload starts from the application's cached values and carries the error of the first stage
 * that failed. onLoadFinished either reports that error or stores all three values in the
 * application before notifying the listener.
 */
package com.pellavan.mosaic.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.pellavan.mosaic.app.obj.LocaleMap;
import com.pellavan.mosaic.app.obj.PriceInfo;
import com.pellavan.mosaic.app.obj.RepurchaseInfoResponse;
import com.pellavan.mosaic.app.obj.User;
import com.pellavan.mosaic.app.reqs.CreateUserRequest;
import com.pellavan.mosaic.app.reqs.RepurchaseInfoRequest;
import com.pellavan.mosaic.app.reqs.ShippingEstimates;
import com.pellavan.mosaic.database.loaders.SmartAsyncTaskLoader;

import java.util.ArrayList;
import java.util.Date;

public class PricePayLoad {
    /**
     * Any field may be null, and the three data fields can hold earlier cached values when a
     * request failed.
     */
    public final PriceInfo mPriceInfo;
    public final ArrayList<String> mSupportedCountries;
    public final LocaleMap<Date> mEstimatedShippingDates;
    public final Exception mException;

    private PricePayLoad(Exception e, PriceInfo priceInfo, ArrayList<String> supportedCountries,
            LocaleMap<Date> shippingEstimates) {
        mException = e;
        mPriceInfo = priceInfo;
        mSupportedCountries = supportedCountries;
        mEstimatedShippingDates = shippingEstimates;
    }

    public static LoaderManager.LoaderCallbacks<PricePayLoad> getCallback(MosaicActivity activity,
            PriceLoadListener listener) {
        return new RecordPrices(MosaicApplication.get(activity), listener);
    }

    public static SmartAsyncTaskLoader<PricePayLoad> get(Context context) {
        return new PriceLoader(context);
    }

    private static class RecordPrices
            implements LoaderManager.LoaderCallbacks<PricePayLoad> {
        private MosaicApplication mApp;
        private PriceLoadListener mListener;

        public RecordPrices(MosaicApplication app, PriceLoadListener listener) {
            mApp = app;
            mListener = listener;
        }

        @Override
        public Loader<PricePayLoad> onCreateLoader(int id, Bundle args) {
            // mApp comes from MosaicApplication.get(activity) in getCallback; if that was null,
            // the failure shows up here as an IllegalStateException when the loader is created.
            if (mApp == null) {
                throw new IllegalStateException();
            }

            Loader<PricePayLoad> loader = PricePayLoad.get(mApp);
            // The listener receives the loader before it is returned to the LoaderManager.
            mListener.pricePayLoadCreated(loader);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<PricePayLoad> loader, PricePayLoad data) {
            // An error takes priority even when the payload still holds cached values, so in that
            // case nothing is written back to the application.
            if (data.mException != null) {
                mListener.pricePayloadError(loader, data.mException);
            } else if (data.mPriceInfo == null || data.mSupportedCountries == null
                    || data.mEstimatedShippingDates == null) {
                // A null field without an exception can come from a response that lacks a value or
                // from a cached value that was never set; it is tracked and reported as a generic
                // error.
                mApp.getTracker()
                        .track(mApp, "Price and/or country and/or delivery info not available");
                mListener.pricePayloadError(loader,
                        new Exception("Price and/or country and/or delivery info is not available"));
            } else {
                // All three values are stored before pricePayLoadUpdated, so the listener can read
                // them back from the application.
                mApp.setCurrentPriceInfo(data.mPriceInfo);
                mApp.setSupportedCountries(data.mSupportedCountries);
                mApp.setEstimatedDelivery(data.mEstimatedShippingDates);
                mListener.pricePayLoadUpdated(loader);
            }
        }

        @Override
        public void onLoaderReset(Loader<PricePayLoad> loader) {
        }
    }

    public interface PriceLoadListener {
        void pricePayLoadCreated(Loader<PricePayLoad> loader);

        void pricePayLoadUpdated(Loader<PricePayLoad> loader);

        void pricePayloadError(Loader<PricePayLoad> loader, Exception e);
    }

    private static class PriceLoader extends SmartAsyncTaskLoader<PricePayLoad> {
        public PriceLoader(Context context) {
            super(context);
        }

        @Override
        public PricePayLoad loadInBackground() {
            Context context = getContext();
            User currentUser = MosaicApplication.get(context).getMosaicAccount();
            // A user counts as created only with a non-empty access token; otherwise an account is
            // requested first.
            boolean hasUserCreated = currentUser != null && !TextUtils.isEmpty(currentUser.getAccessToken());
            PriceInfo priceInfo = MosaicApplication.get(context).getCurrentPriceInfo();
            ArrayList<String> supportedCountries = MosaicApplication.get(context).getSupportedCountries();
            LocaleMap<Date> estimates = MosaicApplication.get(context).getEstimatedDelivery();
            Exception userError = null;
            Exception priceInfoError = null;
            Exception estimatesError = null;
            if (!hasUserCreated) {
                userError = null;
                int tries = 0;
                // Each retry loop exits on the first success through break, or after the third
                // failure; e.g. fail, fail, succeed sends tries 1 and 2 to the tracker and leaves
                // the error null.
                do {
                    try {
                        User user = new CreateUserRequest().sendNow(context).get(0);
                        MosaicApplication.get(context).updateMosaicAccount(user);
                        userError = null;
                        hasUserCreated = true;
                        break;
                    } catch (Exception e) {
                        // tries is incremented inside the tracked message, and that is the value
                        // the loop condition reads.
                        userError = e;
                        MosaicApplication.get(getContext())
                                .getTracker()
                                .track(getContext(), "PricePayLoad CreateUserRequest " + ++tries + " "
                                        + e.getClass().getName());
                    }
                } while (userError != null && tries < 3);
            }
            // If account creation failed three times, both later stages are skipped and the
            // payload keeps the cached values together with userError.
            if (hasUserCreated) {
                priceInfoError = null;
                int tries = 0;
                do {
                    try {
                        RepurchaseInfoResponse repurchaseInfoResponse =
                                new RepurchaseInfoRequest().sendNow(context).get(0);
                        // The repurchase response supplies only prices and countries; estimates
                        // come from the separate request below.
                        priceInfo = repurchaseInfoResponse.mPriceInfo;
                        supportedCountries = repurchaseInfoResponse.mSupportedCountries;
                        priceInfoError = null;
                        break;
                    } catch (Exception e) {
                        priceInfoError = e;
                        MosaicApplication.get(getContext())
                                .getTracker()
                                .track(getContext(), "PricePayLoad RepurchaseInfo " + ++tries + " "
                                        + e.getClass().getName());
                    }
                } while (priceInfoError != null && tries < 3);
            }
            if (hasUserCreated) {
                estimatesError = null;
                int tries = 0;
                do {
                    try {
                        estimates = new ShippingEstimates().sendNow(context).get(0);
                        estimatesError = null;
                        break;
                    } catch (Exception e) {
                        estimatesError = e;
                        MosaicApplication.get(getContext())
                                .getTracker()
                                .track(getContext(), "PricePayLoad ShippingEstimates " + ++tries + " "
                                        + e.getClass().getName());
                    }
                } while (estimatesError != null && tries < 3);
            }

            // Report the first stage that failed
            Exception error = null;
            if (userError != null) {
                error = userError;
            } else if (priceInfoError != null) {
                error = priceInfoError;
            } else if (estimatesError != null) {
                error = estimatesError;
            }

            // The error and whatever values were fetched or cached travel together; onLoadFinished
            // decides which to use.
            PricePayLoad result = new PricePayLoad(error, priceInfo, supportedCountries, estimates);
            setLastLoad(result);
            return result;
        }
    }
}

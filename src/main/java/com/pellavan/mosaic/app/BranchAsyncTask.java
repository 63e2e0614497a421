/*
 * An AsyncTask whose background step opens the Branch session, using the application context of
 * the first execute argument. Its completion step logs the outcome and runs the caller's Runnable.
 */
package com.pellavan.mosaic.app;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import io.branch.referral.Branch;

/**
 * Opens the Branch referral session with the link that launched the app (null when none) off the
 * main thread, then runs the start action on the main thread whether or not the session opened.
 */
public class BranchAsyncTask extends AsyncTask<Context, Void, Boolean> {
    private static final String TAG = "BranchAsyncTask";

    private final Uri mData;
    private final Runnable mStart;

    public BranchAsyncTask(Uri data, Runnable start) {
        mData = data;
        mStart = start;
    }

    @Override
    protected Boolean doInBackground(Context... params) {
        try {
            return Branch.getInstance(params[0].getApplicationContext()).initSession(mData);
        } catch (RuntimeException e) {
            MosaicLog.e(TAG, "Branch session failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean opened) {
        MosaicLog.i(TAG, "Branch session opened=" + opened);
        mStart.run();
    }
}

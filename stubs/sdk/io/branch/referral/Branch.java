// Stand-in for the Branch SDK (referral link service): no server is reached. A session opens with
// no referral data, and a short link is minted by the stand-in itself on an example host
// (https://bnc.example/<id>) that is not a real public host.
package io.branch.referral;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class Branch {
    private static final String TAG = "Branch";
    private static Branch sInstance;

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url);
    }

    private Branch() {
    }

    public static synchronized Branch getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Branch();
        }
        return sInstance;
    }

    /**
     * The key is ignored in this stub, whereas the Branch SDK uses it to identify the app to its
     * server.
     */
    public static Branch getInstance(Context context, String branchKey) {
        return getInstance(context);
    }

    public void setDebug() {
        Log.i(TAG, "debug mode");
    }

    // Opens the session with the link data that launched the app (null when none). It answers at
    // once on the calling thread, which may be a background one: without a server there is no
    // referral data, so the session always opens and nothing about a referrer is learned.
    public boolean initSession(Uri data) {
        Log.i(TAG, "session opened, link " + data + ", no referral data");
        return true;
    }

    public void closeSession() {
        Log.i(TAG, "session closed");
    }

    // Mints a new short link and hands it to the listener on the main thread.
    public void getShortUrl(final BranchLinkCreateListener callback) {
        final String url = "https://bnc.example/" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Log.i(TAG, "short link " + url);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLinkCreate(url);
            }
        });
    }
}

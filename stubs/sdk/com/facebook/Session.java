// Stand-in for the Facebook SDK 3.x (sign-in service): no login screen and no server. openForRead
// opens the session at once (whatever permissions were asked for) and reports OPENED to the status
// callback on the main thread; graph requests made with it are answered from FakeGraph.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {
    private static Session sActiveSession;

    private SessionState mState = SessionState.CREATED;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback mCallback;

        /**
         * The activity is ignored here, unlike the SDK, which keeps it to start its login screen.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(String... permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public Session(Context context) {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    /**
     * Nothing in this stub sets CLOSED, so this is always false here.
     */
    public boolean isClosed() {
        return mState == SessionState.CLOSED;
    }

    public void openForRead(OpenRequest openRequest) {
        mState = SessionState.OPENED;
        final StatusCallback callback = openRequest.mCallback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, mState, null);
                }
            });
        }
    }

    // No login activity is ever started, so no result belongs to the session.
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}

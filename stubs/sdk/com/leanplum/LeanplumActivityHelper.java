// Stand-in for the Leanplum SDK (A/B testing and messaging service): the per-activity helper. No
// server is reached, so no resource or layout is replaced: the activity's own resources and
// layouts are used.
package com.leanplum;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;

public class LeanplumActivityHelper {
    private final Activity mActivity;

    // May be built before the activity's onCreate: it only keeps the activity.
    public LeanplumActivityHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * These lifecycle calls are empty in this stub, whereas the Leanplum SDK's helper uses them to
     * track the activity and show in-app messages.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    // The caller passes the activity's real resources (super.getResources()); nothing overrides
    // them, so they are returned as they are, without calling back into the activity.
    public Resources getLeanplumResources(Resources baseResources) {
        return baseResources;
    }

    // Inflates the layout and hands the view to the activity's setContentView(View), so an
    // activity that routes setContentView(int) here does not recurse. The throwaway FrameLayout
    // parent only turns the root's layout_* attributes into layout params.
    public void setContentView(int layoutResID) {
        View view = mActivity.getLayoutInflater().inflate(layoutResID, new FrameLayout(mActivity), false);
        mActivity.setContentView(view);
    }
}

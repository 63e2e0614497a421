// Stand-in for the Leanplum SDK (A/B testing and messaging service): how the device is identified
// to the service; the stand-in reaches no server, so the mode is only logged.
package com.leanplum;

public enum LeanplumDeviceIdMode {
    /**
     * The Leanplum SDK's enum has more modes, such as ANDROID_ID; this stub has only
     * ADVERTISING_ID.
     */
    ADVERTISING_ID
}

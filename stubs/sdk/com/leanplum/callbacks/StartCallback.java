// Stand-in for the Leanplum SDK (A/B testing and messaging service): a start handler. The stand-in
// reaches no server, so every start is reported with success=false.
package com.leanplum.callbacks;

public abstract class StartCallback {
    public abstract void onResponse(boolean success);
}

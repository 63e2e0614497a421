// Stand-in for the Leanplum SDK (A/B testing and messaging service): a handler run on every start,
// after which the @Variable fields hold their current values (the stand-in receives none).
package com.leanplum.callbacks;

public abstract class VariablesChangedCallback {
    public abstract void variablesChanged();
}

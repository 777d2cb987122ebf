// Stand-in for the analytics holder the activities keep (Play services internals, not served here):
// p is the owner, q the FirebaseAnalytics instance; C(name, params) hands the event on to logEvent.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class g3 {
    public Object p;
    public Object q;

    public g3(Object owner, int kind) {
        this.p = owner;
    }

    public void C(String name, Bundle params) {
        if (q instanceof FirebaseAnalytics) {
            ((FirebaseAnalytics) q).logEvent(name, params);
        }
    }
}

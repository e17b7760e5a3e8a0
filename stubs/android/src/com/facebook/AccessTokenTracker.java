// Stand-in for the Facebook SDK's AccessTokenTracker: while tracking, told of each change of the current AccessToken.
package com.facebook;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AccessTokenTracker {
    private static final Set<AccessTokenTracker> TRACKING = new CopyOnWriteArraySet<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        TRACKING.add(this);
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void notifyTrackers(AccessToken oldToken, AccessToken newToken) {
        for (AccessTokenTracker tracker : TRACKING) {
            tracker.onCurrentAccessTokenChanged(oldToken, newToken);
        }
    }
}

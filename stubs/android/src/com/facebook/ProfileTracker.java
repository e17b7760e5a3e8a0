// Stand-in for the Facebook SDK's ProfileTracker: while tracking, told of each change of the current Profile.
package com.facebook;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ProfileTracker {
    private static final Set<ProfileTracker> TRACKING = new CopyOnWriteArraySet<>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        TRACKING.add(this);
    }

    public void stopTracking() {
        TRACKING.remove(this);
    }

    static void notifyTrackers(Profile oldProfile, Profile newProfile) {
        for (ProfileTracker tracker : TRACKING) {
            tracker.onCurrentProfileChanged(oldProfile, newProfile);
        }
    }
}

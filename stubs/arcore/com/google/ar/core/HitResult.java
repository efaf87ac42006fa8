// Stand-in for ARCore (a device with AR).
package com.google.ar.core;

public class HitResult {
    private final Trackable trackable;
    private final Pose pose;

    HitResult(Trackable trackable, Pose pose) {
        this.trackable = trackable;
        this.pose = pose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Pose getHitPose() {
        return pose;
    }

    /**
     * Always returns an anchor here, unlike ARCore, which throws NotTrackingException when not
     * tracking.
     */
    public Anchor createAnchor() {
        return new Anchor(pose);
    }
}

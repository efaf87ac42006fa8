// Stand-in for ARCore (a device with AR): a fixed world pose, tracked until detached.
package com.google.ar.core;

public class Anchor {
    private final Pose pose;
    private TrackingState state = TrackingState.TRACKING;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public TrackingState getTrackingState() {
        return state;
    }

    public Pose getPose() {
        return pose;
    }

    public void detach() {
        state = TrackingState.STOPPED;
    }
}

// Stand-in for ARCore (a device with AR): the floor, 1.4 m below the camera's start.
package com.google.ar.core;

public class Plane implements Trackable {
    static final float FLOOR_Y = -1.4f;

    Plane() {
    }

    // Only listed and hit once found, so always tracking.
    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public Plane getSubsumedBy() {
        return null;
    }

    // The found part: x in [-1.5, 1.5], z in [-3, -1.5], so a click at image y 0.7 (3.27 m ahead)
    // lands past it; the floor itself is infinite.
    public boolean isPoseInPolygon(Pose pose) {
        float[] t = pose.getTranslation();
        return t[0] >= -1.5f && t[0] <= 1.5f && t[2] >= -3f && t[2] <= -1.5f;
    }
}

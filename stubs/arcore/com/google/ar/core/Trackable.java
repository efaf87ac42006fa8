// Stand-in for ARCore (a device with AR).
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}

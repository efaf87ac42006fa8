// Stand-in for ARCore (a device with AR).
package com.google.ar.core;

public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}

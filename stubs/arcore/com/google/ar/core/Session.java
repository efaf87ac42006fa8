// Stand-in for ARCore (a device with AR): simulates a swaying camera over a floor, timed by SystemClock.
package com.google.ar.core;

import android.content.Context;
import android.os.SystemClock;

import com.google.ar.core.exceptions.NotTrackingException;

import java.util.Collection;
import java.util.List;

public class Session {
    final Plane floor = new Plane();
    boolean depth;
    private long start = -1;
    private Frame frame;

    public Session(Context context) {
    }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        // Always true here, while ARCore answers per device, and many devices lack depth support.
        return true;
    }

    public void configure(Config config) {
        depth = config.depthMode == Config.DepthMode.AUTOMATIC;
    }

    /**
     * Ignored here, so rotation and view size change neither the projection nor the
     * display-oriented pose, unlike ARCore.
     */
    public void setDisplayGeometry(int rotation, int width, int height) {
    }

    public void setCameraTextureName(int texture) {
    }

    // Tracking starts over from each resume.
    public void resume() {
        start = SystemClock.elapsedRealtime();
    }

    public void pause() {
        start = -1;
    }

    public void close() {
        pause();
    }

    public Frame update() {
        if (start < 0) throw new IllegalStateException("Session is not resumed");
        return frame = new Frame(this, SystemClock.elapsedRealtime() - start);
    }

    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> type) {
        return frame != null && frame.planeFound && type.isInstance(floor)
                ? List.of(type.cast(floor)) : List.of();
    }

    public Anchor createAnchor(Pose pose) {
        if (frame == null || frame.getCamera().getTrackingState() != TrackingState.TRACKING)
            throw new NotTrackingException();
        return new Anchor(pose);
    }
}

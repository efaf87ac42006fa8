// Stand-in for ARCore (a device with AR): the latest of 30 camera images per second.
package com.google.ar.core;

import static com.google.ar.core.CameraIntrinsics.*;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Frame {
    // Looking along -Z, pitched 15 degrees down: a rotation of -15 degrees about X.
    private static final float[] PITCH = {(float) Math.sin(Math.toRadians(-7.5)), 0, 0,
            (float) Math.cos(Math.toRadians(-7.5))};
    private static final int DW = 320, DH = 180;
    private final Session session;
    private final long timestamp;
    private final Camera camera;
    final boolean planeFound;

    // ms: time since resume; tracking from 500 ms, the floor found from 800 ms.
    Frame(Session session, long ms) {
        this.session = session;
        long index = ms * 30 / 1000;
        timestamp = 1_000_000_000L + index * 33_333_333L;
        // Sways sideways by 0.1 m * sin(2 pi t / 2 s) at the image time t.
        float x = (float) (0.1 * Math.sin(Math.PI * index / 30));
        camera = new Camera(new Pose(new float[] {x, 0, 0}, PITCH),
                ms >= 500 ? TrackingState.TRACKING : TrackingState.PAUSED);
        planeFound = ms >= 800;
    }

    public Camera getCamera() {
        return camera;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getAndroidCameraTimestamp() {
        return timestamp;
    }

    // The texture covers exactly the image, so TEXTURE_ and IMAGE_NORMALIZED agree; v grows down.
    public void transformCoordinates2d(Coordinates2d from, float[] in, Coordinates2d to, float[] out) {
        for (int i = 0; i + 1 < in.length; i += 2) {
            float x = in[i], y = in[i + 1];
            if (from == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES) {
                x = (x + 1) / 2;
                y = (1 - y) / 2;
            }
            if (to == Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES) {
                x = 2 * x - 1;
                y = 1 - 2 * y;
            }
            out[i] = x;
            out[i + 1] = y;
        }
    }

    // The floor is the only plane, so at most one hit; s > 0 keeps it in front of the origin.
    public List<HitResult> hitTest(float[] origin, int originOffset, float[] direction, int directionOffset) {
        List<HitResult> hits = new ArrayList<>();
        float s = (Plane.FLOOR_Y - origin[originOffset + 1]) / direction[directionOffset + 1];
        if (planeFound && s > 0 && Float.isFinite(s))
            hits.add(new HitResult(session.floor, Pose.makeTranslation(new float[] {
                    origin[originOffset] + s * direction[directionOffset], Plane.FLOOR_Y,
                    origin[originOffset + 2] + s * direction[directionOffset + 2]})));
        return hits;
    }

    // Depth of the whole infinite floor in mm, laid out like the image; 0 where it is not seen.
    public Image acquireDepthImage16Bits() {
        if (!session.depth) throw new IllegalStateException("Depth mode is disabled");
        if (camera.getTrackingState() != TrackingState.TRACKING) throw new NotYetAvailableException();
        Pose pose = camera.getPose();
        // World up component of camera X, Y and Z, and the height above the floor.
        float ux = pose.rotateVector(new float[] {1, 0, 0})[1];
        float uy = pose.rotateVector(new float[] {0, 1, 0})[1];
        float uz = pose.rotateVector(new float[] {0, 0, 1})[1];
        float height = pose.getTranslation()[1] - Plane.FLOOR_Y;
        // ARCore's depth image size depends on the device; here it is always 320x180, a quarter of
        // the 1280x720 image on each side.
        ByteBuffer buffer = ByteBuffer.allocateDirect(DW * DH * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int row = 0; row < DH; row++) {
            for (int column = 0; column < DW; column++) {
                // The ray through the pixel centre is s * (a, b, -1) in camera space, so its depth -Z is s.
                float a = ((column + 0.5f) * W / DW - CX) / F;
                float b = -((row + 0.5f) * H / DH - CY) / F;
                float down = uz - a * ux - b * uy;
                int mm = down > 0 ? Math.round(height / down * 1000) : 0;
                buffer.putShort((short) (mm <= 65535 ? mm : 0));
            }
        }
        buffer.rewind();
        return new DepthImage(buffer, timestamp);
    }

    private static final class DepthImage extends Image {
        private final long time;
        private final Image.Plane plane;

        DepthImage(ByteBuffer buffer, long time) {
            this.time = time;
            plane = new Image.Plane() {
                @Override public int getRowStride() { return DW * 2; }
                @Override public int getPixelStride() { return 2; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override public int getFormat() { return ImageFormat.DEPTH16; }
        @Override public int getWidth() { return DW; }
        @Override public int getHeight() { return DH; }
        @Override public long getTimestamp() { return time; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Image.Plane[] getPlanes() { return new Image.Plane[] {plane}; }
        /**
         * Does nothing here, so the buffer stays usable after close, while ARCore's images become
         * invalid once closed.
         */
        @Override public void close() { }
    }
}

// Stand-in for ARCore (a device with AR): the camera of one frame.
package com.google.ar.core;

import static com.google.ar.core.CameraIntrinsics.*;

import java.util.Arrays;

public class Camera {
    private final Pose pose;
    private final TrackingState state;

    Camera(Pose pose, TrackingState state) {
        this.pose = pose;
        this.state = state;
    }

    public TrackingState getTrackingState() {
        return state;
    }

    public Pose getPose() {
        return pose;
    }

    // The display matches the image, so no extra rotation.
    public Pose getDisplayOrientedPose() {
        return pose;
    }

    public void getViewMatrix(float[] m, int offset) {
        pose.inverse().toMatrix(m, offset);
    }

    // Pixel u = F*X/-Z + CX, v = -F*Y/-Z + CY (v down), then NDC x = 2u/W - 1, y = 1 - 2v/H.
    public void getProjectionMatrix(float[] m, int offset, float near, float far) {
        Arrays.fill(m, offset, offset + 16, 0);
        m[offset] = 2 * F / W;
        m[offset + 5] = 2 * F / H;
        m[offset + 8] = 1 - 2 * CX / W;
        m[offset + 9] = 2 * CY / H - 1;
        m[offset + 10] = -(far + near) / (far - near);
        m[offset + 11] = -1;
        m[offset + 14] = -2 * far * near / (far - near);
    }

    /**
     * Always the same fixed values here, while ARCore reports those of the device's camera.
     */
    public CameraIntrinsics getImageIntrinsics() {
        return new CameraIntrinsics();
    }
}

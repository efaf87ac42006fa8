// Stand-in for ARCore (a device with AR): a 1280x720 pinhole camera.
package com.google.ar.core;

public class CameraIntrinsics {
    static final float F = 1000, CX = 640, CY = 360;
    static final int W = 1280, H = 720;

    CameraIntrinsics() {
    }

    public float[] getFocalLength() {
        return new float[] {F, F};
    }

    public float[] getPrincipalPoint() {
        return new float[] {CX, CY};
    }

    public int[] getImageDimensions() {
        return new int[] {W, H};
    }
}

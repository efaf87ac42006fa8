/*
 * Copies a camera depth image into a small array of millimetre values and uses it to turn
 * normalized image points into 3D camera-space points. `copy` downsamples the raw 16-bit plane and
 * keeps the two corner transforms and the intrinsics with it. `cameraPoint` maps a point through
 * those transforms, reads the depth there and rejects isolated or out-of-range samples.
 * `agreesWith` runs the opposite way: it projects a 3D point back to the image and checks it
 * against a fresh `cameraPoint` result.
 */
package de.solbetec.remotesupport;

import java.nio.ByteBuffer;

final class DepthMap {
    final int width;
    final int height;
    /**
     * Row-major `width`×`height` samples stored as raw unsigned values, including samples outside
     * 150–15000 mm; readers mask them with `0xffff`.
     */
    final short[] millimeters;

    /**
     * Eight floats, as (u,v) pairs for four corners: indices 4–5 at (x=0,y=0), 6–7 at (1,0), 0–1
     * at (0,1) and 2–3 at (1,1).
     */
    private final float[] depthUv;
    private final float[] imageUv;
    /**
     * Indices 0 and 1 are used as divisors (focal scale) and 2 and 3 as offsets, in the same units
     * as the interpolated image coordinates.
     */
    private final float[] intrinsics;

    private DepthMap(int width, int height, short[] millimeters, float[] depthUv,
                     float[] imageUv, float[] intrinsics) {
        this.width = width;
        this.height = height;
        this.millimeters = millimeters;
        this.depthUv = depthUv.clone();
        this.imageUv = imageUv.clone();
        this.intrinsics = intrinsics.clone();
    }

    /**
     * Copy a 16-bit little-endian depth plane, downsampled to at most 320x240,
     * together with the depth and image coordinate transformations.
     * Returns null when no sample lies in the usable range.
     */
    static DepthMap copy(int width, int height, int rowStride, int pixelStride,
                         ByteBuffer source, float[] depthUv, float[] imageUv,
                         float[] intrinsics) {
        // For 640×480 the scale is min(1, 0.5, 0.5) = 0.5, giving 320×240; smaller inputs keep
        // their size because the scale is capped at 1.
        float scale = Math.min(1f, Math.min(320f / width, 240f / height));
        int outputWidth = Math.max(1, (int) (width * scale));
        int outputHeight = Math.max(1, (int) (height * scale));
        short[] millimeters = new short[outputWidth * outputHeight];
        int usable = 0;
        for (int row = 0; row < outputHeight; row++) {
            // Samples the source at the centre of each output cell, for example output row 0 of
            // 240 from 480 rows reads source row (0.5·480/240) = 1.
            int sourceRow = Math.min(height - 1, (int) ((row + 0.5f) * height / outputHeight));
            for (int column = 0; column < outputWidth; column++) {
                int sourceColumn = Math.min(width - 1,
                        (int) ((column + 0.5f) * width / outputWidth));
                // Strides come from the caller, so padded rows and multi-byte pixels are stepped
                // over correctly.
                int position = sourceRow * rowStride + sourceColumn * pixelStride;
                int value = (source.get(position) & 0xff)
                        | ((source.get(position + 1) & 0xff) << 8);
                millimeters[row * outputWidth + column] = (short) value;
                if (value >= 150 && value <= 15000) {
                    usable++;
                }
            }
        }
        // Unusable samples are still stored; only an all-unusable frame is rejected.
        return usable == 0 ? null : new DepthMap(outputWidth, outputHeight, millimeters,
                depthUv, imageUv, intrinsics);
    }

    /** Convert a normalized image point into camera coordinates (negative z in front). */
    float[] cameraPoint(float x, float y) {
        if (!Float.isFinite(x) || !Float.isFinite(y)
                || x < 0f || x > 1f || y < 0f || y > 1f) {
            return null;
        }

        // Bilinear interpolation between the four corners: x blends along each edge, then y blends
        // the y=0 edge toward the y=1 edge.
        float imageU = mix(mix(imageUv[4], imageUv[6], x), mix(imageUv[0], imageUv[2], x), y);
        float imageV = mix(mix(imageUv[5], imageUv[7], x), mix(imageUv[1], imageUv[3], x), y);
        if (!Float.isFinite(imageU) || !Float.isFinite(imageV)
                || imageU < 0f || imageU >= 1f || imageV < 0f || imageV >= 1f) {
            return null;
        }
        float depthU = mix(mix(depthUv[4], depthUv[6], x), mix(depthUv[0], depthUv[2], x), y);
        float depthV = mix(mix(depthUv[5], depthUv[7], x), mix(depthUv[1], depthUv[3], x), y);
        if (!Float.isFinite(depthU) || !Float.isFinite(depthV)
                || depthU < 0f || depthU >= 1f || depthV < 0f || depthV >= 1f) {
            return null;
        }

        int sourceX = (int) (depthU * width);
        int sourceY = (int) (depthV * height);
        // Nearest-sample lookup; the checks above keep `depthU` and `depthV` below 1, so the index
        // stays inside the array.
        int value = millimeters[sourceY * width + sourceX] & 0xffff;
        if (value < 150 || value > 15000) {
            return null;
        }
        int neighbors = 0;
        int consistent = 0;
        // Counts the up to eight neighbours that are within max(80 mm, 5%) of the centre. For 2000
        // mm the tolerance is 100 mm, and at least two must agree to reject single-pixel noise.
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int nx = sourceX + dx, ny = sourceY + dy;
                if (dx == 0 && dy == 0 || nx < 0 || nx >= width || ny < 0 || ny >= height)
                    continue;
                neighbors++;
                int another = millimeters[ny * width + nx] & 0xffff;
                if (another >= 150 && Math.abs(another - value)
                        <= Math.max(80f, value * 0.05f)) consistent++;
            }
        }
        if (neighbors < 2 || consistent < 2 || intrinsics[0] <= 0f || intrinsics[1] <= 0f) {
            return null;
        }
        // Pinhole back-projection with y flipped and the camera looking down negative z.
        float meters = value * 0.001f;
        return new float[]{
                (imageU - intrinsics[2]) / intrinsics[0] * meters,
                -(imageV - intrinsics[3]) / intrinsics[1] * meters,
                -meters
        };
    }

    /** True when the measured depth at the point's projection matches its distance. */
    boolean agreesWith(float[] point) {
        float meters = -point[2];
        if (!Float.isFinite(meters) || meters < 0.15f || meters > 15f) {
            return false;
        }
        // Forward projection that inverts the formula in `cameraPoint`.
        float screenX = intrinsics[0] * point[0] / meters + intrinsics[2];
        float screenY = -intrinsics[1] * point[1] / meters + intrinsics[3];
        // Treats the corner map as affine with corner 4–5 as origin, which equals `mix` exactly
        // when the corners form a parallelogram; solving the 2×2 system recovers normalized (x,y).
        float ux = imageUv[6] - imageUv[4], uy = imageUv[7] - imageUv[5];
        float vx = imageUv[0] - imageUv[4], vy = imageUv[1] - imageUv[5];
        float determinant = ux * vy - uy * vx;
        if (Math.abs(determinant) < 1e-6f) return false;
        float relativeX = screenX - imageUv[4], relativeY = screenY - imageUv[5];
        float x = (relativeX * vy - relativeY * vx) / determinant;
        float y = (ux * relativeY - uy * relativeX) / determinant;
        float[] measured = cameraPoint(x, y);
        if (measured == null) return false;
        float depthMeters = -measured[2];
        // For a point 3 m away the allowed difference is max(0.08, 0.12) = 0.12 m.
        return Math.abs(depthMeters - meters) <= Math.max(0.08f, meters * 0.04f);
    }

    private static float mix(float a, float b, float amount) {
        return a + (b - a) * amount;
    }

}

// Stand-in for ARCore (a device with AR): a rigid transform, rotation quaternion then translation.
package com.google.ar.core;

public class Pose {
    private final float[] t;
    // x, y, z, w
    private final float[] q;

    /**
     * ARCore's Pose has this constructor as public; here only classes in the package can build a
     * Pose.
     */
    Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    public static Pose makeTranslation(float[] translation) {
        return new Pose(translation, new float[] {0, 0, 0, 1});
    }

    public float[] getTranslation() {
        return t.clone();
    }

    public float[] rotateVector(float[] v) {
        // v + 2w(q x v) + 2q x (q x v)
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float ux = y * v[2] - z * v[1], uy = z * v[0] - x * v[2], uz = x * v[1] - y * v[0];
        return new float[] {
                v[0] + 2 * (w * ux + y * uz - z * uy),
                v[1] + 2 * (w * uy + z * ux - x * uz),
                v[2] + 2 * (w * uz + x * uy - y * ux)};
    }

    public float[] transformPoint(float[] p) {
        float[] r = rotateVector(p);
        for (int i = 0; i < 3; i++) r[i] += t[i];
        return r;
    }

    public Pose inverse() {
        Pose rotation = new Pose(new float[3], new float[] {-q[0], -q[1], -q[2], q[3]});
        float[] r = rotation.rotateVector(t);
        for (int i = 0; i < 3; i++) r[i] = -r[i];
        return new Pose(r, rotation.q);
    }

    // Column-major 4x4, as android.opengl.Matrix expects.
    void toMatrix(float[] m, int offset) {
        for (int i = 0; i < 3; i++) {
            float[] axis = new float[3];
            axis[i] = 1;
            System.arraycopy(rotateVector(axis), 0, m, offset + 4 * i, 3);
            m[offset + 4 * i + 3] = 0;
        }
        System.arraycopy(t, 0, m, offset + 12, 3);
        m[offset + 15] = 1;
    }
}

// Stand-in for ARCore (a device with AR): only the depth mode changes what the session does.
package com.google.ar.core;

public class Config {
    public enum FocusMode { AUTO }
    public enum PlaneFindingMode { HORIZONTAL_AND_VERTICAL }
    public enum UpdateMode { LATEST_CAMERA_IMAGE }
    public enum DepthMode { DISABLED, AUTOMATIC }

    DepthMode depthMode = DepthMode.DISABLED;

    public Config(Session session) {
    }

    public void setFocusMode(FocusMode mode) {
    }

    public void setPlaneFindingMode(PlaneFindingMode mode) {
    }

    public void setUpdateMode(UpdateMode mode) {
    }

    public void setDepthMode(DepthMode mode) {
        depthMode = mode;
    }
}

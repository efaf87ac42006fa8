// Stand-in for ARCore (a device with AR): this device always has ARCore installed.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    public enum Availability {
        /**
         * ARCore's Availability has more values, such as UNSUPPORTED_DEVICE_NOT_CAPABLE, which
         * this stub never reports.
         */
        SUPPORTED_INSTALLED
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return Availability.SUPPORTED_INSTALLED;
    }
}

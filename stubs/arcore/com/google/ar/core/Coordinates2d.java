// Stand-in for ARCore (a device with AR).
package com.google.ar.core;

public enum Coordinates2d {
    /**
     * ARCore also has IMAGE_PIXELS, TEXTURE_TEXELS, VIEW and VIEW_NORMALIZED, which this stub
     * lacks.
     */
    OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED, IMAGE_NORMALIZED
}

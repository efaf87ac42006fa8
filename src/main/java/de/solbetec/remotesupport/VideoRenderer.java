/*
 * Owns one EGL display, config and context. With them it draws the camera's external texture as a
 * full-viewport quad, then any marks as red dots, onto two targets: the encoder's input surface
 * and the activity's preview surface. open must run first on the drawing thread: it makes the
 * encoder surface current and creates the texture, whose name texture() hands to whatever feeds
 * camera frames. Per frame, render draws the preview and returns to the encoder surface, and
 * submit draws the encoder copy with its timestamp. close releases everything.
 */
package de.solbetec.remotesupport;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * Draws the camera's external texture, with a dot on each mark, onto the encoder's input surface
 * and, while the activity shows one, onto SupportService.preview. Used only on the camera thread.
 */
final class VideoRenderer {
    /**
     * Positions pass straight through as clip-space coordinates. gl_PointSize makes each mark a
     * 28-pixel dot, and coord carries each corner's texture coordinate on to the fragment shader.
     */
    private static final String VERTEX = "attribute vec2 position; attribute vec2 coord;"
            + " varying vec2 uv; void main() { gl_Position = vec4(position, 0.0, 1.0);"
            + " gl_PointSize = 28.0; uv = coord; }";
    // A mark is drawn in its colour; otherwise the camera image shows.
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; uniform samplerExternalOES camera; uniform vec4 color;"
            + " varying vec2 uv; void main() {"
            + " gl_FragColor = color.a > 0.0 ? color : texture2D(camera, uv); }";
    /**
     * Clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right),
     * so four vertices cover the whole viewport.
     */
    private static final FloatBuffer QUAD = buffer(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
    // The texture corners of the frame being drawn, refilled for each draw.
    private final FloatBuffer coords = buffer(new float[8]);

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLConfig config;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface encoder = EGL14.EGL_NO_SURFACE;
    private EGLSurface previewSurface = EGL14.EGL_NO_SURFACE;
    private Surface previewTarget;
    private int texture;
    private int program;
    // Looked up once; the same for every frame and both surfaces.
    private int position, coord, color, camera;

    void open(Surface input) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major and minor numbers at offsets 0 and 1; they are not used
        // afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IllegalStateException("EGL nicht verfügbar");
        }
        // The encoder's input surface needs a recordable config.
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one match. A true return with zero matches also counts as failure.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("Keine passende EGL-Konfiguration");
        }
        config = configs[0];
        // A GLES 2 context with nothing shared. render later draws with this same context on the
        // preview surface, which is why it keeps the config.
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        encoder = EGL14.eglCreateWindowSurface(display, config, input, new int[] {EGL14.EGL_NONE}, 0);
        // The texture and program below need a current context, and the encoder surface is the one
        // made current here.
        makeCurrent();
        int[] name = new int[1];
        GLES20.glGenTextures(1, name, 0);
        texture = name[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        position = GLES20.glGetAttribLocation(program, "position");
        coord = GLES20.glGetAttribLocation(program, "coord");
        color = GLES20.glGetUniformLocation(program, "color");
        camera = GLES20.glGetUniformLocation(program, "camera");
    }

    int texture() {
        return texture;
    }

    void makeCurrent() {
        EGL14.eglMakeCurrent(display, encoder, encoder, context);
    }

    /** Draws onto the preview surface when the activity has one; a new surface gets a new target. */
    void render(float[] tex, List<float[]> marks) {
        // Read once into a local, because the main thread can change the static field between the
        // checks below.
        Surface preview = SupportService.preview;
        // Any change of reference, including to null, destroys the old EGL surface. If the new
        // surface is not valid, previewSurface stays empty but previewTarget still records it, so
        // nothing is retried until the field changes again.
        if (preview != previewTarget) {
            if (previewSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, previewSurface);
            previewSurface = EGL14.EGL_NO_SURFACE;
            previewTarget = preview;
            if (preview != null && preview.isValid()) {
                previewSurface = EGL14.eglCreateWindowSurface(display, config, preview,
                        new int[] {EGL14.EGL_NONE}, 0);
            }
        }
        // With no preview, nothing is drawn and the encoder surface stays current.
        if (previewSurface == EGL14.EGL_NO_SURFACE) return;
        EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context);
        draw(previewSurface, tex, marks);
        EGL14.eglSwapBuffers(display, previewSurface);
        // Leaves the encoder surface current, as open did.
        makeCurrent();
    }

    /** Draws onto the encoder; its output time in microseconds becomes timestampNs / 1000. */
    void submit(long timestampNs, float[] tex, List<float[]> marks) {
        makeCurrent();
        draw(encoder, tex, marks);
        // Must come before the swap, which hands this frame to the encoder together with its time.
        EGLExt.eglPresentationTimeANDROID(display, encoder, timestampNs);
        EGL14.eglSwapBuffers(display, encoder);
    }

    private void draw(EGLSurface surface, float[] tex, List<float[]> marks) {
        // The viewport follows the size of the surface being drawn, so one quad fills both a
        // preview and an encoder of different sizes; the image is stretched, not cropped.
        int[] size = new int[2];
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, size, 0);
        EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, size, 1);
        GLES20.glViewport(0, 0, size[0], size[1]);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniform1i(camera, 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        // tex holds 8 floats, u and v for each corner in QUAD's order; more than 8 would not fit
        // the buffer and put throws.
        coords.put(tex).position(0);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, coords);
        // Alpha 0 makes the fragment shader sample the camera instead of drawing a colour.
        GLES20.glUniform4f(color, 0, 0, 0, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (!marks.isEmpty()) {
            // Each mark's first two floats become its clip-space x and y: {0, 0} dots the centre
            // and {-1, 1} the top-left corner. Any further floats are ignored.
            float[] points = new float[marks.size() * 2];
            for (int i = 0; i < marks.size(); i++) {
                points[i * 2] = marks.get(i)[0];
                points[i * 2 + 1] = marks.get(i)[1];
            }
            // Points need no texture coordinate, so the coord array is switched off. The next draw
            // enables it again at its start.
            GLES20.glDisableVertexAttribArray(coord);
            // A new direct buffer on every frame that has marks, reusing the position attribute.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, buffer(points));
            // A signal red that stands out against most scenes.
            GLES20.glUniform4f(color, 1f, 0.1f, 0.1f, 1f);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, marks.size());
        }
    }

    private static FloatBuffer buffer(float[] values) {
        // GL reads vertex data from native memory, so the buffer is direct and in native byte
        // order, 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    void close() {
        // Returns at once if the renderer was never opened or is already closed, because display
        // is reset below.
        if (display == EGL14.EGL_NO_DISPLAY) return;
        // Unbinds first so that no surface or context is still current while it is destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (previewSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, previewSurface);
        if (encoder != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, encoder);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
        display = EGL14.EGL_NO_DISPLAY;
    }
}

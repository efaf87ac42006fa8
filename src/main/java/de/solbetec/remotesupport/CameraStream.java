/*
 * Streams the device camera to a Listener as a WebM/VP8 byte stream, using an ARCore session when
 * it can be started and a plain Camera2 camera otherwise, and lets the far side place 3D markers
 * by clicking on a streamed frame. start() creates one HandlerThread, and encoder output, the AR
 * tick loop, camera callbacks, mark, clear and teardown all run on it. Only the volatile closed
 * flag is written from other threads. In AR mode each tracked frame stores a FramePose in history,
 * and encoder output whose id matches a stored entry is announced through Listener.frame. A later
 * mark call with that id casts a ray from the stored pose to anchor a marker, which the tick loop
 * then projects into every outgoing frame.
 */
package de.solbetec.remotesupport;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.DepthPoint;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Point;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotTrackingException;
import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Calls to mark and clear do nothing until start has created the handler, and close may be called
 * at any time and from any thread.
 */
final class CameraStream {
    /**
     * Every callback is invoked on the camera handler thread. bytes receives the WebM header once,
     * then one block per encoded frame.
     */
    interface Listener {
        void bytes(byte[] data);
        void arState(boolean enabled, boolean valid, String message);
        void markResult(String id, boolean ok, String message);
        void frame(String id, double seconds);
        void error(Exception error);
    }
    /**
     * Snapshot of one tracked AR frame for mark. pose gives the ray direction, inverse unprojects
     * the click, physicalPose maps depth samples from camera space to world space, and depth may
     * be null. captured drives the 4000 ms age limit and the 80–1000 ms verification window.
     */
    static final class FramePose {
        final Pose pose;
        final float[] inverse;
        final Pose physicalPose;
        final DepthMap depth;
        final long captured = SystemClock.elapsedRealtime();

        FramePose(Pose pose, float[] inverse, Pose physicalPose, DepthMap depth) {
            this.pose = pose;
            this.inverse = inverse;
            this.physicalPose = physicalPose;
            this.depth = depth;
        }
    }
    /**
     * The encoder size and the AR display geometry, and also the upper bound for the Camera2
     * buffer size.
     */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;
    private final Context context;
    private final Listener listener;
    private final boolean useAr;
    private HandlerThread thread;
    private Handler handler;
    private MediaCodec codec;
    private Surface input;
    private VideoRenderer renderer;
    private SurfaceTexture cameraTexture;
    private Surface cameraSurface;
    private CameraDevice camera;
    private CameraCaptureSession captureSession;
    private Session ar;
    private final ArrayList<Anchor> anchors = new ArrayList<>();
    // Keyed by epoch and frame time in microseconds, matching the encoder's presentation time.
    private final LinkedHashMap<String, FramePose> history = new LinkedHashMap<>();
    private Frame latest;
    private boolean tracking;
    private boolean depthEnabled;
    private int trackedPlanes;
    /**
     * 16 random hex characters that prefix every frame id, so an id from another CameraStream
     * instance never matches this history.
     */
    private final String epoch = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    /**
     * The first encoder presentation time, so the WebM clock starts at zero.
     */
    private long firstPts = -1;
    /**
     * The ARCore timestamp last rendered. A tick whose update returns the same image is not
     * submitted again.
     */
    private long lastFrame = -1;
    /**
     * Volatile because close can set it from any thread, while the codec, camera and tick
     * callbacks read it on the handler thread.
     */
    private volatile boolean closed;
    /**
     * Last reported state in "enabled:valid:message" form, used by report to suppress repeats.
     */
    private String lastState = "";
    /**
     * Texture coordinates for the four quad corners. Both frame paths rewrite them, and
     * captureDepth hands them to DepthMap.
     */
    private final float[] tex = new float[8];
    /**
     * Screen corners in normalized device coordinates, in the order bottom-left, bottom-right,
     * top-left, top-right.
     */
    private final float[] quad = {-1, -1, 1, -1, -1, 1, 1, 1};
    private final float[] projection = new float[16];
    private final float[] view = new float[16];
    private final float[] vp = new float[16];

    CameraStream(Context context, Listener listener, boolean useAr) {
        this.context = context;
        this.listener = listener;
        this.useAr = useAr;
    }
    /**
     * The encoder must be opened before the camera, because openAr and openCamera both use the
     * renderer's texture. A failure in either step goes through fail, which reports the error and
     * closes.
     */
    void start() {
        thread = new HandlerThread("remote-camera");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(() -> {
            if (closed) return;
            try {
                openEncoder();
                if (useAr) openAr(); else openCamera();
            } catch (Exception e) {
                fail(e);
            }
        });
    }
    /**
     * Sets up a surface-input VP8 encoder at 1.8 Mbit/s and 30 fps with a key frame each second.
     * Its callbacks run on handler, so firstPts and history are touched only on that thread.
     */
    private void openEncoder() throws Exception {
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_VP8);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, WIDTH, HEIGHT);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1_800_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec.setCallback(new MediaCodec.Callback() {
            @Override public void onInputBufferAvailable(MediaCodec c, int i) {}
            @Override public void onOutputBufferAvailable(MediaCodec c, int i, MediaCodec.BufferInfo info) {
                try {
                    // Skips empty buffers and codec-config buffers, which hold no frame for the
                    // WebM stream.
                    if (!closed && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer b = c.getOutputBuffer(i);
                        b.position(info.offset); b.limit(info.offset + info.size);
                        byte[] data = new byte[info.size]; b.get(data);
                        if (firstPts < 0) firstPts = info.presentationTimeUs;
                        // Converts microseconds since the first frame to milliseconds. Example:
                        // firstPts 5_000_000 and pts 5_033_333 give time 33, reported to frame as
                        // 0.033 s.
                        long time = (info.presentationTimeUs - firstPts) / 1000;
                        String id = epoch + ":" + info.presentationTimeUs;
                        // The id uses the raw pts, which must equal the history key written in
                        // tick. Only AR frames stored while tracking are announced, so Camera2
                        // mode never calls frame.
                        if (history.containsKey(id)) listener.frame(id, time / 1000.0);
                        listener.bytes(Webm.frame(data, time, (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0));
                    }
                } catch (Exception e) {
                    if (!closed) fail(e);
                } finally {
                    // The buffer goes back to the codec whether or not listener handling threw.
                    try { c.releaseOutputBuffer(i, false); } catch (Exception ignored) {}
                }
            }
            @Override public void onOutputFormatChanged(MediaCodec c, MediaFormat f) {}
            @Override public void onError(MediaCodec c, MediaCodec.CodecException e) { if (!closed) fail(e); }
        }, handler);
        // The MediaCodec API requires configure before createInputSurface, and both before start.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        input = codec.createInputSurface();
        codec.start();
        renderer = new VideoRenderer();
        renderer.open(input);
        // The header is sent before any frame can arrive, because no camera source exists yet.
        listener.bytes(Webm.header(WIDTH, HEIGHT));
    }

    /**
     * Depth mode is enabled only when supported. ARCore draws into the renderer's texture at the
     * encoder size with rotation 0. Any setup exception closes the partly built session and falls
     * back to Camera2, and fail is called only if that also throws.
     */
    private void openAr() {
        try {
            ar = new Session(context);
            Config config = new Config(ar);
            config.setFocusMode(Config.FocusMode.AUTO);
            config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
            config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
            depthEnabled = ar.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
            if (depthEnabled) config.setDepthMode(Config.DepthMode.AUTOMATIC);
            ar.configure(config);
            ar.setDisplayGeometry(Surface.ROTATION_0, WIDTH, HEIGHT);
            ar.setCameraTextureName(renderer.texture());
            ar.resume();
            report(true, false, "Umgebung wird erkannt – Kamera langsam bewegen");
            handler.post(tick);
        } catch (Exception unavailable) {
            if (ar != null) { try { ar.close(); } catch (Exception ignored) {} ar = null; }
            try { openCamera(); } catch (Exception e) { fail(e); }
        }
    }

    /**
     * Frame loop that reschedules itself every 16 ms on the handler. It stops when closed, when ar
     * is null, or after an exception, which goes to fail.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed || ar == null) return;
            try {
                renderer.makeCurrent();
                latest = ar.update();
                Camera c = latest.getCamera();
                tracking = c.getTrackingState() == TrackingState.TRACKING;
                // Losing tracking drops all saved poses, so mark cannot anchor from a pose taken
                // before the loss.
                if (!tracking) history.clear();
                if (!tracking) report(true, false, "Raumverfolgung unterbrochen – Kamera langsam seitlich bewegen");
                long timestamp = latest.getTimestamp();
                if (timestamp != 0 && timestamp != lastFrame) {
                    lastFrame = timestamp;
                    // Maps the screen quad to camera-texture coordinates, so the renderer crops
                    // and rotates the camera image to fit the output.
                    latest.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, quad,
                            Coordinates2d.TEXTURE_NORMALIZED, tex);
                    // Near plane 0.05 m, far plane 100 m. vp is later used to project anchors.
                    c.getProjectionMatrix(projection, 0, 0.05f, 100f);
                    c.getViewMatrix(view, 0);
                    Matrix.multiplyMM(vp, 0, projection, 0, view, 0);
                    if (tracking) {
                        float[] inverse = new float[16];
                        DepthMap depth = captureDepth(latest, c);
                        // The key divides the nanosecond timestamp by 1000 to match the encoder's
                        // presentationTimeUs. Frames whose projection cannot be inverted are not
                        // stored.
                        if (Matrix.invertM(inverse, 0, projection, 0))
                            history.put(epoch + ":" + (timestamp / 1000), new FramePose(c.getDisplayOrientedPose(),
                                    inverse, c.getPose(), depth));
                        // Counts only planes that are tracking and not merged into another plane.
                        // The count feeds the status text and mark's error message.
                        trackedPlanes = 0;
                        for (Plane plane : ar.getAllTrackables(Plane.class))
                            if (plane.getTrackingState() == TrackingState.TRACKING && plane.getSubsumedBy() == null)
                                trackedPlanes++;
                        report(true, true, depth != null ? "AR bereit · Tiefenerkennung aktiv" : trackedPlanes > 0
                                ? "AR bereit · " + trackedPlanes + " Flächen erkannt"
                                : "AR erfasst die Umgebung · Kamera kurz seitlich bewegen");
                        while (history.size() > 150) history.remove(history.keySet().iterator().next());
                    }
                    List<float[]> marks = new ArrayList<>();
                    // Projects each tracking anchor to clip space. It is kept only when w > 0.05
                    // and z lies within [-w, w]. Example: out (0.5, 0.2, 0.3, 1) gives mark (0.5,
                    // 0.2), while w 0.01 is dropped. No markers are drawn while tracking is lost.
                    if (tracking) for (Anchor a : anchors) {
                        if (a.getTrackingState() != TrackingState.TRACKING) continue;
                        float[] t = a.getPose().getTranslation(), out = new float[4];
                        Matrix.multiplyMV(out, 0, vp, 0, new float[] { t[0], t[1], t[2], 1 }, 0);
                        if (out[3] > 0.05f && out[2] >= -out[3] && out[2] <= out[3]) {
                            float x = out[0] / out[3], y = out[1] / out[3];
                            if (Math.abs(x) <= 1 && Math.abs(y) <= 1) marks.add(new float[] { x, y });
                        }
                    }
                    renderer.render(tex, marks);
                    // Submit receives the ARCore nanosecond timestamp. Its microsecond value is
                    // the key under which this frame's pose was stored.
                    renderer.submit(timestamp, tex, marks);
                }
                // The loop is rescheduled only after a successful pass.
                handler.postDelayed(this, 16);
            } catch (Exception e) {
                if (!closed) fail(e);
            }
        }
    };

    /**
     * Returns null when depth is off, not yet available, or when the depth image matches neither
     * the frame timestamp nor the camera timestamp. Focal length and principal point are divided
     * by the image size. Example: focal 500 px over width 640 gives 0.78125. The image is closed
     * by try-with-resources.
     */
    private DepthMap captureDepth(Frame frame, Camera camera) {
        if (!depthEnabled) return null;
        try (Image image = frame.acquireDepthImage16Bits()) {
            if (image.getTimestamp() != frame.getTimestamp()
                    && image.getTimestamp() != frame.getAndroidCameraTimestamp()) return null;
            Image.Plane plane = image.getPlanes()[0];
            float[] uv = new float[8];
            frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, quad,
                    Coordinates2d.IMAGE_NORMALIZED, uv);
            CameraIntrinsics intrinsics = camera.getImageIntrinsics();
            float[] focal = intrinsics.getFocalLength(), center = intrinsics.getPrincipalPoint();
            int[] size = intrinsics.getImageDimensions();
            return DepthMap.copy(image.getWidth(), image.getHeight(), plane.getRowStride(),
                    plane.getPixelStride(), plane.getBuffer(), tex, uv, new float[] {
                            focal[0] / size[0], focal[1] / size[1], center[0] / size[0],
                            center[1] / size[1] });
        } catch (NotYetAvailableException | NotTrackingException unavailable) {
            return null;
        }
    }

    private void openCamera() throws Exception {
        report(false, false, "Handy supportet AR nicht");
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String id = null;
        // Takes the first camera, but a back-facing one replaces it and ends the search. Example:
        // ids ["1" front, "0" back] pick "0".
        for (String candidate : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(candidate).get(CameraCharacteristics.LENS_FACING);
            if (id == null || Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(facing)) id = candidate;
            if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(facing)) break;
        }
        if (id == null) throw new IllegalStateException("Keine Kamera gefunden");
        CameraCharacteristics cc = manager.getCameraCharacteristics(id);
        StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        // Picks the largest area that fits within 1280×720 in both dimensions, and falls back to
        // the first listed size if none fits.
        Size chosen = Arrays.stream(sizes).filter(s -> s.getWidth() <= WIDTH && s.getHeight() <= HEIGHT)
                .max(Comparator.comparingInt(s -> s.getWidth() * s.getHeight())).orElse(sizes[0]);
        renderer.makeCurrent();
        cameraTexture = new SurfaceTexture(renderer.texture());
        cameraTexture.setDefaultBufferSize(chosen.getWidth(), chosen.getHeight());
        cameraSurface = new Surface(cameraTexture);
        cameraTexture.setOnFrameAvailableListener(st -> {
            if (closed) return;
            try {
                renderer.makeCurrent();
                st.updateTexImage();
                float[] m = new float[16];
                st.getTransformMatrix(m);
                float[] base = { 0, 0, 1, 0, 0, 1, 1, 1 };
                // Applies the SurfaceTexture transform to unit-square corners in the same order as
                // quad, giving the eight tex values.
                for (int i = 0; i < 4; i++) {
                    float[] p = new float[4];
                    Matrix.multiplyMV(p, 0, m, 0, new float[] { base[i * 2], base[i * 2 + 1], 0, 1 }, 0);
                    tex[i * 2] = p[0];
                    tex[i * 2 + 1] = p[1];
                }
                renderer.render(tex, Collections.emptyList());
                renderer.submit(st.getTimestamp(), tex, Collections.emptyList());
            } catch (Exception e) {
                if (!closed) fail(e);
            }
        }, handler);
        manager.openCamera(id, new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice c) {
                // If close ran while the camera was opening, the device or session is closed at
                // once and not stored.
                if (closed) { c.close(); return; }
                camera = c;
                try {
                    c.createCaptureSession(Collections.singletonList(cameraSurface), new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession s) {
                            if (closed) { s.close(); return; }
                            captureSession = s;
                            try {
                                // A recording template with continuous video autofocus. The
                                // repeating request has no capture callback.
                                CaptureRequest.Builder request = c.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                request.addTarget(cameraSurface);
                                request.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                                s.setRepeatingRequest(request.build(), null, handler);
                            } catch (Exception e) { fail(e); }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession s) { fail(new IllegalStateException("Kamera-Konfiguration nicht unterstützt")); }
                    }, handler);
                } catch (Exception e) { fail(e); }
            }
            // The device is closed in both cases, and an error is reported only if the stream is
            // not already closing.
            @Override public void onDisconnected(CameraDevice c) { c.close(); if (!closed) fail(new IllegalStateException("Kamera getrennt")); }
            @Override public void onError(CameraDevice c, int e) { c.close(); if (!closed) fail(new IllegalStateException("Kamerafehler " + e)); }
        }, handler);
    }
    /**
     * x and y are normalized click coordinates with y pointing down. Every outcome is reported
     * once through markResult, with any exception message as the failure text. Before start it
     * returns without any result.
     */
    void mark(String id, float x, float y, String requestId) {
        if (handler == null) return;
        handler.post(() -> {
            if (closed) return;
            try {
                FramePose saved = history.get(id);
                // A frame whose pose is more than 4000 ms old is refused, because by then it may
                // no longer be in history.
                if (ar == null || !tracking || latest == null || saved == null
                        || SystemClock.elapsedRealtime() - saved.captured > 4000)
                    throw new IllegalStateException("Bild zu alt oder Tracking unterbrochen. Bitte erneut ins Livebild klicken.");
                // Caps the stream at 50 anchors.
                if (anchors.size() >= 50) throw new IllegalStateException("Bitte zuerst Markierungen löschen.");
                // The depth sample is in the sensor's camera space, and physicalPose turns it into
                // a world position.
                float[] depthPoint = saved.depth == null ? null : saved.depth.cameraPoint(x, y);
                float[] depthPosition = depthPoint == null ? null : saved.physicalPose.transformPoint(depthPoint);
                // Cast a ray from the saved camera pose through the clicked point.
                float[] p = new float[4];
                // Converts the click to normalized device coordinates on the near plane. Example:
                // (0.25, 0.25) gives (-0.5, 0.5). The point is unprojected into camera space,
                // rotated into world space by the saved pose, and normalized.
                Matrix.multiplyMV(p, 0, saved.inverse, 0, new float[] { x * 2 - 1, 1 - 2 * y, -1, 1 }, 0);
                float[] d = saved.pose.rotateVector(new float[] { p[0] / p[3], p[1] / p[3], p[2] / p[3] });
                float len = (float) Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                for (int i = 0; i < 3; i++) d[i] /= len;
                // Casts the ray from the saved camera position against the latest frame. A plane
                // hit must lie inside the plane's polygon, and point and depth hits are also
                // accepted.
                for (HitResult hit : latest.hitTest(saved.pose.getTranslation(), 0, d, 0)) {
                    Trackable t = hit.getTrackable();
                    boolean plane = t instanceof Plane && ((Plane) t).isPoseInPolygon(hit.getHitPose());
                    boolean cloud = t instanceof Point || t instanceof DepthPoint;
                    if (t.getTrackingState() == TrackingState.TRACKING && (plane || cloud)
                            && (depthPosition == null || !(distance(depthPosition, hit.getHitPose().getTranslation())
                                    > Math.max(0.08f, -depthPoint[2] * 0.04f)))) {
                        anchors.add(hit.createAnchor());
                        listener.markResult(requestId, true, "Markierung an Oberfläche verankert");
                        return;
                    }
                }
                // With no hit and no depth sample, the message depends on whether any plane is
                // tracked.
                if (depthPosition == null) throw new IllegalStateException(trackedPlanes == 0
                        ? "Noch keine räumlichen Flächen erfasst. Handy kurz seitlich bewegen, nicht nur drehen."
                        : "An dieser Stelle noch kein räumlicher Treffer. Bitte eine strukturierte Stelle daneben anklicken.");
                // Accept the depth point only if an earlier frame from a shifted position agrees with it.
                boolean verified = false;
                for (FramePose previous : history.values()) {
                    long dt = saved.captured - previous.captured;
                    // dt must be 80–1000 ms, which also rejects frames newer than saved. The two
                    // camera positions must also be at least 2 cm apart, so the second view comes
                    // from a different position.
                    if (dt < 80 || dt > 1000 || previous.depth == null) continue;
                    if (distance(previous.physicalPose.getTranslation(), saved.physicalPose.getTranslation()) < 0.02f) continue;
                    // Moves the world point into the earlier camera's space and asks that frame's
                    // depth map whether it agrees. The first agreeing frame verifies the point.
                    if (previous.depth.agreesWith(previous.physicalPose.inverse().transformPoint(depthPosition))) {
                        verified = true;
                        break;
                    }
                }
                if (!verified) throw new IllegalStateException("Entfernung noch nicht stabil bestätigt. Handy etwas seitlich bewegen und erneut markieren.");
                // The anchor has only a translation, with no rotation.
                anchors.add(ar.createAnchor(Pose.makeTranslation(depthPosition)));
                listener.markResult(requestId, true, "Markierung mit bestätigter Tiefe gesetzt");
            } catch (Exception e) {
                listener.markResult(requestId, false, e.getMessage() == null ? "Markierung nicht möglich" : e.getMessage());
            }
        });
    }

    /**
     * Euclidean distance over the first three components.
     */
    private static float distance(float[] a, float[] b) {
        float x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    void clear() {
        // Posted to the handler so it runs in order with tick and mark. Before start it does
        // nothing.
        if (handler != null) handler.post(() -> { for (Anchor a : anchors) a.detach(); anchors.clear(); });
    }
    /**
     * Sends a state only when it differs from the last one. The repeated per-tick report therefore
     * reaches the listener once per change.
     */
    private void report(boolean enabled, boolean valid, String message) {
        String next = enabled + ":" + valid + ":" + message;
        if (!next.equals(lastState)) {
            lastState = next;
            listener.arState(enabled, valid, message);
        }
    }
    /**
     * The closed check lets only the first failure reach the listener. close then sets closed,
     * which silences later ones.
     */
    private void fail(Exception error) {
        if (!closed) {
            listener.error(error);
            close();
        }
    }
    void close() {
        close(() -> {});
    }

    /**
     * Before start, it marks the stream closed and runs done inline. On later calls done is queued
     * behind the teardown, or runs at once if the looper has already quit. Otherwise closed is set
     * first, so callbacks stop, and then the teardown is posted.
     */
    void close(Runnable done) {
        if (handler == null) {
            closed = true;
            done.run();
            return;
        }
        if (closed) {
            if (!handler.post(done)) done.run();
            return;
        }
        closed = true;
        handler.post(() -> {
            try {
                // Closes in dependency order: the capture session, then the camera, then the
                // anchors before their AR session, then the surfaces, the renderer and the codec.
                // Pause failures are ignored, so close still runs.
                if (captureSession != null) captureSession.close();
                if (camera != null) camera.close();
                for (Anchor anchor : anchors) anchor.detach();
                anchors.clear();
                history.clear();
                if (ar != null) { try { ar.pause(); } catch (Exception ignored) {} ar.close(); ar = null; }
                if (cameraSurface != null) cameraSurface.release();
                if (cameraTexture != null) cameraTexture.release();
                if (renderer != null) renderer.close();
                if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); }
                if (input != null) input.release();
            } finally {
                // done runs and the thread quits even if a release step throws. quitSafely lets
                // messages already due finish first.
                done.run();
                thread.quitSafely();
            }
        });
    }
}

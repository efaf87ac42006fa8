// Stand-in for the phone: Robolectric plays the device that runs the app. It delivers the
// service intents that the app starts, advances the clock, grants the permission dialogs, takes
// the user's taps and typing from stdin, prints the status and draws the screen into
// target/screen.png.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import de.solbetec.remotesupport.MainActivity;
import de.solbetec.remotesupport.SupportService;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Device.Encoder.class, Device.FrameTime.class})
public class Device {
    /**
     * The device's video encoder, fed from its input surface: each frame swapped onto it comes out
     * as one buffer at that frame's presentation time, a key frame every 30. Robolectric draws no
     * pixels, so the buffer holds 16 zero bytes in place of a picture.
     */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        static volatile Encoder current;
        @RealObject MediaCodec codec;
        private int frames;

        @Implementation
        protected android.view.Surface createInputSurface() {
            current = this;
            return null;
        }

        synchronized void frame(long microseconds) {
            List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
            // A busy encoder drops the frame, as a real one that has no free buffer does.
            if (free.isEmpty()) return;
            int index = free.get(0);
            codec.getInputBuffer(index).put(new byte[16]);
            codec.queueInputBuffer(index, 0, 16, microseconds,
                    frames++ % 30 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
    }

    /** The time that the app gives a frame before swapping it onto the encoder's surface. */
    @Implements(EGLExt.class)
    public static class FrameTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nanoseconds) {
            Encoder encoder = Encoder.current;
            if (encoder != null) encoder.frame(nanoseconds / 1000);
            return true;
        }
    }

    /** The microphone: silence of 16 kHz 16-bit mono, given as fast as a real one records it. */
    public static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            try { Thread.sleep(size / 32); } catch (InterruptedException ignored) {}
            return size;
        }
    };
    private static final String END = "\u0004";
    private ServiceController<SupportService> service;
    private int starts;
    private String shown;
    private int snapshot;

    public static void main(String[] args) {
        JUnitCore.main(Device.class.getName());
    }

    @Test
    public void run() throws Exception {
        ShadowAudioRecord.setSource(MICROPHONE);
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
                System.out.println("Lautsprecher: " + data.length + " Bytes"));
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user allows what the permission dialog asks for.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        input.setDaemon(true);
        input.start();
        System.out.println("Eingaben: type SCHLÜSSEL | tap BESCHRIFTUNG | notification (Aktion \"Offline gehen\") | quit · Bildschirm: target/screen.png");
        while (true) {
            String line = lines.poll();
            if (END.equals(line) || "quit".equals(line)) break;
            if (line != null && !line.isEmpty()) {
                act(screen, line);
                shown = null;
            }
            step(screen);
        }
        if (service != null) service.destroy();
    }

    private void act(Activity screen, String line) throws Exception {
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        View view = "type".equals(words[0]) ? find(screen.getWindow().getDecorView(), EditText.class, null)
                : "tap".equals(words[0]) ? find(screen.getWindow().getDecorView(), Button.class, argument) : null;
        if ("type".equals(words[0]) && view != null) ((EditText) view).setText(argument);
        else if ("tap".equals(words[0]) && view != null) view.performClick();
        else if ("notification".equals(words[0]) && service != null) {
            shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        } else System.out.println("Nicht möglich: " + line);
    }

    /** The first shown view of that type, with that text when one is given. */
    private static View find(View view, Class<?> type, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** About 16 ms of the device's life: started services run, the clock and the looper move on. */
    private void step(Activity screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (android.content.Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(SupportService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++starts);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        Thread.sleep(16);
        if (!SupportService.status.equals(shown)) {
            shown = SupportService.status;
            System.out.println("Status: " + shown);
            // The screen refreshes its status every 500 ms, so the picture waits for that.
            snapshot = 40;
        }
        if (snapshot > 0 && --snapshot == 0) {
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}

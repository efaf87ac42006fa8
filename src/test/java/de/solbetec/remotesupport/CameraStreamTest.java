/*
 * Robolectric tests for CameraStream, run with the Device.Encoder and Device.FrameTime shadows and
 * the Marks shadow that counts drawn dots. start gives the stream a listener that records what it
 * reports. Mark results, AR state and errors go into events as text, stream bytes into sent, and
 * the latest frame id and time into frame and seconds. Tests wait for expected text with
 * RelayTest.await, and @After closes the stream each test started.
 */
package de.solbetec.remotesupport;

import static de.solbetec.remotesupport.RelayTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import device.Device;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Encoder.class, Device.FrameTime.class, CameraStreamTest.Marks.class})
public class CameraStreamTest {
    /** Counts the marks that VideoRenderer drew after the last whole frame's camera quad. */
    @Implements(GLES20.class)
    public static class Marks {
        /**
         * volatile because the test thread polls it while the drawing thread writes it.
         */
        static volatile int drawn;
        private static int points;

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // Each camera quad publishes the dot count from the draw before it. Example: quad,
            // then 2 points, then the next quad sets drawn to 2. A frame without marks leaves
            // points at 0, so its following quad sets drawn to 0.
            if (mode == GLES20.GL_POINTS) {
                points = count;
            } else {
                drawn = points;
                points = 0;
            }
        }
    }

    private final List<String> events = new CopyOnWriteArrayList<>();
    // ByteArrayOutputStream's methods are synchronized, so the listener can append while the test
    // reads.
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private volatile String frame;
    private volatile double seconds;
    private CameraStream stream;

    private CameraStream start(boolean ar) {
        stream = new CameraStream(RuntimeEnvironment.getApplication(), new CameraStream.Listener() {
            @Override public void bytes(byte[] data) { sent.write(data, 0, data.length); }
            @Override public void arState(boolean enabled, boolean valid, String message) {
                events.add(enabled + " " + valid + " " + message);
            }
            @Override public void markResult(String id, boolean ok, String message) {
                events.add(id + " " + ok + " " + message);
            }
            @Override public void frame(String id, double time) { frame = id; seconds = time; }
            @Override public void error(Exception error) { events.add("error " + error.getMessage()); }
        }, ar);
        stream.start();
        return stream;
    }

    @After
    public void close() {
        stream.close();
    }

    private void mark(String key, float x, float y, String result) throws InterruptedException {
        // events only grows, and each mark waits for its own result, so successive ids never
        // repeat.
        String id = "m" + events.size();
        stream.mark(key, x, y, id);
        // Waits for this id's result with exactly the expected success flag and message.
        await(() -> events.contains(id + " " + result));
    }

    @Test
    public void anchorsMarksWhereSupportClicks() throws Exception {
        start(true);
        // Marks are only placed once AR reports depth and the reported frame time has reached one
        // second.
        await(() -> events.contains("true true AR bereit · Tiefenerkennung aktiv") && seconds >= 1);
        // frame is the id of the latest reported frame, so each mark refers to a current image.
        mark(frame, 0.5f, 0.9f, "true Markierung an Oberfläche verankert");
        // Past the plane's edge, the depth of this frame must agree with an earlier one.
        mark(frame, 0.5f, 0.6f, "true Markierung mit bestätigter Tiefe gesetzt");
        mark(frame, 0.5f, 0.05f, "false An dieser Stelle noch kein räumlicher Treffer."
                + " Bitte eine strukturierte Stelle daneben anklicken.");
        // An id that matches no recent frame is refused with the too-old message.
        mark("unknown", 0.5f, 0.9f, "false Bild zu alt oder Tracking unterbrochen."
                + " Bitte erneut ins Livebild klicken.");
        // Two marks succeeded and two failed, so each frame now draws two dots.
        await(() -> Marks.drawn == 2);
        // i from 2 to 49 adds 48 marks, raising the count to 50; the 51st is refused.
        for (int i = 2; i < 50; i++) mark(frame, 0.5f, 0.9f, "true Markierung an Oberfläche verankert");
        mark(frame, 0.5f, 0.9f, "false Bitte zuerst Markierungen löschen.");
        // After clear, the next quad reports 0 dots and marking succeeds again.
        stream.clear();
        await(() -> Marks.drawn == 0);
        mark(frame, 0.5f, 0.9f, "true Markierung an Oberfläche verankert");
    }

    @Test
    public void sendsWebmThatAReaderAccepts() throws Exception {
        start(true);
        // The assertions below need at least a second cluster after the header.
        await(() -> seconds >= 0.1);
        // Closed before reading so that nothing is appended while the bytes are walked; @After
        // then closes it a second time.
        stream.close();
        ByteBuffer webm = ByteBuffer.wrap(sent.toByteArray());
        List<String> read = new ArrayList<>();
        walk(webm, webm.limit(), read);
        // The first 24 entries are the header for a 1280 by 720 stream and the first cluster, at
        // time 0.
        assertEquals(List.of("1a45dfa3", "4286=1", "42f7=1", "42f2=4", "42f3=8", "4282=webm", "4287=2",
                "4285=2", "18538067", "1549a966", "2ad7b1=1000000", "4d80=RemoteSupport",
                "5741=RemoteSupport", "1654ae6b", "ae", "d7=1", "73c5=1", "83=1", "86=V_VP8", "e0",
                "b0=1280", "ba=720", "1f43b675", "e7=0"), read.subList(0, 24));
        // Track 1, relative time 0, key frame; later clusters follow at their times.
        assertTrue(read.get(24).startsWith("a3=81000080"));
        assertEquals("1f43b675", read.get(25));
        // The second cluster's time must be positive.
        assertTrue(read.get(26).matches("e7=[1-9]\\d*"));
    }

    /** Reads EBML elements up to end, descending into WebM's master elements. */
    private static void walk(ByteBuffer data, int end, List<String> read) {
        // Masters are descended into, so their children follow their own id in read; every other
        // element becomes id=value.
        Set<String> masters = Set.of("1a45dfa3", "18538067", "1549a966", "1654ae6b", "ae", "e0", "1f43b675");
        while (data.position() < end) {
            String id = Long.toHexString(vint(data, false));
            long size = vint(data, true);
            // A Segment of unknown size (all ones) lasts to the end of the stream.
            int stop = size == (1L << 56) - 1 ? end : data.position() + (int) size;
            if (masters.contains(id)) {
                read.add(id);
                walk(data, stop, read);
                continue;
            }
            byte[] body = new byte[stop - data.position()];
            data.get(body);
            String text = new String(body, StandardCharsets.US_ASCII);
            StringBuilder value = new StringBuilder();
            // Text elements read as ASCII and the block as hex; everything else is an unsigned
            // big-endian integer, so body 05 00 reads 1280.
            if (id.matches("4282|4d80|5741|86")) value.append(text);
            else if (id.equals("a3")) for (byte b : body) value.append(String.format("%02x", b));
            else value.append(new java.math.BigInteger(1, body));
            read.add(id + "=" + value);
        }
    }

    /** A variable-length integer: the leading zeros of the first byte give its length. */
    private static long vint(ByteBuffer data, boolean stripMarker) {
        int first = data.get() & 0xff;
        // A byte with its top bit set has 24 leading zeros as an int, giving length 1; 0x1A gives
        // 4 and 0x01 gives 8.
        int length = Integer.numberOfLeadingZeros(first) - 23;
        // Ids keep the marker and sizes drop it: 0x81 as a size is 1, as an id it stays 81. For
        // length 8 the mask is 0, so the first byte adds nothing.
        long value = stripMarker ? first & (0xff >> length) : first;
        for (int i = 1; i < length; i++) value = value << 8 | (data.get() & 0xff);
        return value;
    }

    @Test
    public void usesTheCameraWhenArIsNotReady() throws Exception {
        // With AR off, the stream first reports AR as unsupported, and the Camera2 path then finds
        // no camera in this environment.
        start(false);
        await(() -> events.contains("error Keine Kamera gefunden"));
        assertEquals("false false Handy supportet AR nicht", events.get(0));
    }
}

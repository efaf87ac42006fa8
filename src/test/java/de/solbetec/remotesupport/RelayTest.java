/*
 * Base for the service tests. Before each test it starts a Relay writing its log into said, stores
 * the key k1 through SecretStore and gives ShadowAudioRecord the Device microphone. After each
 * test it destroys a service that is still running and closes the relay. Tests drive
 * SupportService only through start, and wait with await until either the relay's log or the
 * static SupportService.status shows the expected text. Those two are the state the tests read.
 */
package de.solbetec.remotesupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import device.Device;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import relay.Relay;

/** The relay stand-in on loopback, the device key k1 registered, and the service as Android runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Encoder.class, Device.FrameTime.class})
public abstract class RelayTest {
    // Collects everything the Relay prints through the autoflushing UTF-8 PrintStream, so
    // awaitRelay can search it while the relay is still running.
    final ByteArrayOutputStream said = new ByteArrayOutputStream();
    Relay relay;
    ServiceController<SupportService> service;

    @Before
    public void startRelay() throws Exception {
        relay = new Relay(Files.createTempDirectory("relay"), new PrintStream(said, true, StandardCharsets.UTF_8), "k1");
        // The property relay carries the relay's address, built from the port number that start(0)
        // returns; reconnectsAfterOneSecondThenTwo replaces it with its own socket.
        System.setProperty("relay", "http://127.0.0.1:" + relay.start(0));
        SecretStore.save(RuntimeEnvironment.getApplication(), "k1");
        ShadowAudioRecord.setSource(Device.MICROPHONE);
        SupportService.arReady = true;
    }

    @After
    public void stop() {
        // destroy runs only while SupportService.running holds, so a test that already destroyed
        // the service or let it stop does not trigger a second destroy.
        if (service != null && SupportService.running) service.destroy();
        relay.close();
    }

    /** Delivers an intent with that action, as Android does for startForegroundService. */
    SupportService start(String action) {
        // A new controller, and so a new onCreate, comes only when none exists or the previous
        // service no longer runs; otherwise the intent reaches the same instance.
        if (service == null || !SupportService.running) service = Robolectric.buildService(SupportService.class).create();
        // startCommand calls onStartCommand at once on the test thread, so anything the service
        // sets synchronously can be asserted right after start returns.
        service.withIntent(new Intent(action)).startCommand(0, 1);
        return service.get();
    }

    // Leaves the service connected: the relay has logged device k1 online and the status shows the
    // reachable text.
    SupportService online() throws InterruptedException {
        start("online");
        awaitRelay("device k1 online");
        awaitStatus("Für Support erreichbar");
        return service.get();
    }

    /** Runs the device's clock in 16 ms steps until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The 15 s limit is wall-clock time, not looper time, so it also bounds the service's and
        // the relay's real threads.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the paused main looper on by 16 ms and then sleeps 4 ms of real
            // time, so background threads and the relay can catch up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(4);
        }
    }

    void awaitRelay(String line) throws InterruptedException {
        // Searches the whole log so far, so a line printed before the call also satisfies it at
        // once.
        await(() -> said.toString(StandardCharsets.UTF_8).contains(line));
    }

    static void awaitStatus(String status) throws InterruptedException {
        await(() -> status.equals(SupportService.status));
    }
}

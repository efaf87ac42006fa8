/*
 * Runs SupportService end to end against the relay that RelayTest starts, feeding it start intents
 * and relay.command calls and checking the German status texts, notifications, wake lock and the
 * relay's log. Most tests reach the online state through online, and activeCall extends that to an
 * accepted call. The tests expect the relay to name calls c1, c2 in the order they arise, so an
 * awaited or absent line such as ended c2 tells which call was meant.
 */
package de.solbetec.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

public class SupportServiceTest extends RelayTest {
    /**
     * Lets tests look up posted notifications by id; id 2 is the incoming-call notification
     * checked in answersCallsFromSupport.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /**
     * Ends with call c1 live. Waiting for the waiting status before sending accept makes that
     * accept reach a request the relay already holds.
     */
    private void activeCall() throws Exception {
        online();
        start("request");
        awaitStatus("Warte auf Annahme durch Support");
        relay.command("accept");
        awaitStatus("Livebild und Sprache aktiv");
    }

    @Test
    public void goesOnlineAndOfflineThroughTheNotification() throws Exception {
        Notification shown = shadowOf(online()).getLastForegroundNotification();
        assertEquals("Für Support-Anfragen erreichbar", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Offline gehen", shown.actions[0].title);
        // In Robolectric, sending the action's PendingIntent only records a started-service
        // intent; the test takes it with getNextStartedService and delivers it itself.
        shown.actions[0].actionIntent.send();
        Intent offline = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("offline", offline.getAction());
        service.withIntent(offline).startCommand(0, 2);
        // The offline command makes the service stop itself; status and wake lock are checked only
        // after destroy, which runs the service's onDestroy.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals("Offline", SupportService.status);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void staysOfflineWithoutARegisteredKey() {
        // Without a stored key the online start is refused within startCommand itself, so the
        // assertions need no await.
        SecretStore.save(RuntimeEnvironment.getApplication(), null);
        start("online");
        assertEquals("Bitte Gerät registrieren", SupportService.status);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void requestsSupportOnceWhenOnline() throws Exception {
        // Before going online a request is turned down synchronously with the not-yet-connected
        // status.
        start("request");
        assertEquals("Noch nicht verbunden", SupportService.status);
        online();
        start("request");
        awaitStatus("Warte auf Annahme durch Support");
        // A second request while the first waits must not reach the relay; had it been sent, the
        // relay would have logged it as request c2.
        start("request");
        relay.command("accept");
        awaitStatus("Livebild und Sprache aktiv");
        assertFalse(said.toString().contains("request c2"));
    }

    @Test
    public void answersCallsFromSupport() throws Exception {
        online();
        // A ring from the relay posts notification 2 and the ringing status; the local accept must
        // remove that notification again.
        relay.command("ring");
        awaitStatus("Support möchte sich verbinden");
        assertNotNull(notifications().getNotification(2));
        start("accept");
        awaitStatus("Livebild und Sprache aktiv");
        assertNull(notifications().getNotification(2));
        relay.command("end");
        awaitStatus("Sitzung beendet · für Support erreichbar");
        relay.command("ring");
        awaitStatus("Support möchte sich verbinden");
        // The second ring is call c2; rejecting it locally must make the relay log ended c2 and
        // leave currentCall null.
        start("reject");
        awaitRelay("ended c2");
        assertNull(SupportService.currentCall);
    }

    @Test
    public void waitsForConsentWhenTheRelayAcceptsFirst() throws Exception {
        online();
        relay.command("ring");
        awaitStatus("Support möchte sich verbinden");
        // The relay accepts before the user agrees, so the service asks for consent in the app and
        // sends no media for c1 until the local accept.
        relay.command("accept");
        awaitStatus("App öffnen und Sitzung bestätigen");
        assertFalse(said.toString().contains("media c1"));
        start("accept");
        awaitRelay("media c1");
    }

    @Test
    public void endsTheSessionLocally() throws Exception {
        activeCall();
        // end clears currentCall synchronously inside startCommand, before the relay confirms with
        // ended c1.
        start("end");
        assertNull(SupportService.currentCall);
        awaitRelay("ended c1");
        awaitStatus("Sitzung beendet · für Support erreichbar");
    }

    @Test
    public void streamsVideoAndVoiceBothWays() throws Exception {
        CopyOnWriteArrayList<Integer> played = new CopyOnWriteArrayList<>();
        // Records the byte size of each buffer the service plays; the relay's say command must
        // lead to a 16000-byte buffer.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.length));
        activeCall();
        // Each await searches the whole log, so these lines only prove that each text was printed,
        // not in which order.
        awaitRelay("format video/webm;codecs=vp8");
        awaitRelay("video c1");
        awaitRelay("frame ");
        // At the microphone's 16 kHz 16-bit mono, 32 bytes make 1 ms, so 640 bytes are 20 ms of
        // sound.
        awaitRelay("audio c1 640 bytes");
        relay.command("say");
        await(() -> played.contains(16000));
        // stop and start from the relay switch the support side's picture off and on: the status
        // drops to waiting for the picture connection, then returns to live.
        relay.command("stop");
        awaitStatus("Warte auf Support-Bildverbindung");
        relay.command("start");
        awaitStatus("Livebild und Sprache aktiv");
    }

    @Test
    public void revokedRegistrationStopsTheService() throws Exception {
        online();
        // After revoke the service reports the invalid registration and stops itself; the After
        // method destroys it if it still runs.
        relay.command("revoke");
        awaitStatus("Geräteregistrierung nicht mehr gültig");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void reconnectsAfterOneSecondThenTwo() throws Exception {
        // A relay that takes connections and drops them unanswered, so each attempt shows.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Each accept waits at most 10 s, so a service that never retries fails with a
            // SocketTimeoutException instead of hanging the test.
            silent.setSoTimeout(10000);
            System.setProperty("relay", "http://127.0.0.1:" + silent.getLocalPort());
            start("online");
            // Back-off check in looper time. For delay 1000 the looper runs 980 ms with the retry
            // status unchanged, then 20 ms more, and the service must be connecting again; the
            // second round does the same with 2000.
            for (long delay : new long[] {1000, 2000}) {
                assertEquals("Verbindung wird aufgebaut …", SupportService.status);
                // Accepting and closing at once drops the connection the service just opened,
                // which puts it into the retry status.
                silent.accept().close();
                // await's last 16 ms step may already count towards the delay.
                awaitStatus("Verbindung unterbrochen · erneuter Versuch");
                // Stopping 20 ms short leaves room for the up to 16 ms that the last await step
                // may already have advanced.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 20));
                assertEquals("Verbindung unterbrochen · erneuter Versuch", SupportService.status);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            // After the second retry the service is connecting again.
            assertEquals("Verbindung wird aufgebaut …", SupportService.status);
        }
    }

    @Test
    public void endsACallThatIsStillActiveAfterReconnecting() throws Exception {
        activeCall();
        // The process dies mid-call; the relay still holds the call as active.
        service.destroy();
        online();
        awaitRelay("ended c1");
    }
}

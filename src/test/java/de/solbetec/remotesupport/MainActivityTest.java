/*
 * Robolectric tests that build MainActivity and check two things for states set directly on
 * SupportService's static fields: which buttons show, and which service action each tap sends.
 * buttons lets the 500 ms refresh run, then collects the visible labels in layout order. tap
 * clicks a shown button and returns the action of the next service start Robolectric recorded.
 */
package de.solbetec.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Activity screen;

    @Before
    public void noService() {
        // Static fields outlive a single test, so the ones the screen reads are reset before each
        // test.
        SupportService.running = false;
        SupportService.online = false;
        SupportService.currentCall = null;
    }

    private void open() {
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first with the parent before its children, so buttons come out in the order they were
     * added.
     */
    private List<View> views(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** The labels of the buttons shown once the screen has refreshed. */
    private List<String> buttons() {
        // Moves the main looper 500 ms forward so the refresh runnable calls show after the state
        // change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> shown = new ArrayList<>();
        for (View view : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            // isShown is false for GONE buttons, so only those that show made visible are listed.
            if (view instanceof Button && view.isShown()) shown.add(((Button) view).getText().toString());
        }
        return shown;
    }

    /** Taps the button and returns the action that it started the service with. */
    private String tap(String label) {
        for (View view : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
            // If no shown button has this label, nothing is clicked.
            if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(label)) {
                view.performClick();
            }
        }
        // Takes the oldest recorded start not yet taken, so each tap reads the start it caused. A
        // tap that starts nothing returns null, as with an empty key.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    @Test
    public void registersANonEmptyKeyAndGoesOnline() {
        // Storing null removes the key, so the screen opens unregistered.
        SecretStore.save(RuntimeEnvironment.getApplication(), null);
        open();
        // Only one button shows; the key field is an EditText, not a Button.
        assertEquals(List.of("Registrieren"), buttons());
        assertNull(tap("Registrieren"));
        assertEquals("Bitte den Geräteschlüssel eingeben", ShadowToast.getTextOfLatestToast());
        assertNull(SecretStore.load(screen));
        views(screen.getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(view -> view instanceof EditText).forEach(view -> ((EditText) view).setText(" k1 "));
        assertEquals("online", tap("Registrieren"));
        assertEquals("k1", SecretStore.load(screen));
    }

    @Test
    public void offersTheActionsThatFitTheState() throws Exception {
        SecretStore.save(RuntimeEnvironment.getApplication(), "k1");
        open();
        // Registered but not running: only Online gehen.
        assertEquals(List.of("Online gehen"), buttons());
        assertEquals("online", tap("Online gehen"));
        // Set by hand, because the tap only records an intent and the service never runs here.
        SupportService.running = true;
        SupportService.online = true;
        assertEquals(List.of("Support anfordern", "Offline gehen"), buttons());
        assertEquals("request", tap("Support anfordern"));
        // The fields stay as set, so the screen keeps showing the online state.
        assertEquals("offline", tap("Offline gehen"));
        SupportService.currentCall = new JSONObject("{\"id\":\"c1\",\"state\":\"pending\",\"direction\":\"operator\"}");
        // A pending operator call hides Support anfordern and offers to answer.
        assertEquals(List.of("Annehmen", "Ablehnen", "Offline gehen"), buttons());
        assertEquals("accept", tap("Annehmen"));
        assertEquals("reject", tap("Ablehnen"));
        SupportService.currentCall = new JSONObject("{\"id\":\"c1\",\"state\":\"active\",\"direction\":\"device\"}");
        // An active call from the device offers only Beenden.
        assertEquals(List.of("Beenden", "Offline gehen"), buttons());
        assertEquals("end", tap("Beenden"));
        // A call that the relay accepted before the user did is confirmed with Annehmen.
        SupportService.status = "App öffnen und Sitzung bestätigen";
        // The call is still active and from the device, so only the status text makes it
        // answerable.
        assertEquals(List.of("Annehmen", "Ablehnen", "Offline gehen"), buttons());
    }

    @Test
    public void usesArOnceTheCameraIsAllowed() {
        open();
        // The list includes POST_NOTIFICATIONS, which the activity asks for only from API 33 on.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS), List.of(asked.requestedPermissions));
        // The camera is not granted yet, so checkAr leaves AR off.
        assertFalse(SupportService.arReady);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The activity ignores the results array; checkAr reads the granted permission itself.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[3]);
        assertTrue(SupportService.arReady);
    }

    @Test
    public void handsItsPreviewSurfaceToTheStream() {
        open();
        Surface surface = new Surface(new SurfaceTexture(1));
        // Returns a real Surface so the test can check that the same object reaches
        // SupportService.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() {
                return surface;
            }
        };
        View preview = views(screen.getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(view -> view instanceof SurfaceView).findFirst().get();
        ShadowSurfaceView shadow = Shadow.extract(preview);
        // Calling the registered callback directly plays the surface's creation and destruction
        // without a real window.
        SurfaceHolder.Callback callback = shadow.getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        assertSame(surface, SupportService.preview);
        callback.surfaceDestroyed(holder);
        assertNull(SupportService.preview);
        // Released here, since nothing else holds this surface.
        surface.release();
    }
}

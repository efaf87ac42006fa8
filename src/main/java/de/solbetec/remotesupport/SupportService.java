/*
 * Runs a foreground service that keeps a device control WebSocket open to the relay and drives one
 * support call at a time. Intents ("request", "accept", "reject", "end", "offline") and control
 * messages move the call through incoming, accepted and cleared states. After consent, the service
 * starts voice and a second media WebSocket that streams camera output. Every callback is
 * re-posted to the main looper, and the `generation` and `cameraGeneration` counters discard
 * results that belong to a call or camera already replaced. Static volatile fields expose the call
 * and status text to the activity.
 */
package de.solbetec.remotesupport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.Surface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SupportService extends Service {
    /**
     * Callback invoked on the main thread with the parsed API response; anything it throws is
     * routed by `invoke`.
     */
    interface Result {
        void done(JSONObject data) throws Exception;
    }

    // State shared with the activity in the same process.
    public static volatile JSONObject currentCall;
    public static volatile Surface preview;
    /**
     * Passed to `CameraStream` each time a camera is opened.
     */
    public static volatile boolean arReady = false;
    public static volatile String status = "Nicht verbunden";
    public static volatile boolean online = false;
    public static volatile boolean running = false;

    /**
     * Non-volatile fields such as `consented`, `retry`, `generation` and `camera` are changed only
     * from main-thread code: lifecycle methods and posted runnables.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so HTTP calls run one at a time in submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private String secret;
    private volatile WebSocket control;
    private volatile WebSocket media;
    private CameraStream camera;
    private Voice voice;
    private PowerManager.WakeLock wake;
    /**
     * Id of the call whose media is live, null otherwise; it is volatile because audio and camera
     * callbacks read it off the main thread.
     */
    private volatile String activeId;
    private boolean destroyed = false;
    /**
     * Set once the user explicitly asks for or accepts a call; `clearCall` resets it.
     */
    private boolean consented = false;
    /**
     * Exponent for the reconnect backoff, reset when the relay sends its "state" message.
     */
    private int retry = 0;
    /**
     * Incremented by `clearCall`; results from `invoke` with `service` true that captured an older
     * value are dropped.
     */
    private long generation = 0;
    /**
     * Incremented whenever a camera is stopped or started, so listeners and queued starts of an
     * older camera become no-ops.
     */
    private volatile long cameraGeneration = 0;

    // Renew the wake lock periodically while the service is alive.
    private final Runnable renewWake = new Runnable() {
        @Override
        public void run() {
            if (!destroyed) {
                wake.acquire(10 * 60 * 1000L);
                main.postDelayed(this, 5 * 60 * 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("availability",
                "RemoteSupport verfügbar", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("requests",
                "Support-Anfragen", NotificationManager.IMPORTANCE_HIGH));
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acme:remote-support");
        // Without reference counting, repeated `acquire` calls refresh the timeout instead of
        // stacking holds that would each need a release.
        wake.setReferenceCounted(false);
        // Starts the renewal cycle immediately.
        renewWake.run();
    }

    /**
     * Both notifications use request code 0 with `FLAG_UPDATE_CURRENT`, so they share one pending
     * intent that reopens the existing activity.
     */
    private PendingIntent activity() {
        return PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification notification(String text) {
        return new Notification.Builder(this, "availability")
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentTitle("Acme RemoteSupport")
                .setContentText(text)
                .setContentIntent(activity())
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Offline gehen",
                        PendingIntent.getService(this, 1, new Intent(this, SupportService.class)
                                .setAction("offline"),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build())
                .build();
    }

    /**
     * Camera and microphone types are added only for a consented or active call. For example, on
     * API 34 with media the type is special-use|camera|microphone.
     */
    private void foreground(boolean media) {
        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        }
        if (media && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification(media
                            ? "Kamera und Mikrofon für Support freigegeben" : "Für Support-Anfragen erreichbar"),
                    type);
        } else {
            startForeground(1, notification("Für Support-Anfragen erreichbar"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        // A sticky restart delivers a null intent, which is treated as going online again.
        String action = intent == null ? "online" : intent.getAction();
        if ("offline".equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // Re-enters the foreground state on every start, with media types if a call is active
            // or consented.
            foreground(activeId != null || consented);
            if (secret == null) {
                secret = SecretStore.load(this);
            }
            if (secret == null) {
                status = "Bitte Gerät registrieren";
                stopSelf();
                return START_NOT_STICKY;
            }
            if (control == null) {
                connect();
            }
            if ("request".equals(action)) {
                // Ignores a repeated request while one is already pending or consented.
                if (consented || currentCall != null) {
                    return START_STICKY;
                }
                if (!online) {
                    // Caught below, which writes the message to `status` and withdraws the consent
                    // just given.
                    throw new IllegalStateException("Noch nicht verbunden");
                }
                consented = true;
                foreground(true);
                invoke("/api/device/request", Api.obj(), data -> {
                    // The response becomes the pending call only if no call went active while the
                    // request was in flight.
                    if (activeId == null) {
                        currentCall = data;
                        status = "Warte auf Annahme durch Support";
                    }
                }, true);
            } else if ("accept".equals(action) && currentCall != null) {
                consented = true;
                foreground(true);
                String id = currentCall.getString("id");
                invoke("/api/calls/" + id + "/accept", Api.obj(), this::accepted, true);
            } else if (("reject".equals(action) || "end".equals(action)) && currentCall != null) {
                // Local teardown happens first; the end request uses `service` false so the
                // generation bump from `clearCall` does not suppress it.
                String id = currentCall.getString("id");
                clearCall();
                invoke("/api/calls/" + id + "/end", Api.obj(), data -> {
                }, false);
            }
        } catch (Exception error) {
            status = error.getMessage();
            if (activeId == null) {
                consented = false;
                foreground(false);
            }
        }
        return START_STICKY;
    }

    /**
     * Captures `generation` now, runs the request on `io` and delivers on main. For service
     * requests a stale generation drops the result, and a network failure clears the call.
     * Fire-and-forget requests only report the error text.
     */
    private void invoke(String path, JSONObject body, Result result, boolean service) {
        long expected = generation;
        io.execute(() -> {
            try {
                final JSONObject response = Api.call(path, body, secret);
                main.post(() -> {
                    if (destroyed || (service && generation != expected)) return;
                    try {
                        result.done(response);
                    } catch (Exception error) {
                        if (service) mediaError(error);
                        else status = error.getMessage();
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (destroyed || (service && generation != expected)) return;
                    if (service) clearCall();
                    status = error.getMessage();
                });
            }
        });
    }

    private void connect() {
        status = "Verbindung wird aufgebaut …";
        Request request = new Request.Builder()
                .url(Api.relay().replace("https:", "wss:") + "/device").build();
        control = Api.HTTP.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                // The first frame authenticates the device with its secret.
                socket.send(Api.obj("token", secret).toString());
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                main.post(() -> {
                    // Ignores messages from a socket that `disconnected` or a newer `connect` has
                    // already replaced.
                    if (destroyed || control != socket) return;
                    try {
                        JSONObject message = new JSONObject(text);
                        String type = message.getString("type");
                        if ("state".equals(type)) {
                            online = true;
                            retry = 0;
                            status = "Für Support erreichbar";
                            JSONArray calls = message.getJSONArray("calls");
                            // Only the first listed call is considered. A call already active on
                            // reconnect has lost its local media, so it is ended on the server;
                            // any other state is offered as incoming.
                            if (calls.length() > 0) {
                                JSONObject call = calls.getJSONObject(0);
                                if ("active".equals(call.getString("state"))) {
                                    invoke("/api/calls/" + call.getString("id") + "/end",
                                            Api.obj(), data -> {
                                            }, false);
                                } else {
                                    incoming(call);
                                }
                            }
                        }
                        if ("call".equals(type)) incoming(message.getJSONObject("call"));
                        if ("accepted".equals(type)) accepted(message.getJSONObject("call"));
                        if ("ended".equals(type)) {
                            clearCall();
                            status = "Sitzung beendet · für Support erreichbar";
                        }
                        // Audio, marks and clears apply only when their call id matches the live
                        // call.
                        if ("audio".equals(type) && voice != null
                                && message.optString("callId").equals(activeId)) {
                            voice.play(Base64.decode(message.getString("pcm"), Base64.NO_WRAP));
                        }
                        if ("ar-mark".equals(type) && camera != null
                                && message.optString("callId").equals(activeId)) {
                            camera.mark(message.getString("frameKey"),
                                    (float) message.getDouble("x"),
                                    (float) message.getDouble("y"),
                                    message.getString("requestId"));
                        }
                        if ("clear".equals(type) && camera != null
                                && message.optString("callId").equals(activeId)) {
                            camera.clear();
                        }
                    } catch (Exception error) {
                        // Any malformed message or handler failure ends the active call.
                        mediaError(error);
                    }
                });
            }

            @Override
            public void onFailure(WebSocket socket, Throwable error, Response response) {
                main.post(() -> disconnected(socket, false));
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                // Close code 1008 is treated as a revoked registration, which stops the service
                // instead of retrying.
                main.post(() -> disconnected(socket, code == 1008));
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Completes the close handshake so `onClosed` follows.
                socket.close(code, reason);
            }
        });
    }

    private void disconnected(WebSocket socket, boolean revoked) {
        if (destroyed || control != socket) return;
        control = null;
        online = false;
        clearCall();
        if (revoked) {
            status = "Geräteregistrierung nicht mehr gültig";
            stopSelf();
            return;
        }
        status = "Verbindung unterbrochen · erneuter Versuch";
        // The delay is 1 s, 2 s, 4 s, 8 s, 16 s, then 32 s capped to 30 s. `retry` grows after
        // each use, but the shift is capped at 5.
        main.postDelayed(() -> {
            if (!destroyed && control == null) connect();
        }, Math.min(30000, 1000L << Math.min(retry++, 5)));
    }

    private void incoming(JSONObject call) throws Exception {
        currentCall = call;
        // Stores every call but raises the high-priority notification only for operator-initiated
        // ones; id 2 is the same one cancelled later.
        if ("operator".equals(call.getString("direction"))) {
            status = "Support möchte sich verbinden";
            getSystemService(NotificationManager.class).notify(2,
                    new Notification.Builder(this, "requests")
                            .setSmallIcon(android.R.drawable.ic_menu_call)
                            .setContentTitle("Acme: Support-Anfrage")
                            .setContentText("Zum Annehmen oder Ablehnen öffnen")
                            .setContentIntent(activity())
                            .setAutoCancel(true)
                            .setCategory(Notification.CATEGORY_CALL)
                            .build());
        }
    }

    private void accepted(JSONObject call) throws Exception {
        // A repeated acceptance of the already active call is ignored.
        if (call.getString("id").equals(activeId)) return;
        // Without consent the call is only stored; a later "accept" intent sets consent and calls
        // back into this method through `invoke`.
        if (!consented) {
            currentCall = call;
            status = "App öffnen und Sitzung bestätigen";
            return;
        }
        currentCall = call;
        activeId = call.getString("id");
        foreground(true);
        getSystemService(NotificationManager.class).cancel(2);
        status = "Livebild und Sprache starten …";
        voice = new Voice();
        voice.start(audio -> {
            WebSocket current = control;
            String id = activeId;
            // Microphone chunks are dropped while more than 128000 bytes wait in the control
            // socket queue, so delay does not build up.
            if (current != null && id != null && current.queueSize() < 128000) {
                current.send(Api.obj("type", "audio", "callId", id,
                        "pcm", Base64.encodeToString(audio, Base64.NO_WRAP)).toString());
            }
        });
        connectMedia(activeId);
    }

    /**
     * Opens a media socket bound to one call id; every callback checks that id against `activeId`
     * and that this socket is still current.
     */
    private void connectMedia(String id) {
        Request request = new Request.Builder()
                .url(Api.relay().replace("https:", "wss:") + "/media").build();
        media = Api.HTTP.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                // Authenticates the media socket with both the call id and the device secret.
                socket.send(Api.obj("id", id, "token", secret).toString());
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                main.post(() -> {
                    if (destroyed || media != socket || !id.equals(activeId)) return;
                    try {
                        String type = new JSONObject(text).getString("type");
                        if ("stop".equals(type)) {
                            stopCamera();
                            status = "Warte auf Support-Bildverbindung";
                        }
                        // Each "start" replaces any running camera through `startCamera`.
                        if ("start".equals(type)) startCamera(socket, id);
                    } catch (Exception error) {
                        mediaError(error);
                    }
                });
            }

            @Override
            public void onFailure(WebSocket socket, Throwable error, Response response) {
                // Failure and close both lead to the same delayed reconnect.
                retryMedia(socket, id);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                retryMedia(socket, id);
            }
        });
    }

    /**
     * Clears `media` before scheduling, so the `media == null` check lets only one reconnect
     * proceed after 1.5 s.
     */
    private void retryMedia(WebSocket socket, String id) {
        main.post(() -> {
            if (destroyed || media != socket || !id.equals(activeId)) return;
            stopCamera();
            media = null;
            status = "Videoverbindung wird erneuert";
            main.postDelayed(() -> {
                if (!destroyed && media == null && id.equals(activeId)) {
                    connectMedia(id);
                }
            }, 1500);
        });
    }

    private void startCamera(WebSocket socket, String id) {
        // If two "start" messages arrive quickly, the first queued start holds 1 and the second 2;
        // only the second opens a camera.
        long expected = ++cameraGeneration;
        // Close the previous camera stream before opening the replacement.
        CameraStream previous = camera;
        camera = null;
        Runnable start = () -> this.main.post(() -> {
            if (!destroyed && cameraGeneration == expected
                    && media == socket && id.equals(activeId)) {
                try {
                    openCamera(socket, id);
                } catch (Exception error) {
                    mediaError(error);
                }
            }
        });
        // The new camera opens only after the previous one reports it has closed.
        if (previous != null) previous.close(start);
        else start.run();
    }

    private void openCamera(WebSocket socket, String id) throws Exception {
        long expectedCamera = this.cameraGeneration;
        // Announces the container format before any video bytes are sent.
        socket.send(Api.obj("type", "format", "mime", "video/webm;codecs=vp8").toString());
        camera = new CameraStream(this, new CameraStream.Listener() {
            @Override
            public void bytes(byte[] data) {
                if (cameraGeneration != expectedCamera
                        || media != socket || !id.equals(activeId)) return;
                // When more than 2,000,000 bytes are queued the socket is closed with 1013;
                // `onClosed` then reconnects through `retryMedia`.
                if (socket.queueSize() > 2_000_000) {
                    socket.close(1013, "Connection too slow");
                } else {
                    socket.send(ByteString.of(data));
                }
            }

            @Override
            public void frame(String key, double time) {
                if (cameraGeneration != expectedCamera
                        || media != socket || !id.equals(activeId)) return;
                socket.send(Api.obj("type", "frame", "key", key, "time", time).toString());
            }

            @Override
            public void arState(boolean enabled, boolean tracking, String message) {
                // The generation is checked here; `sendControl` additionally checks the call id.
                if (cameraGeneration != expectedCamera) return;
                sendControl(id, Api.obj("type", "ar-state", "enabled", enabled,
                        "tracking", tracking, "message", message));
            }

            @Override
            public void markResult(String requestId, boolean ok, String message) {
                if (cameraGeneration != expectedCamera) return;
                sendControl(id, Api.obj("type", "ar-result", "requestId", requestId,
                        "ok", ok, "message", message));
            }

            @Override
            public void error(Exception error) {
                main.post(() -> {
                    if (cameraGeneration == expectedCamera && id.equals(activeId)) {
                        mediaError(error);
                    }
                });
            }
        }, arReady);
        camera.start();
        status = "Livebild und Sprache aktiv";
    }

    /**
     * Tags the message with the call id and sends it over the control socket, not the media
     * socket.
     */
    private void sendControl(String id, JSONObject message) {
        WebSocket current = control;
        if (current == null || !id.equals(activeId)) return;
        try {
            message.put("callId", id);
            current.send(message.toString());
        } catch (JSONException ignored) {
        }
    }

    private void mediaError(Exception error) {
        // Reads the id before `clearCall` clears it, so the server can still be told to end that
        // call.
        String id = activeId;
        clearCall();
        status = "Übertragung gestoppt: " + error.getMessage();
        if (id != null) invoke("/api/calls/" + id + "/end", Api.obj(), data -> {
        }, false);
    }

    private void stopCamera() {
        // Incremented even with no camera, so a start still waiting for a previous close is
        // cancelled.
        cameraGeneration++;
        if (camera != null) {
            camera.close();
            camera = null;
        }
    }
    private void clearCall() {
        // Invalidates pending service requests before the call state is torn down.
        generation++;
        activeId = null;
        currentCall = null;
        consented = false;
        stopCamera();
        if (media != null) {
            media.close(1000, "Ended");
            media = null;
        }
        if (voice != null) {
            voice.close();
            voice = null;
        }
        getSystemService(NotificationManager.class).cancel(2);
        // Drops the camera and microphone foreground types; it is skipped during destruction
        // because the service is stopping.
        if (!destroyed) foreground(false);
    }

    @Override
    public void onDestroy() {
        // Set first so callbacks that are already queued or in flight return early.
        destroyed = true;
        running = false;
        online = false;
        // Removes the wake renewal, reconnect timers and posted socket messages.
        main.removeCallbacksAndMessages(null);
        clearCall();
        if (control != null) {
            control.close(1000, "Offline");
            control = null;
        }
        // Interrupts queued and running API calls; any result they still post is dropped by the
        // `destroyed` check.
        io.shutdownNow();
        if (wake != null && wake.isHeld()) wake.release();
        status = "Offline";
        super.onDestroy();
    }

    /**
     * Binding is unsupported; the activity talks to the service through start intents and the
     * static fields.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}

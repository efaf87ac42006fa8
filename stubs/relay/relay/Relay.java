// Stand-in for the support relay, the server that commands the phone, run on loopback for tests
// and by hand.
package relay;

import java.io.*;
import java.net.InetAddress;
import java.nio.*;
import java.nio.file.*;
import java.util.*;

import mockwebserver3.*;
import mockwebserver3.Dispatcher;
import okhttp3.*;
import okio.ByteString;
import org.json.*;

public final class Relay {
    /**
     * Printed at startup and whenever a command word is unknown.
     */
    private static final String COMMANDS =
            "ring | accept | end | start | stop | mark X Y [KEY] | clear | say | revoke";

    /**
     * Calls are never removed from calls, so the id from its size is unique and counts up: the
     * first call is c1, the next c2.
     */
    private final class Call {
        final String id = "c" + (calls.size() + 1);
        final String key;
        final String direction;
        /**
         * Moves to "active" in accept() and to "ended" in end(); an ended call stays in the map.
         */
        String state = "pending";

        Call(String key, String direction) {
            this.key = key;
            this.direction = direction;
            calls.put(id, this);
        }

        JSONObject json() {
            return obj("id", id, "state", state, "direction", direction);
        }
    }

    /**
     * Audio and video are appended here as one file per call id.
     */
    private final Path dir;
    private final PrintStream out;
    /**
     * Copied into a mutable set so that revoke can remove a key.
     */
    private final Set<String> keys;
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    /**
     * Control sockets by device key; a new login under the same key replaces the old entry.
     */
    private final Map<String, WebSocket> controls = new HashMap<>();
    /**
     * Media sockets by call id.
     */
    private final Map<String, WebSocket> media = new HashMap<>();
    /**
     * Key of the control socket that logged in last; every operator command targets it.
     */
    private String device;
    /**
     * Key of the latest frame the device reported, used by mark when no key is typed.
     */
    private String frameKey;
    private int marks;

    public Relay(Path dir, PrintStream out, String... keys) {
        this.dir = dir;
        this.out = out;
        this.keys = new HashSet<>(Arrays.asList(keys));
    }

    public int start(int port) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getUrl().encodedPath();
                if (path.matches("/device|/media")) {
                    return new MockResponse.Builder()
                            .webSocketUpgrade(new Socket(path.equals("/media"))).build();
                }
                return http(path, request.getHeaders().get("Authorization"));
            }
        });
        try {
            Files.createDirectories(dir);
            server.start(InetAddress.getByName("127.0.0.1"), port);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        // The port actually bound, which the caller needs when it passes 0.
        return server.getPort();
    }

    // Not synchronized: shutting down waits for socket threads that may wait for the lock.
    public void close() {
        server.close();
    }

    private synchronized MockResponse http(String path, String auth) {
        // Strips the 7-character "Bearer " prefix, so "Bearer k1" is checked as k1.
        String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (!keys.contains(key)) {
            out.println("unknown key");
            return reply(401, obj("error", "Unbekanntes Gerät"));
        }
        if (path.equals("/api/device/request")) {
            Call call = new Call(key, "device");
            out.println("request " + call.id);
            return reply(200, call.json());
        }
        String[] parts = path.split("/");
        // "/api/calls/c2/accept" splits into "", "api", "calls", "c2", "accept", so parts[3] is
        // the call id and parts[4] the action; any other path gets 404.
        Call call = path.matches("/api/calls/[^/]+/(accept|end)") ? calls.get(parts[3]) : null;
        if (call == null) return reply(404, obj("error", "Unbekannte Sitzung"));
        if (call.state.equals("ended")) return reply(409, obj("error", "Sitzung beendet"));
        if (parts[4].equals("end")) end(call);
        else accept(call);
        return reply(200, call.json());
    }

    /**
     * Unparsable text counts as an empty object, which none of the cases below acts on.
     */
    private synchronized void text(Socket from, WebSocket socket, String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException error) {
            message = new JSONObject();
        }
        // The first message on each socket is its login, whatever its type.
        if (from.key == null) {
            login(from, socket, message);
            return;
        }
        String id = message.optString("callId");
        switch (message.optString("type")) {
            case "format" -> out.println("format " + message.optString("mime"));
            case "frame" -> {
                frameKey = message.optString("key");
                out.println("frame " + frameKey + " " + message.optDouble("time"));
            }
            case "audio" -> {
                // The call id names a file, so it must be a known one.
                if (calls.containsKey(id)) {
                    append(id, "audio", Base64.getDecoder().decode(message.optString("pcm")));
                }
            }
            case "ar-state" -> out.println("ar-state " + message.optBoolean("enabled") + " "
                    + message.optBoolean("tracking") + " " + message.optString("message"));
            case "ar-result" -> out.println("ar-result " + message.optString("requestId") + " "
                    + message.optBoolean("ok") + " " + message.optString("message"));
        }
    }

    /**
     * A refused login closes the socket with 1008, the WebSocket policy-violation code.
     */
    private void login(Socket from, WebSocket socket, JSONObject message) {
        String key = message.optString("token");
        String id = message.optString("id");
        Call call = calls.get(id);
        boolean active = call != null && call.state.equals("active");
        // && binds tighter than ||, so a login is refused when the token is unknown, or when a
        // media socket names a call that is not active.
        if (!keys.contains(key) || from.forMedia && !active) {
            out.println(keys.contains(key) ? "media refused " + id : "unknown key");
            socket.close(1008, "Nicht erlaubt");
            return;
        }
        from.key = key;
        if (from.forMedia) {
            // Setting id is what lets binary frames on this socket be written to disk.
            from.id = id;
            media.put(id, socket);
            send(socket, "type", "start");
            out.println("media " + id);
            return;
        }
        // The device that logs in becomes the target of operator commands.
        device = key;
        controls.put(key, socket);
        JSONArray open = new JSONArray();
        for (Call each : calls.values()) {
            if (each.key.equals(key) && !each.state.equals("ended")) open.put(each.json());
        }
        // The device learns its calls that have not ended, so a reconnect can resume them.
        send(socket, "type", "state", "calls", open);
        out.println("device " + key + " online");
    }

    /** One operator command, acting on the device that connected last and its latest call. */
    public synchronized void command(String line) {
        // An empty line gives the single word "", which ends in "no open call" or in the usage
        // line.
        String[] words = line.trim().split("\\s+");
        WebSocket control = controls.get(device);
        Call call = null;
        // calls keeps insertion order, so the last match is the newest call of the device that has
        // not ended.
        for (Call each : calls.values()) {
            if (each.key.equals(device) && !each.state.equals("ended")) call = each;
        }
        // ring and revoke need only an online device; all other commands also need an open call.
        if (control == null || call == null && !words[0].matches("ring|revoke")) {
            out.println(control == null ? "no device online" : "no open call");
            return;
        }
        switch (words[0]) {
            case "ring" -> {
                // The call starts as pending, with direction operator, until the device accepts it
                // over HTTP.
                call = new Call(device, "operator");
                send(control, "type", "call", "call", call.json());
                out.println("ring " + call.id);
            }
            case "revoke" -> {
                // Removing the key makes later HTTP requests and socket logins with it fail.
                keys.remove(device);
                controls.remove(device);
                control.close(1008, "Registrierung widerrufen");
                out.println("revoked " + device);
            }
            case "accept" -> {
                if (call.state.equals("pending")) accept(call);
                else out.println("no pending request");
            }
            case "end" -> end(call);
            case "start", "stop" -> {
                // start and stop go to the media socket of the call; without one, send reports
                // that nothing was sent.
                if (send(media.get(call.id), "type", words[0])) {
                    out.println(words[0] + " " + call.id);
                }
            }
            case "mark" -> {
                // With four words the fourth is the frame key; "mark 0.5" lacks y, which number()
                // turns into -1, and the check below rejects it.
                String key = words.length == 4 ? words[3] : frameKey;
                double x = number(words, 1);
                double y = number(words, 2);
                if (x < 0 || x > 1 || y < 0 || y > 1 || key == null) {
                    out.println("usage: mark X Y [KEY], X and Y in 0..1, after a frame");
                    return;
                }
                // Request ids run m1, m2, and so on; the device's ar-result message carries the id
                // back.
                String requestId = "m" + ++marks;
                send(control, "type", "ar-mark", "callId", call.id, "frameKey", key,
                        "x", x, "y", y, "requestId", requestId);
                out.println("mark " + requestId + " " + call.id + " " + key + " " + x + " " + y);
            }
            case "clear" -> {
                send(control, "type", "clear", "callId", call.id);
                out.println("clear " + call.id);
            }
            case "say" -> {
                // 440 Hz for 0.5 s in the app's format: 16 kHz mono 16-bit little-endian.
                ByteBuffer pcm = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
                while (pcm.hasRemaining()) {
                    // position() counts bytes, two per sample, so sample n gets
                    // sin(2π·440·n/16000); 16000 bytes are 8000 samples, which is 0.5 s, at an
                    // amplitude of 8000.
                    pcm.putShort((short) (8000 * Math.sin(Math.PI * 440 * pcm.position() / 16000)));
                }
                send(control, "type", "audio", "callId", call.id,
                        "pcm", Base64.getEncoder().encodeToString(pcm.array()));
                out.println("say " + call.id + " " + pcm.capacity() + " bytes");
            }
            default -> out.println("usage: " + COMMANDS);
        }
    }

    private void accept(Call call) {
        call.state = "active";
        // Only the control socket of the device that owns the call is told.
        send(controls.get(call.key), "type", "accepted", "call", call.json());
        out.println("accepted " + call.id);
    }

    private void end(Call call) {
        call.state = "ended";
        send(controls.get(call.key), "type", "ended");
        WebSocket socket = media.remove(call.id);
        // 1000 is the normal-closure code; the device's own media close then finds no entry.
        if (socket != null) socket.close(1000, "Ended");
        out.println("ended " + call.id);
    }

    private void append(String id, String kind, byte[] data) {
        try {
            // A call's audio goes to c1.pcm and every other kind to c1.webm, created on the first
            // write and appended to afterwards.
            Files.write(dir.resolve(id + (kind.equals("audio") ? ".pcm" : ".webm")), data,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            out.println(kind + " " + id + " " + data.length + " bytes");
        } catch (IOException error) {
            // A failed write is printed and does not stop the relay.
            out.println("write failed: " + error);
        }
    }

    private static double number(String[] words, int index) {
        try {
            // A missing word throws ArrayIndexOutOfBoundsException and bad text throws
            // NumberFormatException; both give -1, which callers treat as out of range.
            return Double.parseDouble(words[index]);
        } catch (RuntimeException error) {
            return -1;
        }
    }

    // A closed or failed socket refuses to send; that is how a lost device shows.
    private boolean send(WebSocket socket, Object... keysAndValues) {
        // A missing socket counts as not sent, the same as a closed one.
        if (socket != null && socket.send(obj(keysAndValues).toString())) return true;
        out.println("not sent, no open socket");
        return false;
    }

    private static MockResponse reply(int code, JSONObject body) {
        return new MockResponse(code, Headers.of(), body.toString());
    }

    /**
     * Takes pairs of arguments, each key followed by its value, so it needs an even count.
     */
    private static JSONObject obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map);
    }

    /** A server-side socket; its first message sets key, and id for media. */
    private final class Socket extends WebSocketListener {
        final boolean forMedia;
        String key;
        String id;

        Socket(boolean forMedia) {
            this.forMedia = forMedia;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            text(this, socket, text);
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            // Takes the Relay lock so that the id check and the append are ordered with login and
            // end.
            synchronized (Relay.this) {
                // Frames that arrive before a media login, or on a control socket, are dropped.
                if (id != null) append(id, "video", bytes.toByteArray());
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Completes the close the device started.
            socket.close(1000, null);
        }
    }

    /**
     * The first argument is the port and the rest are the registered keys, for example "0 k1 k2".
     */
    public static void main(String[] args) {
        Relay relay = new Relay(Paths.get("target/relay"), System.out,
                Arrays.copyOfRange(args, 1, args.length));
        int port = relay.start(Integer.parseInt(args[0]));
        System.out.println("run the app with -Drelay=http://127.0.0.1:" + port);
        System.out.println("commands: " + COMMANDS);
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) relay.command(in.nextLine());
        // Runs once stdin ends.
        relay.close();
    }
}

/*
 * Shared pieces for talking to the relay: one OkHttpClient, the base address read from a system
 * property, a builder for JSON objects from alternating keys and values, and a POST that sends
 * JSON with a bearer secret and parses the JSON reply. execute blocks the calling thread until the
 * reply has arrived.
 */
package de.solbetec.remotesupport;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** The relay's address, the one HTTP client for its sockets and requests, and JSON helpers. */
final class Api {
    /**
     * One client for every call, so all requests and sockets share its connection pool.
     */
    static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private Api() {}

    /** The relay's address; a run or test points it at its own with -Drelay=http://127.0.0.1:PORT. */
    static String relay() {
        return System.getProperty("relay", "https://relay.example");
    }

    /** Key, value pairs; unchecked, since socket listeners may not throw checked exceptions. */
    static JSONObject obj(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            // Reads the arguments two at a time: obj("a", 1, "b", 2) puts a=1 and b=2. With an odd
            // count, the last key's value read throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /** POSTs body to the relay; the message of a failure is shown to the user as status. */
    static JSONObject call(String path, JSONObject body, String secret) throws IOException, JSONException {
        Request request = new Request.Builder().url(relay() + path)
                .header("Authorization", "Bearer " + secret)
                .post(RequestBody.create(body.toString(), JSON)).build();
        try (Response response = HTTP.newCall(request).execute()) {
            // The body is read before the status check so that an error reply can supply the
            // message.
            String text = response.body().string();
            if (!response.isSuccessful()) {
                // Only a body starting with { is parsed. If there is no error field, the message
                // falls back to the code, so a 503 with a plain page gives "Serverfehler 503".
                String error = text.startsWith("{") ? new JSONObject(text).optString("error") : "";
                throw new IOException(error.isEmpty() ? "Serverfehler " + response.code() : error);
            }
            return new JSONObject(text);
        }
    }
}

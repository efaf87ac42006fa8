/*
 * Keeps one string under the key secret in the private preferences file named device; load returns
 * null until a key has been saved.
 */
package de.solbetec.remotesupport;

import android.content.Context;
import android.content.SharedPreferences;

/** The device key that the relay issued, kept in private preferences. */
final class SecretStore {
    private SecretStore() {}

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("device", Context.MODE_PRIVATE);
    }

    static String load(Context context) {
        return preferences(context).getString("secret", null);
    }

    static void save(Context context, String secret) {
        // apply writes to disk in the background, but load sees the new value at once.
        preferences(context).edit().putString("secret", secret).apply();
    }
}

/*
 * Builds a one-column screen in code: a key field, action buttons and a preview surface.
 * SupportService is driven only by intents whose action names the user's choice. The service's
 * state is read from its static fields (status, running, online, currentCall), and show redraws
 * from them every 500 ms between onResume and onPause. The screen also writes two of those fields
 * itself: arReady after each permission or resume check, and preview whenever its surface appears
 * or goes away.
 */
package de.solbetec.remotesupport;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.ArCoreApk;

import org.json.JSONObject;

/**
 * Registers the device, shows the service's status and sends it the user's actions. The service
 * has no other channel to this screen, so its status is polled while the screen is visible.
 */
public final class MainActivity extends Activity {
    /**
     * Every refresh runs on the main looper, so show always touches views on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView status;
    private EditText key;
    private Button register, online, offline, request, accept, reject, end;

    /**
     * Reposts itself every 500 ms. onPause removes it so that nothing refreshes while the screen
     * is hidden, and onResume restarts it with an immediate show.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            show();
            main.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: on a density of 2.0 this is 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        status = new TextView(this);
        status.setTextSize(20);
        layout.addView(status);
        key = new EditText(this);
        key.setHint("Geräteschlüssel");
        key.setSingleLine();
        layout.addView(key);
        // Buttons appear in the order they are added, so Offline gehen always comes last among
        // those shown; the tests compare labels in this order.
        register = button(layout, "Registrieren", v -> register());
        online = button(layout, "Online gehen", v -> send("online"));
        request = button(layout, "Support anfordern", v -> send("request"));
        accept = button(layout, "Annehmen", v -> send("accept"));
        reject = button(layout, "Ablehnen", v -> send("reject"));
        end = button(layout, "Beenden", v -> send("end"));
        offline = button(layout, "Offline gehen", v -> send("offline"));
        // The preview shows what is sent, marks included; VideoRenderer draws onto its surface.
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // Published on creation and set back to null on destruction. VideoRenderer.render
                // compares this field with its last target, so it drops its EGL surface once the
                // field turns null.
                SupportService.preview = holder.getSurface();
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                SupportService.preview = null;
            }
        });
        // A height of 0 with weight 1 gives the preview all the height left below the buttons.
        layout.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU) on, so older releases ask just for
        // camera and microphone.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS}
                : new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // onRequestPermissionsResult rechecks AR whatever the request code or the grants were.
        requestPermissions(permissions, 1);
    }

    private Button button(LinearLayout layout, String text, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(click);
        layout.addView(button);
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume, since the permission or the ARCore install may have changed
        // while the screen was away.
        checkAr();
        refresh.run();
    }

    @Override
    protected void onPause() {
        main.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        checkAr();
    }

    /** AR needs ARCore installed and the camera permission; otherwise the stream uses Camera2. */
    private void checkAr() {
        // && short-circuits, so ARCore availability is only queried once the camera is allowed.
        SupportService.arReady = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ArCoreApk.getInstance().checkAvailability(this) == ArCoreApk.Availability.SUPPORTED_INSTALLED;
    }

    private void register() {
        // Blanks are trimmed, so " k1 " is saved as k1, and an all-blank entry only shows the
        // toast.
        String value = key.getText().toString().trim();
        if (value.isEmpty()) {
            Toast.makeText(this, "Bitte den Geräteschlüssel eingeben", Toast.LENGTH_SHORT).show();
            return;
        }
        SecretStore.save(this, value);
        // Cleared so the saved key no longer stays visible in the field.
        key.setText("");
        send("online");
    }

    private void send(String action) {
        Intent intent = new Intent(this, SupportService.class).setAction(action);
        // offline stops the service without startForeground, which a foreground start must call.
        if ("offline".equals(action)) startService(intent);
        else startForegroundService(intent);
        // Redraws at once instead of waiting up to 500 ms, though the service may not have updated
        // its fields yet.
        show();
    }

    private void show() {
        // Registered means a key is stored. The service's status is shown once the device is
        // registered or the service is running.
        boolean registered = SecretStore.load(this) != null;
        JSONObject call = SupportService.currentCall;
        status.setText(registered || SupportService.running ? SupportService.status : "Bitte Gerät registrieren");
        // A call the operator rings, or one the relay accepted before local consent, is answered.
        boolean answer = call != null && ("operator".equals(call.optString("direction"))
                && !"active".equals(call.optString("state"))
                || "App öffnen und Sitzung bestätigen".equals(SupportService.status));
        // Example: registered, running, online and no call shows only Support anfordern and
        // Offline gehen. A pending operator call swaps Support anfordern for Annehmen and
        // Ablehnen. Once that call is active, Beenden replaces them.
        visible(key, !registered);
        visible(register, !registered);
        visible(online, registered && !SupportService.running);
        visible(offline, SupportService.running);
        visible(request, SupportService.online && call == null);
        visible(accept, answer);
        visible(reject, answer);
        visible(end, call != null && !answer);
    }

    private static void visible(View view, boolean visible) {
        // GONE rather than INVISIBLE, so hidden buttons take no space in the column.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

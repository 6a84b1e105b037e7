package com.sytenix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/** The account system: accounts kept in SharedPreferences. The shell offers an account at boot:
 *  play as a guest or log in. */
final class Account {

    /**
     * Static helpers only; never instantiated.
     */
    private Account() {}

    /** Calls the account API (POST when {@code body} is given) and returns the parsed response, or
     *  throws {@link ApiError} on an error status. {@code ticket} (optional) rides along as the
     *  Bearer token for the logged-in endpoints. */
    static JSONObject api(String path, JSONObject body, String ticket) throws Exception {
        // Fetch.server is read on each call, so a runtime change of the server applies to the next
        // request.
        HttpURLConnection c = (HttpURLConnection)
                new URL(Fetch.server + path).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("Content-Type", "application/json");
            if (ticket != null) c.setRequestProperty("Authorization", "Bearer " + ticket);
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // This sends the request. For status 400 and up the body comes from the error stream,
            // which may be null; the text then stays empty.
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (in != null) {
                try (in) {
                    ByteArrayOutputStream sink = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // The loop ends at end of stream, where read returns -1.
                    for (int n; (n = in.read(buf)) > 0; ) sink.write(buf, 0, n);
                    text = sink.toString("UTF-8");
                }
            }
            JSONObject json;
            // An empty or non-JSON body becomes an empty object, so an error still gets a message,
            // e.g. "Error 503".
            try { json = new JSONObject(text); } catch (Exception notJson) { json = new JSONObject(); }
            if (code >= 400) {
                throw new ApiError(code, json.optString("message", "Error " + code));
            }
            return json;
        } finally {
            c.disconnect();
        }
    }

    /** An HTTP error from the account API, carrying the status code. */
    static final class ApiError extends Exception {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    /** Ensures a logged-in ticket exists, asking once if not; the player may also go on as a guest. */
    static void ensure(Activity activity) {
        // Every account method uses the "dbd" preferences, with the keys account, username and
        // ticket.
        SharedPreferences prefs = activity.getSharedPreferences("dbd", Context.MODE_PRIVATE);
        String ticket = prefs.getString("ticket", null);
        if (ticket != null) {
            // Verify once per launch: drop the credentials only when the server asks to log in
            // again. Any other error, unreachable or timeout keeps them.
            try {
                // Network and the latch wait below block, so ensure must run off the UI thread; on
                // it, the dialog it waits for could never be answered.
                api("/account/me", null, ticket);
                return;
            } catch (ApiError e) {
                // This is a case-insensitive substring test on the server's message. Any other API
                // error keeps the saved credentials and goes on logged in.
                if (e.getMessage() == null || !e.getMessage().toLowerCase().contains("log in again")) return;
                prefs.edit().remove("account").remove("username").remove("ticket").apply();
            } catch (Exception transient_) {
                return;
            }
        }
        // Only "Play as guest" or a successful login counts the latch down. Every failed or
        // backed-out login reopens the welcome dialog with the same latch, so the wait ends
        // exactly once.
        CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(() -> welcome(activity, prefs, latch, null));
        // An interrupt ends the wait with no new ticket saved, so play goes on as a guest.
        try { latch.await(); } catch (InterruptedException ignored) {}
    }

    /** The launcher username: cached after {@link #ensure}, null when playing as a guest. */
    static String name(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("dbd", Context.MODE_PRIVATE);
        // A missing ticket alone means guest. A ticket saved without a username reads as
        // "account".
        if (prefs.getString("ticket", null) == null) return null;
        return prefs.getString("username", "account");
    }

    /** Drops the saved credentials; the next boot asks for the account again. */
    static void logout(Activity activity) {
        activity.getSharedPreferences("dbd", Context.MODE_PRIVATE).edit()
                .remove("account").remove("username").remove("ticket").apply();
    }

    /** Asks: guest or log in. {@code message} replaces the default text, e.g. after a failed log in. */
    private static void welcome(Activity activity, SharedPreferences prefs, CountDownLatch latch, String message) {
        // Not cancelable, so only a button closes it. Each button either releases the latch or
        // opens the next dialog.
        new AlertDialog.Builder(activity).setTitle("DBD Mobile Revived")
                .setMessage(message != null ? message : "Play as a guest, or log in to your account.")
                .setCancelable(false)
                .setPositiveButton("Play as guest", (d, w) -> latch.countDown())
                .setNegativeButton("Log in", (d, w) -> login(activity, prefs, latch))
                .show();
    }

    /** Log in to an existing account. */
    private static void login(Activity activity, SharedPreferences prefs, CountDownLatch latch) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 16, 48, 0);
        EditText user = new EditText(activity); user.setHint("Username");
        user.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        EditText pass = new EditText(activity); pass.setHint("Password");
        pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(user); form.addView(pass);

        new AlertDialog.Builder(activity).setTitle("Log in").setView(form).setCancelable(false)
                .setPositiveButton("Log in", (d, w) -> {
                    // The username is trimmed; the password is sent as typed.
                    String name = user.getText().toString().trim();
                    String password = pass.getText().toString();
                    // The login request runs on its own thread, because network calls are not
                    // allowed on the UI thread.
                    new Thread(() -> {
                        try {
                            JSONObject resp = api("/account/login", new JSONObject()
                                    .put("username", name).put("password", password), null);
                            // If the response lacks "account" or "token", getString throws here.
                            // That lands in the generic branch below, and nothing is saved.
                            prefs.edit().putString("account", resp.getString("account"))
                                    .putString("username", resp.optString("username", name))
                                    .putString("ticket", resp.getString("token"))
                                    .apply();
                            latch.countDown();
                        } catch (ApiError e) {
                            // 404 gets its own text; any other status shows the server's message.
                            String msg = e.status == 404 ? "No account with this name."
                                    : e.getMessage();
                            activity.runOnUiThread(() -> welcome(activity, prefs, latch, msg));
                        } catch (Exception e) {
                            // Server unreachable: back to the welcome dialog with the error.
                            activity.runOnUiThread(() -> welcome(activity, prefs, latch,
                                    "Could not reach the server: " + e.getMessage()));
                        }
                    }, "login").start();
                })
                .setNegativeButton("Back", (d, w) -> welcome(activity, prefs, latch, null))
                .show();
    }
}

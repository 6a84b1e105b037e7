package com.sytenix.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The overlay web page drawn over the game: loads it, hands it the saved identity through the
 * Bridge below, and lets touches outside its hitboxes through to the game.
 */
final class Overlay {
    private static final String TAG = "arcapp";
    static final String URL = "https://overlay-host.example/app/overlay.html";
    /** Set by the overlay's "go" call from env.ARC_LOBBY; null until then. */
    static volatile String lobby;

    private static Activity main;
    private static Activity host; // the activity currently carrying the WebView
    private static WebView web;
    private static volatile float[][] boxes = new float[0][]; // [x0,y0,x1,y1] page CSS px
    private static volatile float cssWidth;
    private static final Handler ui = new Handler(Looper.getMainLooper());

    /** The overlay is modal: it takes every touch. */
    private static volatile boolean modal;
    static boolean isModal() { return modal && web != null; }

    private Overlay() {}

    /** Counted down by the overlay's "go" call. */
    private static CountDownLatch started;

    /** Build the overlay ahead of time; it is carried into every game activity. */
    static void begin(Activity activity) {
        if (started != null) return;
        main = activity;
        started = new CountDownLatch(1);
        create(activity);
    }

    /** Wait (bounded) for the page, then for its go. */
    static void ensure(Activity activity) {
        if (started == null) {
            main = activity;
            started = new CountDownLatch(1);
            activity.runOnUiThread(() -> create(activity));
        }
        // Up to 12 seconds for the page; if it never loads, drop it and fall back to the app's
        // own account dialog.
        boolean ready = false;
        try {
            ready = loaded.await(12, TimeUnit.SECONDS);
            if (ready) started.await();
        } catch (InterruptedException ignored) {}
        if (!ready) {
            Log.w(TAG, "overlay: page not loaded, the app's own account dialog");
            ui.post(Overlay::remove);
            Account.ensure(activity);
        }
    }

    private static final CountDownLatch loaded = new CountDownLatch(1);

    private static void create(Activity activity) {
        web = new WebView(activity) {
            // A touch sequence is taken only if it starts inside the overlay's hitboxes (or the
            // overlay is modal); anything else drops to the game.
            private boolean taking;
            @Override public boolean dispatchTouchEvent(MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN && !mine(e.getX(), e.getY()))
                    return taking = false;
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) taking = true;
                return taking && super.dispatchTouchEvent(e);
            }
        };
        web.setBackgroundColor(Color.TRANSPARENT);
        File debugSwitch = activity.getExternalFilesDir(null);
        if (debugSwitch != null && new File(debugSwitch, "webdebug").isFile())
            WebView.setWebContentsDebuggingEnabled(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "ArcApp");
        web.setWebViewClient(new WebViewClient());
        attach(activity);

        // A local overlay.html in the app's external files dir is shown instead of the hosted page.
        String html = null;
        File dir = activity.getExternalFilesDir(null);
        File cached = dir != null ? new File(dir, "overlay.html") : null;
        if (cached != null && cached.isFile()) {
            try { html = new String(java.nio.file.Files.readAllBytes(cached.toPath()), "UTF-8"); }
            catch (Exception ignored) {}
        }
        if (html != null)
            web.loadDataWithBaseURL(URL, html, "text/html", "UTF-8", null);
        else
            web.loadUrl(URL);

        // One overlay, one page: keep carrying the WebView into the resumed game or main activity.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) {
                if (a instanceof GameActivity || a == main) attach(a);
            }
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    private static void attach(Activity activity) {
        if (web == null || activity == host) return;
        if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(web,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        web.bringToFront();
        host = activity;
    }

    /** Tear the overlay down. */
    private static void remove() {
        if (web == null) return;
        if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web);
        web.destroy();
        web = null;
        host = null;
    }

    private static boolean mine(float x, float y) {
        // While modal, every touch is the overlay's.
        if (modal) return true;
        // Bridge coordinates are CSS px; the view is web.getWidth() px wide.
        float scale = cssWidth > 0 && web != null && web.getWidth() > 0
                ? web.getWidth() / cssWidth : 1f;
        for (float[] box : boxes)
            if (x >= box[0] * scale && x <= box[2] * scale && y >= box[1] * scale && y <= box[3] * scale)
                return true;
        return false;
    }

    static void line(String text) {
        if (web == null) return;
        final String script = "window.arcAppLine&&arcAppLine(" + JSONObject.quote(text) + ")";
        ui.post(() -> { if (web != null) web.evaluateJavascript(script, null); });
    }

    // ----- the JavaScript bridge ("ArcApp") -----

    private static final class Bridge {
        /** Marks the page loaded and returns the saved identity. */
        @JavascriptInterface
        public String seed() {
            loaded.countDown();
            SharedPreferences p = main.getSharedPreferences("dbd", Context.MODE_PRIVATE);
            JSONObject out = new JSONObject();
            try {
                out.put("guest", p.getString("guest", null))
                   .put("account", p.getString("account", null))
                   .put("username", p.getString("username", null))
                   .put("token", p.getString("ticket", null));     // ticket IS the session token
            } catch (Exception ignored) {}
            return out.toString();
        }

        /** Persists the identity the page produced and lets the game start; the game is released
         *  even if parsing fails. */
        @JavascriptInterface
        public void go(String envJson) {
            try {
                JSONObject env = new JSONObject(envJson);
                SharedPreferences p = main.getSharedPreferences("dbd", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = p.edit();
                String g = env.optString("guest", null);
                if (g != null && !"null".equals(g)) {
                    // the guest value arrives as a JSON literal; unwrap it
                    JSONObject gj = new JSONObject("{\"g\":" + g + "}");
                    ed.putString("guest", gj.getString("g"));
                }
                String acct = env.optString("account", null);
                if (acct != null && !"null".equals(acct)) {
                    JSONObject aj = new JSONObject(acct);
                    ed.putString("account", aj.getString("account"))
                      .putString("username", aj.optString("username"))
                      .putString("ticket", aj.getString("token"));
                } else ed.remove("account").remove("username").remove("ticket");
                ed.apply();
                JSONObject en = env.optJSONObject("env");
                if (en != null && en.has("ARC_LOBBY")) lobby = en.getString("ARC_LOBBY");
            } catch (Exception e) {
                Log.w(TAG, "overlay: go", e);
            }
            started.countDown();
        }

        /** Schedules MainActivity to relaunch shortly and kills the process. */
        @JavascriptInterface
        public void restart() {
            Context app = main.getApplicationContext();
            PendingIntent again = PendingIntent.getActivity(app, 7,
                    new Intent(app, MainActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.RTC, System.currentTimeMillis() + 400, again);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        /** The page's hitboxes, in CSS px, plus its CSS width and modal state. */
        @JavascriptInterface
        public void rects(String json) {
            try {
                JSONObject o = new JSONObject(json);
                JSONArray r = o.getJSONArray("r");
                float[][] out = new float[r.length()][];
                for (int i = 0; i < r.length(); i++) {
                    JSONArray b = r.getJSONArray(i);
                    out[i] = new float[]{(float) b.getDouble(0), (float) b.getDouble(1),
                            (float) b.getDouble(2), (float) b.getDouble(3)};
                }
                boxes = out;
                cssWidth = (float) o.optDouble("w", 0);
                modal = o.optBoolean("modal", false);
            } catch (Exception ignored) {}
        }
    }
}

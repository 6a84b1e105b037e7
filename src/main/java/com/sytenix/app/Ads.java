package com.sytenix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The ad display: boxes over the game, shown shortly after the game activity resumes until the
 *  splash is left (or a Play120mins line), and again during each match load. Outside the EU each
 *  slot is a web frame; otherwise, and until the country is known, house tiles. */
final class Ads {

    private static final String TAG = "arcapp";
    /** Run once when the splash is entered. */
    static volatile Runnable onTitle;

    /**
     * Ads show 1.5 s after the first game resume. The start ads come down after 10 minutes at
     * most, whatever the log says.
     */
    private static final long START_DELAY_MS = 1500, MAX_MS = 10 * 60 * 1000;
    private static final String FRAME = "https://ads.game-site.example/frame.html";
    private static final String POP_URL = "https://asiafilm.org/4/YOUR_ZONE_ID";
    private static final String DISCORD = "https://discord.gg/YOUR_INVITE_CODE";
    private static final long POP_EVERY_MS = 24 * 3600 * 1000L;

    /**
     * All ad state below is read and written on the main thread only: lifecycle callbacks run
     * there, and everything else is posted through this handler.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static boolean enabled;

    private static Activity game;
    private static Context app;
    private static FrameLayout box;   // the ad boxes, above the game render surface
    private static boolean done;      // set once the start ads are hidden
    private static boolean house = true;  // our own creatives until the country check says outside the EU
    private static boolean popArmed;  // the next tap may open one ad page
    private static boolean titleUp;   // the splash is on screen
    private static boolean inMatchLoad;
    private static final Runnable matchTimeout = Ads::matchHide;

    private Ads() {}

    static void init(Activity launcher, boolean supported) {
        enabled = supported;
        app = launcher.getApplicationContext();
        if (!enabled) return;
        popArmed = true;
        // The country check runs off the UI thread; until it answers, house tiles show.
        new Thread(Ads::detectEu, "ads-eu").start();

        Application a = launcher.getApplication();
        a.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                // Only the first GameActivity resume schedules the start ads. Once done is set, a
                // later GameActivity never shows them again.
                if (activity instanceof GameActivity && game == null) {
                    game = activity;
                    ui.postDelayed(() -> show(), START_DELAY_MS);
                    ui.postDelayed(() -> hide(), MAX_MS);
                }
            }
            @Override public void onActivityDestroyed(Activity activity) {
                // Remove the box while game still points at the activity that holds it.
                if (activity == game) { removeBox(); game = null; }
            }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });
    }

    private static void detectEu() {
        // Any failure, timeout or missing marker leaves house tiles on.
        boolean eu = true;  // unknown ⇒ our house tiles
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL("https://game-site.example/").openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                // Only the first read chunk is searched, at most 8192 bytes. A marker past that
                // reads as EU.
                int n = in.read(buf);
                eu = !(n > 0 ? new String(buf, 0, n, "UTF-8") : "").contains("window.arcEU=false");
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "ads: country unknown, house tiles", e);
        }
        boolean houseAds = eu;
        // The result is applied on the UI thread. An open box is rebuilt, so tiles swap to frames,
        // in the match-load form while a load is running.
        ui.post(() -> {
            house = houseAds;
            if (box != null) layout(!inMatchLoad);
        });
    }

    /** A log line from the UI process: pass it to telemetry, mirror it to the overlay, and watch it
     *  for the ad display's show/hide triggers. */
    static void onLine(String line) {
        Telemetry.onLine(line);
        Overlay.line(line);
        // The callback is copied to a local and cleared before it runs, so each value set runs
        // once.
        Runnable t = onTitle;
        if (t != null && line.contains("[py] enter:SplashUI")) {
            onTitle = null;
            t.run();
        }
        // Telemetry and the overlay get every line. The ad triggers only work when ads are
        // enabled.
        if (!enabled) return;
        ui.post(() -> line(line));
    }

    private static void line(String line) {
        // Hiding is one-way: done stays set, and the start ads never return.
        if (!done && (line.contains("leave:SplashUI") || line.contains("Play120mins"))) hide();
        // The first splash entry rebuilds the box so that slotsFor leaves out the top banner.
        if (!done && !titleUp && line.contains("[py] enter:SplashUI")) {
            titleUp = true;
            if (box != null) layout(true);
        }
        // Match-load ads only start after the start ads are done, and only react to "[py] " lines.
        if (!done || !line.contains("[py] ")) return;
        // After the start ads: show an ad while a match loads, take it down when loading ends or
        // the in-game HUD appears.
        if (!inMatchLoad) {
            if (line.contains("[py] enter:LoadingToGameUI")) matchShow();
        } else if (line.contains("[py] leave:LoadingToGameUI")
                || line.contains("[py] enter:HudInGameSurvivorUI")
                || line.contains("[py] enter:HudInGameSlasherUI")) {
            matchHide();
        }
    }

    private static void show() {
        // This does nothing if the start ads were already hidden, or if a box already exists.
        if (done || box != null) return;
        layout(true);
    }

    private static void hide() {
        if (done) return;
        done = true;
        popArmed = false;
        removeBox();
    }

    /** A match load starts: show the ad over it, for at most five minutes. */
    private static void matchShow() {
        if (!done || inMatchLoad || game == null) return;
        inMatchLoad = true;
        layout(false);
        // The match ad comes down after 5 minutes at most. An earlier load's timer is dropped
        // first, so that it cannot take this load's ad down early.
        ui.removeCallbacks(matchTimeout);
        ui.postDelayed(matchTimeout, 5 * 60 * 1000);
    }

    /** The match load ended: take the ad down. */
    private static void matchHide() {
        if (!inMatchLoad) return;
        inMatchLoad = false;
        removeBox();
    }

    private static void removeBox() {
        if (box == null) return;
        // Each WebView is destroyed before the box is detached from the decor view it was added
        // to.
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            if (v instanceof WebView) ((WebView) v).destroy();
        }
        ((ViewGroup) box.getParent()).removeView(box);
        box = null;
    }

    /** One ad slot: creative name, size and position, all in dp. */
    private static final class Slot {
        final String name;
        final int w, h, left, top;
        Slot(String name, int w, int h, int left, int top) {
            this.name = name; this.w = w; this.h = h; this.left = left; this.top = top;
        }
    }

    /** The slots for a W×H dp screen around the centered 16:9 game area. {@code full} leaves out
     *  the top banner used when there is no room below. */
    private static List<Slot> slotsFor(float W, float H, boolean full) {
        List<Slot> slots = new ArrayList<>();
        // This fits a centered 16:9 area. For an 800×360 dp screen, aw = 640 and ah = 360, so
        // bandTop = 0 and sideW = 80: no towers, no bottom stripe, and a mob320 at the top at x =
        // 240, y = 2.
        float aw = Math.min(W, H * 16f / 9f);
        float ah = Math.min(H, W * 9f / 16f);
        float bandTop = (H - ah) / 2f;            // the unused stripe at top and bottom, each
        float bandBot = bandTop;
        float sideW = (W - aw) / 2f;

        // The side towers, where a side margin fits 160dp plus 20dp.
        if (sideW - 20 >= 160 && H >= 320) {
            int th = H >= 640 ? 600 : 300;
            String tn = H >= 640 ? "sky160" : "half160";
            int ty = Math.round(H / 2f - th / 2f);
            slots.add(new Slot(tn, 160, th, 10, ty));
            slots.add(new Slot(tn, 160, th, Math.round(W - 10 - 160), ty));
        }

        // Rectangle above the game area, native below it, 320 banner at the bottom edge.
        if (bandBot >= 262) {
            slots.add(new Slot("rect300", 300, 250,
                    Math.round((W - 300) / 2f), Math.round(bandBot - 256)));
        }
        // H − bandBot − ah equals bandBot, because both stripes are the same size. So the native
        // slot needs a 320-dp stripe, and sits 56 dp below the game area.
        if (bandBot >= 262 && H - bandBot - ah >= 320) {
            float ny = bandBot + ah;
            slots.add(new Slot("native", 300, 200, Math.round((W - 300) / 2f), Math.round(ny + 56)));
        }
        if (bandBot >= 60) {
            // The bottom banner sits 4 dp above the screen edge.
            slots.add(new Slot("mob320", 320, 50, Math.round((W - 320) / 2f), Math.round(H - 54)));
        } else if (!full && W >= 760 && ah >= 690) {
            // No bottom stripe: one banner at the top, the 468 where the screen is big enough.
            slots.add(new Slot("top468", 468, 60, Math.round((W - 468) / 2f), Math.round(bandTop + 2)));
        } else if (!full) {
            slots.add(new Slot("mob320", 320, 50, Math.round((W - 320) / 2f), Math.round(bandTop + 2)));
        }
        return slots;
    }

    private static void layout(boolean full) {
        if (game == null) return;
        removeBox();
        View decor = game.getWindow().getDecorView();
        // Slots are laid out in dp and placed in pixels. At density 2.75, 320 dp becomes 880 px.
        float dp = game.getResources().getDisplayMetrics().density;
        float W = decor.getWidth() / dp, H = decor.getHeight() / dp;
        // No size yet: nothing to lay out.
        if (W <= 0 || H <= 0) return;
        box = new FrameLayout(game);
        box.setBackgroundColor(Color.TRANSPARENT);
        // Touches pass through to the game (the listener returns false); while armed, the first
        // tap may open the pop page.
        box.setOnTouchListener((v, e) -> {
            // A tap can pop a page only on a start-ad layout with web frames, while armed.
            // Returning false passes every touch on to the game.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && full && popArmed && !house) {
                popOnce();
            }
            return false;
        });
        // The top banner is left out once the splash is up on a start-ad layout.
        for (Slot s : slotsFor(W, H, full && titleUp)) {
            View w = house ? houseTile("s", s) : frame(s);
            if (w == null) continue;
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    Math.round(s.w * dp), Math.round(s.h * dp));
            p.leftMargin = Math.round(s.left * dp);
            p.topMargin = Math.round(s.top * dp);
            box.addView(w, p);
        }
        ((ViewGroup) decor).addView(box,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Opens the pop page in a browser, at most once a day. */
    private static void popOnce() {
        popArmed = false;
        SharedPreferences prefs = app.getSharedPreferences("ads", Context.MODE_PRIVATE);
        long at = prefs.getLong("pop", 0);
        // The limit is 24 hours since the last open. The tap disarms even when the limit blocks
        // it, and only init arms it again.
        if (System.currentTimeMillis() - at < POP_EVERY_MS) return;
        prefs.edit().putLong("pop", System.currentTimeMillis()).apply();
        open(POP_URL);
    }

    private static void open(String url) {
        try {
            // NEW_TASK is required because this starts from the application context, not an
            // activity.
            app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.w(TAG, "ads: no browser", e);
        }
    }

    /** A house tile: an image from our site. Kind "s" opens the pop page, any other kind the
     *  Discord invite. */
    private static View houseTile(String kind, Slot s) {
        ImageView tile = new ImageView(game);
        tile.setContentDescription("s".equals(kind) ? "Advertisement" : "Join us on Discord");
        tile.setScaleType(ImageView.ScaleType.FIT_XY);
        // The image name comes from the kind and the slot size, e.g. house_s_300x250.webp.
        String url = "https://game-site.example/ui/landing/house_" + kind + "_" + s.w + "x" + s.h + ".webp";
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap b = BitmapFactory.decodeStream(in);
                // Images that cannot be decoded are skipped; the bitmap is set on the UI thread.
                if (b != null) ui.post(() -> tile.setImageBitmap(b));
            } catch (Exception e) {
                Log.w(TAG, "ads: tile " + url, e);
            }
        }, "ads-tile").start();
        tile.setOnClickListener(v -> open("s".equals(kind) ? POP_URL : DISCORD));
        return tile;
    }

    /** One slot: a WebView on the ad frame page, with the slot name as query. */
    private static View frame(Slot s) {
        WebView w = new WebView(game);
        w.setBackgroundColor(Color.TRANSPARENT);
        w.setVerticalScrollBarEnabled(false);
        w.setHorizontalScrollBarEnabled(false);
        WebSettings ws = w.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Multiple windows route window.open to onCreateWindow. With automatic opening off,
        // script-only opens are refused.
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);

        // Ad frames get third-party cookies.
        CookieManager.getInstance()
                .setAcceptThirdPartyCookies(w, true);

        // Links from creatives open in a browser, not in the ad's WebView. Only main-frame
        // navigations from a user gesture qualify.
        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Subframe and non-gesture navigations load inside the frame.
                if (req.isForMainFrame() && req.hasGesture()) {
                    open(req.getUrl().toString());
                    return true;
                }
                return false;
            }
        });
        w.setWebChromeClient(new WebChromeClient() {
            // New windows from a user gesture: a throwaway WebView catches the first navigation
            // and hands its URL to the browser.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Returning false creates no window.
                if (!isUserGesture) return false;
                WebView hidden = new WebView(view.getContext());
                hidden.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                        open(r.getUrl().toString());
                        // The hidden view is never attached. It is destroyed as soon as its first
                        // URL goes to the browser.
                        v.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(hidden);
                resultMsg.sendToTarget();
                return true;
            }
        });
        w.loadUrl(FRAME + "?slot=" + s.name);
        return w;
    }
}

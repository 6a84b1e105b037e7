/*
 * Collects telemetry in non-release builds and posts each report as JSON to /account/telemetry on
 * its own short-lived thread. start sets up the shared static state and stores an incremented
 * session count. It also schedules a funnel report after three minutes and a final flush whenever
 * GameActivity stops. engine then launches a five-second frame sampler. onLine parses game log
 * lines to record first-time milestones, track screen, role and map, time match loading and gather
 * ping samples between a loading screen and a result screen; shared fields are guarded by the
 * class lock.
 */
package com.sytenix.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends load milestones, per-screen frame timings, match durations and match
 * network stats to /account/telemetry. Each report carries the mobile flag.
 *
 * Nothing runs at all in a release build.
 *
 * Best-effort and silent: a thrown exception must never touch the game thread.
 */
final class Telemetry {

    private static final String TAG = "arcapp";

    /**
     * Set only by start on a non-release build and read by other threads without the lock; nothing
     * in this class sets it back to false, so perfLoop's loop ends only by breaking out.
     */
    private static volatile boolean on;
    private static Context app;
    private static String build = "";
    /**
     * Wall-clock milliseconds at start; milestone values and the end report's seconds are measured
     * from here.
     */
    private static long started;

    private static String pageId = "";
    private static int sessions;
    private static int matches;
    /**
     * Milestone name to milliseconds since start; mark writes each name at most once, so the first
     * occurrence wins.
     */
    private static final JSONObject milestones = new JSONObject();

    // Log substring → milestone it marks
    private static final String[][] MARKS = {
        { "enter:SplashUI", "title" },
        { "enter:RoleSelectionUI", "menu" },
        { "enter:Tutorial", "tutorial" },
        { "enter:LoadingToGameUI", "matchLoad" },
        { "enter:HudInGame", "matchStart" },
        { "enter:TallyUI", "matchEnd" },
        { "enter:TallyScreen", "matchEnd" },
        { "enter:ResultUI", "matchEnd" },
    };

    private static String screen = "";
    private static String role = "";
    private static String map = "";
    private static long matchFrom;
    /**
     * netFrom of -1 means no match is being measured; otherwise it is the UDP frame count at the
     * LoadingToGameUI screen, and the sums collect non-host ping samples until sendNet resets it.
     */
    private static long netFrom = -1, netMax, netSum, netN;
    private static boolean netHost;

    // ── game-engine performance, sampled from the native frame counters
    private static final LinkedHashMap<String, Acc> perScreen = new LinkedHashMap<>();
    /**
     * At most twelve frame-time spikes, kept sorted slowest first.
     */
    private static final ArrayList<JSONObject> spikes = new ArrayList<>();
    /**
     * Previous raw counter values; lastFrames of -1 means no sample yet, so the first sample only
     * seeds the baseline.
     */
    private static long lastFrames = -1, lastSum, lastB33, lastB100;

    /**
     * Per-screen totals built from counter deltas; worst is the largest sampled value, not a
     * delta.
     */
    private static final class Acc {
        long frames, sumMs, b33, b100, worst;
    }

    private Telemetry() {}

    /** Called once from GameActivity.onCreate. No-op on a release build. */
    static void start(final Activity a, String releaseTag, boolean release) {
        // Returning here leaves on false, so engine, onLine and send all do nothing for the rest
        // of the process.
        if (release) return;
        on = true;
        app = a.getApplicationContext();
        build = releaseTag != null ? releaseTag : "";
        started = System.currentTimeMillis();
        // Masking the sign bit keeps the random value non-negative, so the base-36 text has no
        // minus sign; it is then cut to at most 10 characters.
        pageId = Long.toString(new Random().nextLong() & 0x7fffffffffffffffL, 36);
        if (pageId.length() > 10) pageId = pageId.substring(0, 10);

        SharedPreferences prefs = app.getSharedPreferences("telemetry", Context.MODE_PRIVATE);
        // The counter persists across launches: the first launch stores 1, the next 2, and so on.
        sessions = prefs.getInt("sessions", 0) + 1;
        prefs.edit().putInt("sessions", sessions).apply();
        // Both milestones are recorded right after started is set, so their values are near zero.
        mark("app");
        mark("web");
        sendDevice(a);

        // Funnel report three minutes in
        new Thread(() -> {
            // An interrupt only cuts the wait short; the funnel report is still sent.
            try { Thread.sleep(180000); } catch (InterruptedException ignored) {}
            send(report("funnel"));
        }, "telemetry-funnel").start();

        // Flush what's left when the game activity stops
        a.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStopped(Activity act) {
                // Only GameActivity triggers the flush, once per stop; perf and net reports go out
                // on their own threads while the end report is built on the callback's thread.
                if (!(act instanceof GameActivity)) return;
                new Thread(Telemetry::sendPerf, "telemetry-perf-end").start();
                new Thread(Telemetry::sendNet, "telemetry-net-end").start();
                JSONObject j = report("end");
                try {
                    // seconds uses long division, e.g. 125400 ms since start gives 125.
                    j.put("screen", screen).put("map", map).put("role", role)
                            .put("seconds", (System.currentTimeMillis() - started) / 1000);
                } catch (Exception ignored) {}
                send(j);
            }
            @Override public void onActivityCreated(Activity act, Bundle b) {}
            @Override public void onActivityStarted(Activity act) {}
            @Override public void onActivityResumed(Activity act) {}
            @Override public void onActivityPaused(Activity act) {}
            @Override public void onActivitySaveInstanceState(Activity act, Bundle b) {}
            @Override public void onActivityDestroyed(Activity act) {}
        });
    }

    /** The engine is up: marks the milestone and starts frame sampling. */
    static void engine() {
        // Requires start to have run on a non-release build; otherwise this does nothing.
        if (!on) return;
        mark("engine");
        Thread t = new Thread(Telemetry::perfLoop, "telemetry-perf");
        // Lowest priority and daemon status keep the sampler from holding the process open.
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
    }

    private static void perfLoop() {
        long lastSave = System.currentTimeMillis();
        while (on) {
            // An interrupt, a throwing native call, or a null or short array (fewer than 12 ints)
            // ends sampling for good.
            try { Thread.sleep(5000); } catch (InterruptedException e) { break; }
            int[] s;
            try { s = Host.nativeStats(); } catch (Throwable t) { break; }
            if (s == null || s.length < 12) break;
            synchronized (Telemetry.class) {
                // Frame count and frame-time sum are read as unsigned 32-bit values; the bucket
                // counts and worst stay signed ints.
                long frames = s[0] & 0xffffffffL;
                long sum = s[8] & 0xffffffffL;
                long b33 = s[9], b100 = s[10], worst = s[11];
                // Deltas are credited only when a baseline exists and the frame counter has not
                // gone backwards; otherwise the sample just resets the baseline. Example: previous
                // 1000 frames, now 1300, adds 300 frames to the current screen.
                if (lastFrames >= 0 && frames >= lastFrames) {
                    // Samples taken before any screen entry are filed under "boot".
                    String scr = screen.isEmpty() ? "boot" : screen;
                    Acc a = perScreen.get(scr);
                    if (a == null) { a = new Acc(); perScreen.put(scr, a); }
                    a.frames += frames - lastFrames;
                    a.sumMs += sum - lastSum;
                    a.b33 += b33 - lastB33;
                    a.b100 += b100 - lastB100;
                    a.worst = Math.max(a.worst, worst);
                    // A worst value of 34 ms or more becomes a spike; the list is re-sorted
                    // descending and trimmed to the twelve slowest.
                    if (worst >= 34) {
                        try { spikes.add(new JSONObject().put("ms", worst).put("screen", scr).put("map", map).put("pipes", 0)); } catch (Exception ignored) {}
                        spikes.sort((x, y) -> Long.compare(y.optLong("ms"), x.optLong("ms")));
                        while (spikes.size() > 12) spikes.remove(spikes.size() - 1);
                    }
                }
                lastFrames = frames; lastSum = sum; lastB33 = b33; lastB100 = b100;
            }
            // Every three minutes the sampler flushes perf outside the lock; sendPerf takes the
            // lock itself.
            if (System.currentTimeMillis() - lastSave >= 180000) { sendPerf(); lastSave = System.currentTimeMillis(); }
        }
    }

    private static void sendPerf() {
        JSONObject body = new JSONObject();
        synchronized (Telemetry.class) {
            // Returning here skips the clear, so nothing is sent or reset when no screen has data.
            if (perScreen.isEmpty()) return;
            try {
                JSONArray arr = new JSONArray();
                for (Map.Entry<String, Acc> e : perScreen.entrySet()) {
                    Acc a = e.getValue();
                    if (a.frames <= 0) continue;
                    arr.put(new JSONObject()
                            .put("name", e.getKey()).put("frames", a.frames)
                            .put("avgMs", (double) a.sumMs / a.frames)
                            .put("b33", a.b33).put("b100", a.b100).put("worst", a.worst));
                }
                body.put("kind", "perf")
                        .put("perf", new JSONObject().put("screens", arr).put("worst", new JSONArray(spikes)))
                        .put("map", map).put("role", role).put("screen", screen).put("mobile", true);
            } catch (Exception ignored) {}
            // Clearing after building the body makes each perf report cover only the interval
            // since the previous one.
            perScreen.clear();
            spikes.clear();
        }
        // Posting happens outside the lock.
        send(body);
    }

    /** One line from the game's Python print stream. */
    static void onLine(String line) {
        if (!on) return;
        synchronized (Telemetry.class) {
            // milestones
            for (String[] mk : MARKS)
                if (line.contains(mk[0]) && !milestones.has(mk[1])) {
                    mark(mk[1]);
                    if (mk[1].equals("menu"))
                        load("menuSeconds", (System.currentTimeMillis() - started) / 1000.0);
                }

            // next screen
            int idx = line.indexOf("[py] enter:");
            if (idx >= 0) {
                // The screen name is the text after the 11-character "[py] enter:" prefix up to
                // the first space, capped at 60 characters.
                String sc = line.substring(idx + 11).trim();
                int sp = sc.indexOf(' ');
                if (sp > 0) sc = sc.substring(0, sp);
                screen = sc;
                if (screen.length() > 60) screen = screen.substring(0, 60);
                // HudInGameSlasher must be tested first because it also starts with HudInGame.
                if (screen.startsWith("HudInGameSlasher")) role = "killer";
                else if (screen.startsWith("HudInGame")) role = "survivor";

                // matchFrom is set only when clear, so repeated loading screens before the HUD do
                // not restart the timer.
                if (screen.equals("LoadingToGameUI")) {
                    matches++;
                    if (matchFrom == 0) matchFrom = System.currentTimeMillis();
                }
                if (matchFrom != 0 && screen.startsWith("HudInGame")) {
                    // Example: loading entered at 10000 ms and HUD at 41500 ms gives 31.5, sent
                    // rounded as 32.
                    load("matchSeconds", (System.currentTimeMillis() - matchFrom) / 1000.0);
                    matchFrom = 0;
                }
                if (screen.equals("LoadingToGameUI")) {
                    // The UDP frame baseline and ping stats reset at every loading screen, so a
                    // net report covers one match.
                    netFrom = NetTransport.udpFrames.get();
                    netHost = false; netMax = 0; netN = 0; netSum = 0;
                }
                if (screen.equals("TallyUI") || screen.equals("TallyScreen") || screen.equals("ResultUI"))
                    sendNet();
                // A screen line is never checked for ping or map.
                return;
            }

            // ping and map
            int ip = line.indexOf("hostmode ping ");
            // Pings count only during a match. The text after the prefix is "<host flag> <rtt>":
            // "0 45" adds a 45 ms sample, while a host flag of "1" adds none. A missing or
            // non-numeric rtt still updates the host flag but adds no sample.
            if (ip >= 0 && netFrom >= 0) {
                String[] p = line.substring(ip + 14).trim().split(" ");
                try {
                    netHost = p[0].equals("1");
                    long rtt = Long.parseLong(p[1]);
                    if (!netHost && rtt > 0) { netSum += rtt; netN++; netMax = Math.max(netMax, rtt); }
                } catch (Exception ignored) {}
                return;
            }
            int im = line.indexOf("hostmode psomap ");
            if (im >= 0) {
                // Map lines are taken at any time; the name follows the 16-character prefix and is
                // capped at 40 characters.
                map = line.substring(im + 16).trim();
                if (map.length() > 40) map = map.substring(0, 40);
            }
        }
    }

    /** Match network report: fewer than 50 UDP frames since the match started counts as path "none", otherwise "relay". */
    private static void sendNet() {
        JSONObject body = new JSONObject();
        synchronized (Telemetry.class) {
            // Without an active match baseline nothing is sent.
            if (netFrom < 0) return;
            long frames = NetTransport.udpFrames.get() - netFrom;
            try {
                body.put("kind", "net")
                    .put("path", frames < 50 ? "none" : "relay")
                    .put("role", role).put("host", netHost)
                    .put("ping", netN > 0 ? Math.round((double) netSum / netN) : -1)
                    .put("pingMax", netN > 0 ? netMax : -1)
                    .put("rtt", -1); // not measured in the app
            } catch (Exception ignored) {}
            netFrom = -1;
        }
        send(body);
    }

    // ── plumbing ──

    private static void mark(String name) {
        synchronized (Telemetry.class) {
            try {
                if (!milestones.has(name)) milestones.put(name, System.currentTimeMillis() - started);
            } catch (Exception ignored) {}
        }
    }

    private static JSONObject report(String kind) {
        JSONObject m = new JSONObject();
        synchronized (Telemetry.class) {
            try {
                // Milestones are copied through a string round trip, so later marks do not change
                // a report already built.
                m.put("kind", kind).put("page", pageId)
                 .put("milestones", new JSONObject(milestones.toString()))
                 .put("sessions", sessions).put("matches", matches);
            } catch (Exception ignored) {}
        }
        return m;
    }

    private static void load(String what, double value) {
        JSONObject j = new JSONObject();
        try {
            // value is rounded to a whole number before sending.
            j.put("kind", "load").put("what", what).put("value", Math.round(value)).put("mobile", true)
             .put("ramGB", ramGB());
        } catch (Exception ignored) {}
        send(j);
    }

    private static int ramGB() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Total RAM in bytes divided by 2^30 and rounded, e.g. 5.6 GiB reports 6.
        return (int) Math.round(mi.totalMem / (1024 * 1024 * 1024.0));
    }

    private static void sendDevice(Activity a) {
        String ver = "";
        JSONObject d = new JSONObject();
        // A failed lookup leaves an empty version; a null versionName is replaced below.
        try { ver = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; } catch (Exception ignored) {}
        try {
            DisplayMetrics dm = a.getResources().getDisplayMetrics();
            d.put("browser", "App").put("version", ver != null ? ver : "")
             .put("os", "Android").put("osVersion", Build.VERSION.RELEASE).put("mobile", true)
             .put("cores", Runtime.getRuntime().availableProcessors())
             .put("memoryGB", ramGB())
             // short side first
             .put("screen", Math.min(dm.widthPixels, dm.heightPixels) + "x" + Math.max(dm.widthPixels, dm.heightPixels))
             .put("dpr", Math.round(dm.density * 100.0f) / 100.0)
             .put("webgpu", false);
            // SOC fields exist only from API 31; older devices report Build.HARDWARE instead.
            String soc = Build.VERSION.SDK_INT >= 31 ? (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL) : Build.HARDWARE;
            d.put("glRenderer", (Build.MANUFACTURER + " " + Build.MODEL + " / " + soc).trim());
        } catch (Exception ignored) {}
        JSONObject body = new JSONObject();
        try { body.put("kind", "device").put("device", d).put("sessions", sessions); } catch (Exception ignored) {}
        send(body);
    }

    private static void send(final JSONObject body) {
        // Reports are dropped when start has not run; otherwise each one gets its own thread.
        if (!on) return;
        new Thread(() -> {
            try {
                // build is added on the worker thread; the ticket may be null, and any failure is
                // logged with the report kind instead of being thrown.
                body.put("build", build);
                SharedPreferences prefs = app.getSharedPreferences("dbd", Context.MODE_PRIVATE);
                Account.api("/account/telemetry", body, prefs.getString("ticket", null));
            } catch (Exception e) {
                Log.w(TAG, "telemetry: " + body.optString("kind") + " not sent: " + e.getMessage());
            }
        }, "telemetry").start();
    }
}

package com.sytenix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The phone around the tests: the server stand-in with a small game, and what a player sees. */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {
    static Process server;
    static File data;

    @Before
    public void standIn() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        if (server != null) return;
        data = Files.createTempDirectory("stand-in").toFile();
        File game = new File(data, "game");
        game.mkdirs();
        for (String lib : new String[] {"libarcrt.so", "libgame.so"})
            Files.copy(new File(System.getProperty("stub.engine"), lib).toPath(), new File(game, lib).toPath());
        write("game/game.txt", "[py] enter:SplashUI\n");
        write("accounts.txt", "ann secret acc-1\n");
        write("news.txt", "# Season 2\nNew map\nNew killer\n");
        server = StubServer.spawn(data);
    }

    static void write(String rel, String text) throws Exception {
        File f = new File(data, rel);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    /** A TCP echo server on this machine; returns its port. */
    static int echo() throws Exception {
        java.net.ServerSocket ss = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                for (;;) {
                    java.net.Socket s = ss.accept();
                    new Thread(() -> {
                        try (s) { s.getInputStream().transferTo(s.getOutputStream()); } catch (Exception ignored) { }
                    }).start();
                }
            } catch (Exception ignored) { }
        });
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /** What the stand-in printed. */
    static String standInLog() {
        try {
            return Files.readString(new File(data, "stand-in.log").toPath());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Every text the view tree shows, one a line. */
    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class)) sb.append(t.getText()).append("\n");
        return sb.toString();
    }

    static final String GUEST = "{\"guest\":\"\\\"g-7\\\"\",\"account\":null,\"env\":{\"ARC_LOBBY\":\"lobby-1\"}}";
    private static boolean pageSaidGo;

    /** Starts the app; the overlay page (once a process) says go as a guest. */
    static MainActivity launch() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        pageSaysGo();
        return a;
    }

    static void pageSaysGo() throws Exception {
        if (pageSaidGo) return;
        page("seed");
        page("go", GUEST);
        pageSaidGo = true;
    }

    static TextView start(Activity a) {
        return all(a.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> "START".contentEquals(t.getText())).findFirst().orElseThrow();
    }

    /** The views of a type in a view tree. */
    static <T> java.util.List<T> all(View v, Class<T> type) {
        java.util.List<T> out = new java.util.ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** A private field, read as the tests need. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** Calls the overlay page's bridge (ArcApp) as the page would. */
    static Object page(String method, String... args) throws Exception {
        Object bridge = shadowOf((WebView) field(Overlay.class, "web")).getJavascriptInterface("ArcApp");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }
}

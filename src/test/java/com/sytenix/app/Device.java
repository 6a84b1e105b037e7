package com.sytenix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import server.*;

@RunWith(RobolectricTestRunner.class)
public abstract class Device {
    static java.lang.Process server;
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

    static String standInLog() {
        try {
            return Files.readString(new File(data, "stand-in.log").toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class)) sb.append(t.getText()).append("\n");
        return sb.toString();
    }

    static final String GUEST = "{\"guest\":\"\\\"g-7\\\"\",\"account\":null,\"env\":{\"ARC_LOBBY\":\"lobby-1\"}}";
    private static boolean pageSaidGo;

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

    static <T> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static Object page(String method, String... args) throws Exception {
        Object bridge = shadowOf((WebView) field(Overlay.class, "web")).getJavascriptInterface("ArcApp");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }
}

package com.sytenix.app;

import static org.junit.Assert.*;

import android.app.*;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;

public class GameTest extends Device {
    private static final ByteArrayOutputStream lines = new ByteArrayOutputStream();

    @Before
    public void printStream() {
        if (!(System.out instanceof Tee)) System.setOut(new Tee(System.out));
        synchronized (lines) { lines.reset(); }
    }

    private static final class Tee extends PrintStream {
        Tee(PrintStream to) { super(to, true); }
        @Override public void println(String s) {
            synchronized (lines) { lines.writeBytes((s + "\n").getBytes()); }
            super.println(s);
        }
    }

    private static String printed() {
        synchronized (lines) { return lines.toString(); }
    }

    private static ActivityController<GameActivity> play(String script) throws Exception {
        write("game/game.txt", script);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(new Updater(app).update().startsWith("updated to"));
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        until("the script", () -> printed().contains("engine: script done"));
        return game;
    }

    @Test
    public void gameStartsTheEngineWithTelemetryAndItsLinesReachTheApp() throws Exception {
        ActivityController<GameActivity> game = play("[py] enter:SplashUI\nwait 200\n");
        int[] stats = Host.nativeStats();
        assertEquals(12, stats.length);
        assertTrue(stats[0] > 0 && stats[8] > 0);
        game.pause().stop();
        String version = new Updater(game.get()).installedVersion();
        until("the end report", () -> standInLog().lines().anyMatch(l -> l.contains("\"kind\":\"end\"")
                && l.contains("\"engine\"") && l.contains("\"title\"") && l.contains("\"build\":\"" + version + "\"")));
        assertTrue(standInLog().contains("\"kind\":\"device\""));
    }

    private static int echo() throws Exception {
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                for (;;) {
                    Socket s = ss.accept();
                    new Thread(() -> {
                        try (s) { s.getInputStream().transferTo(s.getOutputStream()); } catch (Exception ignored) { }
                    }).start();
                }
            } catch (Exception ignored) { }
        }).start();
        return ss.getLocalPort();
    }

    @Test
    public void socketsAreTunneledAndTheProbeIsAnsweredInProcess() throws Exception {
        int port = echo();
        play("connect 5 game.example " + port + "\nwait 1500\nsend 5 hello\nwait 500\nclose 5\n"
                + "connect 6 10.227.206.15 8080\nwait 200\nsend 6 GET / HTTP/1.1\n"
                + "connect 8 game.example 1\nwait 1500\n");
        String p = printed();
        assertTrue(p, p.contains("net 5 event 1\n") && p.contains("net 5 data: hello\n"));
        assertTrue(p, p.contains("net 6 event 1\n") && p.contains("net 6 data: HTTP/1.1 200 OK\n"));
        assertTrue("a failed dial is event 3", p.contains("net 8 event 3\n"));
    }

    @Test
    public void refusedUpgradeThrows() {
        try {
            WebSocket.open(Fetch.server + "/tunnel?h=game.example&p=1", 5000);
            fail();
        } catch (java.io.IOException e) {
            assertEquals("upgrade refused: HTTP/1.1 502 X", e.getMessage());
        }
    }

    @Test
    public void udpFramesQueueUntilTheTunnelIsUpAndRelayThroughTheRoom() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        NetTransport member = new NetTransport(Fetch.server, "", new NetTransport.Sink() {
            public void data(int fd, byte[] buf, int len) {}
            public void event(int fd, int kind) {}
            public void udpData(byte[] buf, int len) { heard.add(new String(buf, 0, len)); }
            public void udpHello(int a, int b, int c, int d) { heard.add("hello " + a + "." + b + "." + c + "." + d); }
        });
        member.udpOpen();
        until("the member's hello", () -> heard.contains("hello 127.0.0.1"));
        play("udp first\nwait 1000\n");
        assertTrue(printed().contains("udp hello 127.0.0.1\n"));
        until("the game's frame", () -> heard.contains("first"));
        member.udpSend("back".getBytes());
        until("the member's frame", () -> printed().contains("udp data: back\n"));
    }

    @Test
    public void fetchRelaysThroughTheServerAndFailsToNull() throws Exception {
        play("fetch https://news.example/\nfetch https://news.example/missing\n");
        assertTrue(printed().matches("(?s).*fetch https://news.example/: \\d+ bytes\n.*"));
        assertTrue(printed().contains("fetch https://news.example/missing: failed\n"));
    }
}

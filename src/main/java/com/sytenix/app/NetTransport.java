package com.sytenix.app;

import android.util.Log;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's network: each connect() socket and the UDP traffic are carried over WebSocket tunnels
 * to the server, opened to the host the game connected to. A few tunnels are kept pre-opened
 * ("spares") so a connect can take one instead of dialing.
 */
final class NetTransport {
    interface Sink {
        void data(int fd, byte[] buf, int len);
        void event(int fd, int kind); // 1 connected, 2 closed, 3 failed
        void udpData(byte[] buf, int len);
        void udpHello(int a, int b, int c, int d);
    }

    /** Count of UDP frames sent and received. */
    static final AtomicLong udpFrames = new AtomicLong();

    private static final Pattern IP = Pattern.compile("\"ip\"\\s*:\\s*\"(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\"");

    private final String server;
    private final String room;
    private final Sink sink;
    private final ConcurrentHashMap<Integer, WebSocket> socks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Object> pending = new ConcurrentHashMap<>();
    private final ExecutorService tx = Executors.newSingleThreadExecutor(r -> named(r, "arc-net-tx"));
    // Blocking work (dialing, handshakes) runs on a cached pool so concurrent connects proceed in
    // parallel.
    private final ExecutorService connects = Executors.newCachedThreadPool(r -> named(r, "arc-net-connect"));
    // UDP to the server: one tunnel, frames queued until it's open.
    private WebSocket udp;
    private boolean udpOpening;
    private final Object udpLock = new Object();
    private final java.util.List<byte[]> udpQueue = new java.util.ArrayList<>();
    // fds answered in-process (the reachability probe)
    private final Set<Integer> local = ConcurrentHashMap.newKeySet();

    // Address the game probes; connects to it on port 8080 are answered in-process.
    private static final String REACH_HOST = "10.227.206.15";
    private static final byte[] REACH_OK =
            "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok"
                    .getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    NetTransport(String server, String room, Sink sink) {
        this.server = server;
        this.room = room;
        this.sink = sink;
        // Warm the tunnel path: one throwaway connection, then a pre-opened spare for the game's
        // first host.
        connects.execute(() -> {
            long t = System.nanoTime();
            try {
                WebSocket warm = WebSocket.open(server + "/tunnel?h=" + REACH_HOST + "&p=8080", 15000);
                warm.close();
                keepSpare("kraken.easebar.com", 443);
                Log.i("arcnet", "warm-up " + (System.nanoTime() - t) / 1_000_000 + " ms");
            } catch (Exception e) {
                Log.w("arcnet", "warm-up failed: " + e);
            }
        });
        // periodically reopen stale spares
        named(() -> {
            for (;;) {
                try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
                refreshSpares();
            }
        }, "arc-net-spares").start();
    }

    private static Thread named(Runnable r, String name) {
        Thread t = new Thread(null, r, name, 256 * 1024);
        t.setDaemon(true);
        return t;
    }

    int openCount() { return socks.size(); }

    private String tunnelUrl(String host, int port) throws IOException {
        return server + "/tunnel?h=" + java.net.URLEncoder.encode(host, "UTF-8") + "&p=" + port;
    }

    // Pre-opened tunnels, ready for connect(). Keyed host:port.
    private final ConcurrentHashMap<String, Spare> spares = new ConcurrentHashMap<>();
    private final Set<String> spareFilling = ConcurrentHashMap.newKeySet();

    /** Opens a spare tunnel to host:port in the background, unless one is already being opened. */
    void keepSpare(String host, int port) {
        String key = host + ":" + port;
        if (!spareFilling.add(key)) return;
        connects.execute(() -> {
            try {
                WebSocket ws = WebSocket.open(tunnelUrl(host, port), 15000);
                Spare raced = spares.put(key, new Spare(ws));
                if (raced != null) raced.ws.close();
            } catch (IOException e) {
                Log.w("arcnet", "spare " + key + " failed: " + e);
            } finally {
                spareFilling.remove(key);
            }
        });
    }

    private static final long SPARE_MAX_AGE_NS = 40_000_000_000L;

    private WebSocket takeSpare(String host, int port) {
        Spare s = spares.remove(host + ":" + port);
        if (s == null) return null;
        if (System.nanoTime() - s.born > SPARE_MAX_AGE_NS) {
            s.ws.close();
            return null;
        }
        return s.ws;
    }

    /** Reopen any spare past {@link #SPARE_MAX_AGE_NS}. */
    void refreshSpares() {
        for (java.util.Map.Entry<String, Spare> e : spares.entrySet()) {
            if (System.nanoTime() - e.getValue().born <= SPARE_MAX_AGE_NS) continue;
            if (spares.remove(e.getKey(), e.getValue())) {
                e.getValue().ws.close();
                int col = e.getKey().lastIndexOf(':');
                keepSpare(e.getKey().substring(0, col), Integer.parseInt(e.getKey().substring(col + 1)));
            }
        }
    }

    private static final class Spare {
        final WebSocket ws;
        final long born = System.nanoTime();
        Spare(WebSocket ws) { this.ws = ws; }
    }

    void connect(int fd, String host, int port) {
        if (REACH_HOST.equals(host) && port == 8080) { local.add(fd); connects.execute(() -> sink.event(fd, 1)); return; }
        Object mine = new Object();
        pending.put(fd, mine);
        connects.execute(() -> {
            WebSocket ws;
            try {
                long t = System.nanoTime();
                ws = takeSpare(host, port);
                keepSpare(host, port);
                if (ws == null) ws = WebSocket.open(tunnelUrl(host, port), 15000);
                Log.i("arcnet", "tunnel " + host + ":" + port + " connected in " + (System.nanoTime() - t) / 1_000_000 + " ms");
            } catch (IOException e) {
                Log.w("arcnet", "tunnel " + host + ":" + port + " failed: " + e);
                if (pending.remove(fd, mine)) sink.event(fd, 3);
                return;
            }
            if (!pending.remove(fd, mine)) { ws.close(); return; }
            socks.put(fd, ws);
            Log.i("arcnet", "tunnel " + host + ":" + port + " open, fd " + fd);
            sink.event(fd, 1);
            final WebSocket open = ws;
            named(() -> open.readLoop(new WebSocket.Listener() {
                public void onBinary(byte[] d, int n) { sink.data(fd, d, n); }
                public void onText(String s) {}
                public void onClosed() { if (socks.remove(fd, open)) sink.event(fd, 2); }
            }), "arc-net-rx-" + fd).start();
        });
    }

    void send(int fd, byte[] data) {
        if (local.contains(fd)) {
            // a GET is the game's probe -- answer a bare 200 "ok"; anything else gets no reply
            if (data.length >= 4 && data[0] == 'G' && data[1] == 'E' && data[2] == 'T' && data[3] == ' ')
                tx.execute(() -> { if (local.contains(fd)) sink.data(fd, REACH_OK, REACH_OK.length); });
            return;
        }
        tx.execute(() -> {
            WebSocket ws = socks.get(fd);
            if (ws == null) return;
            try { ws.sendBinary(data, 0, data.length); } catch (IOException e) { ws.close(); }
        });
    }

    void close(int fd) {
        local.remove(fd);
        pending.remove(fd);
        WebSocket ws = socks.remove(fd);
        if (ws != null) tx.execute(ws::close);
    }

    /** A UDP frame to the server. Frames queue until the tunnel is up; they're dropped only
     *  while the queue is full. */
    void udpSend(byte[] data) {
        udpFrames.incrementAndGet();
        WebSocket s;
        synchronized (udpLock) {
            s = udp;
            if (s == null) {
                if (udpQueue.size() < 4096) udpQueue.add(data);
                return;
            }
        }
        sendUdp(s, data);
    }

    private void sendUdp(WebSocket s, byte[] data) {
        tx.execute(() -> {
            try { s.sendBinary(data, 0, data.length); } catch (IOException e) { }
        });
    }

    /** Opens the UDP tunnel once; frames queued meanwhile are flushed when it's up. */
    void udpOpen() {
        synchronized (udpLock) {
            if (udp != null || udpOpening) return;
            udpOpening = true;
        }
        connects.execute(() -> {
            WebSocket ws;
            try {
                ws = WebSocket.open(server + "/udp?room=" +
                        java.net.URLEncoder.encode(room, "UTF-8"), 15000);
            } catch (IOException e) {
                synchronized (udpLock) { udpOpening = false; }
                return;
            }
            java.util.List<byte[]> pend;
            synchronized (udpLock) {
                udp = ws;
                udpOpening = false;
                pend = new java.util.ArrayList<>(udpQueue);
                udpQueue.clear();
            }
            for (byte[] d : pend) sendUdp(ws, d);
            named(() -> ws.readLoop(new WebSocket.Listener() {
                public void onBinary(byte[] d, int n) { udpFrames.incrementAndGet(); sink.udpData(d, n); }
                public void onText(String s) {
                    // the server's hello carries the address to answer as in an "ip" field
                    Matcher m = IP.matcher(s);
                    if (m.find())
                        sink.udpHello(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
                }
                public void onClosed() { synchronized (udpLock) { if (udp == ws) udp = null; } }
            }), "arc-udp-rx").start();
        });
    }

}

package com.sytenix.app;

/**
 * The Java side of the game engine, whose two libraries the updater puts at
 * {@link Updater#target}: libarcrt.so implements the network sink below, libgame.so the start and
 * the frame counters. The engine calls back into the app from native code: each line of its print
 * stream goes to {@link Ads#onLine}, downloads to {@link Fetch#get}, and its sockets to
 * {@link NetTransport} (connect, send, close, udpOpen, udpSend).
 */
final class Host implements NetTransport.Sink {

    private Host() {}

    /** The engine's frame counters: [0] frames, [8] sum of frame ms, [9] frames over 33 ms,
     *  [10] over 100 ms, [11] worst ms of the last window. */
    static native int[] nativeStats();

    private static native void nativeStart(String gameDir, NetTransport net);

    @Override public native void data(int fd, byte[] buf, int len);
    @Override public native void event(int fd, int kind);
    @Override public native void udpData(byte[] buf, int len);
    @Override public native void udpHello(int a, int b, int c, int d);

    /** Loads the engine and starts it on the game folder with the app's network. */
    static void start(Updater updater) {
        System.load(updater.target("libarcrt.so").getPath());
        System.load(updater.target("libgame.so").getPath());
        // Overlay.lobby stays null when the page never said go: no room then.
        String room = Overlay.lobby;
        nativeStart(updater.root().getPath(),
                new NetTransport(Fetch.server, room != null ? room : "", new Host()));
        Telemetry.engine();
    }
}

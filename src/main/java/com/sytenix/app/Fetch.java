package com.sytenix.app;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** One download path: bytes the game needs arrive through the server's {@code /fetch} relay. */
final class Fetch {

    private static final String TAG = "arcapp";

    /** The public site. */
    static final String SITE = "https://game-site.example";

    /** Base URL of the API server; may be swapped at runtime. */
    static volatile String server = "https://api.game-site.example";

    private Fetch() {}

    /** Downloads a URL through the server's {@code /fetch} relay; null on failure or a non-200 status. */
    static byte[] get(String url) {
        Log.i(TAG, "fetch " + url);
        HttpURLConnection c = null;
        try {
            // The target URL is encoded into the query, e.g. "&" becomes "%26", so it cannot split
            // the relay's own parameters.
            c = (HttpURLConnection) new URL(server + "/fetch?url="
                    + URLEncoder.encode(url, "UTF-8")).openConnection();
            c.setConnectTimeout(15_000);
            c.setReadTimeout(60_000);
            // Any status other than 200, including other 2xx codes, returns null.
            if (c.getResponseCode() != 200) {
                Log.w(TAG, "fetch " + c.getResponseCode() + " " + url);
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream sink = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) sink.write(buf, 0, n);
                Log.i(TAG, "fetch ok " + sink.size() + " bytes " + url);
                return sink.toByteArray();
            }
        } catch (Throwable e) {
            Log.w(TAG, "fetch failed " + url, e);
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}

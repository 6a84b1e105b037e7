/*
 * Builds a full-screen launcher view in code. Background and smoke images sit under a column that
 * holds a logo beside a scrollable news panel, and a bottom row with status text, a custom
 * progress bar, a detail line and a start button. Construction starts looping music and spawns a
 * thread that fetches a web page, keeps its headings and list items, and posts them to the news
 * panel. Callers report work through progress, step, message and ready. Each of these posts its
 * view changes to the main-thread handler, so they may be called from worker threads. ready arms
 * the start button, and each callback handed to it runs at most once, after the music stops.
 */
package com.sytenix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Full-screen patcher: news panel, progress bar, start button and background music. */
final class Patcher {
    private final Activity activity;
    /**
     * Every view update from the background news thread and from progress, step, message and ready
     * goes through this main-looper handler, because views may only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    final FrameLayout root;

    private final TextView status;
    private final TextView detail;
    private final TextView start;
    private final TextView news;
    private final Bar bar;
    /**
     * Set only inside ready's posted task and cleared by the click listener, so both happen on the
     * main thread.
     */
    private Runnable onStart;
    /**
     * Zero means no progress sample has arrived yet; the first call to progress stores its time
     * and byte count here as the baseline for the speed estimate.
     */
    private long startTime;
    private long startBytes;
    private MediaPlayer music;
    /**
     * Filled by playMusic and read right after it in the constructor; null means no attribution
     * line is shown.
     */
    private String credit;

    Patcher(Activity a) {
        this.activity = a;
        // Multiplying dp values by density gives pixels; at density 2.0, 16 dp becomes a pad of 32
        // px.
        float d = a.getResources().getDisplayMetrics().density;

        root = new FrameLayout(a);
        root.setBackgroundColor(Color.BLACK);
        // FrameLayout draws children in the order they are added, so the background must be added
        // before the smoke layer and the content column.
        root.addView(image("patcher/bg.webp", ImageView.ScaleType.CENTER_CROP),
                new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ImageView smoke = image("patcher/smoke.webp", ImageView.ScaleType.CENTER_CROP);
        smoke.setAlpha(0.45f);
        root.addView(smoke, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * d);
        col.setPadding(pad * 2, pad, pad * 2, pad);
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Top area: logo on the left, news on the right.
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Height 0 with weight 1 lets this row take all vertical space left after the bottom bar
        // measures at its content height.
        col.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        row.addView(image("patcher/logo.webp", ImageView.ScaleType.FIT_CENTER),
                new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));

        FrameLayout panel = new FrameLayout(a);
        Bitmap panelBitmap = bitmap("patcher/panel.webp");
        if (panelBitmap != null) panel.setBackground(new BitmapDrawable(a.getResources(), panelBitmap));
        panel.setPadding(pad, pad, pad, pad);
        ScrollView sv = new ScrollView(a);
        news = new TextView(a);
        news.setTextColor(0xFFE8E2DC);
        news.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        news.setText("News\n\nLoading…");
        sv.addView(news);
        panel.addView(sv);
        // Weights 1 and 1.1 split the row, giving the logo about 48% and the news panel about 52%
        // of the width, before the margin.
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.1f);
        np.leftMargin = pad;
        row.addView(panel, np);

        // Bottom bar: progress info on the left, big button on the right.
        LinearLayout bottom = new LinearLayout(a);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bp.topMargin = pad;
        col.addView(bottom, bp);

        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);
        bottom.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        status = label(15, true);
        info.addView(status);
        status.setText("Checking for updates…");
        bar = new Bar(a);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(MATCH_PARENT, (int) (18 * d));
        barParams.topMargin = (int) (6 * d);
        info.addView(bar, barParams);
        detail = label(12, false);
        info.addView(detail);

        start = label(20, true);
        start.setText("START");
        start.setGravity(Gravity.CENTER);
        Bitmap btn = bitmap("patcher/btn_main.webp");
        if (btn != null) start.setBackground(new BitmapDrawable(a.getResources(), btn));
        start.setPadding(pad * 3, pad, pad * 3, pad);
        // Dimmed and disabled until ready arms it.
        start.setAlpha(0.35f);
        start.setEnabled(false);
        // The callback is copied and cleared before it runs, so a second tap that arrives before
        // the button is disabled finds null and returns.
        start.setOnClickListener(v -> {
            if (onStart == null) return;
            Runnable r = onStart;
            onStart = null;
            start.setEnabled(false);
            start.setAlpha(0.35f);
            stopMusic();   // before the game starts
            r.run();
        });
        LinearLayout.LayoutParams bp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        bp2.leftMargin = pad * 2;
        bottom.addView(start, bp2);

        // This must come before the credit check, because playMusic is what sets credit.
        playMusic();
        if (credit != null) {
            TextView c = label(10, false);
            c.setText("♪ " + credit);
            c.setAlpha(0.75f);
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            cp.bottomMargin = (int) (3 * d);
            root.addView(c, cp);
        }

        // The network read runs off the main thread; loadNews posts its result back through the
        // handler.
        new Thread(this::loadNews, "patcher-news").start();
    }

    private TextView label(float sizeSp, boolean bold) {
        TextView t = new TextView(activity);
        t.setTextColor(0xFFF2ECE6);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        // A dark shadow keeps the light text readable over the background images.
        t.setShadowLayer(4, 0, 1, Color.BLACK);
        return t;
    }

    /**
     * Returns null when the asset is missing or cannot be decoded; callers then skip setting the
     * image or background.
     */
    private Bitmap bitmap(String asset) {
        try (InputStream in = activity.getAssets().open(asset)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private ImageView image(String asset, ImageView.ScaleType scale) {
        ImageView v = new ImageView(activity);
        v.setScaleType(scale);
        Bitmap b = bitmap(asset);
        if (b != null) v.setImageBitmap(b);
        return v;
    }

    // ===== music: loops until stopped =====
    private void playMusic() {
        // A non-empty patcher_music.ogg in the app's external files directory replaces the bundled
        // theme. The credit comes from the matching text file, trimmed and cut to 120 characters,
        // so 150 characters keep the first 120.
        try {
            music = new MediaPlayer();
            File ext = activity.getExternalFilesDir(null);
            File ogg = ext != null ? new File(ext, "patcher_music.ogg") : null;
            // The length check makes an empty override file fall back to the bundled asset.
            if (ogg != null && ogg.isFile() && ogg.length() > 0) {
                music.setDataSource(ogg.getPath());
                // Optional sibling text file provides the attribution line.
                File txt = new File(ext, "patcher_music.txt");
                if (txt.isFile()) {
                    String c = new String(Files.readAllBytes(txt.toPath()), "UTF-8").trim();
                    if (!c.isEmpty()) credit = c.length() > 120 ? c.substring(0, 120) : c;
                }
            } else {
                AssetFileDescriptor fd = activity.getAssets().openFd("patcher/theme.ogg");
                // The descriptor covers the whole package file, so the offset and length select
                // just this asset's bytes.
                music.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                // Credit line shipped with the asset.
                try (InputStream in = activity.getAssets().open("patcher/theme.txt")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int n;
                    while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
                    String c = new String(out.toByteArray(), "UTF-8").trim();
                    if (!c.isEmpty()) credit = c.length() > 120 ? c.substring(0, 120) : c;
                } catch (Exception ignored) { }
            }
            music.setLooping(true);
            music.setVolume(0.6f, 0.6f);
            // prepare is synchronous and runs here on the constructor's thread.
            music.prepare();
            music.start();
        } catch (Exception e) {
            // On any failure the player is released and music set to null, which makes
            // stopMusic, pause and resume return without doing anything.
            if (music != null) music.release();
            music = null;
        }
    }

    /**
     * After this, music is null for good, so pause and resume do nothing. playMusic is only called
     * from the constructor, so nothing restarts the music.
     */
    void stopMusic() {
        if (music == null) return;
        try {
            music.stop();
            music.release();
        } catch (Exception ignored) { }
        music = null;
    }

    void pause() {
        if (music != null) try { music.pause(); } catch (Exception ignored) { }
    }

    void resume() {
        // Calls start on the existing player, which continues from where pause left it.
        if (music != null) try { music.start(); } catch (Exception ignored) { }
    }

    /**
     * Runs on the patcher-news thread. Any exception leaves html null, and the posted task then
     * shows the failure text.
     */
    private void loadNews() {
        String html = null;
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL("https://news.example/").openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[16384];
                int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
                String page = out.toString("UTF-8");
                // Only text after this marker is scanned. If the marker is absent or at index 0,
                // html stays null.
                int i = page.indexOf("id=\"lp-log-h\"");
                if (i > 0) {
                    // <h3> headings and <li> entries, nothing else.
                    StringBuilder sb = new StringBuilder();
                    // Reluctant groups with DOTALL let one entry span lines without swallowing the
                    // next. Group 1 is set for a heading and group 2 for a list item.
                    Matcher m = Pattern.compile("<h3>(.*?)</h3>|<li>(.*?)</li>", Pattern.DOTALL)
                            .matcher(page.substring(i));
                    int shown = 0;
                    // Only list items count toward the cap of 40; headings do not.
                    while (m.find() && shown < 40) {
                        if (m.group(1) != null) {
                            // Adds a blank line before every heading except the first.
                            if (sb.length() > 0) sb.append("<br>");
                            sb.append("<b>").append(m.group(1)).append("</b><br>");
                        } else {
                            sb.append("• ").append(m.group(2)).append("<br>");
                            shown++;
                        }
                    }
                    html = sb.toString();
                }
            } finally {
                c.disconnect();
            }
        } catch (Exception ignored) { }
        final String text = html;
        ui.post(() -> {
            // An empty result, where the marker was found but nothing matched, is treated the same
            // as a failed load.
            if (text == null || text.isEmpty()) {
                news.setText("News\n\nThe news could not be loaded. Check your connection.");
            } else {
                news.setText(Html.fromHtml("<big><b>News</b></big><br><br>" + text,
                        Html.FROM_HTML_MODE_COMPACT));
            }
        });
    }

    /** done/total in bytes */
    void progress(String what, long done, long total) {
        long now = System.nanoTime();
        if (startTime == 0) {
            startTime = now;
            startBytes = done;
        }
        double elapsed = (now - startTime) / 1e9;
        // Speed stays 0 for the first half second so early samples give no wild estimate. Example:
        // 600 MB over 4 s since the baseline is 150 MB/s, so 3 GB remaining gives 20 s left.
        double speed = elapsed > 0.5 ? (done - startBytes) / elapsed : 0;
        long etaS = speed > 0 ? (long) ((total - done) / speed) : 0;
        String eta = speed > 0 ? time(etaS) : "–";
        // Example: 1.5 GB done of 6 GB gives 25. A total of 0 shows 0 rather than dividing by
        // zero.
        int pct = total > 0 ? (int) (done * 100 / total) : 0;
        // Keeps the text after the last slash; with no slash, lastIndexOf returns -1 and the whole
        // string is kept.
        String file = what.substring(what.lastIndexOf('/') + 1);
        // %% prints a literal percent sign, and Locale.ROOT keeps the decimal point a dot whatever
        // the device language.
        String line = String.format(Locale.ROOT, "%d %%   %.1f of %.1f GB   %.1f MB/s   %s left",
                pct, done / 1e9, total / 1e9, speed / 1e6, eta);
        ui.post(() -> {
            status.setText("Downloading the game…");
            bar.set(total > 0 ? done / (float) total : 0);
            detail.setText(line + "\n" + file);
        });
    }

    private static String time(long s) {
        // Examples: 3725 s gives "1 h 02 min", 125 s gives "2 min 05 s", and 42 s gives "42 s".
        if (s >= 3600) return String.format(Locale.ROOT, "%d h %02d min", s / 3600, (s % 3600) / 60);
        if (s >= 60) return String.format(Locale.ROOT, "%d min %02d s", s / 60, s % 60);
        return s + " s";
    }

    void message(String text) {
        ui.post(() -> status.setText(text));
    }

    void step(String text, float progress) {
        ui.post(() -> {
            status.setText(text);
            // A negative progress value changes only the text and leaves the bar where it was.
            if (progress >= 0) bar.set(progress);
            detail.setText("");
        });
    }

    /**
     * The callback is stored and the button enabled inside the posted task, on the same thread as
     * the click listener that reads and clears it.
     */
    void ready(String text, Runnable onStart) {
        ui.post(() -> {
            status.setText(text);
            bar.set(1f);
            detail.setText("");
            this.onStart = onStart;
            start.setEnabled(true);
            start.setAlpha(1f);
        });
    }

    private static final class Bar extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private float value;

        Bar(Activity a) {
            super(a);
            track.setColor(0xAA1A1210);
        }

        void set(float v) {
            // Clamps to the range 0 to 1, so 1.3 draws as full and -0.2 as empty.
            value = Math.max(0, Math.min(1, v));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas c) {
            // A corner radius of half the height gives both ends of the track fully round caps.
            float h = getHeight(), w = getWidth(), rad = h / 2;
            r.set(0, 0, w, h);
            c.drawRoundRect(r, rad, rad, track);
            if (value > 0) {
                // The gradient spans the full width, so each point of the fill keeps its color as
                // the value grows, instead of the whole gradient stretching.
                fill.setShader(new LinearGradient(0, 0, w, 0,
                        0xFF8B0A10, 0xFFE0A030, Shader.TileMode.CLAMP));
                // The fill is at least as wide as it is tall, so small values still draw a full
                // round cap. Example: with h 36 and w 600, a value of 0.02 gives 12, and 36 is
                // drawn.
                r.set(0, 0, Math.max(h, w * value), h);
                c.drawRoundRect(r, rad, rad, fill);
            }
        }
    }
}

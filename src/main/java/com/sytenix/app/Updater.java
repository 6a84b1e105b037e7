package com.sytenix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote updater. Fetches the manifest at {@link #MANIFEST} and downloads
 * new/changed files (checked by sha256) into the updater folder.
 *
 * The manifest URL can be overridden by dropping a text file named
 * "manifest_url" into the updater folder, containing the URL of an
 * alternate manifest.json.
 */
final class Updater {

  static final String TAG = "arcapp";
  static final String MANIFEST = "https://updates.example/app/manifest.json";
  static final int MAX_FAILED_STARTS = 3;
  /** Parallel download workers for large assets split into parts. */
  static final int PARALLEL = 8;

  interface Progress {
    void on(String file, long done, long total);
  }

  private final Context ctx;
  private final SharedPreferences prefs;
  Progress progress;
  private long grandTotal, grandBase;   // whole-update byte budget for smooth overall progress
  // The manifest's apk block, if it offers a newer versionCode than the installed app.
  volatile JSONObject newerApk;

  Updater(Context ctx) {
    this.ctx = ctx;
    this.prefs = ctx.getSharedPreferences("updater", Context.MODE_PRIVATE);
  }

  /** Manifest version of the last completed update. */
  String installedVersion() {
    return prefs.getString("version", "");
  }

  /** Sync the local updater folder against the manifest. Network/IO work. */
  String update() {
    synchronized (Updater.class) {
      return updateOnce();
    }
  }

  private String updateOnce() {
    try {
      File root = root();
      File alt = new File(root, "manifest_url");
      String url = alt.isFile() ? new String(Files.readAllBytes(alt.toPath()), "UTF-8").trim()
          : MANIFEST;
      JSONObject mf = new JSONObject(new String(get(url, 1 << 24), "UTF-8"));
      if (mf.optJSONObject("apk") != null) {
        PackageInfo cur = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        if (mf.getJSONObject("apk").optLong("versionCode", 0) > cur.getLongVersionCode())
          newerApk = mf.getJSONObject("apk");
      }
      String version = mf.getString("version");
      JSONArray files = mf.getJSONArray("files");

      // Fast path: version unchanged AND every file present at its manifest
      // size. Avoids hashing every file at every start.
      if (version.equals(installedVersion())) {
        boolean complete = true;
        for (int i = 0; i < files.length() && complete; i++) {
          JSONObject f = files.getJSONObject(i);
          File dst = target(f.getString("path"));
          complete = dst.isFile() && dst.length() == f.getLong("size");
        }
        if (complete) return "up to date: " + version;
      }

      // Whole-update byte budget, counting only files that will actually pass
      // through the download loop below.
      grandBase = 0;
      grandTotal = 0;
      for (int i = 0; i < files.length(); i++) {
        JSONObject f = files.getJSONObject(i);
        File dst = target(f.getString("path"));
        // Anything missing, differently sized, or not yet hash-verified costs
        // its declared size in the budget.
        if (!(dst.isFile() && dst.length() == f.getLong("size")
            && f.getString("sha256").equals(prefs.getString("ok:" + f.getString("path"), "")))) {
          grandTotal += f.getLong("size");
        }
      }
      for (int i = 0; i < files.length(); i++) {
        long base = grandBase;
        if (fetch(files.getJSONObject(i))) grandBase = base + files.getJSONObject(i).getLong("size");
      }
      // Drop files the manifest no longer lists.
      int dropped = removeDropped(files);
      // Commit the manifest version only AFTER every file landed, so an
      // interrupted update is retried on the next run.
      prefs.edit().putString("version", version).apply();
      return "updated to " + version + (dropped > 0 ? ", removed " + dropped + " old files" : "");
    } catch (Exception e) {
      Log.w(TAG, "update skipped", e);
      return "update skipped: " + e.getMessage();
    }
  }

  /** The updater folder: the app's external files dir, or its internal files
   * dir when no external one is available. */
  File root() {
    File ext = ctx.getExternalFilesDir(null);
    if (ext != null) return ext;
    return ctx.getFilesDir();
  }

  /** Download the manifest's apk block to the app cache; throws on a
   *  size/sha mismatch. */
  File downloadApk(JSONObject blk) throws Exception {
    File dir = new File(ctx.getCacheDir(), "apk");
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IllegalStateException("mkdir " + dir);
    File dst = new File(dir, "update.apk");
    dst.delete();
    long total = blk.getLong("size");
    grandBase = 0;
    grandTotal = total;
    download(blk.getString("url"), dst, "app update", 0, total);
    if (dst.length() != total || !sha256(dst).equals(blk.getString("sha256")))
      {
        dst.delete();
        throw new SecurityException("checksum mismatch for the app update");
      }
    return dst;
  }

  /** Where each updater file lives (single source of truth for writer + reader).
   * The two engine libraries go under internal storage (ctx.getFilesDir()/so),
   * everything else under {@link #root()}. */
  File target(String rel) {
    return (rel.equals("libgame.so") || rel.equals("libarcrt.so")) ? new File(new File(ctx.getFilesDir(), "so"), rel) : new File(root(), rel);
  }

  /** Deletes tracked updater files the manifest no longer lists, together with
   * their .part and .done remnants, and once removes the old copies of the
   * engine libraries from the updater root. Returns how many files were
   * removed; failed deletions are ignored. */
  private int removeDropped(JSONArray files) throws Exception {
    HashSet<String> want = new HashSet<>();
    for (int i = 0; i < files.length(); i++) want.add(files.getJSONObject(i).getString("path"));
    int tally = 0;
    SharedPreferences.Editor edit = prefs.edit();
    for (String key : new ArrayList<>(prefs.getAll().keySet())) {
      if (!key.startsWith("ok:")) continue;
      String path = key.substring(3);
      if (want.contains(path) || path.contains("..") || path.startsWith("/")) continue;
      File dst = target(path);
      if (dst.isFile() && dst.delete()) tally++;
      new File(dst.getPath() + ".part").delete();
      new File(dst.getPath() + ".done").delete();
      edit.remove(key);
      Log.i(TAG, "updater: removed " + path + " (no longer in the manifest)");
    }
    edit.apply();
    // One-shot cleanup: the engine libraries now live under filesDir/so; once
    // the new copies are in place, delete the ones left in the updater root.
    if (!prefs.getBoolean("so_moved", false)) {
      for (String name : new String[] {"libgame.so", "libarcrt.so"}) {
        if (want.contains(name) && target(name).isFile()) {
          File old = new File(root(), name);
          if (old.isFile() && old.delete()) tally++;
          new File(old.getPath() + ".part").delete();
          new File(old.getPath() + ".done").delete();
        }
      }
      prefs.edit().putBoolean("so_moved", true).apply();
    }
    return tally;
  }

  /** Downloads one asset unless it is already present and verified; returns
   * true if it was downloaded. Assets with "parts" are fetched part by part
   * (in parallel when "partSize" is given). The result is checked against the
   * manifest size and sha256 before it replaces the target. */
  private boolean fetch(JSONObject f) throws Exception {
    String rel = f.getString("path");
    if (rel.contains("..") || rel.startsWith("/")) throw new SecurityException("bad path " + rel);
    File dst = target(rel);
    String sha = f.getString("sha256");
    long size = f.getLong("size");
    String marker = "ok:" + rel;
    if (dst.isFile() && dst.length() == size && sha.equals(prefs.getString(marker, ""))) return false;
    if (dst.isFile() && dst.length() == size && sha256(dst).equals(sha)) {
      prefs.edit().putString(marker, sha).apply();
      return false;
    }
    File parent = dst.getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IllegalStateException("mkdir " + parent);
    File part = new File(dst.getPath() + ".part");
    JSONArray parts = f.optJSONArray("parts");
    if (parts == null) {
      part.delete();
      download(f.getString("url"), part, rel, 0, size);
    } else if (f.optLong("partSize", 0) > 0) {
      // Big asset: parallel parts, journaled — see fetchParallel.
      fetchParallel(parts, f.optLong("partSize", 0), part, rel, size);
    } else {
      // Sequential parts, appended into a fresh .part.
      part.delete();
      long off = 0;
      for (int i = 0; i < parts.length(); i++) off = download(parts.getString(i), part, rel, off, size);
    }
    if (part.length() != size || !sha256(part).equals(sha)) {
      part.delete();   // full re-download next time
      throw new SecurityException("checksum mismatch for " + rel);
    }
    if (dst.exists() && !dst.delete()) throw new IllegalStateException("replace " + dst);
    if (!part.renameTo(dst)) throw new IllegalStateException("rename " + part);
    // Code assets in internal storage are sealed read-only.
    if (rel.endsWith(".so") && dst.getPath().startsWith(ctx.getFilesDir().getPath()))
      dst.setReadOnly();
    prefs.edit().putString(marker, sha).apply();
    return true;
  }

  /** Parallel part loader for large assets, resumable per completed part:
   * indices of finished parts are journaled in <file>.done (an append file).
   *  - with a journal: the journaled parts are kept
   *  - without one: parts lying wholly below the .part length are kept
   *  - otherwise the download starts fresh. */
  private void fetchParallel(JSONArray parts, long partSize, File part, String rel, long total)
      throws Exception {
    String partPath = part.getPath();
    File done = new File(partPath.substring(0, partPath.length() - ".part".length()) + ".done");
    int n = parts.length();
    boolean[] ok = new boolean[n];
    long have = 0;
    if (part.isFile() && done.isFile()) {
      // One completed part index per line.
      for (String line : new String(Files.readAllBytes(done.toPath()), "UTF-8").split("\n")) {
        try {
          int want = Integer.parseInt(line.trim());
          if (want >= 0 && want < n && !ok[want]) {
            ok[want] = true;
            have += partLen(want, partSize, total);
          }
        } catch (NumberFormatException ignored) {
          // torn last line from a killed writer — skipped, that part refetches
        }
      }
    } else if (part.isFile() && part.length() < total) {
      // Sequentially written .part: trust the whole parts below its length.
      int full = (int) (part.length() / partSize);
      for (int i = 0; i < full && i < n; i++) {
        ok[i] = true;
        have += partLen(i, partSize, total);
      }
    } else {
      part.delete();   // nothing to resume — start fresh
    }
    done.delete();
    // Rewrite the journal with the parts already kept.
    try (FileWriter jw = new FileWriter(done, true)) {
      for (int i = 0; i < n; i++) if (ok[i]) jw.write(i + "\n");
    }
    AtomicLong got = new AtomicLong(have);
    try (RandomAccessFile raf = new RandomAccessFile(part, "rw")) {
      if (raf.length() != total) raf.setLength(total);
      FileChannel ch = raf.getChannel();
      ExecutorService pool = Executors.newFixedThreadPool(PARALLEL);
      List<Future<?>> tasks = new ArrayList<>();
      for (int i = 0; i < parts.length(); i++) {
        if (ok[i]) continue;
        final int idx = i;
        final String partUrl = parts.getString(i);
        tasks.add(pool.submit(() -> {
          Exception last = null;
          for (int attempt = 0; attempt < 3; attempt++) {
            long pos = (long) idx * partSize;
            long written = 0;
            try {
              written = downloadAt(partUrl, ch, pos, rel, got, total);
              if (written != partLen(idx, partSize, total)) throw new IllegalStateException("short part " + idx);
              synchronized (done) {   // journal each complete part immediately
                try (FileWriter jw = new FileWriter(done, true)) {
                  jw.write(idx + "\n");
                }
              }
              return null;
            } catch (Exception e) {
              last = e;
            }
            got.addAndGet(-written);   // roll back the bytes of a rejected attempt
          }
          throw last;
        }));
      }
      pool.shutdown();
      try {
        for (Future<?> t : tasks) t.get();
      } catch (java.util.concurrent.ExecutionException e) {
        pool.shutdownNow();
        Throwable c = e.getCause();
        throw c instanceof Exception ? (Exception) c : new Exception(c);
      }
      ch.force(false);
    }
    // All parts completed — the journal is no longer needed.
    done.delete();
  }

  private static long partLen(int idx, long partSize, long total) {
    return Math.min(partSize, total - idx * partSize);
  }

  /** Downloads one part into the shared file channel at the given offset
   * (positional writes). Adds the bytes read to the shared counter and returns
   * the bytes written. */
  private long downloadAt(
      String url, FileChannel ch, long at, String label, AtomicLong got, long total) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(15000);
    con.setReadTimeout(30000);
    long pos = at;
    try (InputStream in = con.getInputStream()) {
      byte[] buf = new byte[65536];
      ByteBuffer bb = ByteBuffer.wrap(buf);
      for (int n; (n = in.read(buf)) > 0; ) {
        bb.clear().limit(n);
        while (bb.hasRemaining()) pos += ch.write(bb, pos);
        long g = got.addAndGet(n);
        Progress p = progress;
        if (p != null) p.on(label, grandBase + g, grandTotal > 0 ? grandTotal : total);
      }
      return pos - at;
    } finally { con.disconnect(); }
  }

  /** Appends the body of url to file. Returns {@code got} plus the bytes read;
   * progress uses {@code total} as denominator unless a whole-update budget
   * is set. */
  private long download(String url, File file, String label, long got, long total) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(15000);
    con.setReadTimeout(30000);
    try (InputStream in = con.getInputStream();
         java.io.FileOutputStream out = new java.io.FileOutputStream(file, true)) {
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) > 0;) {
        out.write(buf, 0, n);
        got += n;
        Progress p = progress;
        if (p != null) p.on(label, grandBase + got, grandTotal > 0 ? grandTotal : total);
      }
    } finally {
      con.disconnect();
    }
    return got;
  }

  /** Start-ordering handshake: call BEFORE launching the engine. The attempt is
   * persisted (commit, durable) before anything that can crash runs. Returns
   * false once {@link #MAX_FAILED_STARTS} consecutive starts have failed. */
  boolean beginStart() {
    int n = prefs.getInt("failed_starts", 0);
    if (n >= MAX_FAILED_STARTS) return false;
    prefs.edit().putInt("failed_starts", n + 1).commit();
    return true;
  }

  /** Resets the failed-start streak. */
  void startSucceeded() {
    prefs.edit().putInt("failed_starts", 0).apply();
  }

  private static byte[] get(String url, int limit) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(10000);
    con.setReadTimeout(10000);
    try (InputStream in = con.getInputStream();
         java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
      byte[] buf = new byte[16384];
      for (int n; (n = in.read(buf)) > 0;) {
        out.write(buf, 0, n);
        if (out.size() > limit) throw new IllegalStateException("manifest too large");
      }
      return out.toByteArray();
    } finally {
      con.disconnect();
    }
  }

  static String sha256(File f) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) > 0;) md.update(buf, 0, n);
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : md.digest()) sb.append(String.format("%02x", b));
    return sb.toString();
  }
}

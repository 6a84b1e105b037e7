package com.sytenix.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/** The launcher: the patcher screen, the game and app updates, the identity, then START. */
public final class MainActivity extends Activity {

    private Patcher patcher;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        patcher = new Patcher(this);
        setContentView(patcher.root);
        Overlay.begin(this);
        Ads.init(this, getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW));
        Updater updater = new Updater(this);
        updater.progress = patcher::progress;
        new Thread(() -> boot(updater), "boot").start();
    }

    /** Updates, settles the identity, then lets START play. Blocks: runs off the UI thread. */
    private void boot(Updater updater) {
        String result = updater.update();
        patcher.message(result);
        JSONObject apk = updater.newerApk;
        if (apk != null) {
            try {
                patcher.step("Downloading the app update…", 0);
                install(updater.downloadApk(apk));
                result += " · app update handed to the installer";
            } catch (Exception e) {
                Log.w(Updater.TAG, "app update failed", e);
                result += " · app update failed: " + e.getMessage();
            }
            patcher.message(result);
        }
        Overlay.ensure(this);
        patcher.ready(result, () -> play(updater));
    }

    private void play(Updater updater) {
        if (!updater.beginStart()) {
            patcher.message("The game failed to start " + Updater.MAX_FAILED_STARTS + " times in a row.");
            return;
        }
        Ads.onTitle = updater::startSucceeded;
        startActivity(new Intent(this, GameActivity.class));
    }

    /** Hands the downloaded apk to the system installer; it answers at onNewIntent. */
    private void install(File apk) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                session.fsync(out);
            }
            session.commit(PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The installer asks the player to confirm.
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm != null) startActivity(confirm);
    }

    @Override
    protected void onPause() {
        super.onPause();
        patcher.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        patcher.resume();
    }
}

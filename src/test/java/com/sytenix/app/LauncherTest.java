package com.sytenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.*;

import java.io.*;
import java.nio.file.*;
import java.nio.file.attribute.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

public class LauncherTest extends Device {

    @Test
    public void patcherShowsItsPartsAndStartIsOffUntilReady() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = c.get();
        assertFalse(start(a).isEnabled());
        assertTrue(screen(a).contains("Checking for updates…"));
        assertTrue(screen(a).contains("News"));
        c.start().resume().visible();
        pageSaysGo();
        until("START", () -> start(a).isEnabled());
    }

    @Test
    public void newsShowsHeadingsAndEntriesAfterTheMarker() throws Exception {
        MainActivity a = launch();
        until("news", () -> screen(a).contains("• New killer"));
        assertTrue(screen(a).contains("Season 2\n• New map\n• New killer"));
        assertFalse("the site's menu stands before the marker", screen(a).contains("Home"));
    }

    @Test
    public void gameUpdateLandsTheFilesAndSealsTheEngine() throws Exception {
        MainActivity a = launch();
        until("update", () -> screen(a).contains("updated to"));
        Updater u = new Updater(a);
        assertEquals("[py] enter:SplashUI\n", Files.readString(u.target("game.txt").toPath()));
        File lib = u.target("libgame.so");
        assertEquals(new File(a.getFilesDir(), "so/libgame.so"), lib);
        assertFalse(Files.getPosixFilePermissions(lib.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        assertEquals("up to date: " + u.installedVersion(), u.update());
    }

    @Test
    public void newerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        write("app-2.apk", "an app update");
        try {
            MainActivity a = launch();
            until("install", () -> screen(a).contains("app update handed to the installer"));
            assertEquals(1, a.getPackageManager().getPackageInstaller().getMySessions().size());
        } finally {
            new File(data, "app-2.apk").delete();
        }
    }

    @Test
    public void musicLoopsPausesResumesAndStopsAtStart() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer theme = (MediaPlayer) field(field(launch(), "patcher"), "music");
        assertTrue("the bundled theme", theme.isLooping() && theme.isPlaying());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        File ext = c.get().getExternalFilesDir(null);
        Files.write(new File(ext, "patcher_music.ogg").toPath(), new byte[] {1});
        Files.writeString(new File(ext, "patcher_music.txt").toPath(), "  Theme by Ann \n");
        c.setup();
        MainActivity a = c.get();
        pageSaysGo();
        MediaPlayer music = (MediaPlayer) field(field(a, "patcher"), "music");
        assertTrue(music.isLooping() && music.isPlaying());
        assertTrue(screen(a).contains("♪ Theme by Ann"));
        c.pause();
        assertFalse(music.isPlaying());
        c.resume();
        assertTrue(music.isPlaying());
        until("START", () -> start(a).isEnabled());
        start(a).performClick();
        assertNull(field(field(a, "patcher"), "music"));
    }

    @Test
    public void startLaunchesTheGameAndCountsTheAttempt() throws Exception {
        MainActivity a = launch();
        until("START", () -> start(a).isEnabled());
        start(a).performClick();
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, a.getSharedPreferences("updater", 0).getInt("failed_starts", 0));
        Ads.onLine("[py] enter:SplashUI");
        assertEquals(0, a.getSharedPreferences("updater", 0).getInt("failed_starts", 0));
    }

    @Test
    public void startGuardRefusesAfterTooManyFailedStarts() throws Exception {
        MainActivity a = launch();
        a.getSharedPreferences("updater", 0).edit().putInt("failed_starts", Updater.MAX_FAILED_STARTS).commit();
        until("START", () -> start(a).isEnabled());
        start(a).performClick();
        until("refusal", () -> screen(a).contains("The game failed to start 3 times in a row."));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}

package com.sytenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import java.io.*;
import java.lang.reflect.*;
import java.time.*;
import java.util.*;

import org.junit.*;
import org.robolectric.*;

public class AdsTest extends Device {

    private static List<String> slots(Activity game) {
        List<String> out = new ArrayList<>();
        for (WebView w : all(game.getWindow().getDecorView(), WebView.class))
            if (String.valueOf(w.getUrl()).contains("frame.html")) out.add(w.getUrl());
        for (ImageView i : all(game.getWindow().getDecorView(), ImageView.class))
            if (i.getContentDescription() != null) out.add(String.valueOf(i.getContentDescription()));
        return out;
    }

    private static Activity game() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
        launch();
        write("game/game.txt", "wait 1\n");
        new Updater(RuntimeEnvironment.getApplication()).update();
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static void line(String text) {
        Ads.onLine(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity game) {
        View box = (View) all(game.getWindow().getDecorView(), WebView.class).get(0).getParent();
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void startAdsShowUntilTheSplashIsLeftThenMatchLoadsGetTheirOwn() throws Exception {
        Activity game = game();
        Thread.sleep(1000);
        line("[py] enter:LoadingToGameUI");
        assertTrue("no match ad during the start ads", slots(game).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of("https://ads.game-site.example/frame.html?slot=mob320"), slots(game));

        tap(game);
        Intent pop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pop.getAction());
        Ads.init(game, true);
        tap(game);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        new File(data, "eu").createNewFile();
        Ads.init(game, true);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        new File(data, "eu").delete();
        assertEquals(List.of("Advertisement"), slots(game));
        all(game.getWindow().getDecorView(), ImageView.class).stream()
                .filter(i -> i.getContentDescription() != null).findFirst().orElseThrow().performClick();
        assertEquals("https://asiafilm.org/4/YOUR_ZONE_ID",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        line("[py] leave:SplashUI");
        assertTrue(slots(game).isEmpty());
        line("[py] enter:SplashUI");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue("the start ads never return", slots(game).isEmpty());
        line("[py] enter:LoadingToGameUI");
        assertEquals(1, slots(game).size());
        line("[py] enter:HudInGameSlasherUI");
        assertTrue(slots(game).isEmpty());
    }

    private static List<String> layout(float w, float h, boolean full) throws Exception {
        Method m = Ads.class.getDeclaredMethod("slotsFor", float.class, float.class, boolean.class);
        m.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (Object slot : (List<?>) m.invoke(null, w, h, full))
            out.add(field(slot, "name") + "@" + field(slot, "left") + "," + field(slot, "top"));
        return out;
    }

    @Test
    public void slotsFitTheScreenAroundTheGameArea() throws Exception {
        assertEquals(List.of("half160@10,50", "half160@930,50"), layout(1100, 400, true));
        assertEquals(List.of("sky160@10,50", "sky160@1480,50"), layout(1650, 700, true));
        assertEquals(List.of("rect300@50,232", "native@50,769", "mob320@40,1146"), layout(400, 1200, true));
        assertEquals(List.of("mob320@240,2"), layout(800, 360, false));
        assertEquals(List.of("top468@416,2"), layout(1300, 720, false));
        assertEquals("a full screen has no top banner", List.of(), layout(1300, 720, true));
    }
}

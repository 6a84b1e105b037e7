package com.sytenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.webkit.*;

import java.lang.reflect.*;

import org.json.*;
import org.junit.*;
import org.robolectric.*;

public class OverlayTest extends Device {

    private static boolean mine(float x, float y) throws Exception {
        Method m = Overlay.class.getDeclaredMethod("mine", float.class, float.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(null, x, y);
    }

    @Test
    public void pageGetsTheSavedIdentitySavesItsOwnAndReleasesTheStart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = (MainActivity) field(Overlay.class, "main");
        SharedPreferences p = a.getSharedPreferences("dbd", 0);
        p.edit().putString("guest", "g-1").commit();
        JSONObject seed = new JSONObject((String) page("seed"));
        assertEquals("g-1", seed.getString("guest"));
        assertFalse(seed.has("token"));
        page("go", "{\"guest\":\"\\\"g-2\\\"\",\"account\":\"{\\\"account\\\":\\\"acc-9\\\",\\\"username\\\":\\\"zoe\\\",\\\"token\\\":\\\"t-9\\\"}\","
                + "\"env\":{\"ARC_LOBBY\":\"room-5\"}}");
        until("START", () -> start(a).isEnabled());
        assertEquals("g-2", p.getString("guest", null));
        assertEquals("t-9", p.getString("ticket", null));
        assertEquals("zoe", Account.name(a));
        assertEquals("room-5", Overlay.lobby);
        assertEquals("t-9", new JSONObject((String) page("seed")).getString("token"));

        Ads.onLine("[py] enter:SplashUI");
        WebView web = (WebView) field(Overlay.class, "web");
        until("the line mirrored", () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
                .contains("arcAppLine(\"[py] enter:SplashUI\")"));

        page("restart");
        AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        page("go", "{\"account\":null}");
        assertNull(Account.name(a));
        page("go", "not json");
        assertEquals("g-2", p.getString("guest", null));
    }

    @Test
    public void touchesReachThePageOnlyInsideItsScaledHitboxesUnlessModal() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = (WebView) field(Overlay.class, "web");
        web.setRight(640);
        web.setBottom(360);
        page("rects", "{\"r\":[[10,10,50,50]],\"w\":320}");
        assertTrue(mine(90, 90));
        assertFalse(mine(110, 30));
        assertFalse("a box's CSS corner is not its place on screen", mine(5, 100));
        page("rects", "{\"r\":[],\"w\":640,\"modal\":true}");
        assertTrue(mine(300, 300));
        page("rects", "broken");
        assertTrue("bad rects leave the last ones", Overlay.isModal());
    }
}

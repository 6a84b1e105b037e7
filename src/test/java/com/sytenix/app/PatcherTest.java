package com.sytenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.*;
import android.widget.*;

import java.io.*;

import org.junit.*;
import org.robolectric.*;

public class PatcherTest extends Device {

    private static Patcher patcher() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Patcher p = new Patcher(a);
        a.setContentView(p.root);
        return p;
    }

    private static String progress(Patcher p, long done, long total) throws Exception {
        p.progress("maps/arena.pak", done, total);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) field(p, "detail")).getText().toString();
    }

    @Test
    public void progressLineShowsPercentSizesSpeedAndTimeLeft() throws Exception {
        Patcher p = patcher();
        assertEquals("25 %   2.5 of 10.0 GB   0.0 MB/s   – left\narena.pak", progress(p, 2_500_000_000L, 10_000_000_000L));
        Thread.sleep(700);
        assertTrue(progress(p, 2_501_000_000L, 10_000_000_000L).matches("25 %   2\\.5 of 10\\.0 GB   \\d\\.\\d MB/s   \\d+ h \\d\\d min left\n.*"));
        assertTrue(progress(p, 2_501_000_000L, 2_701_000_000L).matches(".*MB/s   \\d+ min \\d\\d s left\n.*"));
        assertTrue(progress(p, 2_501_000_000L, 2_502_000_000L).matches(".*MB/s   \\d+ s left\n.*"));
    }

    @Test
    public void newsCountsFortyEntriesButNotTheHeadingsAndFailsPlainly() throws Exception {
        StringBuilder news = new StringBuilder("# First\n");
        for (int i = 1; i <= 45; i++) news.append(i == 21 ? "# Second\n" : "").append("entry ").append(i).append('\n');
        write("news.txt", news.toString());
        TextView text = (TextView) field(patcher(), "news");
        until("news", () -> text.getText().toString().contains("entry 40"));
        String shown = text.getText().toString();
        assertTrue(shown.contains("First") && shown.contains("Second"));
        assertEquals(40, shown.split("• ").length - 1);
        assertFalse(shown.contains("entry 41"));

        new File(data, "news.txt").delete();
        TextView failed = (TextView) field(patcher(), "news");
        until("failure", () -> failed.getText().toString().equals(
                "News\n\nThe news could not be loaded. Check your connection."));
    }
}

package com.sytenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LauncherTest extends Device {

    @Test
    public void patcherOpensUpdatesAndStartsTheGame() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        View root = a.getWindow().getDecorView();
        System.out.println(screen(root));
        page(a, "seed");
        page(a, "go", "{\"guest\":\"\\\"g1\\\"\",\"account\":null,\"env\":{\"ARC_LOBBY\":\"room1\"}}");
        until("ready", () -> screen(root).contains("updated to"));
        System.out.println(screen(root));
    }
}

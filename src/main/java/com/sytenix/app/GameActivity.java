package com.sytenix.app;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/** The game screen: starts telemetry and the engine, which draws where the black view stands. */
public final class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
        Updater updater = new Updater(this);
        boolean release = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        Telemetry.start(this, updater.installedVersion(), release);
        Host.start(updater);
    }
}

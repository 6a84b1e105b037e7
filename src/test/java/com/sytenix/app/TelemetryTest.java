package com.sytenix.app;

import static org.junit.Assert.*;

import android.app.*;

import org.junit.*;
import org.junit.runners.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TelemetryTest extends Device {

    private static boolean sent(String... parts) {
        return standInLog().lines().anyMatch(l -> java.util.Arrays.stream(parts).allMatch(l::contains));
    }

    @Test
    public void a_releaseBuildSendsNothing() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Telemetry.start(a, "r1", true);
        Telemetry.onLine("[py] enter:RoleSelectionUI");
        Telemetry.engine();
        Thread.sleep(1500);
        assertFalse(standInLog(), standInLog().contains("telemetry"));
    }

    @Test
    public void b_linesGiveMilestonesScreensRoleMatchTimesPingAndMap() throws Exception {
        write("game/game.txt", "wait 1\n");
        new Updater(RuntimeEnvironment.getApplication()).update();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        for (String line : new String[] {"[py] enter:SplashUI", "[py] enter:RoleSelectionUI",
                "[py] enter:LoadingToGameUI", "hostmode psomap Arena", "hostmode ping 1 500",
                "hostmode ping 0 40", "hostmode ping 0 61", "hostmode ping 0 -5",
                "[py] enter:HudInGameSlasherUI extra", "[py] enter:ResultUI"})
            Telemetry.onLine(line);
        until("the net report", () -> sent("\"kind\":\"net\"", "\"role\":\"killer\"", "\"ping\":51", "\"pingMax\":61", "\"host\":false"));
        until("the load reports", () -> sent("\"what\":\"menuSeconds\"") && sent("\"what\":\"matchSeconds\""));
        game.pause().stop();
        until("the end report", () -> sent("\"kind\":\"end\"", "\"map\":\"Arena\"", "\"screen\":\"ResultUI\"",
                "\"matches\":1", "\"title\"", "\"menu\"", "\"matchLoad\"", "\"matchStart\"", "\"matchEnd\""));
    }
}

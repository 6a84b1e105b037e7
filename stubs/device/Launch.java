package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytenix.app.GameActivity;
import com.sytenix.app.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StubServer;

/**
 * The device's part of a run, not a test: Robolectric is the phone, this class its player. It
 * starts the server stand-in on a copy of stubs/example (with the engine stand-in's libraries),
 * launches the app, runs the main looper in real time, prints what the screen shows each time it
 * changes, answers the welcome dialog as a guest (or logs in with -Dlogin=name:password), taps
 * START once it is on, and ends when the game's script has played.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Path data = Files.createTempDirectory("example");
        try (Stream<Path> files = Files.walk(Path.of("stubs/example"))) {
            for (Path p : (Iterable<Path>) files::iterator)
                if (Files.isRegularFile(p)) {
                    Path to = data.resolve(Path.of("stubs/example").relativize(p));
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to);
                }
        }
        for (String lib : new String[] {"libarcrt.so", "libgame.so"})
            Files.copy(Path.of(System.getProperty("stub.engine"), lib), data.resolve("game/" + lib));
        StubServer.spawn(data.toFile(), "--part-size", "64");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);

        // The phone plays any sound it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<GameActivity> game = null;
        Activity shown = main;
        String login = System.getProperty("login", "");
        String last = "";
        boolean engineSeen = false;
        long clock = System.currentTimeMillis();
        for (;;) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            String text = screen(shown.getWindow().getDecorView());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing()) {
                text += "[dialog] " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage() + " ["
                        + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                        + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]\n";
            }
            if (!text.equals(last)) System.out.println("---- screen ----\n" + text);
            last = text;
            if (d != null && d.isShowing()) answer(d, login);
            View start = findText(main.getWindow().getDecorView(), "START");
            if (game == null && start != null && start.isEnabled()) {
                System.out.println("---- player: taps START ----");
                start.performClick();
                game = Robolectric.buildActivity(GameActivity.class,
                        shadowOf(main).getNextStartedActivity()).setup();
                shown = game.get();
            }
            boolean engine = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("arc-engine"));
            if (engineSeen && !engine) break;
            engineSeen |= engine;
            Thread.sleep(50);
        }
        game.pause().stop();
        Thread.sleep(2000);
        System.out.println("---- the stand-in printed ----");
        for (String line : Files.readAllLines(data.resolve("stand-in.log")))
            if (line.startsWith("telemetry")) System.out.println(line);
    }

    /** The welcome dialog: "Play as guest", or "Log in" and the form. */
    private static void answer(AlertDialog d, String login) {
        String title = String.valueOf(shadowOf(d).getTitle());
        List<EditText> form = new java.util.ArrayList<>();
        collect(d.getWindow().getDecorView(), form);
        if (login.isEmpty() || title.equals("Log in") && form.isEmpty()) {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (!form.isEmpty()) {
            form.get(0).setText(login.substring(0, login.indexOf(':')));
            form.get(1).setText(login.substring(login.indexOf(':') + 1));
            System.out.println("---- player: logs in as " + form.get(0).getText() + " ----");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        if (d.isShowing()) d.dismiss();
    }

    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts on screen, the ad tiles and the pages shown. */
    private static String screen(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        if (v instanceof ImageView && v.getContentDescription() != null) return "[" + v.getContentDescription() + "]\n";
        if (v instanceof WebView && ((WebView) v).getUrl() != null) return "[" + ((WebView) v).getUrl() + "]\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(screen(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}

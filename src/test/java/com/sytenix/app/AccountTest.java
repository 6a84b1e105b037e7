package com.sytenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.widget.*;
import android.os.*;

import java.util.*;

import org.json.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

public class AccountTest extends Device {

    private static AlertDialog dialog(String message) throws Exception {
        until(message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(message);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void logIn(String message, String user, String password) throws Exception {
        click(dialog(message), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = all(form.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        click(form, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void withoutThePageThePlayerLogsInThroughTheWelcomeDialog() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String api = Fetch.server;
        Fetch.server = "https://offline.example";
        logIn("Play as a guest", "ann", "secret");
        dialog("Could not reach the server");
        Fetch.server = api;
        logIn("Could not reach the server", "bob", "x");
        logIn("No account with this name.", "ann", "wrong");
        logIn("Wrong password.", "ann", "secret");
        until("START", () -> start(a).isEnabled());
        assertEquals("ann", Account.name(a));
        assertEquals("acc-1", a.getSharedPreferences("dbd", 0).getString("account", null));
    }

    @Test
    public void apiErrorsCarryTheServersMessageOrTheStatus() throws Exception {
        try {
            Account.api("/account/login", new JSONObject().put("username", "ann").put("password", "no"), null);
            fail();
        } catch (Account.ApiError e) {
            assertEquals(401, e.status);
            assertEquals("Wrong password.", e.getMessage());
        }
        try {
            Account.api("/account/none", null, null);
            fail();
        } catch (Account.ApiError e) {
            assertEquals("Error 404", e.getMessage());
        }
    }

    @Test
    public void savedTicketIsDroppedOnlyWhenTheServerAsksToLogInAgain() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences p = a.getSharedPreferences("dbd", 0);
        String ticket = Account.api("/account/login",
                new JSONObject().put("username", "ann").put("password", "secret"), null).getString("token");
        p.edit().putString("ticket", ticket).putString("username", "ann").commit();
        Account.ensure(a);
        assertEquals("ann", Account.name(a));

        String api = Fetch.server;
        Fetch.server = api + "/elsewhere";
        p.edit().putString("ticket", "stale").commit();
        Account.ensure(a);
        Fetch.server = api;
        assertEquals("another error keeps the ticket", "stale", p.getString("ticket", null));

        Thread asks = new Thread(() -> Account.ensure(a));
        asks.start();
        click(dialog("Play as a guest"), AlertDialog.BUTTON_POSITIVE);
        asks.join(5000);
        assertFalse(asks.isAlive());
        assertNull(p.getString("ticket", null));
    }
}

/*
 * Exercises the login screen against the test server inherited from the base class. It covers the
 * settings dialog and the static loginInfos, server validation, and a successful login that saves
 * the account so the next start logs in by itself. It also covers the alerts for a wrong password,
 * a closed port, a dropped connection and an empty password, a sticky restart with no intent, and
 * cancelling with back. Helpers such as login, typeLogin, startService, press, openSettings and
 * alertMessage are inherited. Robolectric only records service start requests, so the service is
 * started by hand where a reply is needed.
 */
package cn.almetra.cartracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTest {

    @Test
    public void startOpensLoginScreen() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("登录", ((TextView) activity.findViewById(R.id.btn_login)).getText().toString());
        assertTrue(activity.findViewById(R.id.et_name) instanceof EditText);
        assertTrue(activity.findViewById(R.id.et_pwd) instanceof EditText);
    }

    @Test
    public void settingsDialogKeepsOnOkAndRestoresOnCancel() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // OK stores the dialog's IP at index 0 and port at index 1 of the static
        // LoginActivity.loginInfos.
        press(openSettings(activity, "127.0.0.2", "7000"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("127.0.0.2", LoginActivity.loginInfos[0]);
        assertEquals("7000", LoginActivity.loginInfos[1]);

        AlertDialog dialog = openSettings(activity, "127.0.0.3", "1");
        // Cancel leaves loginInfos at the earlier values and puts the stored port back into the
        // field, so the typed 1 becomes 7000 again.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("127.0.0.2", LoginActivity.loginInfos[0]);
        assertEquals("7000", ((EditText) dialog.findViewById(R.id.et_port)).getText().toString());
    }

    @Test
    public void emptyOrMalformedServerGivesSettingsError() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String error = activity.getString(R.string.string_server_set_error);
        // Logging in before any server is set gives the settings error.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(error, alertMessage());

        // A host name such as localhost is refused just like an empty server.
        press(openSettings(activity, "localhost", "6001"), DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(error, alertMessage());

        // An empty port with a valid IP is refused too, and none of the three tries requests the
        // service.
        press(openSettings(activity, "127.0.0.1", ""), DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(error, alertMessage());
        assertEquals(null, shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void loginOpensCarListSavesAccountAndNextStartLogsInByItself() {
        // login() returns the home screen after a successful demo login, with the user name kept
        // in the static MyAppManager.USER_NAME.
        HomeActivity home = login();
        assertEquals("demo", MyAppManager.USER_NAME);
        assertEquals("演示运输有限公司", ((TextView) home.findViewById(R.id.textView2)).getText().toString());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The plain password must not appear among the stored preferences.
        assertFalse(again.getPreferences(Context.MODE_PRIVATE).getAll().containsValue("123456"));
        // A second start of the login screen requests the service at once: port at index 1, user
        // at 2, and the password at 3 in encryptMode's form.
        Intent service = shadowOf(again.getApplication()).getNextStartedService();
        String[] infos = service.getStringArrayExtra("loginInfos");
        assertEquals(Integer.toString(server.trackingPort()), infos[1]);
        assertEquals("demo", infos[2]);
        assertEquals(MyAppManager.encryptMode("123456"), infos[3]);

        // The reLogin extra, which logging out puts on the intent, keeps the screen from logging
        // in by itself, so no service is requested.
        Intent afterLogOut = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("reLogin", "");
        Robolectric.buildActivity(LoginActivity.class, afterLogOut).setup();
        assertNull(shadowOf(again.getApplication()).getNextStartedService());
    }

    @Test
    public void wrongPasswordUnreachableOrClosingServerAndEmptyAccountGiveTheirAlerts() throws IOException {
        // typeLogin fills in port, user and password and clicks login; startService then runs the
        // requested service, since Robolectric only records it.
        LoginActivity login = typeLogin(Integer.toString(server.trackingPort()), "demo", "654321");
        startService();
        // The reply arrives on another thread, so the main looper is pumped until the
        // wrong-password alert shows, for up to 10 s.
        assertTrue(Host.waitFor(() -> login.getString(R.string.check_false).equals(alertMessage()), 10000));
        assertFalse(login.isFinishing());

        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves it with no listener, so
        // connecting is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LoginActivity unreachable = typeLogin(Integer.toString(closedPort), "demo", "123456");
        startService();
        assertTrue(Host.waitFor(() -> unreachable.getString(R.string.connect_server_false).equals(alertMessage()), 10000));

        try (ServerSocket closing = new ServerSocket(0)) {
            // This listener accepts one connection and closes it at once, so the app connects but
            // gets no reply; an IOException just ends the thread.
            new Thread(() -> {
                try {
                    closing.accept().close();
                } catch (IOException e) {
                }
            }).start();
            LoginActivity noReply = typeLogin(Integer.toString(closing.getLocalPort()), "demo", "123456");
            startService();
            assertTrue(Host.waitFor(() -> noReply.getString(R.string.connect_server_false).equals(alertMessage()), 10000));
        }

        // With an empty password the alert shows before any service request, so startService is
        // not called.
        LoginActivity empty = typeLogin(Integer.toString(server.trackingPort()), "demo", "");
        assertEquals(empty.getString(R.string.alert_login_string_empty), alertMessage());
        assertNull(shadowOf(empty.getApplication()).getNextStartedService());
    }

    @Test
    public void serviceRestartedByAndroidWithoutTheLoginStopsItself() {
        // after a kill, Android starts a sticky service again with no intent
        ClientService service = Robolectric.buildService(ClientService.class).create().get();
        // Calling onStartCommand with a null intent mimics that restart; with no login data the
        // service stops itself.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void backWhileConnectingCancels() {
        LoginActivity login = typeLogin(Integer.toString(server.trackingPort()), "demo", "123456");
        // Right after login is clicked, the latest dialog is the connecting progress dialog.
        ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        // Back cancels the progress dialog, and the stop action then shows up as the last
        // broadcast sent.
        connecting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(connecting.isShowing());
        List<Intent> sent = shadowOf(login.getApplication()).getBroadcastIntents();
        assertEquals("cn.almetra.cartracker.ACTION_APP_STOP", sent.get(sent.size() - 1).getAction());
    }
}

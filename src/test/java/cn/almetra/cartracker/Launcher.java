/*
 * Drives the app from launch: it builds the launcher activity and prints its screen. When a server
 * property is given, it fills the settings dialog, types the account, starts any service the login
 * requested, and waits until the login finishes or an alert shows. On success it builds the home
 * screen from the intent the login started, lets pushes arrive, prints the list and broadcasts the
 * stop action. Host supplies the looper pumping and the screen text.
 */
package cn.almetra.cartracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as Android would and prints what its screens show; left out of
 * the plain test run (README). With -Dserver=IP:PORT -Duser=NAME -Dpassword=PASSWORD it types them
 * into the login screen as a person would, logs in and prints the car list after a few pushes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SerialBroadcasts.class)
public class Launcher {

    @Test
    public void start() {
        // This intent matches the one Android uses when the app is opened from its icon.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        System.out.println("== login screen ==\n" + Host.screen(login));
        String server = System.getProperty("server");
        // Without a server property the run stops after printing the login screen.
        if (server == null) {
            return;
        }
        // Clicking the settings label opens the dialog, which is then fetched as the latest alert
        // dialog.
        login.findViewById(R.id.tv_svr_set).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) settings.findViewById(R.id.et_ip)).setText(server.split(":")[0]);
        ((EditText) settings.findViewById(R.id.et_port)).setText(server.split(":")[1]);
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the dialog's click posted before the account fields are typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.et_name)).setText(System.getProperty("user", ""));
        ((EditText) login.findViewById(R.id.et_pwd)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.btn_login).performClick();
        // The service is started only if the login asked for one, since a check that fails on the
        // screen shows an alert without a request.
        if (shadowOf(login.getApplication()).peekNextStartedService() != null) {
            Host.startRequestedService();
        }
        // Finishing means the login moved on, and a showing one-button alert means a failure
        // message; whichever comes first ends the wait, up to 15 s.
        Host.waitFor(() -> login.isFinishing() || alertShown(), 15000);
        Intent next = shadowOf(login).getNextStartedActivity();
        // No started activity means the login failed, so the latest alert is printed instead of
        // the car list.
        if (next == null) {
            System.out.println("== alert ==\n" + Host.screen(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()));
            return;
        }
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // A condition that never holds turns waitFor into a plain 3 s pump of the main looper,
        // giving pushes time to fill the list.
        Host.waitFor(() -> false, 3000);
        System.out.println("== car list ==\n" + Host.screen(home));
        // The stop broadcast ends the session, and the last pump lets it be delivered before the
        // test returns.
        home.sendBroadcast(new Intent("cn.almetra.cartracker.ACTION_APP_STOP"));
        Host.waitFor(() -> false, 500);
    }

    private static boolean alertShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dialogs with a negative button, such as the settings dialog, are not taken as a login
        // result.
        return dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_NEGATIVE) == null;
    }
}

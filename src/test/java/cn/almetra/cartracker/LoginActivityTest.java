package cn.almetra.cartracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    static AlertDialog openSettings(LoginActivity activity, String ip, String port) {
        activity.findViewById(R.id.tv_svr_set).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_ip)).setText(ip);
        ((EditText) dialog.findViewById(R.id.et_port)).setText(port);
        return dialog;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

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
        press(openSettings(activity, "10.1.2.3", "7000"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("10.1.2.3", LoginActivity.loginInfos[0]);
        assertEquals("7000", LoginActivity.loginInfos[1]);

        AlertDialog dialog = openSettings(activity, "10.9.9.9", "1");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("10.1.2.3", LoginActivity.loginInfos[0]);
        assertEquals("7000", ((EditText) dialog.findViewById(R.id.et_port)).getText().toString());
    }

    @Test
    public void emptyOrMalformedServerGivesSettingsError() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String error = activity.getString(R.string.string_server_set_error);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(error, alertMessage());

        press(openSettings(activity, "localhost", "6001"), DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(error, alertMessage());

        press(openSettings(activity, "127.0.0.1", ""), DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(error, alertMessage());
        assertEquals(null, shadowOf(activity.getApplication()).peekNextStartedService());
    }
}

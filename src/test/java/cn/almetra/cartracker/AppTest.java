package cn.almetra.cartracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TrackerStandIn;

/** Each test gets its own tracking stand-in on free ports, and the app's screens as a person uses them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SerialBroadcasts.class)
public abstract class AppTest {
    protected TrackerStandIn server;
    protected final List<ServiceController<ClientService>> services = new ArrayList<>();
    protected ActivityController<LoginActivity> loginController;
    protected ActivityController<HomeActivity> homeController;

    @Before
    public void startStandIn() throws IOException {
        server = new TrackerStandIn(Paths.get("stubs/standin/cars.txt"), 0, 0);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.httpPort()));
    }

    @After
    public void stopAll() throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<ClientService> service : services) {
            service.destroy();
        }
        server.stop();
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog openSettings(LoginActivity activity, String ip, String port) {
        activity.findViewById(R.id.tv_svr_set).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_ip)).setText(ip);
        ((EditText) dialog.findViewById(R.id.et_port)).setText(port);
        return dialog;
    }

    /** Types the server and the account into a new login screen and presses the login button. */
    protected LoginActivity typeLogin(String port, String user, String password) {
        loginController = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = loginController.get();
        press(openSettings(login, "127.0.0.1", port), DialogInterface.BUTTON_POSITIVE);
        ((EditText) login.findViewById(R.id.et_name)).setText(user);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** The host's part: starts the service that the app asked for. */
    protected ServiceController<ClientService> startService() {
        ServiceController<ClientService> service = Host.startRequestedService();
        services.add(service);
        return service;
    }

    /** Stops the stand-in and waits until the service's reader has seen it go: no push comes after. */
    protected ServiceController<ClientService> stopPushes() throws IOException {
        ServiceController<ClientService> service = services.get(services.size() - 1);
        server.stop();
        assertTrue(Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 10000));
        return service;
    }

    /** The connection is lost: the service stops itself, and the host destroys it as Android would. */
    protected void loseConnection() throws IOException {
        ServiceController<ClientService> service = stopPushes();
        services.remove(service);
        service.destroy();
        Host.waitFor(() -> false, 100);
    }

    /** Logs in to the stand-in as a person would and opens the car list that the login starts. */
    protected HomeActivity login() {
        LoginActivity login = typeLogin(Integer.toString(server.trackingPort()), "demo", "123456");
        startService();
        assertTrue(Host.waitFor(login::isFinishing, 10000));
        loginController.destroy();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        homeController = Robolectric.buildActivity(HomeActivity.class, next).setup();
        return homeController.get();
    }

    /** The next activity that the given one started, created as Android would. */
    protected static <T extends android.app.Activity> ActivityController<T> follow(android.app.Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }
}

/*
 * Tests the car list that login opens: each of the four rows' plate, position, warning text, photo
 * view and portrait animation, updates from pushes, checking rows by tap, checkbox and menu, the
 * map button, logout and exit, a lost connection, and the status-bar notice. The row helpers build
 * a fresh view from the adapter on each call, so every read reflects the adapter's current data
 * rather than a view held on screen. CameraTest and CarMenuTest reuse these helpers.
 */
package cn.almetra.cartracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.almetra.cartracker.track.CarsManager;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeActivityTest extends AppTest {

    static View row(HomeActivity home, int position) {
        ListView list = home.findViewById(R.id.listView1);
        // A null convertView makes the adapter build a new row view.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void tapRow(HomeActivity home, int position) {
        ListView list = home.findViewById(R.id.listView1);
        // Goes through the list's click listener, as a tap on the row would.
        list.performItemClick(row(home, position), position, position);
    }

    static boolean checked(HomeActivity home, int position) {
        return ((CheckBox) row(home, position).findViewById(R.id.checkBox)).isChecked();
    }

    @Test
    public void listShowsEveryCarInItsRowAndFollowsPushes() {
        HomeActivity home = login();
        ListAdapter adapter = ((ListView) home.findViewById(R.id.listView1)).getAdapter();
        // Four cars come from the server's data file.
        assertEquals(4, adapter.getCount());
        View car = row(home, 0);
        assertEquals("京A12345", text(car, R.id.tvCarId));
        assertTrue(text(car, R.id.tvPosition).startsWith("天安门"));
        assertEquals("ACC开,", text(car, R.id.tvWarn));
        assertNotNull(car.findViewById(R.id.ivPhoto));
        // The photo time fills in once the photo push for car 3001 arrives.
        assertTrue(Host.waitFor(() -> !text(row(home, 0), R.id.tvLastPhoTime).isEmpty(), 10000));
        View crane = row(home, 1);
        // The crane's row has no photo view.
        assertNull(crane.findViewById(R.id.ivPhoto));
        // Labels appear in bit order, each followed by a comma: bits 1, 14 and 36 from the crane's
        // row of warning labels.
        assertEquals("紧急报警,ACC开,吊装作业中,", text(crane, R.id.tvWarn));
        // a working mixer truck's portrait moves; a parked car's is still
        assertTrue(((ProgressBar) row(home, 2).findViewById(R.id.pbPortrait)).getIndeterminateDrawable() instanceof AnimationDrawable);
        assertFalse(((ProgressBar) row(home, 3).findViewById(R.id.pbPortrait)).getIndeterminateDrawable() instanceof AnimationDrawable);

        String time = text(car, R.id.tvTime);
        // A position push within 5 s changes the row's time.
        assertTrue(Host.waitFor(() -> !text(row(home, 0), R.id.tvTime).equals(time), 5000));
    }

    @Test
    public void tapsAndMenuChooseCars() throws IOException {
        HomeActivity home = login();
        tapRow(home, 0);
        assertTrue(checked(home, 0));
        row(home, 0).findViewById(R.id.checkBox).performClick();
        assertFalse(checked(home, 0));

        // Menu item 2 selects all, 3 refreshes and clears the checks; a second select-all clears
        // them again.
        shadowOf(home).clickMenuItem(2);
        for (int i = 0; i < 4; i++) {
            assertTrue(checked(home, i));
        }
        shadowOf(home).clickMenuItem(3); // refresh clears the checks, and select all selects all again
        assertFalse(checked(home, 1));
        shadowOf(home).clickMenuItem(2);
        assertTrue(checked(home, 1));
        shadowOf(home).clickMenuItem(2);
        assertFalse(checked(home, 3));

        // Stopping pushes first means no push refills the cars after they are cleared, so the
        // tapped car is unknown, gives an alert and stays unchecked.
        stopPushes();
        HomeActivity.carsManager.clearAllCars();
        tapRow(home, 2);
        assertEquals("无该车辆相关信息。", alertMessage());
        assertFalse(checked(home, 2));
    }

    @Test
    public void enterMapNeedsACheckedCar() {
        HomeActivity home = login();
        home.findViewById(R.id.btn_enter_map).performClick();
        assertEquals(home.getString(R.string.error_select_null), alertMessage());
        assertNull(shadowOf(home).getNextStartedActivity());

        tapRow(home, 2);
        home.findViewById(R.id.btn_enter_map).performClick();
        assertEquals(MapAcitvity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Selection is kept by the car's agent id; row 2 is car 1003.
        assertTrue(HomeActivity.isCarSelected("1003"));
        assertFalse(HomeActivity.isCarSelected("3001"));
        assertEquals(CarsManager.PAINT_TYPE.CURRENT, HomeActivity.carsManager.getPaintType());
    }

    @Test
    public void logOutAndExitStopTheService() {
        HomeActivity home = login();
        ServiceController<ClientService> service = services.get(0);
        // Item 4 logs out: the service stops itself and the login screen opens with the reLogin
        // extra.
        shadowOf(home).clickMenuItem(4);
        Host.waitFor(() -> false, 100);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("reLogin"));

        HomeActivity again = login();
        // Item 5 exits: the second login's service stops and nothing further opens.
        shadowOf(again).clickMenuItem(5);
        Host.waitFor(() -> false, 100);
        assertTrue(shadowOf(services.get(1).get()).isStoppedBySelf());
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void lostConnectionOffersLoginAgain() throws IOException {
        HomeActivity home = login();
        // Once the connection is lost, confirming the dialog opens the login screen and finishes
        // the list.
        loseConnection();
        assertEquals("与服务器断开，是否重新登录？", alertMessage());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void leavingPostsNotificationWithUserAndComingBackClearsIt() {
        HomeActivity home = login();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stopping the list posts notice 0 with the user name as text and the app name as title;
        // restarting cancels it.
        homeController.pause().stop();
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("demo", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(home.getString(R.string.app_name), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        homeController.restart();
        assertNull(shadowOf(manager).getNotification(0));
    }
}

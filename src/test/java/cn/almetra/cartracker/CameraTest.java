/*
 * Tests the camera screen opened from the car list after logging in to the server that AppTest
 * starts. The tests check the plate, warning and time fields, the swap of the shown photo when a
 * new one is taken, the status-bar notice for a photo that arrives while the screen is stopped,
 * the call button, and the logout and reconnect paths of the menu. Car data is read from the
 * static CarsManager.carsInfo and HomeActivity.carsManager that the service fills, so each check
 * waits for pushes to arrive before comparing.
 */
package cn.almetra.cartracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import cn.almetra.cartracker.track.CarInfo;
import cn.almetra.cartracker.track.CarsManager;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The camera screen: latest photo, photos from camera 1 and 2, notification, call, menu. */
public class CameraTest extends AppTest {
    /**
     * Kept as a field so that, after a second login, the last check can see that the list behind
     * the screen finishes as well.
     */
    private HomeActivity home;

    /** Logs in and taps the photo of car 3001 once it has come. */
    ActivityController<CameraActivity> openCamera() {
        home = login();
        CarInfo car = CarsManager.carsInfo.get("3001");
        // Waits up to 10 s for the first photo push, so the screen opens with a bitmap to compare
        // against.
        assertTrue(Host.waitFor(() -> car.lastPhoto != null, 10000));
        // Row 0 is car 3001, whose photo view leads to the camera screen.
        HomeActivityTest.row(home, 0).findViewById(R.id.ivPhoto).performClick();
        return follow(home, CameraActivity.class);
    }

    static String text(CameraActivity camera, int id) {
        return HomeActivityTest.text(camera.getWindow().getDecorView(), id);
    }

    @Test
    public void cameraScreenShowsTheLatestPhotoAndTakesNewOnes() {
        ActivityController<CameraActivity> controller = openCamera();
        CameraActivity camera = controller.get();
        CarInfo car = CarsManager.carsInfo.get("3001");
        assertEquals("京A12345", text(camera, R.id.textView1));
        assertEquals("ACC开,", text(camera, R.id.TextView04));
        // Only the first ten characters are compared, so a report that arrives between the two
        // reads still matches.
        assertEquals(HomeActivity.carsManager.getLatestCar("3001").lasttime.substring(0, 10), text(camera, R.id.tvTime2).substring(0, 10));
        ImageView photo = camera.findViewById(R.id.imageView1);
        assertSame(car.lastPhoto, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        assertEquals(car.getCarInfo().get("拍照时间："), text(camera, R.id.tvTime1));
        Bitmap first = car.lastPhoto;

        Host.waitFor(() -> false, 1000); // the new photo is at least a second newer than the screen
        // button1 asks camera 1 for a photo, which the name prefix 3001_1_1 below confirms.
        camera.findViewById(R.id.button1).performClick();
        // The screen is done once it holds a bitmap different from the first one, not merely any
        // bitmap.
        assertTrue(Host.waitFor(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap() != first, 10000));
        assertSame(car.lastPhoto, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        assertTrue(car.lastPhotoName.startsWith("3001_1_1"));
        assertEquals(car.getCarInfo().get("拍照时间："), text(camera, R.id.tvTime1));
        // the last report shown is the car's latest, not older than the new photo
        assertTrue(text(camera, R.id.tvTime2).compareTo(text(camera, R.id.tvTime1)) >= 0);

        // a photo that comes while the screen is away is told in the status bar, and opens it again
        camera.findViewById(R.id.Button01).performClick();
        // With the screen stopped, the photo from camera 2 is announced by notification id 1
        // instead of on the screen.
        controller.pause().stop();
        NotificationManager manager = (NotificationManager) camera.getSystemService(Context.NOTIFICATION_SERVICE);
        Bitmap second = car.lastPhoto;
        assertTrue(Host.waitFor(() -> car.lastPhotoName.startsWith("3001_2_2") && car.lastPhoto != second, 10000));
        Notification told = shadowOf(manager).getNotification(1);
        assertEquals("车牌号：京A12345\n拍照时间：" + car.getCarInfo().get("拍照时间："),
                String.valueOf(told.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Tapping the notice reopens the camera screen.
        assertEquals(CameraActivity.class.getName(), shadowOf(told.contentIntent).getSavedIntent().getComponent().getClassName());
        controller.restart();
        // On restart the screen shows the newest photo at once, and the notice is cancelled within
        // 2 s.
        assertSame(car.lastPhoto, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        assertTrue(Host.waitFor(() -> shadowOf(manager).getNotification(1) == null, 2000));
    }

    @Test
    public void carWithoutCameraSaysSoAndCallButtonDials() {
        home = login();
        // Row 3's car has no camera, so tapping its portrait gives an alert; row 2's portrait
        // opens the camera screen.
        HomeActivityTest.row(home, 3).findViewById(R.id.pbPortrait).performClick();
        assertEquals("该车辆无摄像头。", alertMessage());

        HomeActivityTest.row(home, 2).findViewById(R.id.pbPortrait).performClick();
        CameraActivity camera = follow(home, CameraActivity.class).get();
        assertEquals("京C34567", text(camera, R.id.textView1));
        // The call button starts ACTION_CALL with a tel: URI holding the car's number.
        camera.findViewById(R.id.imageButton1).performClick();
        Intent call = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel://10000000000"), call.getData());
    }

    @Test
    public void menuLogsOutAndLostConnectionOffersLoginAgain() throws IOException {
        CameraActivity camera = openCamera().get();
        // Menu.FIRST + 1 is logout: the service stops itself, the screen finishes and the login
        // screen is opened with the reLogin extra.
        shadowOf(camera).clickMenuItem(android.view.Menu.FIRST + 1);
        Host.waitFor(() -> false, 100);
        assertTrue(shadowOf(services.get(0).get()).isStoppedBySelf());
        assertTrue(camera.isFinishing());
        assertTrue(shadowOf(camera).getNextStartedActivity().hasExtra("reLogin"));

        // A second login starts a second service; loseConnection stops the server and destroys
        // that latest service.
        CameraActivity again = openCamera().get();
        loseConnection();
        assertEquals("与服务器断开，是否重新登录？", alertMessage());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing()); // the old list closes too, so that it takes no pushes of the new session
    }
}

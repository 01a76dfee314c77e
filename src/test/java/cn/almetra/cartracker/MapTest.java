/*
 * Tests the map screen, drawn with Robolectric's native graphics. openMap logs in, ticks rows on
 * the home list and enters the map, and focus gives the map window focus and waits for a laid-out
 * MapView. Positions are checked in pixels: at projects locations through the static MapView.baidu
 * projection, and the result is compared with centre within 1.5 pixels. Colours are checked by
 * drawing the view into a bitmap with render. The fields home, mapView and mapController carry the
 * current screens between helpers and steps, so focus must run before render, at, centre, touch or
 * pinch.
 */
package cn.almetra.cartracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ZoomControls;

import cn.almetra.cartracker.track.CarsManager;
import cn.almetra.cartracker.track.CurrentCar;
import cn.almetra.cartracker.track.HistoryCar;
import cn.almetra.cartracker.track.MapView;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen: tiles, cars, gestures, taps, trail, history playback, locate me, search, menu. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppTest {
    /**
     * ARGB colours expected at sampled pixels: the tile background, a car in its normal state, the
     * last history record, and the user's own position.
     */
    static final int TILE = 0xFFF1EEE6, CAR_NORMAL = 0xFF2E7D32, END = 0xFF6A1B9A, ME = 0xFF1565C0;
    private HomeActivity home;
    private MapView mapView;
    /**
     * Kept so that tests can send new intents to the map, destroy it or focus it again.
     */
    private ActivityController<MapAcitvity> mapController;

    /** Logs in, checks the given rows and enters the map, which then gets the window's focus. */
    MapAcitvity openMap(int... rows) {
        // login() returns the home list, and each given row index is tapped there to choose its
        // car.
        home = login();
        for (int row : rows) {
            HomeActivityTest.tapRow(home, row);
        }
        home.findViewById(R.id.btn_enter_map).performClick();
        return focus(follow(home, MapAcitvity.class));
    }

    /** The map screen gets the window's focus, as Android gives it once the screen shows. */
    MapAcitvity focus(ActivityController<MapAcitvity> controller) {
        // windowFocusChanged(true) is the call Android makes once the screen shows.
        mapController = controller.windowFocusChanged(true);
        MapAcitvity map = controller.get();
        mapView = map.findViewById(R.id.mapView);
        // The width is polled for up to 2 s so later pixel maths has a sized view; a timeout here
        // is not checked.
        Host.waitFor(() -> mapView.getWidth() > 0, 2000);
        return map;
    }

    Bitmap render() {
        // ARGB_8888 keeps full colour, so getPixel compares exactly with the constants.
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        return bitmap;
    }

    float[] at(Location location) {
        // Longitude goes first, then latitude, and the result is the screen x and y for the
        // current centre and zoom.
        return MapView.baidu.jwToFloatXy(location.getLongitude(), location.getLatitude());
    }

    float[] centre() {
        return new float[] {mapView.getWidth() / 2f, mapView.getHeight() / 2f};
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-finger event with down time and event time both now, and meta state 0.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A two-finger event, the fingers at (x0, y) and (x1, y). */
    void pinch(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The second finger needs its own pointer id 1, while the first keeps the default 0.
        fingers[1].id = 1;
        at[0].x = x0;
        at[1].x = x1;
        at[0].y = at[1].y = y;
        long now = SystemClock.uptimeMillis();
        // Pointer count 2 and precision 1 on both axes, with the rest zero; callers put the
        // pointer index into the action for POINTER_DOWN and POINTER_UP.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void assertNear(float[] expected, float[] actual) {
        // The 1.5 pixel slack absorbs rounding in the projection and in movement.
        assertEquals(expected[0], actual[0], 1.5);
        assertEquals(expected[1], actual[1], 1.5);
    }

    @Test
    public void mapShowsTilesAndTheChosenCarAndMovesWithButtonsAndDrag() {
        MapAcitvity map = openMap(0);
        CurrentCar car = HomeActivity.carsManager.getLatestCar("3001");
        // The chosen car is placed at the centre when the map opens.
        assertNear(centre(), at(car.location));
        // Tiles load in the background, so the corner pixel is polled until it has the tile
        // colour.
        assertTrue(Host.waitFor(() -> render().getPixel(5, 5) == TILE, 10000));
        assertEquals(CAR_NORMAL, render().getPixel(mapView.getWidth() / 2, mapView.getHeight() / 2));

        // A point 0.005 degrees east gives a measurable distance from the centre to test zooming
        // with.
        Location east = new Location(car.location);
        east.setLongitude(car.location.getLongitude() + 0.005);
        float[] before = at(east);
        ZoomControls zoom = map.findViewById(R.id.zoomControls);
        zoom.getChildAt(1).performClick(); // ZoomControls holds zoom-out, then zoom-in
        // Zooming in doubles distances from the centre: a point 40 pixels right of a centre at x
        // 240 moves to 240 + 80 = 320.
        assertEquals(centre()[0] + 2 * (before[0] - centre()[0]), at(east)[0], 1.5);
        zoom.getChildAt(0).performClick();
        // Zooming out brings the point back to where it was.
        assertNear(before, at(east));

        float[] carBefore = at(car.location);
        // A drag from (20, 20) to (50, 60) shifts the map by (30, 40), so the car moves by the
        // same amount.
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 50, 60);
        touch(MotionEvent.ACTION_UP, 50, 60);
        assertNear(new float[] {carBefore[0] + 30, carBefore[1] + 40}, at(car.location));

        // fingers 100 pixels apart spread to 200: one level up about their midpoint (90, 100)
        float[] p = at(car.location);
        touch(MotionEvent.ACTION_DOWN, 40, 100);
        // POINTER_DOWN and POINTER_UP must say which pointer changed, and shifting 1 into the
        // index bits marks index 1.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        pinch(MotionEvent.ACTION_POINTER_DOWN | second, 40, 140, 100);
        // Both fingers move 50 pixels outward, so 100 apart becomes 200 while the midpoint stays
        // at x 90.
        pinch(MotionEvent.ACTION_MOVE, -10, 190, 100);
        pinch(MotionEvent.ACTION_POINTER_UP | second, -10, 190, 100);
        // Scaling by 2 about (90, 100) moves a car at (150, 130) to (210, 160).
        assertNear(new float[] {90 + 2 * (p[0] - 90), 100 + 2 * (p[1] - 100)}, at(car.location));
    }

    @Test
    public void tapOnACarShowsItsDetailsAndSeveralAskWhichFirst() throws IOException {
        // All four rows are chosen, so four cars are on the map.
        MapAcitvity map = openMap(0, 1, 2, 3);
        // a push brings new records, which know the map only once drawn: no push between drawing and tapping
        stopPushes();
        CurrentCar car = HomeActivity.carsManager.getLatestCar("3001");
        // Centring on the car makes a tap at the view's centre hit it.
        MapView.baidu.setCenter(car.location.getLatitude(), car.location.getLongitude());
        render();
        touch(MotionEvent.ACTION_DOWN, centre()[0], centre()[1]);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("车牌号：京A12345", String.valueOf(shadowOf(details).getTitle()));
        ListView rows = details.findViewById(R.id.listView1);
        assertEquals(8, rows.getAdapter().getCount());
        details.dismiss();
        // The UP ends this gesture, so the next DOWN starts a new one.
        touch(MotionEvent.ACTION_UP, centre()[0], centre()[1]);

        for (int i = 0; i < 12; i++) {
            // Twelve zoom-out steps crowd all four cars under one tap point, so the map asks which
            // car is meant.
            mapView.zoomBy(-1);
        }
        render();
        float[] xy = at(car.location);
        touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.select_touch_car), String.valueOf(shadowOf(choose).getTitle()));
        ListView cars = choose.findViewById(R.id.listView1);
        assertEquals(4, cars.getAdapter().getCount());
        // Picking row 2 closes the chooser and opens that car's details.
        cars.performItemClick(null, 2, 2);
        assertFalse(choose.isShowing());
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("车牌号：京"));
    }

    @Test
    public void trackButtonKeepsTheTrailWhileOn() {
        MapAcitvity map = openMap(0);
        map.findViewById(R.id.btnRoute).performClick();
        // isTrack is static, so its value outlives the map activity.
        assertTrue(MapAcitvity.isTrack);
        // the map closes with the track on; the next one opens with it off, and its first press turns it on
        mapController.pause().stop().destroy();
        home.findViewById(R.id.btn_enter_map).performClick();
        map = focus(follow(home, MapAcitvity.class));
        map.findViewById(R.id.btnRoute).performClick();
        assertTrue(MapAcitvity.isTrack);
        // With track on, records for car 3001 accumulate as pushes come, and three shows the trail
        // growing.
        assertTrue(Host.waitFor(() -> HomeActivity.carsManager.getCar("3001").size() >= 3, 10000));
        map.findViewById(R.id.btnRoute).performClick();
        assertFalse(MapAcitvity.isTrack);
        // Turning track off cuts the trail back to one record, and 1.5 s of further pushes keep it
        // at one.
        assertEquals(1, HomeActivity.carsManager.getCar("3001").size());
        Host.waitFor(() -> false, 1500);
        assertEquals(1, HomeActivity.carsManager.getCar("3001").size());
    }

    @Test
    public void historyMapDrawsTheTrailPlaysItBackAndCentresOnAChosenRecord() {
        home = login();
        // The leftover index must not carry over: the new map starts centred on record 0, and
        // playback ends at the last record.
        HistoryCar.focusHisCarRecordIndex = 99; // where an earlier, longer playback ended
        AlertDialog range = CarMenuTest.choose(home, 0, 0);
        MyAppManager.from.setTimeInMillis(MyAppManager.to.getTimeInMillis() - 10000); // a short trail, start and end in sight
        // OK starts the history query; the map opens only after the reply, so the started activity
        // is polled for.
        press(range, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 10000));
        MapAcitvity map = focus(follow(home, MapAcitvity.class));
        // last is the index of the final record, and at least three records are needed for the
        // playback and pick checks.
        int last = CarsManager.hisCarList.size() - 1;
        assertTrue(last >= 2);
        assertNear(centre(), at(CarsManager.hisCarList.get(0).location));
        float[] end = at(CarsManager.hisCarList.get(last).location);
        // The end of the trail is drawn in its own colour at the last record's pixel.
        assertEquals(END, render().getPixel(Math.round(end[0]), Math.round(end[1])));

        map.findViewById(R.id.btnRoute).performClick();
        // Playback runs by itself and turns isTrack off when it ends, leaving the focus index on
        // the last record.
        assertTrue(Host.waitFor(() -> !MapAcitvity.isTrack, 10000));
        assertEquals(last, HistoryCar.focusHisCarRecordIndex);

        touch(MotionEvent.ACTION_DOWN, end[0], end[1]);
        ListView records = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        // Five rows come before the records, then one row per record: with last = 4 that gives 5 +
        // 5 = 10 rows.
        assertEquals(5 + last + 1, records.getAdapter().getCount());
        // Row 5 is record 0, so row 6 picks record 1, which becomes the focus and the new centre.
        records.performItemClick(null, 6, 6);
        assertEquals(1, HistoryCar.focusHisCarRecordIndex);
        assertNear(centre(), at(CarsManager.hisCarList.get(1).location));
    }

    @Test
    public void locateMeCentresOnTheFixOrSaysThereIsNone() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled but has no fix yet, so the locate button reports that none is available.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapAcitvity map = openMap(0);
        map.findViewById(R.id.btnLocate).performClick();
        assertEquals("GPS未开启或GPS信息无法获取", ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.95);
        fix.setLongitude(116.35);
        fix.setTime(System.currentTimeMillis());
        fix.setBearing(90);
        shadowOf(locations).simulateLocation(fix);
        // A short pump lets the simulated fix reach the map's listener.
        Host.waitFor(() -> false, 100);
        map.findViewById(R.id.btnLocate).performClick();
        assertNear(centre(), at(fix));
        assertEquals(ME, render().getPixel(mapView.getWidth() / 2, mapView.getHeight() / 2));

        // the closed map no longer listens to the GPS
        mapController.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutANetworkTheMapIsNotBuiltAndTakesNoGestureUntilOneComes() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the map's projection is not built, and the old network is kept
        // for later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MapView.baidu = null; // as in a new process: no map built yet
        MapAcitvity map = openMap(0);
        // Drags and zoom presses while no map exists must neither build it nor fail.
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_MOVE, 50, 60);
        touch(MotionEvent.ACTION_UP, 50, 60);
        ((ZoomControls) map.findViewById(R.id.zoomControls)).getChildAt(0).performClick();
        assertEquals(null, MapView.baidu);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Focusing again with the network back builds the map and centres it on the car.
        focus(mapController);
        assertNear(centre(), at(HomeActivity.carsManager.getLatestCar("3001").location));
    }

    @Test
    public void searchCentresOnTheCarOrSaysItHasNoData() throws IOException {
        MapAcitvity map = openMap(0, 2);
        // The query is a plate, and newIntent hands the search to the running map.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "京C34567");
        mapController.newIntent(search);
        // Plate 京C34567 belongs to car 1003 and 京A12345 to car 3001, both among the chosen rows.
        assertNear(centre(), at(HomeActivity.carsManager.getLatestCar("1003").location));
        mapController.newIntent(new Intent(search).putExtra("query", "京A12345"));
        assertNear(centre(), at(HomeActivity.carsManager.getLatestCar("3001").location));

        // Pushes stop first, so the cleared cars are not filled in again before the search.
        stopPushes();
        HomeActivity.carsManager.clearAllCars();
        mapController.newIntent(search);
        assertEquals(map.getString(R.string.car_not_exist), alertMessage());
    }

    @Test
    public void menuLogsOutAndLostConnectionOffersToExitOrLogInAgain() throws IOException {
        MapAcitvity map = openMap(1);
        // Menu item 2 logs out: the service stops itself, the map finishes, and login opens with
        // reLogin so it does not log in by itself.
        shadowOf(map).clickMenuItem(2);
        Host.waitFor(() -> false, 100);
        // services.get(0) is the controller of the first service the base class started, which
        // belongs to this session.
        assertTrue(shadowOf(services.get(0).get()).isStoppedBySelf());
        assertTrue(map.isFinishing());
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("reLogin"));

        MapAcitvity again = openMap(0);
        loseConnection();
        assertEquals("与服务器断开，是否重新登录？", alertMessage());
        // The negative button exits: the map finishes and the stop action is the last broadcast
        // sent.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
        List<Intent> sent = shadowOf(again.getApplication()).getBroadcastIntents();
        assertEquals("cn.almetra.cartracker.ACTION_APP_STOP", sent.get(sent.size() - 1).getAction());

        // logging in again closes the old list too, so that it takes no pushes of the new session
        startStandIn();
        MapAcitvity third = openMap(0);
        loseConnection();
        // The positive button logs in again: the login screen opens and the old home list
        // finishes.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}

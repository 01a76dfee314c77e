/*
 * Tests the menu that a long press on a car row opens, where entry 0 asks for history, entry 1 for
 * fuel records and entry 2 for calls, and also tests search suggestions and the scroll that a
 * search causes. The range dialog's pickers write into MyAppManager.from and to, and the app reads
 * the range from those fields when OK is pressed. The tests therefore move the range either
 * through the start date picker or by setting the fields directly after the dialog opens. The
 * limits covered are 12 hours for history and two weeks for fuel, plus empty ranges and a range
 * the server refuses.
 */
package cn.almetra.cartracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import cn.almetra.cartracker.track.CarsManager;
import cn.almetra.cartracker.track.HistoryCar;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The car's long-press menu (history, fuel, call) and the search in the list. */
public class CarMenuTest extends AppTest {

    /** Long-presses a row and chooses an entry of the car's menu; returns the dialog it opens. */
    static AlertDialog choose(HomeActivity home, int row, int entry) {
        // Calls the long-press listener directly with a null view; the row index serves as both
        // position and id.
        ListView list = home.findViewById(R.id.listView1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        menu.performItemClick(null, entry, entry);
        // Returns the newest dialog, which is the one the chosen entry opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Moves the range's start back by the given number of days in the date picker dialog. */
    static void startDaysEarlier(AlertDialog dialog, int days) {
        // Works on a clone so that from changes only through the picker's listener.
        Calendar day = (Calendar) MyAppManager.from.clone();
        day.add(Calendar.DAY_OF_MONTH, -days);
        // The dialog view is a scroll view whose child 0 is the layout; in that layout child 1 is
        // the start date picker, placed after its label.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        DatePicker start = (DatePicker) pickers.getChildAt(1);
        // updateDate fires the picker's listener, which moves MyAppManager.from back: one day
        // turns the default one-hour range into 25 hours.
        start.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void historyOfTheLastHourOpensTheMapInHistoryMode() {
        HomeActivity home = login();
        AlertDialog range = choose(home, 0, 0);
        assertEquals("车牌号：京A12345", shadowOf(range).getTitle().toString());
        press(range, DialogInterface.BUTTON_POSITIVE);
        // Waits up to 10 s for the history reply, which opens the map.
        assertTrue(Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 10000));
        assertEquals(MapAcitvity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CarsManager.PAINT_TYPE.HISTORY, HomeActivity.carsManager.getPaintType());
        // The history request leaves the car and its track in static fields that the map screen
        // reads.
        assertEquals("3001", HistoryCar.agentId);
        assertEquals("京A12345", HistoryCar.carId);
        assertFalse(CarsManager.hisCarList.isEmpty());
        assertTrue(CarsManager.hisCarList.get(0).getCarInfo()[1].startsWith("天安门"));
    }

    @Test
    public void historyRangesTooLongOrEmptyGiveTheirAlerts() {
        HomeActivity home = login();
        AlertDialog range = choose(home, 1, 0);
        // Moving the start back one day gives a 25-hour span, which the app refuses before sending
        // anything.
        startDaysEarlier(range, 1);
        press(range, DialogInterface.BUTTON_POSITIVE);
        assertEquals("时间跨度只能在12小时之内，请重新选择。", alertMessage());

        range = choose(home, 1, 0);
        startDaysEarlier(range, 2);
        // An hour-long range two days back, for which the server has no records.
        MyAppManager.to = (Calendar) MyAppManager.from.clone();
        MyAppManager.to.add(Calendar.HOUR_OF_DAY, 1);
        press(range, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> "此时间段内车辆历史数据为空，请重新选择。".equals(alertMessage()), 10000));
        // the alert ends the history request: the next reply is read as what it is
        fuelRecordsOfTheLastHour(home);

        // the server counts whole seconds: 12 h and 1 s passes the app's check and not the server's
        range = choose(home, 1, 0);
        MyAppManager.to.set(Calendar.MILLISECOND, 999);
        // 43201000 ms is 12·3600·1000 + 1000, that is 12 h and 1 s; the 999 ms on to are dropped
        // when the time is formatted to whole seconds.
        MyAppManager.from.setTimeInMillis(MyAppManager.to.getTimeInMillis() - 43201000L);
        press(range, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> "时间跨度过长，请重新选择。".equals(alertMessage()), 10000));
        fuelRecordsOfTheLastHour(home);
        // None of these requests opened the map.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /** Asks for the fuel records of the last hour of row 2's car and returns their list once it shows. */
    static ListView fuelRecordsOfTheLastHour(HomeActivity home) {
        // Entry 1 of row 2 asks for fuel records over the default last hour.
        press(choose(home, 2, 1), DialogInterface.BUTTON_POSITIVE);
        // The list is showing once the newest dialog carries row 2's plate as its title.
        assertTrue(Host.waitFor(() -> "车牌号：京C34567".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000));
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
    }

    @Test
    public void fuelRecordsShowInAListTitledWithTheCar() {
        HomeActivity home = login();
        AlertDialog range = choose(home, 2, 1);
        // Fifteen days is past the two-week limit, so the app refuses the range at once.
        startDaysEarlier(range, 15);
        press(range, DialogInterface.BUTTON_POSITIVE);
        assertEquals("时间跨度只能在两周内，请重新选择。", alertMessage());

        range = choose(home, 2, 1);
        startDaysEarlier(range, 3);
        // Setting to equal to from gives a zero-length range three days back, which the server
        // reports as empty.
        MyAppManager.to = (Calendar) MyAppManager.from.clone();
        press(range, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitFor(() -> "此时间段内车辆油量信息为空，请重新选择。".equals(alertMessage()), 10000));

        ListView records = fuelRecordsOfTheLastHour(home);
        // The list has one row per stored fuel record.
        assertEquals(MyAppManager.FUEL_INFO.length, records.getAdapter().getCount());
        View first = records.getAdapter().getView(0, null, records);
        assertTrue(((TextView) first.findViewById(R.id.textView1)).getText().toString().contains("油量"));
    }

    @Test
    public void callDialsTheCarOrADriver() {
        HomeActivity home = login();
        // Row 3's list has three entries: the car and its drivers.
        ListView people = choose(home, 3, 2).findViewById(R.id.listView1);
        assertEquals(3, people.getAdapter().getCount());
        people.performItemClick(null, 2, 2);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel://13800000008"), call.getData());

        people = choose(home, 3, 2).findViewById(R.id.listView1);
        people.performItemClick(null, 0, 0);
        assertEquals(Uri.parse("tel://13900000004"), shadowOf(home).getNextStartedActivity().getData());

        // a car with one driver lists the car and that driver only
        assertEquals(2, choose(home, 1, 2).<ListView>findViewById(R.id.listView1).getAdapter().getCount());

        // With activity checking on, a call that no activity handles fails, and the app shows its
        // failure alert.
        shadowOf(home.getApplication()).checkActivities(true);
        people = choose(home, 3, 2).findViewById(R.id.listView1);
        people.performItemClick(null, 1, 1);
        assertEquals("呼叫失败！", alertMessage());
    }

    @Test
    public void searchSuggestsCarIdsAndScrollsTheListToTheCar() {
        HomeActivity home = login();
        // Runs pending main-thread work before querying.
        shadowOf(Looper.getMainLooper()).idle();
        ContentResolver resolver = home.getContentResolver();
        Uri suggestions = Uri.parse("content://cn.almetra.cartracker.SuggestionProvider/search_suggest_query");
        // Retries for up to 5 s until the provider returns exactly one suggestion for the plate
        // prefix.
        assertTrue(Host.waitFor(() -> {
            try (Cursor cursor = resolver.query(suggestions, null, " ? ", new String[] {"京C"}, null)) {
                return cursor != null && cursor.getCount() == 1;
            }
        }, 5000));

        // A search delivered to the running list scrolls it smoothly to row 2, where that plate
        // sits.
        homeController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "京C34567"));
        assertEquals(2, shadowOf((ListView) home.findViewById(R.id.listView1)).getSmoothScrolledPosition());
    }
}

/*
 * Pins down static helpers of MyAppManager and CarsManager: password encoding, turning warning
 * bits into status text and a car state, and the inclusive rectangle test. It also covers the
 * two-picker time range view, which writes straight into the shared from and to calendars, and the
 * rule for preferring one location fix over another.
 */
package cn.almetra.cartracker.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import cn.almetra.cartracker.MyAppManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of MyAppManager that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void passwordIsSentAsMd5Hex() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", MyAppManager.encryptMode("123456"));
    }

    @Test
    public void warnBitsGiveTheTextOfTheCarType() {
        assertEquals("", CarsManager.warnToSt(0, 1, ""));
        // Each set bit adds its text followed by a comma, in bit order, and bit 0x1000000000 reads
        // differently for car types 1, 2 and 3.
        assertEquals("紧急报警,ACC开,工作中,", CarsManager.warnToSt(0x1000004002L, 1, ""));
        assertEquals("ACC开,吊装作业中,", CarsManager.warnToSt(0x1000004000L, 2, null));
        assertEquals("搅拌作业中,", CarsManager.warnToSt(0x1000000000L, 3, null));
        // bits 8, 32 and 512 take their text from the logic level "bit8]bit512]bit32"
        assertEquals("门开,油箱盖开,报警灯,", CarsManager.warnToSt(8 | 32 | 512, 1, "门开]报警灯]油箱盖开"));
        // The output keeps bit order (8, 32, 512), not the order of the logic-level texts, and an
        // empty logic-level text, as in "]]x", falls back to the bit's own input text.
        assertEquals("输入1,输入2,", CarsManager.warnToSt(8 | 512, 1, "]]x"));
        assertEquals("门开,", CarsManager.warnToSt(8, 1, "门开"));
        // without a logic level the bit's own text stands
        assertEquals("输入1,", CarsManager.warnToSt(8, 1, null));
    }

    @Test
    public void carStateFollowsWarnBits() {
        assertEquals(0, CarsManager.warnToState(0x4000));
        // 0x80000 alone gives state 2, but 1 once 0x80000000 is also set, and adding 0x4000 turns
        // 0x40's state 3 into 0.
        assertEquals(1, CarsManager.warnToState(0x80000000L | 0x80000));
        assertEquals(2, CarsManager.warnToState(0x80000));
        assertEquals(3, CarsManager.warnToState(0x40));
        assertEquals(0, CarsManager.warnToState(0x40 | 0x4000));
    }

    @Test
    public void inRectIncludesItsEdgesOnly() {
        // Arguments are point, then left, top, right, bottom, so x may run 10..30 and y 20..40
        // with both ends counted; (31, 30) fails on x and (20, 19) fails on y.
        assertTrue(MyAppManager.inRect(new float[] {10, 20}, 10, 20, 30, 40));
        assertTrue(MyAppManager.inRect(new float[] {30, 40}, 10, 20, 30, 40));
        assertFalse(MyAppManager.inRect(new float[] {31, 30}, 10, 20, 30, 40));
        assertFalse(MyAppManager.inRect(new float[] {20, 19}, 10, 20, 30, 40));
    }

    @Test
    public void datePickerViewKeepsTheChosenRange() {
        Context context = RuntimeEnvironment.getApplication();
        ViewGroup view = (ViewGroup) MyAppManager.getDatePickerView(context).getChildAt(0);
        // Right after the view is built, the shared from and to calendars are exactly one hour
        // apart.
        assertEquals(3600 * 1000L, MyAppManager.to.getTimeInMillis() - MyAppManager.from.getTimeInMillis());
        List<DatePicker> dates = new ArrayList<>();
        List<TimePicker> times = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof DatePicker) {
                dates.add((DatePicker) view.getChildAt(i));
            } else if (view.getChildAt(i) instanceof TimePicker) {
                times.add((TimePicker) view.getChildAt(i));
            }
        }
        // The first date and time pickers edit MyAppManager.from and the second pair edits to,
        // with no further call needed to apply them.
        dates.get(0).updateDate(2026, Calendar.MARCH, 1);
        times.get(0).setCurrentHour(8);
        times.get(0).setCurrentMinute(15);
        dates.get(1).updateDate(2026, Calendar.MARCH, 2);
        times.get(1).setCurrentHour(7);
        assertEquals("2026-03-01 08:15", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(MyAppManager.from.getTime()));
        assertEquals(2026, MyAppManager.to.get(Calendar.YEAR));
        assertEquals(2, MyAppManager.to.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, MyAppManager.to.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void newerOrMoreAccurateLocationIsBetter() {
        Location old = new Location("gps");
        old.setTime(1_000_000);
        old.setAccuracy(10);
        Location next = new Location("gps");
        next.setTime(1_000_000 + 3 * 60 * 1000);
        next.setAccuracy(50);
        // A fix three minutes newer wins despite five times worse accuracy. One minute newer, it
        // wins only with better accuracy, so the age at which newness alone decides lies between
        // one and three minutes.
        assertTrue(MyAppManager.isBetterLocation(next, old));
        assertFalse(MyAppManager.isBetterLocation(old, next));
        next.setTime(1_000_000 + 60 * 1000);
        assertFalse(MyAppManager.isBetterLocation(next, old));
        next.setAccuracy(5);
        assertTrue(MyAppManager.isBetterLocation(next, old));
    }
}

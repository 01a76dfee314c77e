/*
 * Holds the app-wide static state and helpers that screens and the service share: the logged-in
 * name, socket timeouts, date formats, the chosen time range, a pending-request marker, fuel
 * records and per-vehicle-type warning labels. The warning labels are filled once by the static
 * initializer. getDatePickerView resets from and to to the last hour and builds pickers whose
 * listeners write straight into those two Calendar objects, so callers read MyAppManager.from and
 * to after the dialog instead of getting a return value. The other methods keep no state: password
 * encoding, blank and rectangle tests, a network check and a location comparison.
 */
package cn.almetra.cartracker;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 程序共用的设置、状态和工具方法
 */
public class MyAppManager {

	/** 登录的用户名，显示在通知栏 **/
	public static String USER_NAME = "";
	/** 启动ClientService的Intent **/
	public static Intent clientServiceIntent;
	/** Socket连接超时(毫秒) **/
	public static final int SOCKET_CONNECT_TIME_OUT = 10000;
	/** 无消息超时(毫秒)，超时后断开 **/
	public static final int SOCKET_TIME_OUT = 30000;
	/** 应用内广播的接收权限（签名级），别的应用发不进来 **/
	public static final String BROADCAST_PERMISSION = "cn.almetra.cartracker.permission.BROADCAST";

	/** 发给服务器的时间，不含':' **/
	public static final SimpleDateFormat simpleFormat1 = new SimpleDateFormat("yyyyMMddHHmmss");
	/** 显示的时间 **/
	public static final SimpleDateFormat simpleFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/** 列表中照片的短时间 **/
	public static final SimpleDateFormat simpleFormat4 = new SimpleDateFormat("MM-dd HH:mm");

	/** 选择的时间段 **/
	public static Calendar from = Calendar.getInstance();
	public static Calendar to = Calendar.getInstance();

	/** 等待中的请求，4为油量 **/
	public static int task = 0;
	/** 油量记录 **/
	public static String[] FUEL_INFO;

	/** 报警位的文字，第一维是车辆类型(1 小车，2 吊车，3 搅拌车)，第二维是warn的位 **/
	public static final String[][] userWarnmess = new String[3][37];
	static {
		// Every type first gets a numbered placeholder for each of bits 0 to 36, so any bit has
		// some label; the known bits are then overwritten.
		for (int type = 0; type < 3; type++) {
			String[] wms = userWarnmess[type];
			for (int bit = 0; bit < wms.length; bit++) {
				wms[bit] = "状态位" + bit;
			}
			// These bit meanings are the same for all three vehicle types.
			wms[1] = "紧急报警";
			wms[3] = "输入1";
			wms[5] = "输入3";
			wms[6] = "停车用电";
			wms[9] = "输入2";
			wms[14] = "ACC开";
			wms[18] = "断电报警";
			wms[19] = "离线";
			wms[23] = "GPRS断开";
			wms[31] = "防盗报警";
		}
		// Bit 36 is the one label that differs by vehicle type; the array index is type minus one,
		// so a crane (type 2) reads userWarnmess[1][36].
		userWarnmess[0][36] = "工作中";
		userWarnmess[1][36] = "吊装作业中";
		userWarnmess[2][36] = "搅拌作业中";
	}

	/**
	 * 登录密码的编码：MD5的十六进制小写串
	 */
	public static String encryptMode(String password) {
		try {
			StringBuilder sb = new StringBuilder();
			// The digest is taken over the UTF-8 bytes; the & 0xff turns a signed byte into 0..255
			// so that %02x gives exactly two digits (byte -1 becomes "ff"), and 16 MD5 bytes give
			// 32 characters.
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Checked exceptions from getInstance and getBytes are rethrown unchecked; a null
			// password fails inside the try and is wrapped the same way.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 开始和结束的日期、时间选择，选择时即写入from和to；初始为最近一小时
	 */
	public static ScrollView getDatePickerView(Context context) {
		// Each new view starts the range over as the hour ending now, for example 09:30 to 10:30
		// when built at 10:30; seconds and milliseconds stay as they were at creation.
		to = Calendar.getInstance();
		// Cloning keeps from and to as separate objects; without it the add below would move both
		// ends.
		from = (Calendar) to.clone();
		from.add(Calendar.HOUR_OF_DAY, -1);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		addPickers(context, layout, "开始时间", from);
		addPickers(context, layout, "结束时间", to);
		// 四个选择器在小屏和横屏上放不下，滚动才能选到结束时间
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);
		return scrollView;
	}

	/**
	 * Adds the label, then the date picker, then the time picker; CarMenuTest reads child 1 of the
	 * layout as the start date picker, so this order matters. The listeners hold this Calendar
	 * object, so if the static field is later replaced, picker changes no longer reach it.
	 */
	private static void addPickers(Context context, LinearLayout layout, String label,
			final Calendar calendar) {
		TextView tv = new TextView(context);
		tv.setText(label);
		layout.addView(tv);
		DatePicker datePicker = new DatePicker(context);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
					@Override
					public void onDateChanged(DatePicker view, int year, int month, int day) {
						// The month is zero-based in both DatePicker and Calendar, so it passes
						// through unchanged; the hour and minute already set are kept.
						calendar.set(year, month, day);
					}
				});
		layout.addView(datePicker);
		TimePicker timePicker = new TimePicker(context);
		// With the 24-hour view the picker's hour matches HOUR_OF_DAY directly.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hour, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
			}
		});
		layout.addView(timePicker);
	}

	public static boolean isStringEmpty(String s) {
		// Null, empty and whitespace-only strings all count as empty.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * 点xy是否在左上角(left, top)到右下角(right, bottom)的矩形内
	 */
	public static boolean inRect(float[] xy, float left, float top, float right, float bottom) {
		// The edges are inclusive; xy holds x at index 0 and y at index 1, the same layout that
		// the map's coordinate conversion returns.
		return xy[0] >= left && xy[0] <= right && xy[1] >= top && xy[1] <= bottom;
	}

	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may give null, and there may be no active network; both cases report no
		// connection.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 新位置是否比旧位置更好：明显更新的较好，明显更旧的较差，否则取精度更高的
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		// With nothing to compare against, any fix is better.
		if (currentBestLocation == null) {
			return true;
		}
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Two minutes is 120000 ms, so a fix three minutes newer wins whatever its accuracy, and
		// one three minutes older loses.
		if (timeDelta > 2 * 60 * 1000) {
			return true;
		} else if (timeDelta < -2 * 60 * 1000) {
			return false;
		}
		// Within two minutes the smaller accuracy radius in metres wins; on a tie the new fix is
		// preferred.
		return location.getAccuracy() <= currentBestLocation.getAccuracy();
	}
}

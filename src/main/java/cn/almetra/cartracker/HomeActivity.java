/*
 * Shows the logged-in company's cars in a checkable list and acts as the hub that sends history,
 * fuel and call requests and opens the map. Tapping a row toggles its check, long-pressing opens a
 * per-car menu, and the map button copies checked rows into the static selectedCars set before
 * starting MapAcitvity. Requests go out as broadcasts; a priority receiver registered in onCreate
 * takes the replies, hides the shared progress dialog and shows results. The static clickIndex
 * ties a long-pressed row to the later menu and fuel handlers. A status-bar notification with id 0
 * is posted on stop and cancelled on restart or destroy.
 */
package cn.almetra.cartracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.almetra.cartracker.track.CarInfo;
import cn.almetra.cartracker.track.CarsManager;
import cn.almetra.cartracker.track.HistoryCar;
import cn.almetra.cartracker.track.SearchSuggestionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HomeActivity extends Activity {

	private String TAG = "HomeActivity";
	private ListView listView;
	private CarsListViewAdapter carsListViewAdapter;
	private ProgressDialog connectDialog;
	/**
	 * Row position of the last long-pressed car, set before the per-car menu opens and read later
	 * by the menu item handlers and by the fuel reply in the receiver to find the car's id.
	 */
	public static volatile int clickIndex;
	private ListView menuListView;
	private View menuView;

	/**
	 * Order must match menuImages and the position switch in getMenuView: 0 history, 1 fuel, 2
	 * call.
	 */
	private String[] menuStrings = new String[] { "历史轨迹", "油量详情", "通话"
	};
	private int[] menuImages = new int[] { R.drawable.home_places_icon,
			R.drawable.fuel_status, R.drawable.sym_action_call };
	private AlertDialog menuAlert;

	private AlertDialog callMenuAlert;

	/**
	 * Shared with other screens; onResume, the map button and the history reply use its paint
	 * type, so it must be set before those paths run.
	 */
	static public CarsManager carsManager;

	private BroadcastReceiver receiver;
	private NotificationManager notificationManager;

	private Button btn_enter_map;

	/**
	 * Receiver priority for ordered broadcasts; a higher value gets the intent earlier, and
	 * abortBroadcast in the receiver then keeps it from lower-priority receivers.
	 */
	private int Order_BroadCast_Priority = 400;
	private static boolean isActive = false;

	/**
	 * Rebuilt by the map button from the checked rows, as agent ids rather than positions, and
	 * queried through isCarSelected.
	 */
	public static Set<String> selectedCars = new HashSet<String>();
	/**
	 * Set just before this activity starts the map so onStop skips the background notification;
	 * onRestart clears it again.
	 */
	static boolean toStartNewActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cars_list);

		TextView tv2 = (TextView) findViewById(R.id.textView2);
		tv2.setText(CarInfo.com_name);

		// The list and adapter must exist before the receiver is registered, because several
		// broadcasts call into carsListViewAdapter and connectDialog.
		initListView();
		initButtons();
		initConnectDialog();
		initReceiver();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the search suggestions on every start so they follow the current car set.
		initSearch();
		isActive = true;
		carsListViewAdapter.notifyDataSetChanged();

		/** Clear Notification in StatusBar */
		sendBroadcast(new Intent(
				"cn.almetra.cartracker.ACTION_CANCEL_SERVICE_NOTIFICATION"));

	}

	@Override
	protected void onResume() {
		if (carsManager != null) {
			Log.i(TAG, "Abort response.");
			// Resets the paint type to NULL whenever this screen returns, so a late history reply
			// does not open the map (that reply only acts when the type is HISTORY).
			carsManager.setPaintType(CarsManager.PAINT_TYPE.NULL);
		}

		// Clears the pending request marker that the fuel menu sets to 4.
		MyAppManager.task = 0;
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart");
		toStartNewActivity = false;
		// Removes the notification that onStop posted with the same id 0.
		if (notificationManager != null)
			notificationManager.cancel(0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");

		// The notification is posted only when the app leaves to the background, not when it moves
		// on to the map screen.
		if (!toStartNewActivity) {
			if (notificationManager == null)
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// 构造跳转Intent
			Intent intent = new Intent(this, HomeActivity.class);
			// FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0, so repeated stops
			// do not pile up separate intents; tapping it brings HomeActivity back.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// 构造一个通知
			Notification notification = new Notification(
					R.drawable.fatmanager, null, System.currentTimeMillis());
			// 设置通知属性
			notification.setLatestEventInfo(this, getResources().getString(
					R.string.app_name), MyAppManager.USER_NAME, pendingIntent);
			// 点击后自动清除
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(0, notification);
		}
		// Read through the static isActive() so other code can tell whether this screen is in the
		// foreground between onStart and onStop.
		isActive = false;
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "destory");

		if (menuAlert != null) {
			menuAlert.dismiss();
		}

		if (notificationManager != null)
			notificationManager.cancel(0);

		// The receiver may already be unregistered by the ACTION_APP_STOP branch, which makes this
		// call throw; the exception is only logged.
		try {
			this.unregisterReceiver(receiver);
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}

		if (connectDialog != null) {
			connectDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back sends the whole task to the background instead of finishing this activity, so
			// the car list and its state survive; returning true consumes the key.
			moveTaskToBack(true);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 2 to 5 are matched in onOptionsItemSelected; the select-all item is added first
		// so onPrepareOptionsMenu can reach it as getItem(0).
		menu.add(0, 2, 1, R.string.all_checked).setIcon(
				R.drawable.menu_icon_select_all);
		menu.add(0, 3, 2, R.string.refresh).setIcon(R.drawable.menu_refresh);
		menu.add(0, 4, 3, R.string.log_out).setIcon(R.drawable.menu_logout);
		menu.add(0, 5, 4, R.string.exit).setIcon(R.drawable.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Swaps the first item between select-all and cancel-all each time the menu opens, based
		// on whether every row is already checked.
		if (!carsListViewAdapter.isAllChecked()) {
			menu.getItem(0).setTitle(R.string.all_checked)
					.setIcon(R.drawable.menu_icon_select_all);
		} else {
			menu.getItem(0).setTitle(R.string.all_checked_cancel)
					.setIcon(R.drawable.menu_icon_cancel_all);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			carsListViewAdapter.checkAllChange();
			break;
		case 3:
			// The refresh item clears the row checks through the adapter.
			carsListViewAdapter.resetCheck();
			break;
		case 4:
			// Log out tells every listener to stop, including this activity's own receiver, then
			// opens the login screen with a reLogin extra before finishing.
			Intent intent2 = new Intent("cn.almetra.cartracker.ACTION_APP_STOP");
			sendBroadcast(intent2);
			intent2 = new Intent(HomeActivity.this, LoginActivity.class);
			intent2.putExtra("reLogin", "");
			startActivity(intent2);
			finish();
			break;
		case 5:
			// Exit sends the same stop broadcast but opens no other screen.
			intent2 = new Intent("cn.almetra.cartracker.ACTION_APP_STOP");
			sendBroadcast(intent2);
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 地图交互按钮
	 */
	private void initButtons() {
		btn_enter_map = (Button) findViewById(R.id.btn_enter_map);
		btn_enter_map.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collects checked rows by index into agent ids; index i of CarsManager.agentIds
				// is taken as list row i, so checking rows 0 and 2 adds agentIds[0] and
				// agentIds[2].
				selectedCars.clear();
				for (int i = 0; i < CarsManager.agentIds.length; i++) {
					if (carsListViewAdapter.hasChecked(i))
						selectedCars.add(CarsManager.agentIds[i]);
				}
				// With nothing checked, an alert is shown and the map is not opened.
				if (selectedCars.size() == 0)
					new AlertDialog.Builder(HomeActivity.this)
							.setMessage(
									getResources().getString(
											R.string.error_select_null))
							.setPositiveButton(
									HomeActivity.this.getResources().getString(
											R.string.alert_yes), null).show();
				else {
					// Paint type CURRENT is set before the map starts; toStartNewActivity keeps onStop
					// from posting the background notification.
					carsManager.setPaintType(CarsManager.PAINT_TYPE.CURRENT);
					toStartNewActivity = true;
					Intent nextIntent = new Intent(HomeActivity.this,
							MapAcitvity.class);
					startActivity(nextIntent);
				}
			}
		});
	}

	private void initSearch() {

		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);

		// Clears old suggestions first so removed cars disappear, then stores each current car id
		// as a recent query; a null car map leaves the history empty.
		suggestions.clearHistory();
		if (CarsManager.carsInfo != null) {
			Iterator<CarInfo> iter = CarsManager.carsInfo.values().iterator();
			while (iter.hasNext()) {
				suggestions.saveRecentQuery(iter.next().carId, null);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls see it, then handles a search delivered
		// to this running instance.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra("query");
			doMySearch(query);// 滚动到匹配的车辆
		}
	}

	/**
	 * 按车辆编号查找，并将列表滚动到该车辆
	 * 
	 * @param query
	 */
	private void doMySearch(String query) {
		if (CarsManager.carsInfo != null) {
			// index stays -1 when no car id equals the query, and then the list does not move;
			// otherwise it is the match's place in the map's value iteration order, so a match on
			// the third value scrolls to position 2.
			int i = 0, index = -1;
			Iterator<CarInfo> iter = CarsManager.carsInfo.values().iterator();
			while (iter.hasNext()) {
				if (iter.next().carId.equals(query)) {
					index = i;
					break;
				}
				i++;
			}
			if (index >= 0)
				listView.smoothScrollToPosition(index);
		}
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.almetra.cartracker.ACTION_SERVICE_STOP");
		filter.addAction("cn.almetra.cartracker.ACTION_HISTORY_NULL");
		filter.addAction("cn.almetra.cartracker.ACTION_HISTORY_OVER");
		filter.addAction("cn.almetra.cartracker.ACTION_UPDATE_CARs");
		filter.addAction("cn.almetra.cartracker.ACTION_UPDATE_HISCAR");
		filter.addAction("cn.almetra.cartracker.ACTION_APP_STOP");
		filter.addAction("cn.almetra.cartracker.ACTION_UPDATE_FUEL");
		filter.addAction("cn.almetra.cartracker.ACTION_UPDATE_PHOTO");

		// All the actions below share this one receiver and priority; the branches that abort stop
		// an ordered broadcast from reaching receivers with lower priority.
		filter.setPriority(Order_BroadCast_Priority);
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "Receive Broadcast Action:" + intent.getAction());
				if (intent.getAction().equals(
						"cn.almetra.cartracker.ACTION_SERVICE_STOP")) {
					// On a lost server connection the user chooses between logging in again and
					// stopping the whole app through the stop broadcast.
					new AlertDialog.Builder(HomeActivity.this)
							.setMessage("与服务器断开，是否重新登录？")
							.setPositiveButton(
									getResources().getString(R.string.alert_yes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent2 = new Intent(
													HomeActivity.this,
													LoginActivity.class);
											startActivity(intent2);
											finish();
										}
									})
							.setNegativeButton(
									getResources().getString(R.string.alert_no),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent2 = new Intent(
													"cn.almetra.cartracker.ACTION_APP_STOP");
											sendBroadcast(intent2);
											finish();
										}
									}).show();
					abortBroadcast();
				} else if (intent.getAction().equals(
						"cn.almetra.cartracker.ACTION_HISTORY_NULL")) {
					// Empty-history and span-too-long replies both end the pending download, so
					// the progress dialog is hidden before the alert.
					connectDialog.hide();
					carsManager.setPaintType(CarsManager.PAINT_TYPE.NULL);
					new AlertDialog.Builder(HomeActivity.this)
							.setMessage("此时间段内车辆历史数据为空，请重新选择。")
							.setPositiveButton(
									getResources().getString(R.string.alert_yes),
									null).show();
					abortBroadcast();
				} else if (intent.getAction().equals(
						"cn.almetra.cartracker.ACTION_HISTORY_OVER")) {
					connectDialog.hide();
					carsManager.setPaintType(CarsManager.PAINT_TYPE.NULL);
					new AlertDialog.Builder(HomeActivity.this)
							.setMessage("时间跨度过长，请重新选择。")
							.setPositiveButton(
									getResources().getString(R.string.alert_yes),
									null).show();
					abortBroadcast();
				} else if (intent.getAction().equals(
						"cn.almetra.cartracker.ACTION_UPDATE_CARs")) {
					// Car data changed; redrawing the list through the adapter shows the new
					// state.
					abortBroadcast();
					carsListViewAdapter.notifyDataSetChanged();
				} else if (intent.getAction().equals(
						"cn.almetra.cartracker.ACTION_UPDATE_HISCAR")) {
					abortBroadcast();
					connectDialog.hide();
					// The map opens only for paint type HISTORY, so a history reply that arrives after
					// onResume reset the type to NULL just closes the progress dialog.
					if (carsManager != null
							&& carsManager.getPaintType() == CarsManager.PAINT_TYPE.HISTORY) {
						toStartNewActivity = true;
						Intent nextIntent = new Intent(HomeActivity.this,
								MapAcitvity.class);
						startActivity(nextIntent);
					}
				} else if (intent.getAction().equals(
						"cn.almetra.cartracker.ACTION_APP_STOP")) {
					try {
						// Unregistering here lets onDestroy's second attempt fail quietly in its
						// try block.
						HomeActivity.this.unregisterReceiver(receiver);
					} catch (Exception e) {
						Log.i(TAG, e.toString());
					}
					finish();
				} else if (intent.getAction().equals(
						"cn.almetra.cartracker.ACTION_UPDATE_FUEL")) {
					connectDialog.hide();
					// A null or zero-length FUEL_INFO gets an empty-result alert; otherwise each
					// entry becomes one row in a list dialog titled with the car at clickIndex.
					if (MyAppManager.FUEL_INFO == null
							|| MyAppManager.FUEL_INFO.length == 0) {
						new AlertDialog.Builder(HomeActivity.this)
								.setMessage("此时间段内车辆油量信息为空，请重新选择。")
								.setPositiveButton(
										getResources().getString(
												R.string.alert_yes), null)
								.show();
					} else {
						new AlertDialog.Builder(HomeActivity.this)
								.setView(getMenuViewFuel())
								.setTitle(
										getResources().getString(R.string.car_id)
												+ CarsManager.carsInfo
														.get(CarsManager.agentIds[clickIndex]).carId)
								.setPositiveButton(
										getResources().getString(
												R.string.alert_yes), null)
								.show();
					}
					abortBroadcast();
				} else if (intent.getAction().equals(
						"cn.almetra.cartracker.ACTION_UPDATE_PHOTO")) {
					// Photo updates only redraw the list and are not aborted, so lower-priority
					// receivers still get them.
					carsListViewAdapter.notifyDataSetChanged();
				}
			}
		};
		this.registerReceiver(receiver, filter, MyAppManager.BROADCAST_PERMISSION, null);
	}

	private void initConnectDialog() {
		// One progress dialog is reused for every request; the reply branches call hide rather
		// than dismiss so it can be shown again.
		connectDialog = new ProgressDialog(HomeActivity.this);
		// Returning true consumes every key so the dialog is never cancelled by default handling;
		// Back on key-down hides it and clears the pending task marker instead.
		connectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					connectDialog.hide();
					MyAppManager.task = 0;
				}
				return true;
			}
		});
		connectDialog.setMessage("正在为您下载数据,请稍后...");
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.listView1);
		carsListViewAdapter = new CarsListViewAdapter(HomeActivity.this);
		listView.setAdapter(carsListViewAdapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// Stored before building the dialog because the title and all later menu handlers
				// read the car through this static index.
				clickIndex = position;
				menuAlert = new AlertDialog.Builder(HomeActivity.this)
						.setTitle(
								getResources().getString(R.string.car_id)
										+ CarsManager.carsInfo
												.get(CarsManager.agentIds[clickIndex]).carId)
						.setView(getMenuView(menuStrings, menuImages)).create();
				menuAlert.show();
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// A row is checked only when the manager has a latest position for that agent id;
				// otherwise an alert says there is no information for the car.
				if (HomeActivity.carsManager.getLatestCar(CarsManager.agentIds[position]) != null) {
					carsListViewAdapter.checkedChange(position);
				} else {
					new AlertDialog.Builder(HomeActivity.this)
							.setMessage("无该车辆相关信息。")
							.setPositiveButton(
									getResources().getString(R.string.alert_yes),
									null).show();
				}
			}
		});

	}

	private View getMenuView(String[] alertStrings, int[] alertImages) {
		// Kept in fields; each long-press inflates a fresh view and replaces them.
		menuView = View.inflate(this, R.layout.alert_menu_list, null);
		menuListView = (ListView) menuView.findViewById(R.id.listView1);
		menuListView.setAdapter(getAlertMenuAdapter(alertStrings, alertImages));

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				switch (position) {
				case 0:
					// History: the user picks a range with MyAppManager's date picker, which the
					// handler reads from MyAppManager.from and to.
					Log.i(TAG, "Clicked:" + menuStrings[position]);
					new AlertDialog.Builder(HomeActivity.this)
							.setTitle(
									getResources().getString(R.string.car_id)
											+ CarsManager.carsInfo
													.get(CarsManager.agentIds[clickIndex]).carId)
							.setView(MyAppManager.getDatePickerView(HomeActivity.this))
							.setPositiveButton(
									getResources().getString(R.string.alert_yes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 限制时间跨度在12小时
											if (MyAppManager.to.getTimeInMillis()
													- MyAppManager.from
															.getTimeInMillis() > 43201000L) {
												new AlertDialog.Builder(
														HomeActivity.this)
														.setMessage(
																"时间跨度只能在12小时之内，请重新选择。")
														.setPositiveButton(
																getResources()
																		.getString(
																				R.string.alert_yes),
																null).show();
											} else {
												// The agent id is stored in HistoryCar before the
												// request goes out; the reply comes back as
												// ACTION_HISTORY_NULL, _OVER or _UPDATE_HISCAR,
												// which hide the dialog shown here.
												HistoryCar.agentId = CarsManager.agentIds[clickIndex];
												connectDialog.show();
												Intent intent = new Intent(
														"cn.almetra.cartracker.ACTION_SEND_TO_SERVICE");
												intent.putExtra("HRR", " ");
												sendBroadcast(intent);
											}
										}
									}).show();
					break;
				case 1:
					Log.i(TAG, "Clicked:" + menuStrings[position]);
					new AlertDialog.Builder(HomeActivity.this)
							.setTitle(
									getResources().getString(R.string.car_id)
											+ CarsManager.carsInfo
													.get(CarsManager.agentIds[clickIndex]).carId)
							.setView(MyAppManager.getDatePickerView(HomeActivity.this))
							.setPositiveButton(
									getResources().getString(R.string.alert_yes),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// 限制时间跨度在两周
											if (MyAppManager.to.getTimeInMillis()
													- MyAppManager.from
															.getTimeInMillis() > 86400000 * 14 + 1000) {
												new AlertDialog.Builder(
														HomeActivity.this)
														.setMessage(
																"时间跨度只能在两周内，请重新选择。")
														.setPositiveButton(
																getResources()
																		.getString(
																				R.string.alert_yes),
																null).show();
											} else {
												connectDialog.show();
												// Marks a fuel request as pending; the reply arrives
												// as ACTION_UPDATE_FUEL and is shown by the
												// receiver.
												MyAppManager.task = 4;
												Intent intent = new Intent(
														"cn.almetra.cartracker.ACTION_SEND_TO_SERVICE");
												intent.putExtra("FR", " ");
												sendBroadcast(intent);
											}
										}
									}).show();
					break;
				case 2:
					Log.i(TAG, "Clicked:" + menuStrings[position]);
					CarInfo carInfo = CarsManager.carsInfo
							.get(CarsManager.agentIds[clickIndex]);
					callMenuAlert = new AlertDialog.Builder(HomeActivity.this)
							.setTitle(
									getResources().getString(R.string.car_id)
											+ carInfo.carId)
							.setView(getCallMenuView(carInfo)).create();
					callMenuAlert.show();
					break;
				default:
					break;
				}
				// The long-press menu closes after any choice; the history and fuel date dialogs
				// stay open because they were shown on their own.
				menuAlert.dismiss();
			}
		});
		return menuView;
	}

	private SimpleAdapter getAlertMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// Each name is paired with the image at the same index, so imageResourceArray must be at
		// least as long as menuNameArray.
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.alert_menu_item, new String[] { "itemImage",
						"itemText" }, new int[] { R.id.imageView1,
						R.id.textView1 });
	}

	private View getMenuViewFuel() {
		View menuView = View.inflate(this, R.layout.alert_menu_list, null);
		ListView menuListView = (ListView) menuView
				.findViewById(R.id.listView1);
		menuListView.setAdapter(getAlertMenuAdapterFuel());

		return menuView;
	}

	private SimpleAdapter getAlertMenuAdapterFuel() {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// The caller shows this only after checking that FUEL_INFO is non-null and non-empty; each
		// string is one row.
		for (String info : MyAppManager.FUEL_INFO) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("info", info);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.alert_menu_item5, new String[] { "info" },
				new int[] { R.id.textView1 });
	}

	private View getCallMenuView(CarInfo carInfo) {
		View menuView = View.inflate(this, R.layout.alert_menu_list, null);
		ListView menuListView = (ListView) menuView
				.findViewById(R.id.listView1);
		menuListView.setAdapter(getCallMenuAdapter(carInfo));

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				String phoneNumber;
				// Row 0 is the car's own number and row k is phones[k - 1], matching
				// getCallMenuAdapter, which puts the car number first and then one row per driver.
				if (position == 0) {
					phoneNumber = carInfo.carNumber;
				} else {
					phoneNumber = carInfo.phones[position - 1];
				}
				try {
					// ACTION_CALL dials at once instead of opening the dialer; if starting it
					// throws, a failure alert is shown, and the call menu is closed either way.
					Uri uri = Uri.parse("tel://" + phoneNumber);
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					startActivity(intent);
				} catch (Exception e) {
					new AlertDialog.Builder(HomeActivity.this)
							.setMessage("呼叫失败！")
							.setPositiveButton(
									getResources().getString(R.string.alert_yes),
									null).show();
				}
				callMenuAlert.dismiss();
			}
		});
		return menuView;
	}

	private SimpleAdapter getCallMenuAdapter(CarInfo carInfo) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The first row is always the in-car phone; driver rows follow, each labelled with the
		// driver name and the phone at the same index.
		map.put("driver", "车载电话:");
		map.put("phone", carInfo.carNumber);
		data.add(map);
		for (int i = 0; i < carInfo.drivers.length; i++) {
			if (carInfo.drivers[i] != null) {
				HashMap<String, Object> map1 = new HashMap<String, Object>();
				map1.put("driver", carInfo.drivers[i] + ":");
				map1.put("phone", carInfo.phones[i]);
				data.add(map1);
			}
		}
		return new SimpleAdapter(this, data,
				R.layout.alert_menu_item3, new String[] { "driver", "phone" },
				new int[] { R.id.textView1, R.id.textView2 });
	}

	/**
	 * 判断车辆是否已被选择
	 * 
	 * @param agentId
	 * @return true：已选中，false：未被选中
	 */
	public static boolean isCarSelected(String agentId) {
		return selectedCars.contains(agentId);
	}

	/**
	 * 判断位置APP是否处于前台
	 * 
	 * @return 处于前台：true
	 */
	public static boolean isActive() {
		return isActive;
	}
}

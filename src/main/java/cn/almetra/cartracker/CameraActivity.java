/*
 * Shows the latest photo, status and times of the car picked by HomeActivity.clickIndex, and lets
 * the user request new pictures, place a call, log out or exit. onCreate binds the views and
 * registers a broadcast receiver. onStart marks the screen active and refreshes through
 * updatePhoto, which also stores the car in a static field that the static isStart and isActive
 * checks read. onStop posts a notification that reopens this screen and clears the active flag.
 * onDestroy cancels that notification, unregisters the receiver and clears the static car.
 */
package cn.almetra.cartracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.almetra.cartracker.track.CarInfo;
import cn.almetra.cartracker.track.CarsManager;
import cn.almetra.cartracker.track.CurrentCar;

/**
 * 摄像头
 */
public class CameraActivity extends Activity {
	private final static String TAG = "CameraActivity";
	/**
	 * For ordered broadcasts, receivers with higher priority run first, and a lower-priority
	 * receiver only gets the broadcast if this one does not abort it.
	 */
	private final int Order_BroadCast_Priority = 500;
	/**
	 * Set by updatePhoto and cleared in onDestroy; non-null is what makes isStart return true.
	 */
	private static CurrentCar car = null;
	/**
	 * True between onStart and onStop; isActive(String) also requires it.
	 */
	private static boolean isActive = false;
	private TextView tvCarId = null;
	private TextView tvStatus1 = null;
	private TextView tvTime1 = null;
	private TextView tvTime2 = null;
	private ImageView iv = null;
	private Button btn1 = null, btn2 = null;
	private ImageButton btnCall = null;
	private BroadcastReceiver receiver = null;
	private Handler mHandler;
	private NotificationManager notificationManager = null;
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		initTextView();
		initButton();
		initImageView();
		initBroadcastReceiver();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Set before the refresh so that isActive(agentId) can match the car that updatePhoto
		// stores.
		isActive = true;
		updatePhoto();
		sendBroadcast(new Intent("cn.almetra.cartracker.ACTION_CANCEL_SERVICE_NOTIFICATION"));
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart");
		// Removes the notification with id 0 that onStop posted; the manager is only created in
		// onStop.
		if (notificationManager != null)
        	notificationManager.cancel(0);
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		Intent intent = new Intent(CameraActivity.this,CameraActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated stops reuse one PendingIntent
		// instead of creating new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification n = new Notification(R.drawable.fatmanager, null, System.currentTimeMillis());
		n.setLatestEventInfo(this,
		getResources().getString(R.string.app_name),
		MyAppManager.USER_NAME,pendingIntent);
		//FLAG_AUTO_CANCEL 在通知栏上点击此通知后自动清除此通知
		n.flags=Notification.FLAG_AUTO_CANCEL;
		// Reusing id 0 makes each stop replace the earlier notification rather than add another.
		notificationManager.notify(0, n);
		
		isActive = false;
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "destory");
		if (null != notificationManager)
        	notificationManager.cancel(0);
		// unregisterReceiver throws when the receiver is no longer registered, which happens after
		// the ACTION_APP_STOP branch has already unregistered it; the exception is only logged.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		// After this, isStart and isActive return false until another instance runs updatePhoto.
		car = null;
		super.onDestroy();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ids Menu.FIRST + 1 and Menu.FIRST + 2 must match the cases in onOptionsItemSelected.
		menu.add(0, Menu.FIRST + 1, 1,
				R.string.log_out).setIcon(R.drawable.menu_logout);
		menu.add(0, Menu.FIRST + 2, 2, R.string.exit).setIcon(
				R.drawable.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST + 1:
			// Log out broadcasts app stop and then opens LoginActivity with a "reLogin" extra;
			// exit below only broadcasts and finishes.
			Intent broadcastI = new Intent("cn.almetra.cartracker.ACTION_APP_STOP");
			sendBroadcast(broadcastI);
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("reLogin", "");
			startActivity(intent);
			finish();
			break;
		case Menu.FIRST + 2:
			broadcastI = new Intent("cn.almetra.cartracker.ACTION_APP_STOP");
			sendBroadcast(broadcastI);
			finish();
			break;
		}
		/* 返回false,允许菜单的正常处理。*/
		return super.onOptionsItemSelected(item);
	}

	private void initBroadcastReceiver() {
		
		IntentFilter filter=new IntentFilter();
		filter.addAction("cn.almetra.cartracker.ACTION_UPDATE_PHOTO");
		filter.addAction("cn.almetra.cartracker.ACTION_APP_STOP");
		filter.addAction("cn.almetra.cartracker.ACTION_SERVICE_STOP");
		filter.setPriority(Order_BroadCast_Priority);
		receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.i(TAG, "Receive Broadcast Action:" + intent.getAction());
					// Only updates for the agent ID at clickIndex refresh the screen and abort the
					// broadcast, so updates for other cars still reach lower-priority receivers.
					if (intent.getAction().equals("cn.almetra.cartracker.ACTION_UPDATE_PHOTO")) {
						// 判断有无此车
						if (CarsManager.agentIds[HomeActivity.clickIndex].equals(intent.getExtras().getString("AGENT_ID"))) {
							updatePhoto();
							abortBroadcast();
						}
						
					} else if (intent.getAction().equals("cn.almetra.cartracker.ACTION_SERVICE_STOP")) {
						// Both answers broadcast ACTION_APP_STOP and finish; only "yes" also opens
						// LoginActivity.
						new AlertDialog.Builder(CameraActivity.this)
						.setMessage("与服务器断开，是否重新登录？")
						.setPositiveButton(
								CameraActivity.this.getResources().getString(
										R.string.alert_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										sendBroadcast(new Intent("cn.almetra.cartracker.ACTION_APP_STOP"));
										Intent intent = new Intent(CameraActivity.this,
												LoginActivity.class);
										startActivity(intent);
										finish();
									}
								})
						.setNegativeButton(
								CameraActivity.this.getResources().getString(
										R.string.alert_no),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										Intent broadcast = new Intent("cn.almetra.cartracker.ACTION_APP_STOP");
										sendBroadcast(broadcast);
										finish();
									}
								}).show();
						abortBroadcast();
					} else if (intent.getAction().equals("cn.almetra.cartracker.ACTION_APP_STOP")) {
						try {
							// This receiver also gets the ACTION_APP_STOP that this screen's own
							// menu and dialog send, so it unregisters itself here before
							// finishing.
							unregisterReceiver(receiver);
						} catch (Exception e) {
							Log.i(TAG, e.toString());
						}
						finish();
					}
				}
			};
			// Only senders holding MyAppManager.BROADCAST_PERMISSION can reach this receiver.
			registerReceiver(receiver, filter, MyAppManager.BROADCAST_PERMISSION, null);
	}
	
	/**
	 * 初始化图片组件
	 */
	private void initImageView() {
		iv = (ImageView) findViewById(R.id.imageView1);
	}
	
	/**
	 * 初始化按钮组件
	 */
	private void initButton() {
		btn1 = (Button) this.findViewById(R.id.button1);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button sends the selected agent ID under "PR1" (the second button uses
				// "PR2") to the service and sets needToNotify; updatePhoto clears the flag once a
				// new photo is consumed.
				Intent bIntent = new Intent(
						"cn.almetra.cartracker.ACTION_SEND_TO_SERVICE");
				bIntent.putExtra("PR1", CarsManager.agentIds[HomeActivity.clickIndex]);
				sendBroadcast(bIntent);
				CarsManager.carsInfo.get(CarsManager.agentIds[HomeActivity.clickIndex]).needToNotify = true;
				Toast.makeText(CameraActivity.this, "正在为您获取车辆现场信息...", Toast.LENGTH_SHORT).show();
			}
		});

		btn2 = (Button) this.findViewById(R.id.Button01);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent bIntent = new Intent(
						"cn.almetra.cartracker.ACTION_SEND_TO_SERVICE");
				bIntent.putExtra("PR2", CarsManager.agentIds[HomeActivity.clickIndex]);
				sendBroadcast(bIntent);
				CarsManager.carsInfo.get(CarsManager.agentIds[HomeActivity.clickIndex]).needToNotify = true;
				Toast.makeText(CameraActivity.this, "正在为您获取车辆现场信息...", Toast.LENGTH_SHORT).show();
			}
		});
		btnCall = (ImageButton) this.findViewById(R.id.imageButton1);
		btnCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = "10000000000";
				try {
                    // ACTION_CALL needs the call permission; without it startActivity throws
                    // SecurityException and a failure dialog is shown.
                    Uri uri = Uri.parse("tel://" + number);
                     Intent it = new Intent(Intent.ACTION_CALL, uri);
                     startActivity(it);
    			} catch (SecurityException e) {
    				new AlertDialog.Builder(CameraActivity.this).setMessage("呼叫失败！")
    						.setPositiveButton(getResources().getString(R.string.alert_yes), null).show();
    			}
				
			}
		});
	}
	
	/**
	 * 初始化文字组件
	 */
	private void initTextView() {
		tvCarId = (TextView) this.findViewById(R.id.textView1);
		// Relies on clickIndex having been set by the list adapter before this screen was started.
		tvCarId.setText(CarsManager.carsInfo.get(CarsManager.agentIds[HomeActivity.clickIndex]).carId);
		tvStatus1 = (TextView) this.findViewById(R.id.TextView04);
		tvTime1 = (TextView) this.findViewById(R.id.tvTime1);
		tvTime2 = (TextView) this.findViewById(R.id.tvTime2);
	}
	
	
	/**
	 * 判断异常崛起的Activity是否为当前需要显示的Activity
	 * 
	 * @param agentId
	 *            异常崛起的Activity的代理ID
	 * @return true为同一个，否则相反
	 */
	public static boolean isActive(String agentId) {
		// True only when a car is stored, the screen is between onStart and onStop, and the stored
		// car's agentId equals the argument.
		if (isStart()) {
			if (isActive) {
				return car.agentId.equals(agentId);
			}
		}
		return false;
	}
	
	/**
	 * 判断Activity是否已处于活动状态
	 * 
	 * @return true 处于活动状态，否则false
	 */
	public static boolean isStart() {
		if (car != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * 更新现场图片
	 */
	public void updatePhoto() {
		// Car and CarInfo are both looked up by the agent ID at clickIndex, so they describe the
		// same vehicle.
		car = HomeActivity.carsManager.getLatestCar(CarsManager.agentIds[HomeActivity.clickIndex]);
		CarInfo cari = CarsManager.carsInfo.get(CarsManager.agentIds[HomeActivity.clickIndex]);
		// Consuming a new photo clears both flags together, so a pending notification for it is
		// dropped as well.
		if (cari.hasNewPhoto) {
			cari.hasNewPhoto = false;
			cari.needToNotify = false;
		}
		Bitmap img = cari.lastPhoto;
		// With no photo, every view keeps its earlier content. Status and last-received time come
		// from the CurrentCar map, and the photo time comes from the CarInfo map, keyed by label
		// strings.
		if (img != null) {
			try {
				iv.setImageBitmap(img);
				iv.postInvalidate();
				
				tvStatus1.setText(car.getCarInfo().get("车辆状况："));
				tvStatus1.postInvalidate();
				
				tvTime1.setText(cari.getCarInfo().get("拍照时间："));
				tvTime1.postInvalidate();
				
				tvTime2.setText(car.getCarInfo().get("最后收到信息时间："));
				tvTime2.postInvalidate();
				
			} catch (Exception ex) {
			
			}
		}
	}

}

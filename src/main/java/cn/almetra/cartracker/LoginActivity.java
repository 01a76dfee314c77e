/*
 * Runs the login screen: it gathers server IP, port, user name and password into the shared static
 * array loginInfos, starts ClientService with that array, and waits for an ACTION_LOGIN_STATUS
 * broadcast to either open HomeActivity or show an error. onCreate wires the views, then
 * initConnectDialog registers the status receiver and loads saved preferences. Loading may call
 * connectServer at once, so the receiver and dialogs must exist before it runs. Values are saved
 * back only after a successful login. While the activity is stopped, a notification with id 0
 * points back to it.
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

public class LoginActivity extends Activity {

	private Button btnLogin;
	private EditText etUserName;
	private EditText etPWD;
	private TextView tvSvrSet;
	private SharedPreferences sharePreference;
	private AlertDialog.Builder alert;
	private ProgressDialog connectDialog;
	private BroadcastReceiver receiver;
	/**
	 * Slots are 0 server IP, 1 port, 2 user name, 3 password in the form sent; the array is public
	 * and static and is handed whole to ClientService as the "loginInfos" extra.
	 */
	public static String[] loginInfos = new String[4];
	private static String TAG = "LoginActivity";
	private NotificationManager notificationManager;
	private Pattern patternIP=Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
	/**
	 * Cleared when the "reLogin" extra is present, which stops loadPreference from connecting on
	 * its own.
	 */
	private boolean isAutoLogin = true; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login2);
	
		Intent intent = getIntent();
		// Only the extra's presence counts; MapAcitvity sends an empty string, which is not null.
		if ( intent != null && intent.getStringExtra("reLogin") != null ) {
			isAutoLogin = false;
			Log.i(TAG,"reLogin");
		}
	
		etUserName = (EditText) findViewById(R.id.et_name);
		etPWD = (EditText) findViewById(R.id.et_pwd);
		tvSvrSet = (TextView) findViewById(R.id.tv_svr_set);
		btnLogin = (Button) findViewById(R.id.btn_login);

		sharePreference = getPreferences(MODE_PRIVATE);
		connectDialog = new ProgressDialog(this);
		connectDialog.setMessage(getResources().getString(
				R.string.connecting_server));
		// One builder serves every error; each use sets a new message and shows a fresh dialog.
		alert = new AlertDialog.Builder(this).setTitle(R.string.alert_title)
				.setPositiveButton(
						getResources().getString(R.string.alert_yes), null);
		// Must follow the view lookups and dialog setup above, because loadPreference fills the
		// text fields and may reach connectServer, which uses alert and connectDialog.
		initConnectDialog();

		btnLogin.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				connectServer();
			}
		});
		tvSvrSet.setOnClickListener(new TextView.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAlertDialog();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
    	
    	// Back asks for confirmation; returning true consumes the key, so the activity finishes
    	// only from the positive button.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		new AlertDialog.Builder(this)
    		.setTitle(R.string.alert_title)
    		.setMessage(getResources().getString(R.string.finish))
    		.setPositiveButton(getResources().getString(R.string.alert_yes),
    	       new DialogInterface.OnClickListener() {         
    	             @Override
    	             public void onClick(DialogInterface dialog, int i) {             
    	             LoginActivity.this.finish();
    	             }
    	          })
    		.setNegativeButton(getResources().getString(R.string.alert_no),null)
    		.show();
    		bReturn = true;
    	}
    	else {
    		bReturn = super.onKeyDown(keyCode, event);
    	}         

    	return bReturn;
	}
	
	private void showAlertDialog() {

		View viewSvrSet = getLayoutInflater()
				.inflate(R.layout.login_set, null);
		final EditText etSvrIP = (EditText) viewSvrSet.findViewById(R.id.et_ip);
		// The dialog is prefilled from loginInfos; its positive button changes only the in-memory
		// values, which reach preferences after a successful login.
		etSvrIP.setText(loginInfos[0]);
		final EditText etSvrPort = (EditText) viewSvrSet
				.findViewById(R.id.et_port);
		etSvrPort.setText(loginInfos[1]);
		new AlertDialog.Builder(this)
				.setTitle(R.string.string_server_set)
				.setView(viewSvrSet)
				.setPositiveButton(R.string.alert_yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								loginInfos[0] = etSvrIP.getText().toString();
								loginInfos[1] = etSvrPort.getText().toString();
							}
						})
				.setNegativeButton(R.string.alert_no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								etSvrIP.setText(loginInfos[0]);
								etSvrPort.setText(loginInfos[1]);
							}
						}).show();

	}

	private void initConnectDialog() {
		connectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back while connecting broadcasts the same ACTION_APP_STOP that MapAcitvity's
				// menu uses and hides the dialog; returning true for every key also keeps other
				// keys from dismissing it.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) { // 监听按键
					Intent intent = new Intent("cn.almetra.cartracker.ACTION_APP_STOP");
					sendBroadcast(intent);
					Log.i(TAG, "Key_back");
					connectDialog.hide();
				}
				return true;
			}
		});
		
		registerBroadcast();
		
	    loadPreference();		  
	}
	
	@Override
	protected void onStart() {
	  Log.i(TAG,"onStart");
	  super.onStart();
	  }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if ( notificationManager != null )
			notificationManager.cancel(0);
	}

	@Override
	protected void onResume() {
		Log.i(TAG,"onResume");
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		// Posts notification id 0 with the current user name; tapping it reopens this activity and
		// FLAG_AUTO_CANCEL removes it. MapAcitvity posts the same id, so the two replace each
		// other.
		if (notificationManager == null)
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
		PendingIntent pi = PendingIntent.getActivity(LoginActivity.this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification(R.drawable.fatmanager,
				null, System.currentTimeMillis());
		n.setLatestEventInfo(LoginActivity.this,
				getResources().getString(R.string.app_name),
				MyAppManager.USER_NAME, pi);
		n.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(0, n);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestory");
		if ( notificationManager != null )
			notificationManager.cancel(0);
		
		if ( receiver != null )
			unregisterReceiver(receiver);
		
		if ( connectDialog != null ) 
			connectDialog.dismiss();
		super.onDestroy();
	}
	
	private void registerBroadcast() {
		
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// IS_LOGIN "1" means success, "2" shows the check-failed message, "0" shows the
				// connection failure; any other value just leaves the dialog hidden.
				if (intent.getAction().equals(
						"cn.almetra.cartracker.ACTION_LOGIN_STATUS")) {
					connectDialog.hide();
					String isLogin = intent.getStringExtra("IS_LOGIN");
					if (isLogin.equals("1")) {
						// On success the typed user name becomes the app-wide USER_NAME, the four
						// values are saved, and finish() keeps this screen off the back stack.
						MyAppManager.USER_NAME = loginInfos[2];
						savePreference();
						Intent nextIntent = new Intent(LoginActivity.this,
								HomeActivity.class);
						startActivity(nextIntent);
						finish();
					} else if (isLogin.equals("2"))
						alert.setMessage(R.string.check_false).show();
					else if (isLogin.equals("0"))
						alert.setMessage(R.string.connect_server_false).show();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.almetra.cartracker.ACTION_LOGIN_STATUS");
		// Registered with MyAppManager.BROADCAST_PERMISSION, so only senders holding that
		// permission reach this receiver.
		registerReceiver(receiver, filter, MyAppManager.BROADCAST_PERMISSION, null);
	}

	private void connectServer() {

		boolean bReturn = loginInfos[0].length() == 0;
		bReturn |= loginInfos[1].length() == 0;
		bReturn |= !patternIP.matcher(loginInfos[0]).matches();
		
		if (bReturn) {
			alert.setMessage(R.string.string_server_set_error).show();
			return;
		}

		// The fields are read at call time, overwriting the values loadPreference copied in.
		loginInfos[2] = etUserName.getText().toString();
		loginInfos[3] = etPWD.getText().toString();

		bReturn = loginInfos[2].length() == 0;
		bReturn |= loginInfos[3].length() == 0;

		if (bReturn) {
			alert.setMessage(R.string.alert_login_string_empty).show();
			return;
		}

		// 保存的密码已是加密后的，不再加密
		if (!loginInfos[3].equals(sharePreference.getString("pwd_md5", "")))
			loginInfos[3] = MyAppManager.encryptMode(loginInfos[3]);
		// Only IP, port and user name are logged; slot 3 now holds either the stored value
		// unchanged or the output of MyAppManager.encryptMode.
		Log.i(TAG, loginInfos[0] + ":" + loginInfos[1] + ":" + loginInfos[2]);
		// The intent is kept in MyAppManager so other classes can reach the running service; the
		// result comes back asynchronously through the receiver, which hides connectDialog.
		MyAppManager.clientServiceIntent = new Intent(this,
				ClientService.class);
		MyAppManager.clientServiceIntent.putExtra("loginInfos", loginInfos);
		startService(MyAppManager.clientServiceIntent);
		connectDialog.show();
		
	}

	/**
	 * The password field is filled with the stored "pwd_md5" value, which connectServer recognises
	 * and sends without calling encryptMode again.
	 */
	private void loadPreference() {
		etUserName.setText(sharePreference.getString("name", ""));
		etPWD.setText(sharePreference.getString("pwd_md5", ""));
		
		loginInfos[0] = sharePreference.getString("IP", "");
		loginInfos[1] = sharePreference.getString("port", "");
		loginInfos[2] = etUserName.getText().toString();
		loginInfos[3] = etPWD.getText().toString();
		
		// Auto login happens only without "reLogin" and with a saved IP; connectServer still
		// validates every field.
		if ( isAutoLogin == true ) {
			if ( loginInfos[0].length() != 0 ) {
				connectServer();
			}
		}
	}

	/**
	 * Called only after a successful login; removes any older "pwd" entry, and commit() writes
	 * synchronously.
	 */
	private void savePreference() {
		SharedPreferences.Editor editor = sharePreference.edit();
		editor.putString("IP", loginInfos[0]);
		editor.putString("port", loginInfos[1]);
		editor.putString("name", loginInfos[2]);
		editor.putString("pwd_md5", loginInfos[3]);
		editor.remove("pwd");
		editor.commit();
	}

}

/*
 * Shows the car map and its controls: zoom, car search, locating the user, and a route button that
 * either toggles live tracking or plays back history. Much state is shared through statics:
 * mapView and connectDialog here, HomeActivity.carsManager, the CarsManager tables and
 * MapView.myLocation. Search queries arrive as ACTION_SEARCH intents, at creation or through
 * onNewIntent, and are matched against car ids to centre the map. A priority receiver reacts to
 * car updates, service stop and app stop broadcasts. A notification with id 0 is posted on stop
 * and cleared on restart and destroy.
 */
package cn.almetra.cartracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ZoomControls;

import cn.almetra.cartracker.track.CarInfo;
import cn.almetra.cartracker.track.CarsManager;
import cn.almetra.cartracker.track.CurrentCar;
import cn.almetra.cartracker.track.HistoryCar;
import cn.almetra.cartracker.track.MapView;
import cn.almetra.cartracker.track.SearchSuggestionProvider;

import java.util.LinkedList;

public class MapAcitvity extends Activity {
	private String TAG = "MapActivity";
	public static MapView mapView;
	private Button btnSearch;
	private Button btnLocate;
	private Button btnRoute;
	private AutoCompleteTextView etSearch;
	private ZoomControls zc;
	private BroadcastReceiver receiver;
	/**
	 * Static and shared: in CURRENT mode it marks tracking as on, and in HISTORY mode it is the
	 * run flag the playback thread polls; onCreate resets it.
	 */
	public static boolean isTrack = false;
	/**
	 * Volatile so the playback thread sees the UI thread replace it; a thread keeps looping only
	 * while it is the one stored here.
	 */
	private volatile Thread hisAnimate;
	/**
	 * Milliseconds between playback frames, so 10 history records take about 5 seconds.
	 */
	private static final int anim_rate = 500;
	/**
	 * For ordered broadcasts this puts the receiver ahead of lower-priority receivers, which its
	 * abortBroadcast calls can cut off.
	 */
	private final int Order_BroadCast_Priority=500;
	
	
	public static ProgressDialog connectDialog;
	private NotificationManager notificationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.map_layout);
        
        // Runs before mapView is assigned; doMySearch works through HomeActivity.carsManager
        // instead.
        handleIntent(getIntent());
        
        mapView = (MapView) findViewById(R.id.mapView);
        zc = (ZoomControls) findViewById(R.id.zoomControls);
        etSearch = (AutoCompleteTextView) findViewById(R.id.etSearch);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnRoute = (Button) findViewById(R.id.btnRoute);
        btnLocate = (Button) findViewById(R.id.btnLocate);
        // Reads HomeActivity.carsManager, so that manager must already exist.
        initAutoCompleteTextView();
        initZoomControls();
        isTrack = false;
        initButton();
        initConnectDialog();
        initReceiver();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		Log.i(TAG, "onRestart");
		
		if ( notificationManager != null )
			notificationManager.cancel(0);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		
		if (notificationManager == null)
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Intent intent = new Intent(MapAcitvity.this, MapAcitvity.class);
		PendingIntent pi = PendingIntent.getActivity(MapAcitvity.this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification(R.drawable.fatmanager,
				null, System.currentTimeMillis());
		n.setLatestEventInfo(MapAcitvity.this,
				getResources().getString(R.string.app_name),
				MyAppManager.USER_NAME, pi);
		n.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(0, n);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG,"destory");
		
		if ( notificationManager != null )
			notificationManager.cancel(0);
		
		// The ACTION_APP_STOP handler may already have unregistered this receiver, and
		// unregistering twice throws, so the error is only logged.
		try {
			unregisterReceiver(receiver);
		} catch ( Exception e ) {
			Log.i(TAG,e.toString());
		}
		
		if ( connectDialog != null ) {
			connectDialog.dismiss();
		}
		
		// GPS is stopped and the static mapView is cleared, which is why the playback thread and
		// the receiver guard their postInvalidate calls.
		if (MapView.myLocation != null)
			MapView.myLocation.stopGPSLocation();
		mapView = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent return the latest search rather than the launch intent.
		setIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Ids 2 (log out) and 3 (exit) are the cases matched in onOptionsItemSelected.
		menu.add(0, 2, 1, R.string.log_out).setIcon(R.drawable.menu_logout);
		menu.add(0, 3, 2, R.string.exit).setIcon(R.drawable.menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Log out stops the app, then opens LoginActivity with "reLogin" so it does not connect on
		// its own.
		case 2:
		    Intent intent_ = new Intent("cn.almetra.cartracker.ACTION_APP_STOP");
			sendBroadcast(intent_);
			
			Intent intent = new Intent(MapAcitvity.this, LoginActivity.class);
			intent.putExtra("reLogin", "");
			startActivity(intent);
			
			MapAcitvity.this.finish();
			break;
			
		case 3:
			intent_ = new Intent("cn.almetra.cartracker.ACTION_APP_STOP");
			sendBroadcast(intent_);
			
			MapAcitvity.this.finish();
			break;
		}
			
		return super.onOptionsItemSelected(item);
	}	
	
	
	/**
	 * handle Intent
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			doMySearch(query);
		}
	}
	
	/**
	 * do my search
	 * @param query
	 */
	private void doMySearch(String query) {
		// With no car table loaded, a search does nothing.
		if (CarsManager.carsInfo == null)
			return;
		
		if ( HomeActivity.carsManager.getPaintType() == CarsManager.PAINT_TYPE.CURRENT ) {
			// index is the position of the first carsInfo value whose carId equals the query, and
			// it is used into CarsManager.agentIds, so both must list cars in the same order: a
			// match on the third value picks agentIds[2]. No match does nothing.
			int index = -1;
			int i = 0;
			for ( CarInfo carInfo : CarsManager.carsInfo.values() ) {
				if ( carInfo.carId.equals(query)) {
					index = i;
					break;
				}
				i++;
			}

			if ( index >= 0 ) {
				
				LinkedList<CurrentCar> car = HomeActivity.carsManager.getCar(CarsManager.agentIds[index]);
				if ( car != null )
					HomeActivity.carsManager.drawOnCenter(CarsManager.agentIds[index]);
				else {
					new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.car_not_exist))
					.setPositiveButton(getResources().getString(R.string.alert_yes), null).show();
				}
			}
			else
				return;
		}
		else if ( HomeActivity.carsManager.getPaintType() == CarsManager.PAINT_TYPE.HISTORY )
			HomeActivity.carsManager.drawOnCenter();

	}

	/**
	 * init button
	 */
	private void initButton() {
		btnLocate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a location source a long toast reports the error instead.
				if (MapView.myLocation != null)
					MapView.myLocation.drawOnCenter();
				else
					Toast.makeText(MapAcitvity.this, MapAcitvity.this.getResources().getString(R.string.error_self_location), Toast.LENGTH_LONG).show();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the system search UI; a submitted query returns through onNewIntent and
				// handleIntent.
				MapAcitvity.this.startSearch(null, false, null, false);
			}
		});
		btnRoute.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// CURRENT mode toggles tracking; switching it off drops stored tracks down to the
				// last record and redraws.
				if ( HomeActivity.carsManager.getPaintType() == CarsManager.PAINT_TYPE.CURRENT ) {
					if (!isTrack) {
						btnRoute.setBackgroundResource(R.drawable.direct_mapsearch_nav_pressed_selector2);
						isTrack = true;
					}
					else {
						btnRoute.setBackgroundResource(R.drawable.direct_mapsearch_nav_pressed_selector);
						HomeActivity.carsManager.clearAllToRemainLastRecord();
						mapView.postInvalidate();
						isTrack = false;
					}
				} else {
					// HISTORY mode: the first press starts playback, a second press clears
					// isTrack, which stops the loop at its next check, within about one frame.
					btnRoute.setBackgroundResource(R.drawable.direct_mapsearch_nav_pressed_selector);
					
					if ( !isTrack ) {
						isTrack = true;
						hisAnimate = new Thread() {
							@Override
							public void run() {
								// 只有最新的回放线程在跑，旧线程退出时不清 isTrack
								for ( int i=0; i<CarsManager.hisCarList.size() && isTrack && hisAnimate == this; i++ ) {
									// Each step moves the shared record index to i and asks the
									// map to redraw, then sleeps one frame.
									HistoryCar.focusHisCarRecordIndex = i;
									try {
										mapView.postInvalidate();
									} catch ( Exception e ) {
										// mapView may already be null after onDestroy
										Log.i(TAG,e.toString());
									}
									
									try {
										Thread.sleep(anim_rate);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// When the last record is reached the flag is cleared, so the next
								// press starts playback again from index 0.
								if (hisAnimate == this)
									isTrack = false;
							}
						};
						hisAnimate.start();
					} else
						isTrack = false;
				}
			}
		});	
	}

	/**
	 * init ZoomControls
	 */
	private void initZoomControls() {
		zc.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press zooms one step in; the listener below zooms one step out.
				mapView.zoomBy(1);
			}
		});
		zc.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.zoomBy(-1);
			}
		});
	}
	
	/**
	 * init AutoCompleteTextView
	 */
	private void initAutoCompleteTextView() {
		

        // Rebuilds the suggestion history from the shown car ids; clearing first drops cars no
        // longer shown, and saving in reverse puts carIDs[0] at the top of the newest-first list.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                this,
                SearchSuggestionProvider.AUTHORITY,
                SearchSuggestionProvider.MODE);
        
		String[] carIDs = HomeActivity.carsManager.getShowCars();
		
		suggestions.clearHistory();
		
		if ( carIDs != null ) {
			for ( int i=carIDs.length-1; i>=0; i-- )
				suggestions.saveRecentQuery(carIDs[i],null);
		}

		etSearch.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				MapAcitvity.this.startSearch(null, false, null, false);
			}
		});
	}
	
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.almetra.cartracker.ACTION_UPDATE_CARs");
		filter.addAction("cn.almetra.cartracker.ACTION_SERVICE_STOP");
		filter.addAction("cn.almetra.cartracker.ACTION_APP_STOP");
		filter.setPriority(Order_BroadCast_Priority);
		receiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						Log.i(TAG, "Receive Broadcast Action:"+intent.getAction());
						if (intent
								.getAction()
								.equals("cn.almetra.cartracker.ACTION_UPDATE_CARs")) {
							// A car update hides the download dialog, redraws, and, as an ordered
							// broadcast, is kept from lower-priority receivers.
							connectDialog.hide();
							
							try {
								// mapView may already be null after onDestroy
								mapView.postInvalidate();
							} catch ( NullPointerException e ) {
								Log.i(TAG, "mapView is null");
							}
							this.abortBroadcast();
						}
						else if ( intent.getAction().equals("cn.almetra.cartracker.ACTION_SERVICE_STOP") ) {
							// Lost server connection: yes stops the app and opens LoginActivity
							// without "reLogin", so saved settings may log in again; no stops the
							// app and finishes.
							new AlertDialog.Builder(MapAcitvity.this)
							.setMessage("与服务器断开，是否重新登录？")
							.setPositiveButton(getResources().getString(R.string.alert_yes),
						       new DialogInterface.OnClickListener() {         
						             @Override
						             public void onClick(DialogInterface dialog, int i) {             
						        	 sendBroadcast(new Intent("cn.almetra.cartracker.ACTION_APP_STOP"));
						        	 Intent intent_ = new Intent(MapAcitvity.this, LoginActivity.class);
						       	     MapAcitvity.this.startActivity(intent_);
						       	     MapAcitvity.this.finish();
						             }
						          })
							.setNegativeButton(getResources().getString(R.string.alert_no),
							new DialogInterface.OnClickListener() {         
				                  @Override
				                  public void onClick(DialogInterface dialog, int i) {             
				                	  Intent intent_ = new Intent("cn.almetra.cartracker.ACTION_APP_STOP");
				                	  sendBroadcast(intent_);
				                	  
				                	  MapAcitvity.this.finish();
				                  }
				              }).show();

							this.abortBroadcast();
						}
						else if ( intent.getAction().equals("cn.almetra.cartracker.ACTION_APP_STOP") ) {
							// This receiver also gets the ACTION_APP_STOP it sends itself, so it
							// unregisters and finishes here; onDestroy then tries again and
							// catches the error.
							try {
								unregisterReceiver(receiver);
							} catch ( Exception e ) {
								Log.i(TAG,e.toString());
							}
							MapAcitvity.this.finish();
						}
					}
				};
				// Same permission rule as LoginActivity's receiver.
				registerReceiver(receiver, filter, MyAppManager.BROADCAST_PERMISSION, null);
	}

	private void initConnectDialog() {
		connectDialog = new ProgressDialog(this);
		connectDialog
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& event.getAction() == KeyEvent.ACTION_DOWN) { // 监听按键
							// Back while downloading returns to HomeActivity and finishes;
							// returning true consumes every key so the dialog is not cancelled
							// some other way.
							connectDialog.hide();
							Intent intent = new Intent(MapAcitvity.this,HomeActivity.class);
							MapAcitvity.this.startActivity(intent);
							
							MapAcitvity.this.finish();
						}
						return true;
					}
				});
		connectDialog
				.setMessage("正在为您下载数据,请稍后...");
	}
}

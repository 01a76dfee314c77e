/*
 * Shows the device's own GPS position as a rotated icon and can recenter the map on it. The
 * constructor loads the icon and checks whether the GPS provider is on at that moment. Only if it
 * is, the position is seeded from the last known fix and every update is subscribed until the map
 * screen closes. An update replaces the stored fix when MyAppManager.isBetterLocation finds it
 * better, and MapView redraws. draw projects the fix through MapView.baidu
 * and applies the same MyMatrix preview offset as the other layers, and it draws nothing until a
 * fix exists.
 */
package cn.almetra.cartracker.track;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import cn.almetra.cartracker.MyAppManager;
import cn.almetra.cartracker.R;

/**
 * 我的位置 定位对象
 * 
 * 
 */
public class MyLocation extends ViewComponent {
	private static String TAG = "MyLocation";

	private Context context;
	private MapView mapView;
	private LocationManager locationManager;

	private Bitmap loc_icon;	// 位置图标
	private Location myLastLocation; // null means gps is not launched
	private LocationListener locationListener;

	public MyLocation(final Context context, final MapView mapview) {
		this.context = context;this.mapView = mapview;

		// 初始化位置图标
		loc_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_loc_light);
		BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_locr_light);

		// 初始化GPS信息，并开始定位
		initGPSLocation();
	}

	@Override
	public void draw(Canvas canvas, MyMatrix myMatrix) {
		// 标志点绘制函数
		if (myLastLocation == null) {
			return;
		}

		// Longitude goes first here, while setCenter in drawOnCenter takes latitude first.
		float[] myLocation = MapView.baidu.jwToFloatXy(myLastLocation.getLongitude(),
				myLastLocation.getLatitude());
		if(myLocation[0] < mapView.getWidth() && myLocation[0] > 0 && myLocation[1] > 0 && myLocation[1] < mapView.getHeight()){
			Matrix matrix = new Matrix(); // 通过矩阵来改变图片在canvas位置
			if (myMatrix.scale != 0) {
				// Same preview offset as for the vehicles: during a pinch the icon moves to where
				// scaling about (midX, midY) puts it, and otherwise it moves by the drag offset.
				matrix.setTranslate((myLocation[0] - myMatrix.midX) * myMatrix.scale+myMatrix.midX - myLocation[0] , (myLocation[1] - myMatrix.midY) * myMatrix.scale+myMatrix.midY - myLocation[1]);
			}else{
				matrix.setTranslate(myMatrix.dx, myMatrix.dy);
			}
			matrix.postTranslate(myLocation[0] - 8, myLocation[1] - 8);	// 以图标中心对准位置
			// preRotate turns the bitmap about its own centre before the translations
			// above are applied.
			matrix.preRotate(myLastLocation.getBearing(), 8, 8); // GPS坐标朝向
			
			// 定位图标绘制到canvas上
			canvas.drawBitmap(loc_icon, matrix, new Paint());
		}
	}

	/** 开启GPS测试 */
	private void initGPSLocation() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// 开启GPS测试
		if (locationManager.isProviderEnabled("gps")) {
			// Null when the device has no stored fix; draw then skips until the first update
			// arrives.
			myLastLocation = locationManager.getLastKnownLocation("gps");
			// Zero minimum time and distance request every fix the provider reports.
			locationManager.requestLocationUpdates("gps", 0, 0, locationListener = new LocationListener() {
				// 位置发生改变后调用
				public void onLocationChanged(Location location) {
					Log.i(TAG, "location:" + location.getBearing() + "," + location.getLatitude()+ "," + location.getLongitude());
					// postInvalidate schedules the redraw on the UI thread, so it can be called
					// from the listener.
					mapView.postInvalidate();
					
					if (myLastLocation != null) {
						// 判断传入的新位置是否比旧位置更好
						if (MyAppManager.isBetterLocation(location,myLastLocation)) {
							myLastLocation = location;
							mapView.postInvalidate();
						}
					} else {
						myLastLocation = location;
						mapView.postInvalidate();
					}
				}

				// 位置提供者状态发生改变时调用
				public void onStatusChanged(String provider, int status,Bundle extras) {
				}

				// 当某个位置提供者被用户开启时调用
				public void onProviderEnabled(String provider) {
				}

				// 当某个位置提供者被用户关闭时调用
				public void onProviderDisabled(String provider) {
				}
			});
		}
	}

	/** 关闭GPS定位，地图关闭时调用 */
	public void stopGPSLocation() {
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);
	}

	/**
	 * 将我的位置居中显示
	 */
	public void drawOnCenter() {
		if (myLastLocation != null) {
			MapView.baidu.setCenter(myLastLocation.getLatitude(),myLastLocation.getLongitude());
		} else {
			Log.i(TAG, "GPS未开启或GPS信息无法获取");
			Toast.makeText(context, "GPS未开启或GPS信息无法获取", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean isTouch(MotionEvent event) {
		// Always false, so the location icon never reacts to taps.
		return false;
	}

}

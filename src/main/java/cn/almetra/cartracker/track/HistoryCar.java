/*
 * Draws one recorded position of a tracked vehicle on the map and tests whether a tap hits it.
 * Each instance holds its own location, time, address and alarm state, while the vehicle's ids and
 * its mileage are static and shared by every record of the track. initContext must run first,
 * because draw, drawLine and isTouch do nothing without the context and view. Positions are
 * projected to screen pixels through MapView.baidu and shifted by the pending pan or pinch in
 * MyMatrix. They are then drawn as a point, a start or end marker, or a car icon, according to
 * paintType.
 */
package cn.almetra.cartracker.track;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.util.Log;
import android.view.MotionEvent;

import cn.almetra.cartracker.MyAppManager;
import cn.almetra.cartracker.R;

/**
 * 历史车，包括位置信息 定位对象
 * 
 * 
 */
public class HistoryCar extends ViewComponent {
	private static final String TAG = "HisCar";
	
	public String lasttime;
	/**
	 * Static, so it is one value for the whole track; MapView shows it once in the history header.
	 */
	public static double miles;//一段时间内行走的里程
	public long warn;	//报警状态
	public String position="";//位置
	public static String agentId="";
	public static String carId="";
	public static final int diff = 5;//切割点的容差
	int numsOfProperty = 2; //属性的个数
	/**
	 * MapView sets this from the tapped history row, minus its five header rows, before asking the
	 * cars manager to recenter.
	 */
	public static int focusHisCarRecordIndex = 0;//居中显示的历史记录序号

	/**
	 * Longitude, latitude and bearing are read from this on every draw and hit test.
	 */
	public Location location = new Location("gps");
	private Context mapContext;
	private MapView mapView;	

	/**
	 * 切割绘制历史车辆时需要传递的context和mapview
	 * 
	 * @param context
	 *            绘制到此context对象
	 * @param mapview
	 *            通过mapview来绘制车辆在视图的各个位置
	 */
	public void initContext(Context context, MapView mapview) {
		this.mapContext = context;
		this.mapView = mapview;
	}

	
	/**
	 * 在地图上绘制连线
	 * @param canvas
	 * @param myMatrix
	 * @param hisCar  连线终点的历史车
	 */
	public void drawLine(Canvas canvas, MyMatrix myMatrix,HistoryCar hisCar){
		
		// Returns quietly when not initialized or when there is no end point, while draw logs an
		// error in the same case.
		if (mapContext == null || mapView == null||hisCar==null) {
			return;
		}
		
		float[] start = MapView.baidu.jwToFloatXy(location.getLongitude(), location.getLatitude());
		float[] end = MapView.baidu.jwToFloatXy(hisCar.location.getLongitude(), hisCar.location.getLatitude());
		// Only the start point is checked against the view bounds; the end point may lie off
		// screen and the line is still drawn toward it.
		if(start[0] < mapView.getWidth() && start[0] > 0 && start[1] > 0 && start[1] < mapView.getHeight()){
			float dx = 0,dy=0;
			if (myMatrix.scale != 0) {
				dx += (start[0] - myMatrix.midX) * myMatrix.scale+myMatrix.midX - start[0] ;
				dy += (start[1] - myMatrix.midY) * myMatrix.scale+myMatrix.midY - start[1] ;
			}else{
				dx += myMatrix.dx;
				dy += myMatrix.dy;
			}
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setStrokeWidth(3.0f);
			// The offset computed from the start point is added to both ends of the line.
			canvas.drawLine(start[0]+dx, start[1]+dy, end[0]+dx, end[1]+dy, paint);
		}
	}
	
	@Override
	public void draw(Canvas canvas,MyMatrix myMatrix) {
		if (mapContext == null || mapView == null) {
			Log.e(TAG, "The car wasn't initialized");
			return;
		}

		float[] carLoc = MapView.baidu.jwToFloatXy(location.getLongitude(), location.getLatitude());
		if(carLoc[0] < mapView.getWidth() && carLoc[0] > 0 && carLoc[1] > 0 && carLoc[1] < mapView.getHeight()){
			float dx = 0,dy=0;
			if (myMatrix.scale != 0) {
				// A nonzero scale means a pinch is in progress, so the point moves to where
				// scaling about (midX, midY) puts it. Example: x 200, midX 100, scale 2 gives dx =
				// 100*2 + 100 - 200 = 100, so the car is drawn at 300.
				dx += (carLoc[0] - myMatrix.midX) * myMatrix.scale+myMatrix.midX - carLoc[0] ;
				dy += (carLoc[1] - myMatrix.midY) * myMatrix.scale+myMatrix.midY - carLoc[1] ;
			}else{
				// Otherwise the drag offset applies; both offsets are zero once MapView resets the
				// matrix after a gesture.
				dx += myMatrix.dx;
				dy += myMatrix.dy;
			}
			Paint carLocPaint = new Paint();
			carLocPaint.setColor(Color.BLACK);// 画笔的颜色
			carLocPaint.setTextSize(15);
			carLocPaint.setUnderlineText(true);
			
			Paint monitor = new Paint();
			monitor.setColor(Color.BLACK);
			if (paintType == PAINT_TYPE.POINT) {
				canvas.drawPoint(carLoc[0]+dx, carLoc[1]+dy, monitor);
			}else if (paintType == PAINT_TYPE.BEGIN_ICON) {
				Bitmap bitmap = BitmapFactory.decodeResource(mapContext.getResources(),R.drawable.begin);
				// The bitmap's corner is placed 8 pixels up and left of the projected point.
				canvas.drawBitmap(bitmap, carLoc[0]-8+dx, carLoc[1]-8+dy,new Paint());
			}else if (paintType == PAINT_TYPE.END_ICON) {
				Bitmap bitmap = BitmapFactory.decodeResource(mapContext.getResources(),R.drawable.end);
				canvas.drawBitmap(bitmap, carLoc[0]-8+dx, carLoc[1]-8+dy,new Paint());
			}else if (paintType == PAINT_TYPE.CAR_ICON) {
				Matrix matrix = new Matrix();
				matrix.setTranslate(carLoc[0]-8+dx, carLoc[1]-8+dy);
				// The icon row comes from the alarm state and the column from the bearing in
				// 30-degree steps. Example: bearing 95 gives 95 / 30 = 3.
				canvas.drawBitmap(CarsManager.car_icons[CarsManager.warnToState(warn)][(int) location.getBearing() / 30],matrix,new Paint());
				// The label uses the static carId, so every record shows the same vehicle id.
				canvas.drawText(HistoryCar.carId, carLoc[0]+10+dx, carLoc[1]-6+dy, carLocPaint);
			}
		}
	}

	@Override
	public boolean isTouch(MotionEvent event) {
		if (mapContext == null || mapView == null) {
			Log.e(TAG, "The car wasn't initialized");
			return false;
		}

		float[] touch = new float[] { event.getX(), event.getY() };
		float[] iconLoc = MapView.baidu.jwToFloatXy(location.getLongitude(), location.getLatitude());

		// 点击的大概范围为左上角(-23,-30)到右下角(30,23)
		return MyAppManager.inRect(touch,iconLoc[0] - 23, iconLoc[1] - 30,iconLoc[0] + 30, iconLoc[1] + 23);
	}
	
	/**
	 * 返回此车的传输的位置，道路信息
	 * @return
	 */
	public String[]getCarInfo(){
		// Index 0 becomes the time column and index 1 the place column of the history dialog in
		// MapView.
		return new String[]{lasttime,position};
	}

	/**
	 * 指定画笔类型
	 */
	public static class PAINT_TYPE{
		/**
		 * These values are stored in paintType and compared in draw; any other value draws
		 * nothing.
		 */
		public static final int POINT = 5; //点
		public static final int CAR_ICON = 6; //车图片
		public static final int BEGIN_ICON = 7; //起点icon
		public static final int END_ICON = 8; //终点icon
	}
}

/*
 * Map view that stacks drawable layers and turns touch gestures into map pans, zooms and vehicle
 * info dialogs. On the first window focus while a network is available, it builds the layer list
 * in drawing order: the Baidu tile layer, the device location, then the cars manager. It also
 * publishes baidu and myLocation statically so the other layers can project coordinates. During a
 * drag or pinch only the shared MyMatrix changes, and the view redraws with that preview offset.
 * When the finger lifts, or a second finger turns a drag into a pinch, the move is committed to
 * the Baidu layer and the matrix is reset. Until the layers are built, touches and zooms do
 * nothing. A tap on a vehicle opens an AlertDialog built from a ListView and a SimpleAdapter.
 */
package cn.almetra.cartracker.track;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.almetra.cartracker.HomeActivity;
import cn.almetra.cartracker.MyAppManager;
import cn.almetra.cartracker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapView extends View {
	private static final String TAG = "MapView";
	private Context context;
	private Canvas canvas;
	public static Baidu baidu;
	public static volatile MyLocation myLocation;
	public static int numsOfCars = 0;
	
	/* 进行放大缩小操作时需要用到的属性 */
	private static int NONE = 0;
	private static int DRAG = 1;
	private static int ZOOM = 2;
	/**
	 * Marks a touch that landed on a vehicle, so later moves neither pan nor zoom and a second
	 * finger cannot start a pinch.
	 */
	private static int TOUCH_TARGET = 3;
	private int mode = NONE;
	private MyMatrix myMatrix = new MyMatrix();
	private PointF start = new PointF(); // 用来抓取起点坐标
	private PointF mid = new PointF(); // 用来抓取开始缩放时两个手指的中点坐标
	/**
	 * Finger spacing when the pinch began; the ratio of a later spacing to this one is the zoom
	 * factor.
	 */
	private float oldDist = 1f;
	private Animation mScaleAnimation;
	
	/**
	 * Null until onWindowFocusChanged builds it, and onDraw draws nothing before then. List order
	 * decides which layer is drawn on top.
	 */
	private List<ViewComponent> vcList;
	private List<CurrentCar> touchCars;
	private CurrentCar touchCar;
	
	/*展示当前轨迹车的信息，以menu的方式直观展示到用户面前*/
	private View menuView,menuView2,menuView3;
	private ListView menuListView,menuListView2,menuListView3;
	private AlertDialog menuAlert,menuAlert2,menuAlert3;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setFocusable(true);
		setFocusableInTouchMode(true);
		canvas = new Canvas();
		// Runs before vcList exists, so only the base View drawing and the log happen.
		onDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i(TAG, "onDraw");

		if(vcList!=null){
			for (ViewComponent vc : vcList) {
				// Every layer gets the same matrix, so tiles, location and cars shift together
				// during a gesture.
				vc.draw(canvas, myMatrix);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// The vcList null check makes this a one-time setup. Without a network the list stays
		// null, and the next focus gain tries again.
		if (hasWindowFocus && vcList == null && MyAppManager.checkNetwork(context)){
			vcList = new ArrayList<ViewComponent>();

			// 添加百度地图绘制类
			baidu = new Baidu(context, this);
			// The Baidu layer comes first because the later layers call MapView.baidu to project
			// coordinates.
			baidu.prepareImageBuffer();
			vcList.add(baidu);

			// 添加我的位置绘制类
			myLocation = new MyLocation(context, this);
			vcList.add(myLocation);

			// 添加其他车辆绘制类
			HomeActivity.carsManager.initContext(context, this);
			vcList.add(HomeActivity.carsManager);
			HomeActivity.carsManager.drawOnCenter();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (vcList == null) // 无网络时地图尚未建好
			return true;
		// Masking drops the pointer index bits, so secondary-finger down and up events match their
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 主点按下,一根手指按下
		case MotionEvent.ACTION_DOWN:
			// 是否处于运行状态,判断在车的图片上的点击
			if (HomeActivity.carsManager.paintType==CarsManager.PAINT_TYPE.CURRENT) {
				touchCars = HomeActivity.carsManager.getTouchCarsList(event);
				if (touchCars == null || touchCars.size() == 0) {
					start.set(event.getX(), event.getY());
					mode = DRAG;
				} else {
					mode = TOUCH_TARGET;
					// 只有一辆车被触摸到了，显示改车的信息
					if (touchCars.size() == 1) {
						// 显示改车的信息
						touchCar = touchCars.get(0);
						menuAlert = new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.car_id)+ touchCar.carId).setView(getMenuView3(touchCar)).create();
						menuAlert.show();
					} else { // 多辆车被触摸到了，由用户选择哪一辆
						menuAlert2 = new AlertDialog.Builder(context)
								.setTitle(getResources().getString(R.string.select_touch_car))
								.setView(getMenuView2(touchCars)).create();
						menuAlert2.show();
					}
				}
			} else {
				if (HomeActivity.carsManager.isHisCarTouched(event)) {
					menuAlert3 = 
							new AlertDialog.Builder(context).
							setTitle(getResources().getString(R.string.car_id)+HistoryCar.carId)
							.setView(getMenuView4()).create();
					menuAlert3.show();
				}else{
					start.set(event.getX(), event.getY());
					mode = DRAG;
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:	// 多点按压离开
		case MotionEvent.ACTION_UP: // 主点放开
			if (mode == DRAG) {
				// The committed shift is the total finger travel since ACTION_DOWN.
				baidu.shiftMap(event.getX() - start.x, event.getY() - start.y);
			}else if (mode == ZOOM) {
				// At ACTION_POINTER_UP the event still carries the lifting pointer, so spacing
				// reads the final two-finger distance.
				float newDist = spacing(event);
				if (newDist > 10f) {
					float scale = newDist / oldDist;
					baidu.setZoomLevel(scale, mid.x, mid.y);
				}
			}
			// Reset after the commit so the next draw does not add the preview offset on top of
			// the moved map. Mode NONE also makes the remaining finger's moves do nothing until
			// the next press.
			myMatrix.reset();
			mode=NONE;
			break;

		case MotionEvent.ACTION_MOVE: // 手指在屏幕上移动,该动作会被不断触发
			// 正在拖动
			if (mode == DRAG) {
				// Only the preview offset changes here; the map itself moves on release.
				myMatrix.dx = event.getX() - start.x;
				myMatrix.dy = event.getY() - start.y;
				invalidate();
			} else if (mode == ZOOM) {	 // 缩放模式
				float newDist = spacing(event);
				if (newDist > 10f) {	// 两指距离足够大时才缩放
					// Example: fingers 100 pixels apart at the start and 250 now give scale 2.5,
					// drawn about the midpoint saved at pointer down.
					float scale = newDist / oldDist;
					myMatrix.scale = scale;
					myMatrix.midX = mid.x;
					myMatrix.midY = mid.y;
					invalidate();
				}
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN: // 多点压下
			if (mode != TOUCH_TARGET) {
				oldDist = spacing(event);	// 获得压下的两个点的直线距离
				// A spacing of 10 pixels or less would be a tiny divisor and give wild scale
				// ratios, so such a touch stays in its current mode.
				if (oldDist > 10f) {
					if (mode == DRAG) {	// 先落实已拖动的距离，松手时的重置才不会丢掉它
						baidu.shiftMap(myMatrix.dx, myMatrix.dy);
						myMatrix.reset();
					}
					midPoint(mid, event);	// 获得压下两个点的中点
					mode = ZOOM;
				}
			}
			break;
		}

		return true;
	}

	public void zoomBy(int num) {
		if (vcList == null) // 无网络时地图尚未建好
			return;
		final float scale = baidu.zoomBy(num);
		// The view animates about its center from 1 to the factor returned by baidu.zoomBy, over
		// 500 ms.
		mScaleAnimation = new ScaleAnimation(1, scale, 1, scale,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mScaleAnimation.setDuration(500);
		startAnimation(mScaleAnimation);
		invalidate();
	}

	/**
	 * * 获得手指的直线距离
	 */
	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so the event must carry at least two pointers; midPoint has the
		// same need.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * * 获得压下的两个点的中点
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * 产生menu 的view.用来点击车标具体展示车信息 多辆车，由用户选择
	 */
	private View getMenuView2(final List<CurrentCar> touchCars) {
		menuView2 = View.inflate(context, R.layout.alert_menu_list, null);
		menuListView2 = (ListView) menuView2.findViewById(R.id.listView1);

		//接收的车的信息
		String[]agentIds=new String[touchCars.size()];
		// Parallel arrays: index i in both refers to touchCars element i, which is also list row
		// i.
		String[]carIds=new String[touchCars.size()];
		for (int i = 0; i < touchCars.size(); i++) {
			agentIds[i]=touchCars.get(i).agentId;
			carIds[i]=touchCars.get(i).carId;
		}
		menuListView2.setAdapter(getAlertMenuAdapter2(agentIds,carIds));
		menuListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// ListView的事件监听
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 显示哪一辆车的信息
				touchCar = touchCars.get(position);
				// menuAlert2 is assigned after this view is built, but clicks arrive only once
				// that dialog is shown, so it is set by then.
				menuAlert2.dismiss();
				menuAlert = new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.car_id)+ touchCar.carId).setView(getMenuView3(touchCar)).create();
				menuAlert.show();
			}
		});
		return menuView2;
	}

	/**
	 * 产生menu 的view.用来点击车标具体展示车信息 单辆车
	 */
	private View getMenuView3(final CurrentCar touchCar) {
		View menuView = View.inflate(context, R.layout.alert_menu_list, null);
		ListView menuListView = (ListView) menuView.findViewById(R.id.listView1);
		menuListView.setAdapter(getAlertMenuAdapter3(touchCar));
		
		return menuView;
	}

	/**
	 * 产生menu 的view.用来点击车标具体展示历史车信息
	 */
	private View getMenuView4() {
		menuView3 = View.inflate(context, R.layout.alert_menu_list, null);
		menuListView3 = (ListView) menuView3.findViewById(R.id.listView1);
		menuListView3.setAdapter(getAlertMenuAdapter4());
		
		menuListView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// ListView的事件监听
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 前5行为表头，之后每行对应一条历史记录
				if (position >= 5) {
					// Row 5 maps to record 0 and row 6 to record 1; tapping a header row only
					// closes the dialog.
					HistoryCar.focusHisCarRecordIndex=position-5;
					HomeActivity.carsManager.drawOnCenter();
				}
				menuAlert3.dismiss();
			}
		});
		return menuView3;
	}

	/**
	 * 显示车的信息 这里的车指的是多辆车
	 */
	private SimpleAdapter getAlertMenuAdapter2( String[]agentIds,String[]carIds) {
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < agentIds.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", R.drawable.car_red);
			map.put("itemAgentId", getResources().getString(R.string.agent_id)+ agentIds[i]);
			map.put("itemCarId", getResources().getString(R.string.car_id)+ carIds[i]);
			menuList.add(map);
		}
		// Keys and view ids are paired by position: the image, the agent id text and the car id
		// text.
		return new SimpleAdapter(context, menuList,R.layout.alert_menu_item2, new String[] { "itemImage","itemAgentId", "itemCarId" }, new int[] { R.id.imageView1,R.id.textView1, R.id.textView2 });
	}
	
	/**
	 * 显示车的信息 这里的车指的是单辆车
	 */
	private SimpleAdapter getAlertMenuAdapter3(CurrentCar c) {
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
		
		if (c!=null) {
			// One row for each entry of the car's info map, in that map's iteration order.
			Map<String, String>carInfo=c.getCarInfo();
			Iterator<Map.Entry<String, String>> iter=carInfo.entrySet().iterator();
			while(iter.hasNext()){
				HashMap<String, Object> map = new HashMap<String, Object>();
				Map.Entry<String, String> entry=iter.next();

				map.put("propertyName", entry.getKey());
				map.put("propertyValue", entry.getValue());
				menuList.add(map);
			}
		}

		return new SimpleAdapter(context, menuList,R.layout.alert_menu_item3, new String[] { "propertyName", "propertyValue" }, new int[] { R.id.textView1, R.id.textView2 });
	}

	/**
	 * 显示历史车的信息
	 */
	private SimpleAdapter getAlertMenuAdapter4() {
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
		
		// With no history list the adapter is empty, so the dialog shows no rows and its click
		// handler never runs.
		if(CarsManager.hisCarList != null){
		Iterator<HistoryCar> iter = CarsManager.hisCarList.iterator();
		
		HashMap<String, Object> maptemp1 = new HashMap<String, Object>(2);
		maptemp1.put("colume1", "终端号：");
		maptemp1.put("colume2", HistoryCar.agentId);
		menuList.add(maptemp1);
		
		HashMap<String, Object> maptemp2 = new HashMap<String, Object>(2);
		maptemp2.put("colume1", "车牌号：");
		maptemp2.put("colume2", HistoryCar.carId);
		menuList.add(maptemp2);
		
		HashMap<String, Object> maptemp3 = new HashMap<String, Object>(2);
		maptemp3.put("colume1", "此时间段内行驶里程（km/h）：");
		// A double; SimpleAdapter shows it in its string form.
		maptemp3.put("colume2", HistoryCar.miles);
		menuList.add(maptemp3);
		
		HashMap<String, Object> map2 = new HashMap<String, Object>(2);
		map2.put("colume1", "历史位置信息：");
		map2.put("colume2", "");
		menuList.add(map2);
		
		HashMap<String, Object> map3 = new HashMap<String, Object>(2);
		map3.put("colume1", "             时间                 ");
		map3.put("colume2", "     地点            ");
		menuList.add(map3);
		
		// Records follow the list order, so a row index minus five equals the list index used in
		// getMenuView4.
		while (iter.hasNext()) {
			HistoryCar c=iter.next();
			String []str=c.getCarInfo();
			HashMap<String, Object> map4 = new HashMap<String, Object>(2);
			map4.put("colume1",str[0]+ "    ");
			map4.put("colume2", str[1]);
			menuList.add(map4);
		}
		}
		return new SimpleAdapter(context, menuList,R.layout.alert_menu_item3, new String[] { "colume1", "colume2" }, new int[] { R.id.textView1, R.id.textView2 });
	}
	
}

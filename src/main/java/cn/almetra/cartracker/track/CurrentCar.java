/*
 * One timed position report for a vehicle, able to draw itself on the map and to build its detail
 * map and list row. CarsManager sets paintType and calls initContext before draw, drawLine or
 * isTouch. Latitude and longitude become screen coordinates through MapView.baidu.jwToFloatXy.
 * While drawing, a MyMatrix offset is added so the mark follows a zoom or pan that is still in
 * progress. getCarInfo, getCarListItemView and getDefaultView read the vehicle's CarInfo from
 * CarsManager.carsInfo by agentId, so that entry must exist.
 */
package cn.almetra.cartracker.track;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.almetra.cartracker.MyAppManager;
import cn.almetra.cartracker.R;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 车辆信息，即时变动那些属性，继承了ViewComponent，可以绘制自身
 *
 */
public class CurrentCar extends ViewComponent implements Comparable<CurrentCar> {
    public String agentId = "";
    public String carId = "";
    /**
     * Holds latitude, longitude, bearing and speed; draw uses bearing to pick the icon column.
     */
    public Location location = new Location("gps");
    public String position = "";
    public int c = 0;
    public String logicLevel = "";
    public long warn;
    public String signal = "";
    public String lasttime;
    public String hm;
    public float mile;
    public int oil;
    public String dis = "";
    public long creaTime;
    private Context mapContext;
    private MapView mapView;
    public static String TAG = "Car";

    /**
     * CurrentCar的绘制类型，这些类型由CarsManager配置，非自行设置
     */
    public static class PAINT_TYPE {
        public final static int POINT = 3;// 绘制点，这时不画车图标，仅画小黑点和线段
        public final static int CAR_ICON = 4;// 绘制车图标
    }

    /**
     * 在使用实例前必须执行
     */
    public void initContext(Context mapContext, MapView mapView) {
        this.mapContext = mapContext;
        this.mapView = mapView;
    }

    /**
     * 仅服务于画点
     *
     * @param last_car 上一个CurrentCar实例，如果为null则不画
     */
    public void drawLine(Canvas canvas, MyMatrix mm, CurrentCar last_car) {
        if (mapContext == null || mapView == null || last_car == null) {
            return;
        }
        float[] float_xy = MapView.baidu.jwToFloatXy(location.getLongitude(), location.getLatitude());
        float[] last_float_xy = MapView.baidu
                .jwToFloatXy(last_car.location.getLongitude(), last_car.location.getLatitude());
        if (float_xy[0] < mapView.getWidth() && float_xy[0] > 0 && float_xy[1] > 0
                && float_xy[1] < mapView.getHeight()) {
            float x = 0, y = 0;
            // A nonzero scale moves the point as if scaled about (midX, midY): the offset is mid +
            // scale * (p - mid) - p. For example, scale 2, midX 100 and x 150 give an offset of
            // 50. Otherwise the offset is the plain translation dx, dy.
            if (mm.scale != 0) {
                x = x + mm.scale * (float_xy[0] - mm.midX) + mm.midX - float_xy[0];
                y = y + mm.scale * (float_xy[1] - mm.midY) + mm.midY - float_xy[1];
            } else {
                x = x + mm.dx;
                y = y + mm.dy;
            }
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth(3);
            canvas.drawLine(float_xy[0] + x, float_xy[1] + y, last_float_xy[0] + x, last_float_xy[1] + y, paint);
        }
    }

    /**
     *
     * @param mm
     *            MyMatrix实例
     */
    @Override
    public void draw(Canvas canvas, MyMatrix mm) {
        if (mapContext == null || mapView == null) {
            Log.e(TAG, "The car wasn't initialized");
            return;
        }
        float x = 0, y = 0;
        Paint paint, pt;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(15);
        paint.setUnderlineText(true);
        pt = new Paint();
        pt.setColor(Color.BLACK);
        float[] float_xy = MapView.baidu.jwToFloatXy(location.getLongitude(), location.getLatitude());
        if (float_xy[0] < mapView.getWidth() && float_xy[0] > 0 && float_xy[1] > 0
                && float_xy[1] < mapView.getHeight()) {
            if (mm.scale != 0) {
                x = x + mm.scale * (float_xy[0] - mm.midX) + mm.midX - float_xy[0];
                y = y + mm.scale * (float_xy[1] - mm.midY) + mm.midY - float_xy[1];
            } else {
                x = x + mm.dx;
                y = y + mm.dy;
            }
            if (paintType == PAINT_TYPE.CAR_ICON) {
                Matrix matrix = new Matrix();
                // Puts the bitmap's top-left corner 8 pixels up and to the left of the point. The
                // label is drawn 10 pixels to the right.
                matrix.setTranslate(float_xy[0] - 8 + x, float_xy[1] - 8 + y);
                Paint pt1 = new Paint();
                // The int cast cuts off the fraction, so a bearing of 95 uses column 3. The column
                // stays within 0 to 11 only while the bearing is below 360.
                canvas.drawBitmap(CarsManager.car_icons[CarsManager.warnToState(warn)][(int) location.getBearing() / 30],
                        matrix, pt1);// 得到相应状态指定角度的图片
                canvas.drawText(carId, float_xy[0] + 10 + x, float_xy[1] - 6 + y, paint);

            } else if (paintType == PAINT_TYPE.POINT) {
                canvas.drawPoint(float_xy[0] + x, float_xy[1] + y, pt);
            }
        }
    }

    /**
     * Sorts by agentId, with records that MyAppManager.isStringEmpty reports as empty placed
     * before all others.
     */
    @Override
    public int compareTo(CurrentCar another) {
        if (MyAppManager.isStringEmpty(this.agentId) && MyAppManager.isStringEmpty(another.agentId)) {
            return 0;
        } else if (!MyAppManager.isStringEmpty(this.agentId) && MyAppManager.isStringEmpty(another.agentId)) {
            return 1;
        } else if (MyAppManager.isStringEmpty(this.agentId) && !MyAppManager.isStringEmpty(another.agentId)) {
            return -1;
        } else {
            return this.agentId.compareTo(another.agentId);
        }
    }

    /**
     * 只需要使左上角点和右下角点包住触点即可 看到一个不足的地方就是那个车icon认为是方形的，其实有一些边角触摸了都不属于车
     *
     * @param event 触摸事件实例
     * @return 返回触点是否在车图标周围
     */
    @Override
    public boolean isTouch(MotionEvent event) {
        if (mapContext == null || mapView == null) {
            Log.e(TAG, "The car wasn't initialized");
            return false;
        }
        float[] xy = {event.getX(), event.getY()};
        float[] float_xy = MapView.baidu.jwToFloatXy(location.getLongitude(), location.getLatitude());
        return MyAppManager.inRect(xy, float_xy[0] - 23, float_xy[1] - 30, float_xy[0] + 30, float_xy[1] + 23);
    }

    /**
     * 返回车辆信息
     */
    public Map<String, String> getCarInfo() {
        CarInfo carInfo = CarsManager.carsInfo.get(agentId);
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("终端号：", agentId);
        map.put("车牌号：", carId);
        map.put("最后收到信息时间：", lasttime);
        map.put("车辆状况：", CarsManager.warnToSt(warn, carInfo.carType, logicLevel));
        map.put("油量（L）：", String.valueOf(oil));
        map.put("速度（km/h）：", String.valueOf(location.getSpeed()));
        map.put("里程（km）：", String.valueOf(mile));
        map.put("车辆位置：", position);
        return map;
    }

    /**
     * 得到车辆列表的一个单元数，用于往列表中填数据
     *
     * @param context 上下文，用于取得布局资源和 LayoutInflater 实例
     */
    public View getCarListItemView(Context context) {
        View view;
        CarInfo carInfo = CarsManager.carsInfo.get(agentId);
        StringBuilder carStat = new StringBuilder();
        carStat.append("car_list_item_");
        carStat.append(carInfo.carType);
        carStat.append("_");
        if (carInfo.cameraNum > 0) {
            carStat.append(1);
        } else {
            carStat.append(0);
        }
        carStat.append("_");
        if (carInfo.needToNotify && carInfo.hasNewPhoto) {
            carStat.append(3);
        } else if (isWorking()) {
            carStat.append(2);
        } else if (isAcc()) {
            carStat.append(1);
        } else {
            carStat.append(0);
        }
        int layoutId = context.getResources().getIdentifier(carStat.toString(), "layout", context.getPackageName());
        view = LayoutInflater.from(context).inflate(layoutId, null);
        if (carInfo.cameraNum > 0) {
            ((TextView) view.findViewById(R.id.tvCarId)).setText(carId);
            // When the GPRS-lost bit is set, the time field keeps the layout's own text.
            if (!isGPRSLost()) {
                ((TextView) view.findViewById(R.id.tvTime)).setText(lasttime);
            }
            ((TextView) view.findViewById(R.id.tvSpeed)).setText(String.valueOf(location.getSpeed()));
            ((TextView) view.findViewById(R.id.tvPosition)).setText(position);
            ((TextView) view.findViewById(R.id.tvWarn))
                    .setText(CarsManager.warnToSt(warn, carInfo.carType, logicLevel));
            if (carInfo.lastPhoto != null) {
                ((ImageView) view.findViewById(R.id.ivPhoto)).setImageBitmap(carInfo.lastPhoto);
                String photoTime = " ";
                // A photo time of 0 shows a single space instead of a formatted date.
                if (carInfo.lastPhotoTime != 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(carInfo.lastPhotoTime);
                    photoTime = MyAppManager.simpleFormat4.format(calendar.getTime());
                }
                ((TextView) view.findViewById(R.id.tvLastPhoTime)).setText(photoTime);
            }
        } else {
            ((TextView) view.findViewById(R.id.tvCarId)).setText(carId);
            if (!isGPRSLost()) {
                ((TextView) view.findViewById(R.id.tvTime)).setText(lasttime);
            }
            ((TextView) view.findViewById(R.id.tvSpeed)).setText(String.valueOf(location.getSpeed()));
            ((TextView) view.findViewById(R.id.tvPosition)).setText(position);
            ((TextView) view.findViewById(R.id.tvWarn))
                    .setText(CarsManager.warnToSt(warn, carInfo.carType, logicLevel));
        }
        return view;
    }

    /**
     * 得到对应车辆的默认列表项显示
     *
     * @param context 上下文，用于取得布局资源和 LayoutInflater 实例
     */
    public static View getDefaultView(Context context, String agentId) {
        View view;
        CarInfo carInfo = CarsManager.carsInfo.get(agentId);
        StringBuilder carStat = new StringBuilder();
        carStat.append("car_list_item_");
        carStat.append(carInfo.carType);
        carStat.append("_");
        carStat.append(0);
        carStat.append("_");
        carStat.append(0);
        int layoutId = context.getResources().getIdentifier(carStat.toString(), "layout", context.getPackageName());
        view = LayoutInflater.from(context).inflate(layoutId, null);
        ((TextView) view.findViewById(R.id.tvCarId)).setText(CarsManager.carsInfo.get(agentId).carId);
        return view;
    }

    /**
     * 是否失去GPRS
     */
    private boolean isGPRSLost() {
        return (warn & 0x00800000) > 0L;
    }

    /**
     * 是否在作业
     */
    private boolean isWorking() {
        // The mask is above bit 31, so it is a long literal, and warn must be a long to carry it.
        return (warn & 0x1000000000L) > 0L;
    }

    /**
     * 是否acc开着
     */
    private boolean isAcc() {
        return (warn & 0x00004000) > 0L;
    }
}

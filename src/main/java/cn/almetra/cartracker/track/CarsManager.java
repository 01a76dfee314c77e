/*
 * Single shared manager that stores every vehicle's position records and draws them on the map.
 * Incoming CurrentCar batches go into currentCarsMap, keyed by agentId; each list keeps arrival
 * order, so getLast is the newest record. addHisCar installs a separate history trail in
 * hisCarList. The inherited paintType decides whether draw and drawOnCenter use the live records
 * (CURRENT) or the history trail (HISTORY). initContext must run before drawing, because it stores
 * the static map context and view and loads car_icons. Code that reads or changes currentCarsMap
 * holds its lock.
 */
package cn.almetra.cartracker.track;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

import cn.almetra.cartracker.HomeActivity;
import cn.almetra.cartracker.MyAppManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 仅分配一个CarsManager
 *
 * @see ViewComponent
 */
public final class CarsManager extends ViewComponent {
    private static final String TAG = "CarsManager";
    // cars_icons 为汽车角度图标，第一维是车的状态类型，第二维是角度（每30度一张）
    static Bitmap[][] car_icons = new Bitmap[5][12];
    public static String[] agentIds;
    /**
     * In the order ClientService puts the cars, that of agentIds; entries are looked up by agentId
     * in CurrentCar and by selected car name in getShowCars.
     */
    public static Map<String, CarInfo> carsInfo;// 静态字段，所有车的信息
    public static ArrayList<HistoryCar> hisCarList;// 历史行驶
    private static Context mapContext;
    private static MapView mapView;// 地图UI显示组件类，实现了对地图的操作
    /**
     * Used only as the initial capacity of the map and of the touch result list.
     */
    private int numsOfCar;// 车的总数，共服务于容器初始化
    private static Map<String, LinkedList<CurrentCar>> currentCarsMap;// 现在车辆的集合
    private static CarsManager carsManager;

    public static class PAINT_TYPE {
        public final static int NULL = 0;
        public final static int HISTORY = 1;
        public final static int CURRENT = 2;
    }

    /**
     * Runs only once, through getSingleInstance. A count of 0 or below becomes 1, so the HashMap
     * always gets a positive capacity.
     */
    private CarsManager(int num) {
        numsOfCar = num;
        if (numsOfCar <= 0) {
            numsOfCar = 1;// 保证集合大小的可用性
        }
        carsInfo = new LinkedHashMap<String, CarInfo>();
        // A synchronized map still needs its lock held during iteration, which is why every loop
        // over values() here is inside synchronized (currentCarsMap).
        currentCarsMap = Collections.synchronizedMap(new HashMap<String, LinkedList<CurrentCar>>(numsOfCar));
    }

    /**
     * 返回单例
     *
     * @param num 将要添加的车的总数，仅使用在初次分配CarsManager时
     */
    public static CarsManager getSingleInstance(int num) {
        if (carsManager != null) {
            return carsManager;
        }
        carsManager = new CarsManager(num);
        return carsManager;
    }

    /**
     * 在使用实例前必须执行
     */
    public void initContext(Context mapContext, MapView mapView) {
        CarsManager.mapContext = mapContext;
        CarsManager.mapView = mapView;
        getCar_icons();
    }

    /**
     * 读取静态图标信息
     */
    private static void getCar_icons() {
        // The letter picks the state row and j * 30 gives the angle. For example, i = 1 and j = 3
        // open "carC90.gif". If an asset fails to open, its slot stays null and loading carries on
        // with the next one.
        String[] st = new String[]{"A", "C", "D", "G", "B"};
        AssetManager am = mapContext.getAssets();
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 12; j++) {
                String carName = "car" + st[i] + j * 30 + ".gif";
                try {
                    InputStream is = am.open(carName);
                    car_icons[i][j] = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 将地图中心移到指定车辆的最新位置
     */
    public void drawOnCenter(String agentId) {
        if (mapContext == null || mapView == null || currentCarsMap == null) {
            Log.e(TAG, "The CarsManager wasn't initialized");
            return;
        }
        synchronized (currentCarsMap) {
            LinkedList<CurrentCar> list = currentCarsMap.get(agentId);
            if (list != null) {
                CurrentCar car = list.getLast();
                if (HomeActivity.isCarSelected(car.agentId)) {
                    double lat = car.location.getLatitude();
                    double lon = car.location.getLongitude();
                    MapView.baidu.setCenter(lat, lon);
                }
            }
        }
    }

    /**
     * 将地图中心移到选中车辆或当前选中的历史行驶点上
     */
    public void drawOnCenter() {
        if (mapContext == null || mapView == null) {
            Log.e(TAG, "The CarsManager wasn't initialized");
            return;
        }
        if (paintType == PAINT_TYPE.CURRENT) {
            synchronized (currentCarsMap) {
                if (currentCarsMap != null) {
                    Iterator<LinkedList<CurrentCar>> mapIter = currentCarsMap.values().iterator();

                    while (mapIter.hasNext()) {
                        LinkedList<CurrentCar> list = mapIter.next();
                        CurrentCar car = list.getLast();
                        if (HomeActivity.isCarSelected(car.agentId)) {
                            double lat = car.location.getLatitude();
                            double lon = car.location.getLongitude();
                            MapView.baidu.setCenter(lat, lon);
                        }
                    }
                }
            }
        } else if (paintType == PAINT_TYPE.HISTORY) {
            if (hisCarList != null && hisCarList.size() != 0) {
                HistoryCar hiscar = hisCarList.get(HistoryCar.focusHisCarRecordIndex);
                MapView.baidu.setCenter(hiscar.location.getLatitude(), hiscar.location.getLongitude());// 把地图中心放到当前选中的历史行驶点上
            }
        }
    }

    /**
     * 返回显示的车辆的集合
     */
    public String[] getShowCars() {
        String[] agentIds = null;
        if (paintType == PAINT_TYPE.CURRENT) {
            if (currentCarsMap != null) {
                agentIds = new String[HomeActivity.selectedCars.size()];
                int i = 0;
                for (String carName : HomeActivity.selectedCars) {
                    agentIds[i++] = CarsManager.carsInfo.get(carName).carId;
                }
            }
        } else if (paintType == PAINT_TYPE.HISTORY) {
            if (HistoryCar.carId != null) {
                agentIds = new String[1];
                agentIds[0] = HistoryCar.carId;
            }
        }
        return agentIds;
    }

    /**
     * 增加车辆并保留其之后的行车足迹，外部使用必须保证初始化过容器
     *
     * @param carsList
     *            车辆集合，为已经完成首次初始化
     */
    public void addCars(LinkedList<CurrentCar> carsList) {
        if (currentCarsMap == null) {
            currentCarsMap = Collections.synchronizedMap(new HashMap<String, LinkedList<CurrentCar>>(numsOfCar));
        }
        if (carsList != null && carsList.size() != 0) {
            synchronized (currentCarsMap) {
                Iterator<CurrentCar> iter = carsList.iterator();
                while (iter.hasNext()) {
                    CurrentCar car = iter.next();
                    LinkedList<CurrentCar> list = currentCarsMap.get(car.agentId);
                    if (list == null) {
                        list = new LinkedList<CurrentCar>();
                        currentCarsMap.put(car.agentId, list);
                        list.add(car);
                    } else {
                        list.add(car);
                    }
                }
            }
        }
    }

    /**
     * 只保留车之间最新的记录，外部使用必须保证初始化过容器
     *
     * @param carsList 车辆集合，为已经完成首次初始化
     */
    public void addCarsWithoutHis(LinkedList<CurrentCar> carsList) {
        if (currentCarsMap == null) {
            currentCarsMap = new HashMap<String, LinkedList<CurrentCar>>(numsOfCar);// 暂不支持并发
        }
        if (carsList != null && carsList.size() != 0) {
            synchronized (currentCarsMap) {
                Iterator<CurrentCar> iter = carsList.iterator();
                while (iter.hasNext()) {
                    CurrentCar car = iter.next();
                    LinkedList<CurrentCar> list = currentCarsMap.get(car.agentId);
                    if (list == null) {
                        list = new LinkedList<CurrentCar>();
                        currentCarsMap.put(car.agentId, list);
                        list.add(car);
                    } else {
                        // Takes the same per-list lock that clearAllToRemainLastRecord uses while
                        // it rewrites a list.
                        synchronized (list) {
                            list.clear();
                            list.add(car);
                        }
                    }
                }
            }
        }
    }

    /**
     * 每个车对应的集合只保留最新的一个
     */
    public void clearAllToRemainLastRecord() {
        if (currentCarsMap != null) {
            synchronized (currentCarsMap) {
                Iterator<LinkedList<CurrentCar>> mapIter = currentCarsMap.values().iterator();

                while (mapIter.hasNext()) {
                    LinkedList<CurrentCar> list = mapIter.next();
                    if (list != null) {
                        synchronized (list) {
                            CurrentCar car = list.getLast();
                            list.clear();
                            list.add(car);
                        }
                    }
                }
            }
        }
    }

    /**
     * 清除所有车辆
     */
    public void clearAllCars() {
        if (currentCarsMap != null) {
            synchronized (currentCarsMap) {
                currentCarsMap.clear();
            }
        }
    }

    /**
     * 返回某辆车以前的行驶记录
     */
    public LinkedList<CurrentCar> getCar(String agentId) {
        if (currentCarsMap != null) {
            synchronized (currentCarsMap) {
                return currentCarsMap.get(agentId);
            }
        }
        return null;
    }

    /**
     * 设置历史轨迹,此方法不进行空值判断
     */
    public void addHisCar(ArrayList<HistoryCar> list) {
        synchronized (list) {
            hisCarList = list;
            HistoryCar.focusHisCarRecordIndex = 0;
        }
    }

    /**
     * 取得某辆车最新的一条信息
     */
    public CurrentCar getLatestCar(String agentId) {
        if (currentCarsMap != null) {
            LinkedList<CurrentCar> list;
            synchronized (currentCarsMap) {
                list = currentCarsMap.get(agentId);
                if (list != null) {
                    return list.getLast();
                }
            }
        }
        return null;
    }

    /**
     * 获得当前触摸了的车辆组集
     */
    public List<CurrentCar> getTouchCarsList(MotionEvent event) {
        if (currentCarsMap != null) {
            if (currentCarsMap.size() == 0) {
                return null;
            }
            List<CurrentCar> touchList = new ArrayList<CurrentCar>(numsOfCar);
            synchronized (currentCarsMap) {
                Iterator<LinkedList<CurrentCar>> mapIter = currentCarsMap.values().iterator();
                while (mapIter.hasNext()) {
                    LinkedList<CurrentCar> list = mapIter.next();
                    CurrentCar car;
                    if (list != null) {
                        car = list.getLast();
                        if (HomeActivity.isCarSelected(car.agentId)) {
                            if (car.isTouch(event)) {
                                touchList.add(car);
                            }
                        }
                    }
                }
                return touchList;
            }
        }
        return null;
    }

    /**
     * 判断触点是否在历史轨迹点上
     */
    public boolean isHisCarTouched(MotionEvent event) {
        if (hisCarList != null && hisCarList.size() != 0) {
            synchronized (hisCarList) {
                return hisCarList.get(HistoryCar.focusHisCarRecordIndex).isTouch(event);
            }
        }
        return false;
    }


    /**
     * 这里每一辆车的底层设置都相同，在方法内进行一般性设置
     */
    @Override
    public void draw(Canvas canvas, MyMatrix mm) {
        if (mapContext == null || mapView == null) {
            Log.e(TAG, "The CarsCollection wasn't initialized");
            return;
        }
        if (paintType == PAINT_TYPE.CURRENT) {// 绘制当前车辆
            if (currentCarsMap == null || currentCarsMap.size() == 0) {
                return;
            }
            synchronized (currentCarsMap) {
                Iterator<LinkedList<CurrentCar>> mapIter = currentCarsMap.values().iterator();

                while (mapIter.hasNext()) {
                    LinkedList<CurrentCar> list = mapIter.next();
                    if (list == null || list.size() == 0) {
                        continue;
                    }
                    // Every record in a list shares the map key's agentId, so checking the first
                    // record decides for the whole trail.
                    if (!HomeActivity.isCarSelected(list.getFirst().agentId)) {
                        continue;
                    }
                    CurrentCar car = null, preCar = null;
                    Iterator<CurrentCar> listIter = list.iterator();
                    while (listIter.hasNext()) {
                        car = listIter.next();
                        car.setPaintType(CurrentCar.PAINT_TYPE.POINT);
                        // Records arrive without a context, so each one gets it here before draw,
                        // which returns early when the context is missing.
                        car.initContext(mapContext, mapView);
                        car.draw(canvas, mm);
                        if (preCar != null) {
                            car.drawLine(canvas, mm, preCar);
                        }
                        preCar = car;
                    }
                    if (car != null) {
                        car.setPaintType(CurrentCar.PAINT_TYPE.CAR_ICON);
                        car.draw(canvas, mm);
                    }
                }
            }
        } else if (paintType == PAINT_TYPE.HISTORY) {// 绘制历史记录
            if (hisCarList != null && hisCarList.size() != 0) {
                synchronized (hisCarList) {
                    Log.i(TAG, "draw history");
                    Iterator<HistoryCar> listIter = hisCarList.iterator();
                    HistoryCar car = null, preCar = null;
                    while (listIter.hasNext()) {
                        car = listIter.next();
                        car.setPaintType(HistoryCar.PAINT_TYPE.POINT);// 点
                        car.initContext(mapContext, mapView);
                        car.draw(canvas, mm);
                        if (preCar != null) {
                            car.drawLine(canvas, mm, preCar);
                        }
                        preCar = car;
                    }
                    // The start icon, the end icon and then the focused point are drawn after the
                    // trail so they sit on top of it. The focused point goes last so it stays
                    // visible even when it is the start or the end.
                    hisCarList.get(0).setPaintType(HistoryCar.PAINT_TYPE.BEGIN_ICON);// 起点图标
                    hisCarList.get(0).draw(canvas, mm);
                    // With a single record the end icon is skipped, and only the start and focus
                    // markers are drawn on that point.
                    if (hisCarList.size() >= 2) {
                        hisCarList.get(hisCarList.size() - 1).setPaintType(HistoryCar.PAINT_TYPE.END_ICON);// 终点图标
                        hisCarList.get(hisCarList.size() - 1).draw(canvas, mm);
                    }
                    HistoryCar hisCar = hisCarList.get(HistoryCar.focusHisCarRecordIndex);
                    hisCar.setPaintType(HistoryCar.PAINT_TYPE.CAR_ICON);// 当前选中的历史点
                    hisCar.draw(canvas, mm);
                }
            } else {
                Log.i(TAG, "history null");
            }
        }
    }

    /**
     * 单击不响应，这个方法直接放空即可
     */
    @Override
    public boolean isTouch(MotionEvent event) {
        return false;
    }

    /**
     * 将warn转换为车的状态
     *
     * @return 0为正常状态，1为报警状态，2为断线状态，3为停车后用电状态
     */
    public static int warnToState(long warnValue) {
        int result = 0;
        if ((warnValue & (0x00000002L)) > 0 || (warnValue & (0x00040000L)) > 0 || (warnValue & (0x80000000L)) > 0) {
            result = 1;
        } else if ((warnValue & (0x00080000L)) > 0) {
            result = 2;
        } else if ((warnValue & (0x00000040L)) > 0 && (warnValue & (0x00004000L)) == 0) {
            result = 3;
        }
        return result;
    }

    /**
     * 将warn转换为车辆的警告状态信息
     */
    static String warnToSt(long warnValue, int carType, String logicLevel) {
        String result = "";
        long check = 1;// 逐位检查warn的掩码
        String[] wms = MyAppManager.userWarnmess[carType - 1];
        String[] level = null;
        if (logicLevel != null) {
            // String.split drops trailing empty pieces, so "a]]" gives only ["a"]. When the piece
            // for bit 8 or 32 is missing, that bit adds nothing.
            level = logicLevel.split("]");
        }
        for (int i = 0; i < wms.length; i++) {
            if ((warnValue & check) > 0 && (check == 512 || check == 8 || check == 32)
                    && level != null && level.length > 0) {
                if (check == 512) {
                    // When logicLevel has a single piece, level[1] throws, the exception is
                    // swallowed, and bit 512 adds nothing.
                    try {
                        if (!"".equals(level[1]) && level.length > 0) {
                            result += level[1] + ",";
                        } else {
                            result += wms[i] + ",";
                        }
                    } catch (Exception e) {
                    }
                } else if (check == 8 && level.length > 0) {
                    if (!"".equals(level[0])) {
                        result += level[0] + ",";
                    } else {
                        result += wms[i] + ",";
                    }
                } else if (check == 32 && level.length > 2) {
                    if (!"".equals(level[2])) {
                        result += level[2] + ",";
                    } else {
                        result += wms[i] + ",";
                    }
                }
            } else if ((warnValue & check) > 0) {
                result += wms[i] + ",";
            }
            // check is a long, so bits above 31 can be tested when wms has more than 32 entries.
            check *= 2;
        }
        return result;
    }
}

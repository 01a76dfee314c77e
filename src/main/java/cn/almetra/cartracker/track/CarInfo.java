/*
 * Holds one vehicle's fixed details and the state of its latest camera photo. getCarInfo returns
 * an ordered one-entry map with the photo-time label; the value is lastPhotoTime formatted with
 * MyAppManager.simpleFormat2, or a single space while the time is still 0.
 */
package cn.almetra.cartracker.track;

import android.graphics.Bitmap;

import cn.almetra.cartracker.MyAppManager;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 车辆的信息
 *
 */
public class CarInfo {
    public String[] phones;
    public String carId;
    public String carNumber;
    public String[] drivers;
    public String agentId;
    public int carType;// 车辆类型
    public int cameraNum;// 有摄像头车所拥有的摄像头数目
    /**
     * Static, so it is one value shared by every CarInfo instance.
     */
    public static String com_name;// 车所属客户名
    public volatile Bitmap lastPhoto;// 摄像头的最新照片
    public volatile String lastPhotoName = "";// 摄像头最新照片名
    public volatile long lastPhotoTime = 0;// 摄像头的最新照片拍摄时间(毫秒)
    /**
     * CurrentCar.getCarListItemView checks this together with needToNotify to choose the
     * photo-alert layout; volatile makes a write on one thread visible to readers on other
     * threads.
     */
    public volatile boolean hasNewPhoto = false;
    public volatile boolean needToNotify = false;

    /**
     * 取得车辆的拍照时间信息
     */
    public Map<String, String> getCarInfo() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (lastPhotoTime != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastPhotoTime);
            map.put("拍照时间：", MyAppManager.simpleFormat2.format(calendar.getTime()));
        } else {
            map.put("拍照时间：", " ");
        }
        return map;
    }
}

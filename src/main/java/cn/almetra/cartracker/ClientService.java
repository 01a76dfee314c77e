/*
 * Runs a background Android service that logs in to a TCP server with the credentials passed in
 * its start intent and keeps that socket open to trade colon- and semicolon-delimited gb2312 text.
 * The Connector thread connects, checks the login reply, fills the static car tables in
 * CarsManager, and sends the first status and photo requests. It then registers a broadcast
 * receiver that turns app broadcasts into history, fuel and photo requests, and starts a Reader
 * thread. Reader joins reads into messages and dispatches them by prefix or by shared app state
 * (CarsManager paint type, MyAppManager.task). It writes results into static fields of
 * CarsManager, HistoryCar and MyAppManager and announces them by broadcast, downloading photos on
 * separate threads. The socket, streams and receiver are fields shared by all these threads;
 * onDestroy closes them and clears isConnect so Reader leaves its loop.
 */
package cn.almetra.cartracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import cn.almetra.cartracker.track.CarInfo;
import cn.almetra.cartracker.track.CarsManager;
import cn.almetra.cartracker.track.CurrentCar;
import cn.almetra.cartracker.track.HistoryCar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/******************************************************
 * 此类为客户端服务类
 * 作用：1. 与服务端连接，上传登录信息和车辆集合ID，接收返回车辆信息。
 *     2. 当程序退出时，关闭全部资源
 *
 *
 *******************************************************/
public class ClientService extends Service {

    /** Debug **/
    public static final String TAG = "ClientService";

    /** 照片根地址 **/
    private static final String imgRootURL = "http://www.photo-server.example/maplite/Photo/";

    /** 广播接收器 **/
    private BroadcastReceiver receiver;
    /**
     * Set in onStart and used for the single notification id 1, which updatePhoto posts and
     * cancelNotification removes; it stays null when onStart returns early on a null intent.
     */
    private NotificationManager notificationManager;

    /** 连接器 **/
    private Connector connector;

    /** 是否连接 **/
    private boolean isConnect = true;

    /** 编码字符 **/
    private final String charset = "gb2312";

    /** 固定字节数 **/
    private final int fixBytesLength = 1448;

    /** 首次加载 **/
    private boolean isConnectFirstly = true;

    /** 通信参数 **/
    private Socket socket;
    /**
     * Assigned by Connector after the socket connects; Connector reads the login reply from it and
     * Reader reads every later message, so the two never read at the same time.
     */
    private InputStream input;
    /**
     * Written from the Connector thread during login and later from the receiver's onReceive,
     * which runs on the main thread because registerReceiver is given no handler.
     */
    private OutputStream output;

    /**
     * Returning null means clients cannot bind; the service is controlled only through start
     * intents and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Each start builds a new Connector thread, which assigns the shared socket, input and
        // output fields when it connects.
        super.onStart(intent, startId);

        Log.i(TAG, "Start Service");
        // A null intent comes from a system restart after the process was killed; with no login
        // data the service cannot connect, so it stops before creating a Connector.
        if (intent == null) { // 进程被杀后系统重启服务，没有登录信息
            stopSelf();
            return;
        }
        // Connector reads indices 0 to 3 as host, port, user name and password, so this array
        // needs at least four entries or the connect step throws and reports status "0".
        String[] loginInfos = intent.getStringArrayExtra("loginInfos");
        // Fetched before the connector starts so that photo notifications raised from Reader's
        // download threads find it ready.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        connector = new Connector(loginInfos);
        connector.start();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends Reader's loop at its next check; a read that is blocked is
        // released when the socket is closed further down.
        isConnect = false;
        Intent intent = new Intent("cn.almetra.cartracker.ACTION_SERVICE_STOP");
        // Tells the rest of the app the service has stopped; the notification is cancelled right
        // after so no stale photo alert remains.
        this.sendOrderedBroadcast(intent, null);
        Log.i(TAG, "Send Broadcast Action:" + intent.getAction());
        cancelNotification();

        // Each resource is released in its own try block, so a null field (login never finished)
        // or an unregistered receiver only logs an error and does not skip closing the others.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
        // Streams are closed before the socket that owns them; closing the socket makes any
        // blocked read in Reader throw, and that exception leads to stopSelf.
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString());
        }
        try {
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString());
        }
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString());
        }
        Log.i(TAG, "Destory Service!");
        super.onDestroy();

    }

    // Cancel Notification
    public void cancelNotification() {
        // Guards the case where onStart stopped early and never fetched the manager.
        if (notificationManager != null)
            notificationManager.cancel(1);
    }

    /*******************************
     *打开服务器照片Url
     ********************************/
    private void updatePhoto(final String agentId, final String lastPhotoName, final long lastPhotoTime) {

        // The download runs on its own thread because Android does not allow network access on the
        // main thread, and Reader must keep reading while the image loads.
        Thread t = new Thread() {

            public void run() {

                // Returns without a download when any argument is missing; a time of 0 is what
                // Reader stores when the photo time fails to parse, so such a notice fetches
                // nothing.
                if (agentId == null || lastPhotoName == null || lastPhotoTime == 0) {
                    return;
                }

                try {
                    /*************
                     *获取照片
                     *************/
                    URL imgURL = new URL(
                            imgRootURL
                                    + lastPhotoName.substring(
                                    15, 23) + "/" + lastPhotoName + ".jpg");
                    // The URL is the root plus characters 15 to 22 of the photo name as a folder,
                    // then the name with ".jpg"; a name shorter than 23 characters makes substring
                    // throw StringIndexOutOfBoundsException, which neither catch below handles, so
                    // this thread ends without a broadcast.
                    URLConnection conn = imgURL.openConnection(); // 远程连接
                    BufferedInputStream bis = new BufferedInputStream(
                                    conn.getInputStream()); // inputstream
                    // decodeStream returns null when the data is not a decodable image, in which
                    // case lastPhoto is stored as null.
                    Bitmap img = BitmapFactory.decodeStream(bis); // 写入照片
                    bis.close();

                    // The car's record is updated from this download thread; lastPhotoName may
                    // already have been set by Reader before the download started.
                    CarInfo carInfo = CarsManager.carsInfo.get(agentId);
                    carInfo.lastPhotoName = lastPhotoName;
                    carInfo.lastPhotoTime = lastPhotoTime;
                    carInfo.lastPhoto = img;
                    // hasNewPhoto is set only when the car is marked for notification, so other
                    // cars update silently and only the broadcast below tells the UI.
                    if (carInfo.needToNotify) {
                        carInfo.hasNewPhoto = true;
                        Intent intent;
                        // Opens the camera screen when it is already running, otherwise the home
                        // screen.
                        if (CameraActivity.isStart())
                            intent = new Intent(ClientService.this, CameraActivity.class);
                        else
                            intent = new Intent(ClientService.this, HomeActivity.class);

                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per
                        // target screen and updates it in place rather than creating a new one.
                        PendingIntent contentIntent = PendingIntent.getActivity(
                                ClientService.this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        // The message joins the car id with the value stored under the "拍照时间：" key
                        // of getCarInfo(), on two lines.
                        String message = "车牌号：" + carInfo.carId
                                + "\n" + "拍照时间："
                                + carInfo.getCarInfo().get(
                                        "拍照时间：");

                        // Builds the notification with the old constructor and setLatestEventInfo
                        // API, giving icon, ticker text and time, with all default sound,
                        // vibration and light.
                        Notification n = new Notification(
                                R.drawable.r_message,
                                message,
                                System.currentTimeMillis());
                        n.defaults = Notification.DEFAULT_ALL;
                        n.setLatestEventInfo(ClientService.this,
                                "接收到照片信息",
                                message, contentIntent);
                        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
                        n.flags |= Notification.FLAG_AUTO_CANCEL;
                        // Id 1 is fixed, so each new photo replaces the previous notification
                        // instead of stacking them.
                        notificationManager.notify(1, n);
                    }

                    // Sent whether or not a notification was posted; the AGENT_ID extra tells
                    // receivers which car's photo changed.
                    Intent intent = new Intent(
                            "cn.almetra.cartracker.ACTION_UPDATE_PHOTO");
                    intent.putExtra("AGENT_ID", agentId);
                    sendOrderedBroadcast(intent, null);
                    Log.i(TAG, "Send Broadcast Action:" + intent.getAction());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /****************************************************
     * 启动连接器进程
     * 需要接收登录信息:
     * 1. IP 地址
     * 2. 端口号
     * 3. 用户名
     * 4. 密码
     * **************************************************/
    private class Connector extends Thread {

        /**
         * Host, port, user name and password in that order, as passed through onStart.
         */
        private String[] loginInfo;

        Connector(String[] loginInfo) {
            this.loginInfo = loginInfo;
        }

        public void run() {
            super.run();
            Log.i(TAG, "Start Connector");

   /*************************************************
    * 登录状态广播，有3种状态
    * 一：登录成功 1
    * 二：密码错误 2
    * 三：连接不上 0
    *************************************************/

            Intent intent = new Intent(
                    "cn.almetra.cartracker.ACTION_LOGIN_STATUS");

            // Every failure inside this block, including a refused connection, a bad port number
            // or an unexpected reply layout, reaches the final catch, which reports status "0" and
            // stops the service.
            try {
                // 连接Socket
                InetSocketAddress socketAdd = new InetSocketAddress(loginInfo[0],
                        Integer.parseInt(loginInfo[1]));
                // An unconnected Socket is created first so that connect can take an explicit
                // timeout.
                socket = new Socket(); 
                // Fails with an exception if the server does not accept within
                // MyAppManager.SOCKET_CONNECT_TIME_OUT milliseconds.
                socket.connect(socketAdd, MyAppManager.SOCKET_CONNECT_TIME_OUT);
                Log.i(TAG, "After socket connect");
                // From here on a read that waits longer than MyAppManager.SOCKET_TIME_OUT throws
                // SocketTimeoutException, both for the login reply and in Reader.
                socket.setSoTimeout(MyAppManager.SOCKET_TIME_OUT);

                // Input output
                input = socket.getInputStream(); 
                output = socket.getOutputStream();

     /************************************************
      * 第一次传输 : 密码校验
      * 消息格式：[$187] [:] [用户名:密码:10]
      * *********************************************/

                String mess = "$187:" + loginInfo[2] + ":" + loginInfo[3]
                                + ":10";
                // For user "u" and password "p" the bytes sent are "$187:u:p:10" in gb2312.
                output.write(mess.getBytes(charset)); // 写入输出缓冲区
                output.flush();

                // Receive socket first message
                byte[] mssRead = new byte[fixBytesLength];
                // Stays -1 when the read times out, which sends the flow to the "No login reply"
                // branch.
                int len = -1;
                try {
                    // The login reply is taken from a single read of up to 1448 bytes; any part
                    // beyond that stays in the stream for Reader.
                    len = input.read(mssRead, 0, fixBytesLength); // len = Byte Amounts
                } catch (SocketTimeoutException e) {
                    Log.i(TAG, "Socket Time Out!");
                }
                // A positive length means a reply arrived; -1 from a closed connection and a
                // timeout both go to the else branch.
                if (len > 0) {
                    Log.i(TAG, new String(mssRead, 0, len, charset));

      /**************************************************
       * 校验
       * *************************************************/

                    // 检验服务器返回的密码判断结果
                    if (mssRead[4] == '1'
                            && (mssRead[6] == '1' || mssRead[6] == '6')) {
                        // Reached when byte 4 of the reply is '1' and byte 6 is '1' or '6'; any
                        // other reply is treated as a wrong password and reported as status "2".
                        Log.i(TAG, "密码测试成功");
                        /** 解析返回字符串 **/
                        String mssString = new String(mssRead, 0, len, charset).trim();
                        // Of the ";"-separated reply, field 4 is the company name and field 5 the
                        // comma-separated car entries; a reply with fewer than six fields throws
                        // here and is reported as status "0".
                        String[] mssArray = mssString.split(";"); // ";" 分割
                        CarInfo.com_name = mssArray[4]; // 公司名
                        // Example: a field 5 of "A1:C1:N1:2:1,A2:C2:N2:0:0" gives two entries,
                        // each then split on ":".
                        String[] cars = mssArray[5].split(","); // ","分割
                        // When entries exist, success is reported later by Reader on the first
                        // "6:" message; with no entries status "1" is sent right away in the else
                        // branch.
                        if (cars.length > 0) {

                            // agentIds keeps the server's entry order; the status and photo
                            // requests and the fuel request index into it.
                            CarsManager.agentIds = new String[cars.length];
                            // The manager is sized by the number of entries and published through
                            // HomeActivity's static field, which Reader and the receiver use.
                            HomeActivity.carsManager = CarsManager
                                    .getSingleInstance(cars.length);
                            for (int i = 0; i < cars.length; i++) {
                                // Fields follow the layout in the comment below; an entry with
                                // fewer than three fields throws ArrayIndexOutOfBoundsException
                                // and fails the whole login with status "0".
                                String[] ids = cars[i].split(":");
                                CarsManager.agentIds[i] = ids[0]; // ID

            /*************************************************
             * 每一项以 ":" 分割，包括：
             * 0 : agentId
             * 1 : carId
             * 2 : carNumber
             * 3 : carType
             * 4 : cameraNum
             * 5 - 8 : 司机及电话
             *************************************************/

                                CarInfo carInfo = new CarInfo();
                                carInfo.agentId = ids[0];
                                carInfo.carId = ids[1];
                                carInfo.carNumber = ids[2];
                                // A non-numeric type or camera count leaves the CarInfo default;
                                // Reader later uses cameraNum to choose how new photos are found.
                                try {
                                    carInfo.carType = Integer.parseInt(ids[3]);
                                } catch (NumberFormatException e) {
                                }
                                try {
                                    carInfo.cameraNum = Integer.parseInt(ids[4]);
                                } catch (NumberFormatException e) {
                                }
                                // Two driver and phone slots are always created, so readers can
                                // index them without a null check on the arrays.
                                carInfo.drivers = new String[2];
                                carInfo.phones = new String[2];
                                // The assignments stop at the first missing field; ones already
                                // made are kept and the rest stay null.
                                try {
                                    carInfo.drivers[0] = ids[5]; //主驾驶
                                    carInfo.phones[0] = ids[6]; //主电话
                                    carInfo.drivers[1] = ids[7]; //后驾驶
                                    carInfo.phones[1] = ids[8]; //后电话
                                } catch (Exception e) {
                                }
                                // Keyed by agentId, so a repeated id replaces the earlier CarInfo
                                // while agentIds still lists it twice.
                                CarsManager.carsInfo.put(ids[0], carInfo); //保存设备集中管理 Map ID - CarsInfo
                            }

            /************************************************
             * 第一种信息传输：分析状态
             *               车辆集  : -1 (未确定)
             *
             * 消息格式：[1] [:] [#0] [,] [-1] [;] ...
             * ***********************************************/

                            StringBuilder sb = new StringBuilder();
                            // For agentIds {A1, A2} the request is "1:A1,-1;A2,-1".
                            sb.append("1:");
                            for (int i = 0; i < CarsManager.agentIds.length; i++) {
                                sb.append(CarsManager.agentIds[i]);
                                sb.append(",-1");
                                if (i != CarsManager.agentIds.length - 1)
                                    sb.append(";");
                            }
                            Log.i(TAG, "send:" + sb.toString());
                            try {
                                // A write failure is only printed; login continues and Reader
                                // starts anyway.
                                output.write(sb.toString().getBytes(charset));
                                output.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

            /************************************************
             * 第二种信息传输：图片请求
             *                 车辆集  : -1 (未确定)
             *
             * 消息格式：[2] [:] [#0] [,] [-1] [;] ... [:] [0]
             * ***********************************************/

                            StringBuilder sb1 = new StringBuilder();
                            // For agentIds {A1, A2} the photo request is "2:A1,-1;A2,-1:0", the
                            // same list plus a ":0" suffix.
                            sb1.append("2:");
                            for (int i = 0; i < CarsManager.agentIds.length; i++) {
                                sb1.append(CarsManager.agentIds[i]);
                                sb1.append(",-1");
                                if (i != CarsManager.agentIds.length - 1)
                                    sb1.append(";");
                            }
                            sb1.append(":0");
                            Log.i(TAG, "send:" + sb1.toString());
                            try {
                                output.write(sb1.toString().getBytes(charset));
                                output.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            intent.putExtra("IS_LOGIN", "1");
                            sendBroadcast(intent);
                        }
                        // Registered only after a successful login, so app requests are turned
                        // into socket writes only once output is open and the car list is known.
                        initReceiver();

      /****************************************************
       * 启动 Read 传输数据
       * **************************************************/

                        new Reader().start();
                    } else {
                        // Wrong password: status "2" is broadcast and stopSelf leads to onDestroy,
                        // which closes the socket.
                        Log.i(TAG, "密码测试失败");
                        intent.putExtra("IS_LOGIN", "2");
                        sendBroadcast(intent);
                        stopSelf();
                    }
                } else { // 超时或服务器已断开，当作连接不上
                    // Throwing here sends a timeout or a closed connection to the same catch as a
                    // connect failure, so the app sees status "0".
                    throw new IOException("No login reply");
                }
            } catch (Exception e) {
                // Covers every failure in the login steps; status "0" tells the login screen the
                // server could not be reached.
                Log.i(TAG, e.toString());
                e.printStackTrace();
                intent.putExtra("IS_LOGIN", "0");
                sendBroadcast(intent);
                stopSelf();
            }
        }

  /*********************************************
   * 接收广播
   * 程序退出
   * 取消通知
   * HisRequest
   * FuelRequest
   * CamReuest
   * CamReuest2
   * ******************************************/

        private void initReceiver() {
            // One receiver handles app stop, notification cancel, and all requests to the server,
            // which the extras key tells apart.
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.almetra.cartracker.ACTION_SEND_TO_SERVICE");
            filter.addAction("cn.almetra.cartracker.ACTION_APP_STOP");
            filter.addAction("cn.almetra.cartracker.ACTION_CANCEL_SERVICE_NOTIFICATION");
            receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // On app stop the receiver unregisters itself and stops the service; onDestroy
                    // then tries to unregister again and only logs the resulting exception.
                    if (intent.getAction().equals("cn.almetra.cartracker.ACTION_APP_STOP")) {
                        try {
                            ClientService.this.unregisterReceiver(receiver);
                        } catch (Exception e) {
                            Log.i(TAG, e.toString());
                        }
                        ClientService.this.stopSelf();
                    } else if (intent.getAction().equals("cn.almetra.cartracker.ACTION_CANCEL_SERVICE_NOTIFICATION")) {
                        cancelNotification();
                    } else if (intent.getAction().equals("cn.almetra.cartracker.ACTION_SEND_TO_SERVICE")) {
                        // Requests that arrive before a car list exists are dropped, since the
                        // fuel request indexes agentIds.
                        if (CarsManager.agentIds == null || CarsManager.agentIds.length == 0) {
                            Log.i(TAG, "CAR NULL");
                            return;
                        }
                        if (intent.getExtras().containsKey("HRR")) {
                            Log.i(TAG, "Received broadcast:HISTORY_RECORD_REQUEST");

               /**************************************************************
                * 传输历史记录请求广播
                * 第三部分：历史 : 车辆    :  #0
                *                开始时间
                *                结束时间
                * 消息格式：[and1] [:] [#0] [:] [#0.StartTime] [:] [#0.EndTime]
                * *************************************************************/

                            if (HistoryCar.agentId != null) {
                                // The paint type is switched to HISTORY before sending, because
                                // Reader uses it to read the next non-"6" reply as history data;
                                // nothing is sent while HistoryCar.agentId is null.
                                HomeActivity.carsManager.setPaintType(CarsManager.PAINT_TYPE.HISTORY);
                                StringBuilder sb = new StringBuilder();
                                // Example: agent A1 gives "and1:A1:<from>:<to>", the times being
                                // MyAppManager.from and to formatted with simpleFormat1.
                                sb.append("and1:");                             
                                sb.append(HistoryCar.agentId);
                                sb.append(":");
                                sb.append(MyAppManager.simpleFormat1
                                        .format(MyAppManager.from.getTime()));
                                sb.append(":");
                                sb.append(MyAppManager.simpleFormat1
                                        .format(MyAppManager.to.getTime()));
                                Log.i(TAG, "send:" + sb.toString());
                                try {
                                    output.write(sb.toString()
                                            .getBytes(charset));
                                    output.flush();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else if (intent.getExtras().containsKey("CRR")||
                                intent.getExtras().containsKey("CR")) {
                            // 不需处理

                        } else if (intent.getExtras().containsKey("FR")) {
                            // The car is the one at HomeActivity.clickIndex; Reader matches the
                            // reply against the same index, so a reply for another car is ignored.
                            Log.i(TAG, "Received broadcast:FUEL_REQUEST");

               /**************************************************************
                * 油耗请求广播
                * 第四部分：油耗 : 车辆    :  #0
                *               开始时间
                *               结束时间
                * 消息格式：[and2] [:] [#0] [:] [#0.StartTime] [:] [#0.EndTime]
                * ************************************************************/

                            StringBuilder sb = new StringBuilder();
                            // Example: "and2:A1:<from>:<to>", built like the history request but
                            // with the fuel prefix.
                            sb.append("and2:");
                            sb.append(CarsManager.agentIds[HomeActivity.clickIndex]);
                            sb.append(":");
                            sb.append(MyAppManager.simpleFormat1
                                    .format(MyAppManager.from.getTime()));
                            sb.append(":");
                            sb.append(MyAppManager.simpleFormat1
                                    .format(MyAppManager.to.getTime()));
                            Log.i(TAG, "send:" + sb.toString());
                            try {
                                output.write(sb.toString().getBytes(charset));
                                output.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else if (intent.getExtras().containsKey("PR1")) {
                            // The PR1 extra holds the agent id of the car whose camera is asked to
                            // take a photo.
                            Log.i(TAG, "Received broadcast:PHO_REQUEST1");

               /**************************************************************
                * PhotoRequest1
                * 第五部分：拍照 : 车辆    :  #0
                *               参数 : 1,1,1
                * 消息格式：[60] [:] [#0] [:] [$GETPHOTO] [:] [1,1,1]
                * ************************************************************/

                            StringBuilder sb = new StringBuilder();
                            // Example: agent A1 gives "60:A1:$GETPHOTO:1,1,1".
                            sb.append("60:");
                            sb.append(intent.getExtras().getString("PR1"));
                            sb.append(":$GETPHOTO:1,1,1");
                            Log.i(TAG, "send:" + sb.toString());
                            try {
                                output.write(sb.toString().getBytes(charset));
                                output.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else if (intent.getExtras().containsKey("PR2")) {
                            // Same request as PR1 except the middle parameter is 2.
                            Log.i(TAG, "Received broadcast:PHO_REQUEST2");

               /**************************************************************
                * PhotoRequest2
                * 第六部分：拍照 : 车辆    :  #0
                *               参数 : 1,2,1
                * 消息格式：[60] [:] [#0] [:] [$GETPHOTO] [:] [1,2,1]
                * ************************************************************/

                            StringBuilder sb = new StringBuilder();
                            // Example: agent A1 gives "60:A1:$GETPHOTO:1,2,1".
                            sb.append("60:");
                            sb.append(intent.getExtras().getString("PR2"));
                            sb.append(":$GETPHOTO:1,2,1");
                            Log.i(TAG, "send:" + sb.toString());
                            try {
                                output.write(sb.toString().getBytes(charset));
                                output.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            // Only senders holding MyAppManager.BROADCAST_PERMISSION can deliver these broadcasts;
            // with a null handler onReceive runs on the main thread.
            registerReceiver(receiver, filter, MyAppManager.BROADCAST_PERMISSION, null);
        }
    }

  /******************************************
   * 被动接收线程
   * All Car Conditions
   * History Car
   * Fuel
   *******************************************/

    private class Reader extends Thread {
        /**
         * Turns the byte stream into messages by read size and dispatches each complete one; it
         * runs until isConnect is cleared or an exception stops the service.
         */
        public void run() {
            // Same 1448-byte size as the login read, which is what makes a full read mean the
            // message continues.
            byte[] buff = new byte[fixBytesLength]; // 固定的缓冲区大小
            // Holds the bytes of a message across reads until a short read completes it.
            List<Byte> buffList = new LinkedList<Byte>();
            // Counts end-of-stream reads in a row; any read with data resets it.
            int count = 0;
            while (isConnect) {
                try {
                    int len;
                    try {
                        // Blocks until data arrives, the socket closes, or SOCKET_TIME_OUT passes.
                        len = input.read(buff, 0, fixBytesLength);

                    } catch (SocketTimeoutException e) {
                        Log.i(TAG, "Socket Time Out!");
                        // A timeout is rethrown as a plain exception so the outer catch stops the
                        // service; a silent server ends the session.
                        throw new Exception("Socket Time Out!");
                    }
                    Log.i(TAG, "LEN:" + len);
                    // -1 means the server closed the stream; the third one in a row ends the loop
                    // through the outer catch.
                    if (len < 0) {
                        count++;
                        if (count == 3) {
                            throw new Exception("len==-1,count==3");
                        }
                    } else if (len == fixBytesLength) {
                        // 缓冲区读满，数据未完，继续累积
                        count = 0;
                        // A read that fills the buffer is taken as part of a longer message, so a
                        // message of exactly 1448 or 2896 bytes is held until the next read and
                        // joined with it.
                        for (byte b : buff) {
                            buffList.add(b);
                        }
                    } else if (len > 0) {
                        // A short read is taken as the end of a message: its bytes are appended
                        // and the whole collected message is decoded.
                        count = 0;
                        for (int i = 0; i < len; i++)
                            buffList.add(buff[i]);
                        Log.i(TAG, "totalLen:" + buffList.size());
                        // The boxed list is copied to a byte array so it can be decoded with the
                        // gb2312 charset.
                        byte[] buff2 = new byte[buffList.size()];
                        int index = 0;
                        for (Iterator<Byte> iter = buffList.iterator(); iter
                                .hasNext();) {
                            buff2[index++] = iter.next();
                        }
                        String mssString = new String(buff2, 0, buffList.size(),
                                charset);
                        Log.i(TAG, "received mss:" + mssString);
                        // Cleared before parsing so that a parse failure does not leave old bytes
                        // in the next message.
                        buffList.clear();
                        // "6:" carries live car states and "60:" photo notices; since "60:" has
                        // '0' in the second place, the two prefixes never overlap.
                        if (buff2[0] == '6' && buff2[1] == ':') {
                            try {
                                // Each ","-separated record is expected to have a prefix, then
                                // after the first ":" its ";"-separated fields.
                                String[] mssTemp = mssString.split(",");
                                if (mssTemp == null)
                                    continue;
                                LinkedList<CurrentCar> list = new LinkedList<CurrentCar>();
                                for (int i = 0; i < mssTemp.length; i++) {
                                    try {
                                        // Field layout: 0 agentId, 1 latitude, 2 longitude, 3
                                        // speed, 4 warn, 5 bearing, 6 mileage, 7 time in ms, 9
                                        // oil, 10 position, 14 signal, 15 photo name, 16 dis, 17
                                        // photo time.
                                        String[] mssArr = (mssTemp[i]
                                                .split(":"))[1].split(";");
                                        CurrentCar car = new CurrentCar();
                                        // An agentId not in carsInfo makes the lookup below throw,
                                        // and the per-record catch drops that record while the
                                        // others are kept.
                                        CarInfo carInfo = CarsManager.carsInfo.get(mssArr[0]);
                                        car.agentId = mssArr[0];
                                        car.carId = CarsManager.carsInfo
                                                .get(mssArr[0]).carId;
                                        // Each value is parsed in its own try so one bad field
                                        // leaves its default and does not drop the car.
                                        try {
                                            car.location.setLatitude(Double
                                                    .parseDouble(mssArr[1]));
                                            car.location.setLongitude(Double
                                                    .parseDouble(mssArr[2]));
                                        } catch (NumberFormatException e) {
                                        }
                                        try {
                                            car.location.setSpeed(Float
                                                    .parseFloat(mssArr[3]));
                                        } catch (NumberFormatException e) {
                                        }
                                        try {
                                            car.location.setBearing(Integer
                                                    .parseInt(mssArr[5]));
                                        } catch (NumberFormatException e) {
                                        }
                                        try {
                                            car.mile = Float
                                                    .parseFloat(mssArr[6]);
                                        } catch (NumberFormatException e) {
                                        }
                                        // Time and oil share one try, so an unparsable time also
                                        // leaves oil unset; oil is cut to an int, so "37.8"
                                        // becomes 37.
                                        try {
                                            long time = Long
                                                    .parseLong(mssArr[7]);
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTimeInMillis(time);
                                            calendar.setTimeZone(TimeZone
                                                    .getTimeZone("GMT+08:00"));
                                            car.lasttime = MyAppManager.simpleFormat2
                                                    .format(calendar.getTime());
                                            car.oil = (int) Float
                                                    .parseFloat(mssArr[9]);
                                        } catch (Exception e) {
                                        }
                                        // The warn value is taken from field 4 as a long.
                                        try {
                                            long warn = Long
                                                    .parseLong(mssArr[4]);
                                            car.warn = warn;
                                        } catch (NumberFormatException e) {
                                        }
                                        // Position is read only when at least 11 fields are
                                        // present.
                                        if (mssArr.length > 10)
                                            car.position = mssArr[10];
                                        // Signal, dis and the photo fields are read only when more
                                        // than 14 fields are present.
                                        if (mssArr.length > 14) {
                                            car.signal = mssArr[14];
                                            car.dis = mssArr[16];
                                            // Cars with a camera learn about new photos from field
                                            // 15 here; cars without one rely on "60:" notices
                                            // instead.
                                            if (carInfo.cameraNum > 0) {
                                                // True when no photo name is stored yet or the
                                                // stored one differs from field 15, ignoring case;
                                                // storing the name before the download means the
                                                // same name on the next message starts no second
                                                // download.
                                                if (((mssArr[15] != null || carInfo.lastPhotoName != null) && (carInfo.lastPhotoName == null || !carInfo.lastPhotoName
                                                        .equalsIgnoreCase(mssArr[15])))) {
                                                    carInfo.lastPhotoName = mssArr[15];
                                                    try {
                                                        // An unparsable time becomes 0, and updatePhoto then
                                                        // returns without downloading.
                                                        long lastPhotoTime = Long
                                                                .parseLong(mssArr[17]);
                                                        carInfo.lastPhotoTime = lastPhotoTime;
                                                    } catch (NumberFormatException e) {
                                                        carInfo.lastPhotoTime = 0;
                                                    }
                                                    updatePhoto(car.agentId,
                                                            carInfo.lastPhotoName,
                                                            carInfo.lastPhotoTime);
                                                }
                                            }
                                        }

                                        if (mssArr.length > 29) {
                                        }
                                        // The car is added even if some of its values failed to
                                        // parse.
                                        list.add(car);
                                    } catch (Exception e) {
                                    }
                                }
                                // MapAcitvity.isTrack chooses between addCars and
                                // addCarsWithoutHis for this batch.
                                if (MapAcitvity.isTrack)
                                    HomeActivity.carsManager.addCars(list);
                                else
                                    HomeActivity.carsManager
                                            .addCarsWithoutHis(list);
                                // Sent after every "6:" message, even when no record could be
                                // parsed.
                                Intent intent = new Intent(
                                        "cn.almetra.cartracker.ACTION_UPDATE_CARs");
                                sendOrderedBroadcast(intent, null);
                                Log.i(TAG, "Send Broadcast Action:"
                                        + intent.getAction());
                            } catch (Exception e) {
                            }
                            // The first "6:" message after login is what reports status "1" when
                            // cars exist; the flag is never set back to true, so this happens once
                            // per service instance.
                            if (isConnectFirstly) {
                                isConnectFirstly = false;
                                Intent intent = new Intent(
                                        "cn.almetra.cartracker.ACTION_LOGIN_STATUS");
                                intent.putExtra("IS_LOGIN", "1");
                                sendBroadcast(intent);
                            }
                        } else if (buff2[0] == '6' && buff2[1] == '0'
                                && buff2[2] == ':') {
                            // 新照片时间、名称、
                            String[] mssArr = mssString.split(":");
                            // Example "60:A1:NAME:5" gives agent A1, photo name NAME and time 5; a
                            // message with fewer than three fields throws and the outer catch
                            // stops the service.
                            CarInfo carInfo = CarsManager.carsInfo
                                    .get(mssArr[1]);
                            // An unknown agent is skipped; continue goes straight to the next
                            // read.
                            if (carInfo == null)
                                continue;
                            // Only for cars with no camera count, and only when the name is new or
                            // differs from the stored one, ignoring case.
                            if (carInfo.cameraNum <= 0
                                    && (carInfo.lastPhotoName != null || mssArr[2] != null)
                                    && (carInfo.lastPhotoName == null || !carInfo.lastPhotoName
                                            .equalsIgnoreCase(mssArr[2]))) {
                                long lastPhotoTime = 0;
                                try {
                                    // An unparsable time stays 0, so updatePhoto skips the
                                    // download.
                                    lastPhotoTime = Long.parseLong(mssArr[3]);
                                } catch (NumberFormatException e) {
                                }
                                updatePhoto(mssArr[1], mssArr[2], lastPhotoTime);
                            }
                        } else {
                            // Messages other than "6:" and "60:" are read by app state: history
                            // mode first, otherwise fuel when MyAppManager.task is 4; in any other
                            // state they are dropped.
                            if (HomeActivity.carsManager != null
                                    && HomeActivity.carsManager.getPaintType() == CarsManager.PAINT_TYPE.HISTORY) {
                                String[] his = mssString.split(":");
                                // A valid reply has exactly four ":" parts: "and1", the requested
                                // agentId, the records, and the mileage, as in
                                // "and1:A1:r1;r2:12.5".
                                if (his.length == 4 && his[0].equals("and1")
                                        && his[1].equals(HistoryCar.agentId)) {
                                    // The car id is copied from carsInfo so the history view can
                                    // show it.
                                    HistoryCar.carId = CarsManager.carsInfo
                                            .get(HistoryCar.agentId).carId;

                                    try {
                                        // A non-numeric mileage leaves the previous value.
                                        HistoryCar.miles = Double
                                                .parseDouble(his[3]);
                                    } catch (NumberFormatException e) {
                                    }

                  /*********************************************
                   * 接收同步历史轨迹记录Data
                   * 格式：[and1] [:] [#0] [:] [记录;记录;...] [:] [里程]
                   * 每条记录以 "]" 分割：时间 ] 纬度 ] 经度 ] 报警 ] 位置
                   * ********************************************/

                                    String[] records = his[2].split(";");
                                    // Sized to the record count; malformed records are skipped, so
                                    // the list can end up shorter.
                                    ArrayList<HistoryCar> hisList = new ArrayList<HistoryCar>(
                                            records.length);
                                    // Counts well-formed records; 0 means no history was found.
                                    int count2 = 0;
                                    for (String record : records) {
                                        String[] fields = record.split("\\]");
                                        // A record must split into exactly five parts on "]", such
                                        // as "1000]30.1]120.2]0]Road"; if the first record fails,
                                        // parsing stops and the whole reply counts as empty, while
                                        // later bad records are only skipped.
                                        if (fields.length != 5) {
                                            if (count2 == 0) {
                                                break;
                                            } else {
                                                continue;
                                            }
                                        }
                                        ++count2;
                                        HistoryCar hisCar = new HistoryCar();
                                        try {
                                            long time = Long
                                                    .parseLong(fields[0]);
                                            Calendar calendar = Calendar
                                                    .getInstance();
                                            calendar.setTimeInMillis(time);
                                            calendar.setTimeZone(TimeZone
                                                    .getTimeZone("GMT+08:00"));
                                            hisCar.lasttime = MyAppManager.simpleFormat2
                                                    .format(calendar.getTime());
                                        } catch (Exception e) {
                                        }
                                        try {
                                            hisCar.location
                                                    .setLatitude(Double
                                                            .parseDouble(fields[1]));
                                            hisCar.location.setLongitude(Double
                                                    .parseDouble(fields[2]));
                                        } catch (NumberFormatException e) {
                                        }
                                        try {
                                            long warn = Long
                                                    .parseLong(fields[3]);
                                            hisCar.warn = warn;
                                        } catch (NumberFormatException e) {
                                        }
                                        // The fifth part is stored as text without parsing.
                                        hisCar.position = fields[4];
                                        hisList.add(hisCar);
                                    }
                                    // An empty record string splits into one empty record, which
                                    // fails the five-part test, so it also ends up here.
                                    if (count2 == 0) {
                                        Intent intent = new Intent(
                                                "cn.almetra.cartracker.ACTION_HISTORY_NULL");
                                        sendOrderedBroadcast(intent, null);
                                        Log.i(TAG, "Send Broadcast Action:" + intent.getAction());
                                    } else {
                                        // Records are passed in server order to the manager before
                                        // the update broadcast.
                                        HomeActivity.carsManager.addHisCar(hisList);
                                        Intent intent = new Intent("cn.almetra.cartracker.ACTION_UPDATE_HISCAR");
                                        sendOrderedBroadcast(intent, null);
                                        Log.i(TAG, "Send Broadcast Action:" + intent.getAction());
                                    }
                                } else { // his不合法
                                    // In history mode, any other non-"6" message, such as one for
                                    // a different car or with a wrong part count, is reported as
                                    // the end of history.
                                    Intent intent = new Intent(
                                            "cn.almetra.cartracker.ACTION_HISTORY_OVER");
                                    sendOrderedBroadcast(intent, null);
                                    Log.i(TAG, "Send Broadcast Action:" + intent.getAction());
                                }
                            } else if (MyAppManager.task == 4) {
                                String[] fuel = mssString.split(":");
                                // The reply must start with "and2" and name the car at
                                // HomeActivity.clickIndex, otherwise it is ignored.
                                if (fuel[0].equals("and2")
                                        && fuel[1].equals(CarsManager.agentIds[HomeActivity.clickIndex])) {
                                    // With exactly three parts the third is split on ";" into
                                    // FUEL_INFO; any other count sets it to null, meaning no data.
                                    if (fuel.length == 3) {
                                        if (fuel[2] != null) {
                                            MyAppManager.FUEL_INFO = fuel[2].split(";");
                                        } else {
                                            MyAppManager.FUEL_INFO = null;
                                        }
                                    } else {
                                        MyAppManager.FUEL_INFO = null;
                                    }
                                    // Broadcast for both the data and the no-data case so the fuel
                                    // view can refresh either way.
                                    Intent intent = new Intent(
                                            "cn.almetra.cartracker.ACTION_UPDATE_FUEL");
                                    sendOrderedBroadcast(intent, null);
                                    Log.i(TAG, "Send Broadcast Action:"
                                            + intent.getAction());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception that escapes a loop step, including the timeout and
                    // end-of-stream cases above, stops the service; onDestroy then clears
                    // isConnect and closes the streams, which ends this loop.
                    Log.i(TAG, e.toString());
                    stopSelf();
                }
            }
        }
    }
}

/*
 * Holds the app's shared static state and helpers for tracking paired devices. Saved device
 * records are parsed into m_DeviceList, and each device with an entity id gets a WebSocket
 * subscribed to its latest telemetry. Incoming frames update status timestamps; help signals also
 * write a record and queue a notification. RunJob and SetDevicesCallback drive setup and later
 * reconnection, and they schedule WorkManager jobs for background alert checks. m_context must be
 * set first, because log paths, preferences, system services and notifications all go through it.
 * The remaining helpers cover logging, QR images, Wi-Fi scanning, geocoding, distances,
 * worker-thread server queries and validated date/time pickers.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.DecimalFormat;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.location.Address;
import android.location.Geocoder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import net.jaldanix.Gtracker_Wizard_CClock_US.API.NBIot;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the maps, flags and clients below act as one store shared by the
 * activities, workers and socket callback threads that use it. Several methods are synchronized on
 * the class so that changes to this store do not interleave.
 */
public class Common {
    //權限參數
    public static String[] PERMISSIONS_ALL = {Manifest.permission.WAKE_LOCK,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
    };

    //公用參數
    public static String g_szZIPCode = "";
    /**
     * Notification title; SetNotification fills it from the app_name resource when it is null or
     * empty.
     */
    public static String m_szAppName;
    /**
     * Application context used by nearly every method here for preferences, files, system services
     * and notifications. It has to be assigned before any of them runs, or those calls throw
     * NullPointerException.
     */
    public static Context m_context;
    /**
     * Path of the tab-separated diagnostic log. WriteLog and WriteInstantMsgLog set it lazily to
     * GtrackerLog.dat in the external cache directory when it is null or empty.
     */
    public static String m_szLogFile;
    /**
     * Path of the instant-message record file. WriteInstantMsgLog appends alert lines to it and
     * scans it for duplicates; it is set lazily beside the log file.
     */
    public static String m_szAllDeviceInstantMsgFile;

    /**
     * Set to null by the history queries, which return their result through a local one-element
     * array instead.
     */
    public static List<String>[] m_lstDeviceHistory;
    /**
     * The single background thread used by reconnet. A new one is started only when this is null
     * or has finished, so at most one reconnect runs at a time.
     */
    private static Thread m_reconnetThread;
    /**
     * Latched by WriteLog on its first failure. Once it is true, every later WriteLog call returns
     * false without touching the file for the rest of the process.
     */
    private static boolean m_WriteLogError = false;

    /**
     * Date format assigned by showDatePickerDialog and read later in its OnDateSetListener to
     * render the picked date as yyyy/MM/dd.
     */
    public static SimpleDateFormat m_sdf = null;

    public static String g_szUser = "account@cloudsvc.example";
    public static String g_szPwd = "YOUR_PASSWORD";
    /**
     * Base addresses for the telemetry service; SetDeviceCallBackByEntityID builds its WebSocket
     * address from iotServerWs.
     */
    public static String iotServer = "http://iot-a.cloudsvc.example:8080";
    public static String iotServer1 = "http://iot-b.cloudsvc.example:8080";
    public static String iotServer2 = "http://iot-c.cloudsvc.example:8080";
    public static String iotServerWs = "ws://iot-a.cloudsvc.example:8080";
    public static String iotServerWs2 = "ws://iot-c.cloudsvc.example:8080";
    public static String AirServer_TW = "http://opendata.epa.gov.tw";
    public static String AirServer_HK = "http://iot-c.cloudsvc.example:8080";
    /**
     * Client for the HTTP API used for tokens, history, device login and warnings. It is created
     * once, when the class is initialised, from the value iotServer has at that moment, so
     * reassigning iotServer later does not change it.
     */
    public static NBIot nbIot = new NBIot(iotServer);

    public static String g_szVersion = "2023/02/04";
    /**
     * Pending notification text per device SID. WriteInstantMsgLog puts one entry per SID, so a
     * newer record replaces an unsent one, and SetNotification removes each entry once it is
     * posted.
     */
    public static Map<String, String> g_szAlermMessage = new HashMap<String, String>();
    private static final String TAG = "Common";

    /**
     * Preference maps loaded by ReadConfig from their own SharedPreferences files; each load
     * replaces the map object instead of merging into it.
     */
    public static Map<String, String> m_szDeviceACCESS_TOKEN = new HashMap<String, String>();
    public static Map<String, String> m_LocationSettingData = new HashMap<String, String>();
    public static Map<String, String> m_DisplaySettingData = new HashMap<String, String>();
    /**
     * True only after ReadConfig has loaded every preference file without an exception.
     */
    public static boolean m_bConfigReaded = false;
    /**
     * Cleared by the first WriteLog call, which deletes the previous log before writing, so each
     * process run starts a fresh log.
     */
    public static boolean m_bAppFirstStart = true;
    /**
     * Latest status timestamp in milliseconds per SID, written by SetDeviceCurrentInfo.
     * ChkDeviceStatusChanged reports only values under 50 seconds old and drops stale ones.
     */
    public static Map<String, Long> m_DeviceStatusChanged = new HashMap<String, Long>();

    /**
     * Per-SID timestamps; SetDeviceCurrentInfo puts each positive dcon time into the turn-off map.
     */
    public static Map<String, Long> g_DeviceLatestTurnOnList = new HashMap<String, Long>();
    public static Map<String, Long> g_DeviceLatestTurnOffList = new HashMap<String, Long>();
    /**
     * Registered devices keyed by SID. Each value is a seven-element array [type, DeviceName=,
     * MAC=, DeviceId=, Device Type=, userid=, JobID=]. SetNotification reads the number after '='
     * in element 6 as the notification and channel id.
     */
    protected static Map<String, String[]> m_DeviceList = new HashMap<String, String[]>();
    /**
     * Telemetry WebSocket per SID. StopDeviceCallBack uses this map for device type 0 and the _f
     * map for any other type.
     */
    protected static Map<String, WebSocketClient> m_iotSocketArray = new HashMap<String, WebSocketClient>();
    protected static Map<String, WebSocketClient> m_iotSocketArray_f = new HashMap<String, WebSocketClient>();
    /**
     * SIDs waiting to be subscribed one by one. SetDevicesCallback runs an add-only pass while
     * this is non-empty, and ChkDeviceIsActive removes each SID it handles; only a non-null value
     * counts as pending.
     */
    protected static Map<String, String> szNewAddDeviceSID = new HashMap<String, String>();
    /**
     * Cached snapshot of the QRCodeList preferences. Every value is a comma-separated device
     * record whose fields look like key:value, with a numeric type in field 0.
     */
    protected static Map<String, ?> m_szQRCodeDataList = new HashMap<String, Object>();
    protected static Map<String, String> m_ZIPCodeCache = new HashMap<String, String>();
    protected static Map<String, String> ZIPCodeData = new HashMap<String, String>();
    /**
     * Running counter for JobID values. SetDeviceCallBack resets it to 0, and ChkDeviceIsActive
     * and setDeviceList increment it before use, so ids start at 1.
     */
    private static int m_nID = 0;
    /**
     * Created lazily in SetNotification from the notification system service.
     */
    protected static NotificationManager m_notificationManager = null;
    /**
     * WorkManager constraints and requests; each is built once on first use and reused for every
     * later enqueue.
     */
    private static Constraints m_constraints, m_constraints_Periodic, m_constraints_ResetWarnsAlerm;
    public static OneTimeWorkRequest m_WorkRequest, m_WorkRequest_ResetWarnsAlerm;
    public static PeriodicWorkRequest m_RunCheckAlermMsgWorkRequest;

    /**
     * Activity references used for UI work from background threads. GetWifiAPList checks
     * permissions against the first one, and ScanDeviceAP posts its Wi-Fi failure toast through
     * m_MainActivity, so these must be set before those methods run.
     */
    protected static RemoteReminderFirstActivity m_RemoteReminderFirstActivity;
    protected static DeviceListActivity m_DevicelistActivity;
    protected static MainActivity m_MainActivity;
    public static WorkManager m_workManager;

    protected static AlarmManager m_alarmManager;
    /**
     * Built on the first posted notification and shared by all later ones, so every notification
     * opens MainActivity with the same intent.
     */
    protected static PendingIntent m_ApppendingIntent;
    protected static Notification.Builder m_builder;

    public static ComponentName ServiceComponent = null;
    public static Thread m_AppServiceThread = null;
    public static Timer m_timer = null;
    /**
     * App set ID filled asynchronously by GetAppSetID. GetphoneMac falls back to its last
     * dash-separated group when the Wi-Fi hardware address is unavailable.
     */
    public static String m_szAppSetID = "";

    /**
     * Default notification sound; PlayWarning creates m_rt from it once and replays that same
     * Ringtone.
     */
    public static Uri m_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    public static Ringtone m_rt = null;
    /**
     * Time of the last rate-limited record per SID. WriteInstantMsgLog compares against it and
     * updates it, and SetDeviceCurrentInfo clears it when a help signal arrives.
     */
    public static Map<String, Date> m_PreAlermTime = new HashMap<String, Date>();
    private static final Map<String, Long> m_lngPreAlermTime = new HashMap<String, Long>();
    /**
     * Counts failed connection checks in SetDevicesCallback. A full resubscribe happens once it
     * passes 1, and the counter then resets.
     */
    protected static int m_nRetryConnectTime = 0;
    /**
     * Set whenever a socket closes or setup runs without a network, as a sign that connections
     * need to be rebuilt.
     */
    public static boolean m_bNeedReconnect = false;

    public static String szEmail = "", szPwd = "";
    public static String m_szContents = "";
    public static String m_szphonemac;

    /**
     * ASIO-025 access points found by GetWifiAPList; entries accumulate across scans and are
     * de-duplicated by BSSID.
     */
    public static List<ScanResult> m_DeviceAPlist = new ArrayList<>();
    public static WifiManager m_WifiManager;
    /**
     * Handshake flag between ScanDeviceAP's waiting loop, which sets it true, and GetWifiAPList,
     * which clears it when done.
     */
    public static boolean m_bprocesswifiAPListing = false;
    private static Geocoder geocoder = null;
    /**
     * Cached server access token shared by all worker threads; an empty string means the next
     * caller fetches a new one from nbIot.
     */
    public static String m_AccessToken = "";
    protected static Thread m_Thread_ScanDeiceAP = new Thread();

    /**
     * Appends one line "date<TAB>class<TAB>method<TAB>message" to the log file and returns whether
     * that worked. It is synchronized so concurrent threads do not interleave lines. Any
     * exception, including getExternalCacheDir() returning null, turns logging off for good
     * through m_WriteLogError.
     */
    public static synchronized boolean WriteLog(String szClassName, String szMethodName, String szErrorMessage) {
        try {
            //如果先前有發生寫入檔案失敗，就直接跳出不再寫入
            if (m_WriteLogError)
                return false;

            //目前時間
            String szDate = new Date().toString();

            // m_context must already be set here; its external cache directory becomes the
            // location of both files on first use.
            if (m_szLogFile == null || m_szLogFile.equals(""))
                m_szLogFile = m_context.getExternalCacheDir().getPath() + "/GtrackerLog.dat";

            if (m_szAllDeviceInstantMsgFile == null || m_szAllDeviceInstantMsgFile.equals(""))
                m_szAllDeviceInstantMsgFile = m_context.getExternalCacheDir().getPath() + "/AllDeviceInstantMsg.dat";

            //Android 8.0以上使用Files寫入，否則使用FileWriter
            Path Logpath;
            // java.nio.file exists only from API 26, so older releases take the FileWriter branch
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, m_szLogFile);
                Logpath = Paths.get(m_szLogFile);

                //如果是首次啟動，就先清除先前的檔案
                if (m_bAppFirstStart) {
                    // Only the first call after process start clears the file, because the flag is
                    // reset right after.
                    Files.deleteIfExists(Logpath);
                    m_bAppFirstStart = false;
                }

                byte[] bytes = (szDate + "\t" + szClassName + "\t" + szMethodName + "\t" + szErrorMessage + "\r\n").getBytes();
                // Writing with APPEND alone fails when the file does not exist, so a missing file
                // is written with CREATE instead.
                if (Files.exists(Logpath))
                    Files.write(Logpath, bytes, StandardOpenOption.APPEND);
                else
                    Files.write(Logpath, bytes, StandardOpenOption.CREATE);
            } else {
                File f = new File(m_szLogFile);

                //如果是首次啟動，就先清除先前的檔案
                if (m_bAppFirstStart) {
                    f.delete();
                    m_bAppFirstStart = false;
                }

                // The second FileWriter argument appends when the file already exists and creates
                // the file otherwise.
                PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(m_szLogFile, f.exists())));

                out.println(szDate + "\t" + szClassName + "\t" + szMethodName + "\t" + szErrorMessage + "\r\n");
                out.close();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            m_WriteLogError = true;
            return false;
        }
    }

    //移除指定裝置的連線
    public static void StopDeviceCallBack(int deviceType, String SenserID) {
        // Closes and forgets the WebSocket for one SID, or for every SID when given "ALL". The map
        // is chosen by deviceType: 0 picks m_iotSocketArray and any other value
        // m_iotSocketArray_f. Blank IDs and empty maps return at once; a null ID throws inside the
        // try and is only printed.
        try {
            if (SenserID.trim().equals(""))
                return;

            if (deviceType == 0) {
                if (m_iotSocketArray.size() == 0)
                    return;
            } else {
                if (m_iotSocketArray_f.size() == 0)
                    return;
            }

            if (SenserID == "ALL") {
                if (deviceType == 0) {
                    // Keys are copied to an array first so entries can be removed inside the loop
                    // without a ConcurrentModificationException. The loop length comes from the
                    // value snapshot, which has the same size.
                    Object[] szTmp_key = m_iotSocketArray.keySet().toArray();
                    Object[] szTmp = m_iotSocketArray.values().toArray();
                    WebSocketClient webSocketClient;
                    String szSID;
                    for (int i = 0; i < szTmp.length; i++) {
                        szSID = (String) szTmp_key[i];
                        webSocketClient = m_iotSocketArray.get(szSID);

                        if (webSocketClient != null) {
                            // Only open clients are closed, but the entry is removed either way,
                            // so a client that has already dropped is forgotten too.
                            if (webSocketClient.isOpen()) {
                                webSocketClient.close();
                            }
                            m_iotSocketArray.remove(szSID);
                        }
                    }
                } else {
                    Object[] szTmp_key = m_iotSocketArray_f.keySet().toArray();
                    Object[] szTmp = m_iotSocketArray_f.values().toArray();
                    WebSocketClient webSocketClient;
                    String szSID;
                    for (int i = 0; i < szTmp.length; i++) {
                        szSID = (String) szTmp_key[i];
                        webSocketClient = m_iotSocketArray_f.get(szSID);

                        if (webSocketClient != null) {
                            if (webSocketClient.isOpen()) {
                                webSocketClient.close();
                            }
                            m_iotSocketArray_f.remove(szSID);
                        }
                    }
                }
            } else {
                WebSocketClient webSocketClient;
                if (deviceType == 0) {
                    webSocketClient = m_iotSocketArray.get(SenserID);

                    if (webSocketClient != null) {
                        if (webSocketClient.isOpen()) {
                            webSocketClient.close();
                        }
                        m_iotSocketArray.remove(SenserID);
                    }
                } else {
                    webSocketClient = m_iotSocketArray_f.get(SenserID);

                    if (webSocketClient != null) {
                        if (webSocketClient.isOpen()) {
                            webSocketClient.close();
                        }
                        m_iotSocketArray_f.remove(SenserID);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //產生QRCode
    public static File GenericQRCode(File file, String szData) {
        // Writes a 250×250 PNG QR code for "1," plus szData to QRCodeImage.png inside the given
        // directory and returns that file. It returns null when the file cannot be written or the
        // text cannot be encoded.
        File m_qrCodeBitmap = new File(file, "QRCodeImage.png");
        try {
            // createNewFile only returns false when the image already exists; the FileOutputStream
            // below truncates and overwrites it.
            m_qrCodeBitmap.createNewFile();

            BarcodeEncoder encoder = new BarcodeEncoder();
            Bitmap bitmap = encoder.encodeBitmap("1," + szData,
                    BarcodeFormat.QR_CODE, 250, 250);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();//圖片二進位轉換
            // PNG is lossless, so the quality argument 0 is ignored and the image is not degraded.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bytes = bos.toByteArray();

            FileOutputStream fos = new FileOutputStream(m_qrCodeBitmap);
            fos.write(bytes);
            fos.flush();
            fos.close();
        } catch (IOException | WriterException e) {
            e.printStackTrace(); //Create file failure
            return null;
        }
        return m_qrCodeBitmap; //return the image file
    }

    //讀取設定值
    public static void ReadConfig(Context context) {
        // Replaces the in-memory token, location, display and ZIP-code maps and the phone MAC with
        // the contents of their preference files. The display file is opened through m_context,
        // not the parameter, so m_context must be set first. The casts are unchecked: a non-string
        // value fails only later, where it is read as a String.
        try {
            //讀取AccessToken
            SharedPreferences sharedPreferencesAccessToken = context.getSharedPreferences("DevicesACCESS_TOKEN", Context.MODE_PRIVATE);
            if (sharedPreferencesAccessToken != null) {
                m_szDeviceACCESS_TOKEN = (Map<String, String>) sharedPreferencesAccessToken.getAll();
            }

            //讀取定位資訊設定值
            SharedPreferences sharedPreferencesLocation = context.getSharedPreferences("Deviceslocation", Context.MODE_PRIVATE);
            if (sharedPreferencesLocation != null)
                m_LocationSettingData = (Map<String, String>) sharedPreferencesLocation.getAll();

            //讀取顯示設定值
            SharedPreferences sharedPreferencesDisplay = m_context.getSharedPreferences("DevicesDisplay", Context.MODE_PRIVATE);
            if (sharedPreferencesDisplay != null) {
                m_DisplaySettingData = (Map<String, String>) sharedPreferencesDisplay.getAll();
            }

            //讀取手機Mac
            SharedPreferences sharedPreferencesphoneMAC = context.getSharedPreferences("PhoneMAC", Context.MODE_PRIVATE);
            if (sharedPreferencesphoneMAC != null)
                m_szphonemac = (String) sharedPreferencesphoneMAC.getAll().get("PhoneMAC");

            //讀取ZIPCodeCache
            SharedPreferences sharedPreferencesZIPCodeCache = context.getSharedPreferences("ZIPCodeCache", Context.MODE_PRIVATE);
            if (sharedPreferencesZIPCodeCache != null)
                m_ZIPCodeCache = (Map<String, String>) sharedPreferencesZIPCodeCache.getAll();

            m_bConfigReaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            WriteLog(TAG, "ReadConfig", ex.getMessage());
            m_bConfigReaded = false;
        }
    }

    //取得QRCodeList設定值個數
    protected static int CheckDeviceCount() {
        // Reloads the QRCodeList snapshot from preferences and returns how many saved device
        // records it holds, for example 0 on a fresh install.
        SharedPreferences sharedPreferences = m_context.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
        m_szQRCodeDataList = sharedPreferences.getAll();
        return m_szQRCodeDataList.size();
    }

    //檢查QRCodeList裝置設定資訊格式
    protected static void CheckDeviceDatas() {
        // Checks the saved device records by looking only at the first value. If that value does
        // not split into exactly 7 comma-separated fields, the whole QRCodeList preference file is
        // cleared. The in-memory snapshot is left as it was, so callers that need the cleared
        // state should reload it, for instance with CheckDeviceCount.
        SharedPreferences sharedPreferences = m_context.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
        if (m_szQRCodeDataList.size() == 0)
            m_szQRCodeDataList = sharedPreferences.getAll();

        if (m_szQRCodeDataList.size() > 0) {
            for (Object szValue : m_szQRCodeDataList.values()) {
                String[] szValueDatas = ((String) szValue).split(",");
                if (szValueDatas.length != 7) {
                    //清除原有資料
                    sharedPreferences.edit().clear().apply();
                    break;
                }
                break;
            }
        }
    }

    //取得指定裝置的最近即時資料中有壓力訊號的時間
    public static long ChkDeviceStatusChanged(String szSID) {
        // Returns the stored status timestamp for szSID while it is positive and under 50 seconds
        // old; otherwise it drops the entry and returns 0, and unknown SIDs also give 0. Example:
        // with 1,000,000 ms stored and a current time of 1,040,000 ms, the age is 40 s and
        // 1,000,000 is returned. At 1,060,000 ms the age is 60 s, so the entry is removed and 0 is
        // returned.
        long nPressTime = 0;
        try {
            if (m_DeviceStatusChanged.containsKey(szSID)) {
                nPressTime = m_DeviceStatusChanged.get(szSID);
                long nNowTime = new Date().getTime();
                if (nPressTime > 0 && (nNowTime - nPressTime) < (50 * 1000)) {
                    return nPressTime;
                } else {
                    m_DeviceStatusChanged.remove(szSID);
                    return 0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return nPressTime;
    }

    //程式啟動後的動作
    public static void RunJob() {
        // Works on a new thread because future.get() below blocks until WorkManager answers. The
        // first run subscribes all devices and makes sure both background alert jobs are enqueued.
        // Every later run only checks and repairs the sockets, and only when a network is
        // available.
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // m_bFirst is cleared inside SetDevicesCallback, so only the first RunJob
                        // takes this branch.
                        if (m_bFirst) {
                            //設定裝置即時資訊連線
                            SetDevicesCallback();

                            // The request object lives in a static field, so it is null again
                            // after a process restart and the work is enqueued anew. REPLACE in
                            // RunJobService_Periodic then supersedes any copy still registered
                            // under the same unique name.
                            if (m_RunCheckAlermMsgWorkRequest == null)
                                RunJobService_Periodic();
                            else {
                                ListenableFuture<WorkInfo> future = WorkManager.getInstance(m_context).getWorkInfoById(m_RunCheckAlermMsgWorkRequest.getId());
                                WorkInfo mWorkInfo = future.get();
                                if (mWorkInfo != null) {
                                    // A periodic request never reaches SUCCEEDED, so it counts as
                                    // finished only when cancelled or failed. Only then is it
                                    // enqueued again, which keeps a running schedule from being
                                    // reset.
                                    if (mWorkInfo.getState().isFinished())
                                        RunJobService_Periodic();
                                }
                            }

                            if (m_WorkRequest == null)
                                RunJobService_CheckAlermMessage();
                            else {
                                ListenableFuture<WorkInfo> future = WorkManager.getInstance(m_context).getWorkInfoById(m_WorkRequest.getId());
                                WorkInfo mWorkInfo = future.get();
                                if (mWorkInfo != null) {
                                    if (mWorkInfo.getState().isFinished())
                                        RunJobService_CheckAlermMessage();
                                }
                            }
                        } else {
                            // Later runs skip the socket check entirely while offline.
                            if (isNetworkAvailable())
                                CheckAllConnection();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //警告
    public static void PlayWarning() {
        // Plays the default notification sound through one Ringtone created on the first call;
        // m_context must be set by then.
        if (m_rt == null)
            m_rt = RingtoneManager.getRingtone(m_context, m_uri);

        m_rt.play();
    }

    public static void StartAppService() {
        if (ServiceComponent != null && m_AppServiceThread != null) {

        } else
            Log.i(TAG, "StartAppService");
    }

    // 加入背景取得警訊訊息的工作
    public static void RunJobService_CheckAlermMessage() {
        // Enqueues the one-time alert-check worker, with no constraints, under the unique name
        // <package>.CheckAlermMessage. REPLACE cancels any pending or running work of that name
        // before this request is queued.
        String szWorkName = m_context.getPackageName() + ".CheckAlermMessage";
        if (m_workManager == null)
            m_workManager = WorkManager.getInstance(m_context);

        if (m_constraints == null) {
            m_constraints = new Constraints.Builder().build();
        }

        if (m_WorkRequest == null) {
            m_WorkRequest = new OneTimeWorkRequest.Builder(CheckAlermMessage.class)
                    .addTag(szWorkName)
                    .setConstraints(m_constraints)
                    .build();
        }

        m_workManager.enqueueUniqueWork(szWorkName, ExistingWorkPolicy.REPLACE, m_WorkRequest);
        Log.i(TAG, "RunJobService_CheckAlermMessage");
    }

    // 加入背景取得警訊訊息的工作 @Periodic
    public static void RunJobService_Periodic() {
        // Schedules the same worker to repeat every 15 minutes, WorkManager's minimum interval,
        // and only while a network connection exists. The 5-minute flex window places each run in
        // the last 5 minutes of its period. REPLACE cancels an existing schedule of the same name
        // and starts this one afresh.
        String szWorkName = m_context.getPackageName() + ".RunCheckAlermMsg_Periodic";
        if (m_workManager == null)
            m_workManager = WorkManager.getInstance(m_context);

        if (m_constraints_Periodic == null) {
            m_constraints_Periodic = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
        }

        if (m_RunCheckAlermMsgWorkRequest == null) {
            m_RunCheckAlermMsgWorkRequest = new PeriodicWorkRequest.Builder(CheckAlermMessage.class, 15, TimeUnit.MINUTES, 5, TimeUnit.MINUTES)
                    .addTag(szWorkName)
                    .setConstraints(m_constraints_Periodic)
                    .build();
        }

        m_workManager.enqueueUniquePeriodicWork(szWorkName, ExistingPeriodicWorkPolicy.REPLACE, m_RunCheckAlermMsgWorkRequest);
        Log.i(TAG, "RunJobService_Periodic");
    }

    /**
     * Partial wake lock held by acquireWakeLock; null means none has been created or it was
     * released.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Keeps the CPU running with a partial wake lock. acquire() has no timeout, so the lock stays
     * held until it is released. Once a lock exists, later calls do nothing; when the level is
     * unsupported, no lock is created and the next call tries again.
     */
    public static void acquireWakeLock(Context context) {
        try {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK))
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, context.getClass().getCanonicalName());
                if (wakeLock != null) {
                    wakeLock.acquire();
                    Log.i(TAG, "call acquireWakeLock");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            releaseWakeLock();
        }
    }

    /**
     * Releases and forgets the lock so a later acquireWakeLock can create a new one; does nothing
     * when no lock is held.
     */
    private static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.i(TAG, "call releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * True until the first SetDevicesCallback pass; RunJob and SetDevicesCallback both branch on
     * it to tell initial setup from later checks.
     */
    public static boolean m_bFirst = true;

    //設定要收到即時資訊的連線
    protected static void SetDevicesCallback() {
        // Keeps the device sockets in line with the saved records. The first call subscribes
        // everything. Later calls, while online, add newly paired SIDs and rebuild everything when
        // the saved record count no longer matches m_DeviceList; otherwise they test the sockets
        // and rebuild on every second failed test. Without a network, later calls only set
        // m_bNeedReconnect.
        try {
            if (m_bFirst) {
                if (g_szAlermMessage == null) {
                    g_szAlermMessage = new HashMap<String, String>();
                }

                // Subscribes even when offline. The sockets then fail to connect, and their close
                // and error callbacks see no network and set m_bNeedReconnect.
                SetDeviceCallBack(true);

                if (!isNetworkAvailable()) {
                    m_bNeedReconnect = true;
                }
                m_bFirst = false;
            } else {
                if (m_DeviceList.size() > 0) {
                    if (isNetworkAvailable()) {
                        //檢查有無新增裝置清單
                        if (szNewAddDeviceSID.size() > 0) {
                            // SetDeviceCallBack reloads the snapshot from preferences itself, so
                            // clearing here only discards the cached copy.
                            m_szQRCodeDataList.clear();
                            SetDeviceCallBack(false);
                        }

                        // After an add-only pass the counts should match. A mismatch means records
                        // were added or deleted without going through szNewAddDeviceSID, so
                        // everything is rebuilt; for example, 3 saved records against 2 entries in
                        // m_DeviceList gives a full rebuild.
                        if (m_szQRCodeDataList.size() != m_DeviceList.size()) {
                            m_szQRCodeDataList.clear();
                            SetDeviceCallBack(true);
                        } else {
                            //判斷連線是否還存在，不存在就重新連線
                            m_bNeedReconnect = !CheckAllConnection();

                            // CheckAllConnection reports false only when it could not finish its
                            // check, not merely because sockets were closed. The counter is not
                            // reset by a passing check, so failures need not be consecutive. The
                            // first failure sets it to 1 and does nothing. The second sets it to
                            // 2, triggers a full resubscribe and resets it to 0.
                            if (m_bNeedReconnect) {
                                //每2次重新連線才執行一次
                                m_nRetryConnectTime++;
                                if (m_nRetryConnectTime > 1) {
                                    SetDeviceCallBack(true);
                                    m_nRetryConnectTime = 0;
                                }
                            }
                        }
                    } else {
                        m_bNeedReconnect = true;
                    }
                } else {
                    if (m_szQRCodeDataList.size() > 0) {
                        if (isNetworkAvailable())
                            SetDeviceCallBack(true);
                        else
                            m_bNeedReconnect = true;
                    }
                }
            }
            Log.w(TAG, "SetDevicesCallback");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.getMessage());
        }
    }

    //取得裝置資訊
    private static void SetDeviceCallBack(boolean bAll) {
        // Reads every saved record and hands each to ChkDeviceIsActive, passing the numeric type
        // from field 0 and the name from the first later field containing DeviceName. With bAll,
        // the device list and all sockets of both types are torn down first; without it, only SIDs
        // pending in szNewAddDeviceSID are added. The catch sits outside the loop, so a record
        // whose field 0 is not a number ends the pass for all remaining records.
        try {
            SharedPreferences sharedPreferences = m_context.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
            m_szQRCodeDataList = sharedPreferences.getAll();

            if (bAll) {
                if (m_DeviceList.size() > 0) {
                    m_DeviceList.clear();
                    StopDeviceCallBack(0, "ALL");
                    StopDeviceCallBack(1, "ALL");
                }
            }

            String szQRCodeData;
            String[] szQRCodeDatas;
            String szDeviceName;

            // JobIDs are renumbered from 1 on every pass, in the order the preference map yields
            // its values.
            m_nID = 0;
            //取得所有裝置資訊
            for (int i = 0; i < m_szQRCodeDataList.size(); i++) {
                szQRCodeData = m_szQRCodeDataList.values().toArray()[i].toString();
                if (szQRCodeData != "") {
                    szQRCodeDatas = szQRCodeData.split(",");
                    if (szQRCodeDatas.length > 0) {
                        //取得裝置名稱
                        for (int j = 1; j < szQRCodeDatas.length; j++) {
                            if (szQRCodeDatas[j].contains("DeviceName")) {
                                // Takes the text between the first and second colon, so
                                // "DeviceName:Hall" gives "Hall". A field without a colon throws
                                // and ends the pass.
                                szDeviceName = szQRCodeDatas[j].split(":")[1];
                                ChkDeviceIsActive(Integer.parseInt(szQRCodeDatas[0]), szDeviceName, szQRCodeData, bAll);
                                break;
                            }
                        }
                    }
                }
            }

            WriteLog("SetDeviceCallBack", TAG, "SetDeviceCallBack finish. isALL = " + String.valueOf(bAll));
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "SetDeviceCallBack fail:" + ex.getMessage());
            WriteLog("SetDeviceCallBack", TAG, ex.getMessage());
        }
    }

    //檢查該裝置的EntityID是否有效
    private synchronized static void ChkDeviceIsActive(int nType, String szDeviceName, String szQRCodeData, boolean bAll) {
        // Parses one saved record into SID, per-device token, entity id and type, stores it in
        // m_DeviceList and opens its telemetry socket. Records without a DeviceID field are
        // neither stored nor subscribed. The method is synchronized so concurrent passes do not
        // interleave m_nID increments and map writes.
        String szAccessToken = "";
        String szParentid = "";
        String szDeviceType = "";
        String szDeviceSID = "";

        try {
            //GET ACCESS_TOKEN
            if (m_AccessToken.equals(""))
                m_AccessToken = nbIot.get_access_token();

            // Field tests run in this order and the first match wins. Each value is the part
            // between the first and second colon, so "DeviceID:abc" sets szParentid to "abc", and
            // a value that itself contains a colon is cut short.
            String[] szDeviceConfigs = szQRCodeData.split(",");
            for (String szConfig : szDeviceConfigs) {
                if (szConfig.startsWith("MAC:")) {
                    szDeviceSID = szConfig.split(":")[1];
                    String szAccount = szDeviceSID + "@cloudsvc.example";
                } else if (szConfig.contains("userid:")) {
                    szAccessToken = szConfig.split(":")[1];
                } else if (szConfig.contains("DeviceID:")) {
                    szParentid = szConfig.split(":")[1];
                } else if (szConfig.contains("Device Type:")) {
                    szDeviceType = szConfig.split(":")[1];
                }
            }

            //增加判別是否為新增裝置配對內容
            if (!bAll) {
                // In add-only mode a SID is handled only while it is still pending; the others
                // were subscribed by an earlier pass and are left alone.
                String szNewAdd = szNewAddDeviceSID.get(szDeviceSID);
                if (szNewAdd == null)
                    return;
            }

            // The entity id is what the socket subscribes to, so a record without one has nothing
            // to connect to.
            if (!szParentid.equals("")) {
                m_nID++;

                //把裝置資訊存下來
                String[] szDeviceInfos = new String[]{
                        String.valueOf(nType),
                        "DeviceName=" + szDeviceName,
                        "MAC=" + szDeviceSID,
                        "DeviceId=" + szParentid,
                        "Device Type=" + szDeviceType,
                        "userid=" + szAccessToken,
                        "JobID=" + String.valueOf(m_nID),
                };
                // A SID already in the map is overwritten with the new record and JobID.
                m_DeviceList.put(szDeviceSID, szDeviceInfos);

                //設定Callback
                SetDeviceCallBackByEntityID(m_AccessToken, szParentid, szDeviceName, szDeviceSID, nType);
            }

            //清除該筆資料
            if (!bAll)
                szNewAddDeviceSID.remove(szDeviceSID);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "ChkDeviceIsActive fail:" + ex.getMessage());
            WriteLog("ChkDeviceIsActive", TAG, ex.getMessage());
        }
    }

    //設定即時資料回傳並更新最新資料
    private synchronized static void SetDeviceCallBackByEntityID(final String szAccessToken, final String szDeviceId, final String szDeviceName, final String szSID, int nType) {
        // Opens a WebSocket to the telemetry endpoint, authenticated by the shared token, and
        // registers it under szSID. The connection is asynchronous: onOpen sends the subscription
        // for the entity's latest telemetry, and each reply goes to SetDeviceCurrentInfo. A close
        // or error reconnects when a network is present and otherwise sets m_bNeedReconnect. A
        // null or empty entity id does nothing.
        if (szDeviceId != null && !szDeviceId.isEmpty()) {
            try {
                //連線至伺服器
                URI uri = new URI(iotServerWs + "/api/ws/plugins/telemetry?token=" + szAccessToken);
                WebSocketClient webSocketClient = new WebSocketClient(uri) {
                    @Override
                    public void onOpen(ServerHandshake serverHandshake) {
                        // The same message, including cmdId 10, is rebuilt in CheckAll, so both
                        // must change together. reconnectBlocking reuses this client, so onOpen
                        // runs again after a reconnect and the subscription is renewed without
                        // further code.
                        String msg = "{\"tsSubCmds\":[{\"entityType\":\"DEVICE\",\"entityId\":\""
                                + szDeviceId + "\",\"scope\": \"LATEST_TELEMETRY\",\"cmdId\":10}],\"historyCmds\":[],\"attrSubCmds\":[]}";
                        send(msg);
                    }

                    //當取得訊息回應時
                    @Override
                    public void onMessage(String s) {
                        SetDeviceCurrentInfo(szSID, szDeviceName, s);
                    }

                    @Override
                    public void onClose(int i, String s, boolean b) {
                        if (isNetworkAvailable()) {
                            reconnet(szSID, this);
                        } else {
                            m_bNeedReconnect = true;
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, e.getMessage());
                        if (isNetworkAvailable()) {
                            reconnet(szSID, this);
                        } else {
                            m_bNeedReconnect = true;
                        }
                    }
                };
                // A timeout of 0 turns off the library's ping-based detection of lost connections.
                // A silently dead link is then noticed only when the socket reports close or
                // error, or when CheckAll finds it closed.
                webSocketClient.setConnectionLostTimeout(0);
                // connect() returns at once; the handshake finishes on the library's own thread.
                webSocketClient.connect();

                // The client is registered before it has connected, so CheckAll may still see it
                // as closed.
                m_iotSocketArray.put(szSID, webSocketClient);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "SetDeviceCallBackByEntityID fail:" + ex.getMessage());
                WriteLog("SetDeviceCallBackByEntityID", TAG, ex.getMessage());
            }
        }
    }

    //取得即時裝置資料
    private static synchronized void SetDeviceCurrentInfo(String szSID, String szDeviceName, String szData) {
        // Handles one telemetry frame of the form {"data":{key:[[timestamp,value],...]}}, using
        // only the first pair of each key. A positive bt value writes a help record and posts
        // notifications, and dcon times go to the turn-off map. pw, on and dcon together decide
        // which timestamp is stored as the device's latest status change. A frame without a data
        // object throws and is only logged.
        try {
            JSONObject jsonObject = new JSONObject(szData);
            jsonObject = jsonObject.getJSONObject("data");
            if (jsonObject.length() > 0) {
                JSONArray jsonArray;
                long nPressTime = 0;
                /*
                 * 壓力警訊處理
                 * */
                if (jsonObject.has("pw")) {
                    jsonArray = jsonObject.getJSONArray("pw");
                    jsonArray = jsonArray.getJSONArray(0);
                    // Timestamps and values are read through toString, so both numeric and string
                    // JSON values parse. Anything that is not an integer throws and drops the
                    // whole frame.
                    nPressTime = Long.parseLong(jsonArray.get(0).toString());
                    int nPressure = Integer.parseInt(jsonArray.get(1).toString());
                }

                long nOnTime = 0;
                if (jsonObject.has("on")) {
                    jsonArray = jsonObject.getJSONArray("on");
                    jsonArray = jsonArray.getJSONArray(0);
                    nOnTime = Long.parseLong(jsonArray.get(0).toString());
                    int nOnValue = Integer.parseInt(jsonArray.get(1).toString());
                }

                /*
                 * 求救警訊處理
                 * */
                long nBTTime = 0;
                int nBTValue = 0;
                if (jsonObject.has("bt")) {
                    jsonArray = jsonObject.getJSONArray("bt");
                    jsonArray = jsonArray.getJSONArray(0);
                    nBTTime = Long.parseLong(jsonArray.get(0).toString());
                    nBTValue = Integer.parseInt(jsonArray.get(1).toString());
                }

                /*
                 * 離線警訊處理
                 * */
                long nDoCTime = 0;
                if (jsonObject.has("dcon")) {
                    jsonArray = jsonObject.getJSONArray("dcon");
                    jsonArray = jsonArray.getJSONArray(0);
                    nDoCTime = Long.parseLong(jsonArray.get(0).toString());
                }

                int nVersion = Build.VERSION.SDK_INT;
                Date nowdt = null;
                Date btdt = null;
                if (nVersion >= 24) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getDefault());
                    if (nOnTime > 0)
                        nowdt = new Date(nOnTime);

                    if (nBTTime > 0)
                        btdt = new Date(nBTTime);
                } else {
                    nowdt = new Date();
                    if (nOnTime > 0)
                        nowdt.setTime(nOnTime);

                    if (nBTTime > 0)
                        btdt = new Date(nBTTime);
                }
                if (nowdt == null)
                    nowdt = new Date();

                // btdt stamps the help record: it is the frame's bt time when that is positive,
                // and the current time otherwise.
                if (btdt == null)
                    btdt = new Date();

                if (nBTValue > 0) {
                    // Clearing the SID's last rate-limited time lets the next limited record for
                    // this device be written straight away. The help record itself is not limited.
                    // Its text carries the bt time to the second, so repeated frames with the same
                    // bt time are caught by WriteInstantMsgLog's duplicate check and queue no
                    // second notification.
                    m_PreAlermTime.remove(szSID);
                    WriteInstantMsgLog(szSID, btdt, szDeviceName, R.string.szHelp, false, 0, null);
                    SetNotification();
                }

                if (nDoCTime > 0)
                    g_DeviceLatestTurnOffList.put(szSID, nDoCTime);

                // Without an on time, only a pw time is stored. With one, a dcon time earlier than
                // the on time means the device came back, so the pw time, if any, is stored;
                // otherwise the on time is stored. A missing dcon counts as 0. Example: on 2000
                // with dcon 1000 stores the pw time; on 2000 with dcon 3000 stores 2000.
                if (!jsonObject.has("on")) {
                    if (jsonObject.has("pw"))
                        //最近有按才更新訊號狀態
                        m_DeviceStatusChanged.put(szSID, nPressTime);
                } else {
                    if (nDoCTime < nOnTime) {
                        if (jsonObject.has("pw"))
                            //最近有按才更新訊號狀態
                            m_DeviceStatusChanged.put(szSID, nPressTime);
                    } else
                        m_DeviceStatusChanged.put(szSID, nOnTime);
                }
            }
            // jsonObject now refers to the inner data object, so that is what gets logged.
            Log.i(TAG, new Date().toString() + " SetDeviceCurrentInfo succ. SID=" + szSID + " : " + jsonObject.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, new Date().toString() + " SetDeviceCurrentInfo fail. SID=" + szSID + " : " + ex.getMessage());
            WriteLog("SetDeviceCurrentInfo", TAG, ex.getMessage());
        }
    }

    //取得裝置的型號
    protected static int GetTypeCode(String devicename) {
        // Maps a device name to a numeric type by substring, testing in this order and returning
        // the first match, or 0 when nothing matches. "CC-Clock-CT" is tested before "CC-Clock"
        // because every name containing the longer text also contains the shorter. So "CC-Clock-CT
        // 01" gives 12 and "CC-Clock 01" gives 13.
        int nTypeCode = 0;
        if (devicename.contains("SIM Card")) {
            nTypeCode = 1;
        } else if (devicename.contains("G-Tracker") || devicename.contains("G-tracker-P")) {
            nTypeCode = 2;
        } else if (devicename.contains("G-Tracker-O")) {
            nTypeCode = 3;
        } else if (devicename.contains("OBD2")) {
            nTypeCode = 4;
        } else if (devicename.contains("Reserved")) {
            nTypeCode = 5;
        } else if (devicename.contains("ImOK")) {
            nTypeCode = 6;
        } else if (devicename.contains("ASIO-025") || devicename.contains("ASIO_025")) {
            nTypeCode = 7;
        } else if (devicename.contains("NCD-113")) {
            nTypeCode = 8;
        } else if (devicename.contains("NDD-113")) {
            nTypeCode = 9;
        } else if (devicename.contains("NDD-100")) {
            nTypeCode = 10;
        } else if (devicename.contains("D-Hub")) {
            nTypeCode = 11;
        } else if (devicename.contains("CC-Clock-CT")) {
            nTypeCode = 12;
        } else if (devicename.contains("CC-Clock")) {
            nTypeCode = 13;
        }

        return nTypeCode;
    }

    /**
     * Starts a Wi-Fi scan on a worker thread and blocks the caller until that thread ends or
     * nWaittime ms pass; 0 or less waits without limit. The worker switches Wi-Fi on if needed,
     * starts the scan, and then waits for GetWifiAPList to clear m_bprocesswifiAPListing.
     */
    protected static synchronized void ScanDeviceAP(long nWaittime) {
        m_Thread_ScanDeiceAP = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //初始化鎖定物件
                    Object lockWifi = new Object();

                    //取得WifiManager
                    if (m_WifiManager == null)
                        m_WifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);

                    if (m_WifiManager != null) {
                        //判斷WiFi是否已開啟
                        if (!m_WifiManager.isWifiEnabled()) {
                            //開啟WiFi
                            m_WifiManager.setWifiEnabled(true);
                            int nWait = 0;
                            // Polls up to 30 times at 100 ms, about 3 seconds, for Wi-Fi to come
                            // up. Calling wait() on a private lock that nothing notifies serves as
                            // a timed sleep, and it must run while holding that lock's monitor.
                            while (nWait < 30) {
                                //判別WiFi是否已經開啟
                                if (m_WifiManager.isWifiEnabled()) {
                                    break;
                                } else {
                                    synchronized (lockWifi) {
                                        lockWifi.wait(100);
                                        nWait++;
                                    }
                                }
                            }

                            //如果WiFi最終還是無法開啟就離開執行緒吧
                            if (!m_WifiManager.isWifiEnabled()) {
                                // m_MainActivity must be set here, because the toast has to be
                                // shown on the UI thread rather than on this worker.
                                m_MainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(m_context, "無法開啟WiFi", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                        }

                        //開始掃描可使用ＡＰ清單
                        boolean success = m_WifiManager.startScan();
                        // startScan can refuse, for example when scans are throttled. The thread
                        // then ends, and the caller's join returns.
                        if (!success)
                            return;

                        synchronized (lockWifi) {
                            m_bprocesswifiAPListing = true;
                            int nChektime = 0;
                            // Waits in 5 ms steps, at most 3000 of them (about 15 seconds), or
                            // until GetWifiAPList clears the flag.
                            while (m_bprocesswifiAPListing) {
                                lockWifi.wait(5);
                                //如果逾時就直接離開
                                nChektime++;
                                if (nChektime > (3000))
                                    break;
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });
        m_Thread_ScanDeiceAP.start();
        try {
            if (nWaittime > 0) {
                m_Thread_ScanDeiceAP.join(nWaittime);
            } else {
                m_Thread_ScanDeiceAP.join();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //取得WiFi AP清單
    public static synchronized void GetWifiAPList() {
        // Collects scan results whose SSID contains ASIO-025 into m_DeviceAPlist, adding only
        // BSSIDs not already listed. It clears m_bprocesswifiAPListing at the end, even after an
        // exception, so ScanDeviceAP's wait can finish. m_WifiManager must already exist;
        // ScanDeviceAP creates it.
        try {
            Object lockget_wifi_ap = new Object();
            synchronized (lockget_wifi_ap) {
                // Pauses about one second (50 × 20 ms) before reading the results.
                for (int nCount = 0; nCount < 50; nCount++) {
                    lockget_wifi_ap.wait(20);
                }
            }

            if (ActivityCompat.checkSelfPermission(m_RemoteReminderFirstActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The permission request is asynchronous, so this pass still reads the results;
                // request code 4 identifies the answer in the activity's callback.
                ActivityCompat.requestPermissions(m_RemoteReminderFirstActivity,
                        PERMISSIONS_ALL,
                        4);//要求授權
            }

            List<ScanResult> results = m_WifiManager.getScanResults();
            // An empty list takes every match directly. Later scans add only BSSIDs not yet
            // present, so an AP seen in two scans appears once.
            if (m_DeviceAPlist.size() == 0) {
                for (int nforidx = 0; nforidx < results.size(); nforidx++) {
                    ScanResult scanResult = results.get(nforidx);
                    if (scanResult.SSID.contains("ASIO-025")) {
                        m_DeviceAPlist.add(scanResult);
                    }
                }
            } else {
                boolean bFind;
                for (int nforidx = 0; nforidx < results.size(); nforidx++) {
                    ScanResult scanResult = results.get(nforidx);
                    bFind = false;
                    if (scanResult.SSID.contains("ASIO-025")) {
                        String szbssid = scanResult.BSSID;
                        for (int k = 0; k < m_DeviceAPlist.size(); k++) {
                            if (m_DeviceAPlist.get(k).BSSID.equals(szbssid)) {
                                bFind = true;
                                break;
                            }
                        }

                        if (!bFind) {
                            m_DeviceAPlist.add(scanResult);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        m_bprocesswifiAPListing = false;
    }

    /**
     * Posts one notification for each queued message whose SID is in m_DeviceList, plays the
     * warning sound and removes the message. The notification id, and on Android 8 and later the
     * channel id, is the device's JobID, so a newer alert for a device replaces its visible
     * notification. Messages for SIDs that are not listed stay queued.
     */
    protected static void SetNotification() {
        try {
            while (g_szAlermMessage.size() > 0) {
                // A pass that posts nothing (its devices are not listed yet) leaves the messages
                // queued for the next call instead of spinning here.
                int nQueued = g_szAlermMessage.size();
                if (m_szAppName == null || m_szAppName.equals(""))
                    m_szAppName = m_context.getString(R.string.app_name);

                if (m_notificationManager == null)
                    m_notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

                Object[] szTmp_key = g_szAlermMessage.keySet().toArray();
                String szSID;
                String szContent;
                // The bound is re-read after each removal while the index walks the key snapshot,
                // so a pass can stop early and the outer loop runs another pass. Example: with two
                // queued messages, posting the first drops the size to 1, so the loop ends after
                // index 0. The count changed from 2, so the while loop repeats and posts the
                // second.
                for (int i = 0; i < g_szAlermMessage.size(); i++) {
                    szSID = szTmp_key[i].toString();
                    szContent = g_szAlermMessage.get(szSID);

                    Intent intent = new Intent();
                    intent.setClass(m_context, MainActivity.class);

                    String[] szDeviceInfos = m_DeviceList.get(szSID);
                    if (szDeviceInfos != null) {
                        // Element 6 is "JobID=n"; the number after '=' becomes the id, so
                        // "JobID=3" gives 3.
                        int CHANNEL_ONE_ID = Integer.parseInt(szDeviceInfos[6].split("=")[1]);
                        //在Android 8（Android 8.0）上推送通知，就需要在程式碼中指定表示通知的ID號和頻道ID號
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel notificationChannel = null;
                            if (m_notificationManager != null) {
                                // Creating a channel whose id already exists keeps the existing
                                // channel's importance, so repeating this on each post does not
                                // duplicate channels.
                                notificationChannel = new NotificationChannel(String.valueOf(CHANNEL_ONE_ID), m_szAppName, NotificationManager.IMPORTANCE_HIGH);
                                m_notificationManager.createNotificationChannel(notificationChannel);
                            }
                        }

                        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        if (m_ApppendingIntent == null)
                            m_ApppendingIntent = PendingIntent.getActivity(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        m_builder = new Notification.Builder(m_context)
                                .setLargeIcon(BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_launcher))
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setWhen(System.currentTimeMillis())
                                .setStyle(new Notification.BigTextStyle().bigText(szContent))
                                .setContentIntent(m_ApppendingIntent)
                                .setContentTitle(m_szAppName)
                                .setGroup(m_szAppName)
                                .setAutoCancel(true);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            m_builder.setChannelId(String.valueOf(CHANNEL_ONE_ID));

                        Log.i(TAG, new Date().toString() + " Notification: " + String.valueOf(CHANNEL_ONE_ID));
                        if (m_notificationManager != null) {
                            // Only a successful notify removes the message. Without a
                            // NotificationManager nothing is removed, and the queue-size check
                            // below ends the loop.
                            m_notificationManager.notify(CHANNEL_ONE_ID, m_builder.build());
                            PlayWarning();
                            g_szAlermMessage.remove(szSID);
                        }
                    }
                }
                if (g_szAlermMessage.size() == nQueued)
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "SetNotification fail:" + ex.getMessage());
            WriteLog("SetNotification", TAG, ex.getMessage());
        }
    }

    //判別所有連線是否正常，有不正常就進行重新連線
    protected synchronized static boolean CheckAllConnection() {
        // Returns false when offline or when the check throws; otherwise it returns CheckAll's
        // result. That result is true whenever CheckAll got through every socket, whether or not
        // any needed a reconnect. Keys and values are copied one right after the other into
        // parallel arrays, so CheckAll works on a fixed snapshot while callbacks change the map.
        boolean bReconnectsucc = false;
        try {
            if (isNetworkAvailable()) {
                Object[] szTmp_key = m_iotSocketArray.keySet().toArray();
                Object[] szTmp_webSocketClient = m_iotSocketArray.values().toArray();

                bReconnectsucc = CheckAll(szTmp_key, szTmp_webSocketClient);
                Log.e(TAG, "bReconnectsucc=" + String.valueOf(bReconnectsucc));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "CheckAllConnection fail:" + ex.getMessage());
            WriteLog("CheckAllConnection", TAG, ex.getMessage());
        }

        return bReconnectsucc;
    }

    //檢查裝置連線是否OK，如果不OK就進行重新連線
    private static boolean CheckAll(Object[] szTmp_key, Object[] szTmpWS) {
        // For each closed socket, starts a reconnect and waits 500 ms. If the device has then
        // reported no status in the last 50 seconds, it resends the latest-telemetry subscription
        // for its DeviceId. send() on a socket that is not yet open throws; the catch below then
        // ends the loop and returns false. Sockets that are not closed are skipped.
        try {
            String szSID;
            WebSocketClient webSocketClient;

            for (int i = 0; i < szTmpWS.length; i++) {
                //先判斷這台裝置的連線否正常
                szSID = (String) szTmp_key[i];
                webSocketClient = (WebSocketClient) szTmpWS[i];
                if (webSocketClient != null) {
                    if (webSocketClient.isClosed()) {
                        //重新連線
                        reconnet(szSID, webSocketClient);
                        Thread.sleep(500);
                        if (ChkDeviceStatusChanged(szSID) == 0) {
                            String szParentid = "";
                            String[] szDeviceInfo = m_DeviceList.get(szSID);
                            // Requires the SID to be in m_DeviceList; a missing entry throws here
                            // and ends the check the same way.
                            for (int j = 0; j < szDeviceInfo.length; j++) {
                                if (szDeviceInfo[j].contains("DeviceId=")) {
                                    szParentid = szDeviceInfo[j].split("=")[1];
                                    break;
                                }
                            }
                            String msg = "{\"tsSubCmds\":[{\"entityType\":\"DEVICE\",\"entityId\":\""
                                    + szParentid + "\",\"scope\": \"LATEST_TELEMETRY\",\"cmdId\":10}],\"historyCmds\":[],\"attrSubCmds\":[]}";
                            webSocketClient.send(msg);
                            Log.e(TAG, "CheckAllConnection.CheckAll szSID = " + szSID + " Data = " + msg);
                        }
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "CheckAllConnection.CheckAll fail:" + ex.getMessage());
            WriteLog("CheckAllConnection.CheckAll", TAG, ex.getMessage());
        }
        return false;
    }

    //裝置重新連線
    protected static synchronized void reconnet(final String szSID, final WebSocketClient webSocketClient) {
        // Reconnects in the background on one shared thread. A call made while that thread is
        // still running is dropped rather than queued. Only one client is reconnected at a time;
        // the others wait for their next close, error or CheckAll.
        if (m_reconnetThread == null || !m_reconnetThread.isAlive()) {
            m_reconnetThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (webSocketClient.isClosed()) {
                            // reconnectBlocking reuses this client, waits for the handshake and
                            // returns whether it succeeded; on success, onOpen resubscribes.
                            boolean bReConnect = webSocketClient.reconnectBlocking();
                            if (!bReConnect)
                                Log.d(TAG, szSID + " 第1次重連");
                            else
                                Log.w(TAG, "reconnet succ. " + szSID);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e(TAG, "reconnet fail:" + ex.getMessage());
                        WriteLog("reconnet", TAG, ex.getMessage());
                    }
                }
            });
            m_reconnetThread.start();
        }
    }

    //判別網路是否有效
    protected static boolean isNetworkAvailable() {
        // 得到網路連接資訊
        boolean hasWifiCon = false;
        // Returns true when any network whose type name is WIFI or MOBILE reports connected; other
        // types, such as Ethernet or VPN, are not counted. If the lookup throws, the result is
        // false unless a connected network was already found.
        boolean hasMobileCon = false;

        try {
            ConnectivityManager conManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getAllNetworkInfo is deprecated but still lists each network with its type name and
            // connected state.
            NetworkInfo[] networkInfos = conManager.getAllNetworkInfo();
            for (NetworkInfo netInfo : networkInfos) {
                String name = netInfo.getTypeName();
                boolean isConnected = netInfo.isConnected();
                if (name.equalsIgnoreCase("WIFI")) {
                    if (isConnected) {
                        hasWifiCon = true;
                        break;
                    }
                } else if (name.equalsIgnoreCase("MOBILE")) {
                    if (isConnected) {
                        hasMobileCon = true;
                        break;
                    }
                }
            }
            Log.e(TAG, "hasWifoCon=" + String.valueOf(hasWifiCon) + " hasMobileCon=" + String.valueOf(hasMobileCon));
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "isNetworkAvailable fail:" + ex.getMessage());
            WriteLog("isNetworkAvailable", TAG, ex.getMessage());
        }

        //回傳網路連接資訊
        return !(!hasWifiCon && !hasMobileCon);
    }

    //寫入記錄檔訊息
    protected synchronized static void WriteInstantMsgLog(String szSID, Date date, String szDeviceName, int szResID, boolean bLimit, int nLimitTime, LatLng dfLatLng) {
        // Appends an alert record "<local date> <device name> <text of szResID>" to the
        // instant-message file and queues the same text for SetNotification. With a position, "
        // (<address>)::lat,lng" is added to the stored line. A record already present in the file
        // is skipped. With bLimit and nLimitTime > 0, a SID is written only after more than
        // nLimitTime whole minutes have passed. Only IOException is caught; it is shown as a toast
        // and logged.
        boolean bNeedAdd = true;
        // toLocaleString keeps seconds, so two alerts with the same device and text within the
        // same second produce identical records, and the second is treated as a duplicate.
        String message = date.toLocaleString();
        String szGetTopErrorMsg = m_context.getString(szResID);
        try {
            if (m_szLogFile == null || m_szLogFile.equals(""))
                m_szLogFile = m_context.getExternalCacheDir().getPath() + "/GtrackerLog.dat";

            if (m_szAllDeviceInstantMsgFile == null || m_szAllDeviceInstantMsgFile.equals(""))
                m_szAllDeviceInstantMsgFile = m_context.getExternalCacheDir().getPath() + "/AllDeviceInstantMsg.dat";

            String szFileName = m_szAllDeviceInstantMsgFile;
            Date oldDate = m_PreAlermTime.get(szSID);

            //Android 8.0以上使用Files寫入，否則使用FileWriter
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Path path = Paths.get(szFileName);
                if (Files.exists(path)) {
                    //避免重覆寫入相同的記錄
                    String str = "";
                    List<String> allLines = Files.readAllLines(path);
                    // Scanning from the end finds recent duplicates first. Matching uses
                    // contains(), so a stored line with an address still matches the bare text.
                    for (int i = allLines.size() - 1; i >= 0; i--) {
                        str = allLines.get(i);
                        if (str.contains(message + " " + szDeviceName + " " + szGetTopErrorMsg)) {
                            //如果有找到同一筆就離開不在繼續找下去
                            bNeedAdd = false;
                            break;
                        }
                    }

                    if (bNeedAdd) {
                        //限制同一SID每nLimitTime分鐘才寫入一次紀錄
                        if (bLimit && nLimitTime > 0) {
                            if (oldDate == null) {
                                if (dfLatLng != null) {
                                    Files.write(path, (message + " " + szDeviceName + " " + szGetTopErrorMsg + " ("
                                            + TransAddress(dfLatLng) + ")::"
                                            + String.valueOf(dfLatLng.latitude) + "," + String.valueOf(dfLatLng.longitude) + "\r\n")
                                            .getBytes(), StandardOpenOption.APPEND);
                                } else
                                    Files.write(path, (message + " " + szDeviceName + " " + szGetTopErrorMsg + "\r\n").getBytes(), StandardOpenOption.APPEND);
                                bNeedAdd = true;
                            } else {
                                long nPreTime = oldDate.getTime();
                                long nNowTime = date.getTime();
                                // Whole minutes since the SID's last limited record, which must
                                // exceed the limit. Example: with limit 5 and a previous record at
                                // 10:00:00, at 10:05:59 the difference is 5 and the record is
                                // skipped; at 10:06:00 it is 6 and the record is written.
                                long nDifTime = (nNowTime - nPreTime) / (60000);

                                //超過限制的分鐘數才寫出
                                if (nDifTime > nLimitTime) {
                                    if (dfLatLng != null) {
                                        Files.write(path, (message + " " + szDeviceName + " " + szGetTopErrorMsg + " ("
                                                + TransAddress(dfLatLng) + ")::"
                                                + String.valueOf(dfLatLng.latitude) + "," + String.valueOf(dfLatLng.longitude) + "\r\n")
                                                .getBytes(), StandardOpenOption.APPEND);
                                    } else
                                        Files.write(path, (message + " " + szDeviceName + " " + szGetTopErrorMsg + "\r\n").getBytes(), StandardOpenOption.APPEND);
                                    bNeedAdd = true;
                                } else {
                                    bNeedAdd = false;
                                }
                            }
                        } else {
                            if (dfLatLng != null) {
                                Files.write(path, (message + " " + szDeviceName + " " + szGetTopErrorMsg + " ("
                                        + TransAddress(dfLatLng) + ")::"
                                        + String.valueOf(dfLatLng.latitude) + "," + String.valueOf(dfLatLng.longitude) + "\r\n")
                                        .getBytes(), StandardOpenOption.APPEND);
                            } else
                                Files.write(path, (message + " " + szDeviceName + " " + szGetTopErrorMsg + "\r\n").getBytes(), StandardOpenOption.APPEND);
                            bNeedAdd = true;
                        }
                    }
                } else {
                    // A missing file is created with this record and no rate-limit test; the
                    // pre-Android-8 branch below does apply the test to a new file.
                    if (dfLatLng != null) {
                        Files.write(path, (message + " " + szDeviceName + " " + szGetTopErrorMsg + " ("
                                + TransAddress(dfLatLng) + ")::"
                                + String.valueOf(dfLatLng.latitude) + "," + String.valueOf(dfLatLng.longitude) + "\r\n")
                                .getBytes(), StandardOpenOption.CREATE);
                    } else
                        Files.write(path, (message + " " + szDeviceName + " " + szGetTopErrorMsg + "\r\n").getBytes(), StandardOpenOption.CREATE);
                    bNeedAdd = true;
                }
            } else {
                String str = "";
                BufferedWriter out;
                File f = new File(szFileName);
                if (f.exists()) {
                    //判斷檔案是否已存在且同一時刻裝置的動作是否存在紀錄清單內
                    bNeedAdd = true;
                    BufferedReader in = new BufferedReader(new FileReader(szFileName));
                    // Opened with append=true so existing lines are kept; the writer is closed at
                    // the end even when nothing is added.
                    out = new BufferedWriter(new FileWriter(szFileName, true));
                    while ((str = in.readLine()) != null) {
                        if (str.contains(message + " " + szDeviceName + " " + szGetTopErrorMsg)) {
                            bNeedAdd = false;
                            break;
                        }
                    }
                    in.close();
                } else {
                    out = new BufferedWriter(new FileWriter(szFileName));
                }

                if (bNeedAdd) {
                    if (bLimit && nLimitTime > 0) {
                        if (oldDate == null) {
                            if (dfLatLng != null) {
                                out.write(message + " " + szDeviceName + " " + szGetTopErrorMsg + " ("
                                        + TransAddress(dfLatLng) + ")::"
                                        + String.valueOf(dfLatLng.latitude) + "," + String.valueOf(dfLatLng.longitude));
                            } else
                                out.write(message + " " + szDeviceName + " " + szGetTopErrorMsg);
                            out.newLine();

                            bNeedAdd = true;
                        } else {
                            long nPreTime = oldDate.getTime();
                            long nNowTime = date.getTime();
                            long nDifTime = (nNowTime - nPreTime) / (60000);

                            //超過限制的分鐘數才寫出
                            if (nDifTime > nLimitTime) {
                                if (dfLatLng != null)
                                    out.write(message + " " + szDeviceName + " " + szGetTopErrorMsg + " ("
                                            + TransAddress(dfLatLng) + ")::"
                                            + String.valueOf(dfLatLng.latitude) + "," + String.valueOf(dfLatLng.longitude));
                                else
                                    out.write(message + " " + szDeviceName + " " + szGetTopErrorMsg);
                                out.newLine();
                                bNeedAdd = true;
                            } else {
                                bNeedAdd = false;
                            }
                        }
                    } else {
                        if (dfLatLng != null) {
                            out.write(message + " " + szDeviceName + " " + szGetTopErrorMsg + " ("
                                    + TransAddress(dfLatLng) + ")::"
                                    + String.valueOf(dfLatLng.latitude) + "," + String.valueOf(dfLatLng.longitude));
                        } else
                            out.write(message + " " + szDeviceName + " " + szGetTopErrorMsg);
                        out.newLine();
                        bNeedAdd = true;
                    }
                }
                out.close();
            }

            // Only a written record is queued and, for limited calls, timestamped, so skipped
            // duplicates and rate-limited records leave both the queue and m_PreAlermTime
            // unchanged. put replaces any unsent message for the same SID.
            if (bNeedAdd) {
                g_szAlermMessage.put(szSID, message + " " + szDeviceName + "\r\n " + szGetTopErrorMsg);
                if (bLimit && nLimitTime > 0)
                    m_PreAlermTime.put(szSID, date);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(m_context, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "WriteInstantMsgLog fail:" + e.getMessage());
            WriteLog("WriteInstantMsgLog", TAG, e.getMessage());
        }
    }

    //座標轉換成地址
    public static String TransAddress(LatLng dfLatLng) {
        // Returns the first address line of the first geocoder result for the position. It returns
        // an empty string for null input, no results or an I/O failure. getFromLocation blocks the
        // calling thread until the lookup returns; only the first of up to 10 requested results is
        // used.
        List<Address> lstAddress;
        String szGetAddress = "";
        if (dfLatLng != null) {
            try {
                //取得目前位置的地址名稱
                if (geocoder == null)
                    geocoder = new Geocoder(m_context);

                lstAddress = geocoder.getFromLocation(dfLatLng.latitude, dfLatLng.longitude, 10);
                if (lstAddress.size() > 0) {
                    szGetAddress = lstAddress.get(0).getAddressLine(0);
                    lstAddress.clear();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return szGetAddress;
    }

    //經緯度轉換，目前一律回傳(0,0)
    public static LatLng TranslatLng(String m_szlatlng) {
        // Dereferences the argument, so null throws NullPointerException.
        m_szlatlng.equals("");
        return new LatLng(0, 0);
    }

    //兩個經緯度之間距離
    public static double Distance(double long1, double lat1, double long2,
                                  double lat2) {
        // Great-circle distance in metres by the haversine formula on a sphere of radius 6,378,137
        // m. Arguments are in degrees, longitude first, and the result is rounded to four
        // decimals. Example: (0°, 0°) to (0°, 1°) gives 2R·asin(sin 0.5°) = R·π/180 ≈ 111319.4908
        // m.
        double a, b, R;
        R = 6378137; // 地球半徑
        lat1 = lat1 * Math.PI / 180.0;
        lat2 = lat2 * Math.PI / 180.0;
        a = lat1 - lat2;
        b = (long1 - long2) * Math.PI / 180.0;
        double d;
        double sa2, sb2;
        sa2 = Math.sin(a / 2.0);
        sb2 = Math.sin(b / 2.0);
        d = 2
                * R
                * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1) * Math.cos(lat2)
                * sb2 * sb2));

        return Math.round(d * 10000) / 10000.0;
    }

    //距離文字顯示
    public static String DistanceText(double dDistance) {
        // Below 1000 the value is truncated to whole metres, so 999.9 gives "999m". From 1000 on
        // it is shown in kilometres with two decimals, so 1500 gives "1.50km".
        String szDistance = "";
        if (dDistance < 1000) {
            szDistance = String.valueOf((int) dDistance);
            szDistance += "m";
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DecimalFormat df = new DecimalFormat(
                        "#.00");//format to 0.00

                szDistance = df.format(dDistance / 1000);//返回的是String类型
                szDistance += "km";
            } else {
                // The fixed Chinese locale keeps the decimal separator a dot whatever the device
                // locale is.
                szDistance = String.format(Locale.CHINESE, "%.2fkm", dDistance / 1000);
            }
        }
        return szDistance;
    }

    /**
     * Turns each pair of hex digits into one char, so "4142" gives "AB". With an odd length the
     * last digit is ignored ("414" gives "A"), and a non-hex pair throws NumberFormatException.
     */
    private static String convertHexToString(String hex) {
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
            temp.append(decimal);
        }
        return sb.toString();
    }

    /**
     * Fetches the entity's history for the last 7 days on a worker thread and blocks until that
     * thread finishes, keeping the network call off the calling thread. The result is the first
     * element of the returned array; it stays null if the worker failed before assigning it.
     */
    public static List<String>[] QueryDeviceHistory(final String szEntityID) {
        m_lstDeviceHistory = null;
        Date fromTs = new Date(), toTs = new Date();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            Calendar c = Calendar.getInstance();
            c.setTime(toTs);
            c.add(Calendar.DATE, -7);
            fromTs = c.getTime();
        } else {
            // Date.setDate normalises out-of-range days, so day 3 minus 7 gives day -4, which
            // lands 7 days earlier in the previous month.
            fromTs.setDate(toTs.getDate() - 7);
        }

        final Date finalFromTs = fromTs;
        final List<String>[] lstDeviceHistory = new List[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //GET ACCESS_TOKEN
                if (m_AccessToken.equals(""))
                    m_AccessToken = nbIot.get_access_token();

                lstDeviceHistory[0] = nbIot.GetDeviceHistory(szEntityID, finalFromTs, toTs, 2000);
            }
        });
        thread.start();
        try {
            thread.join();
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return lstDeviceHistory;
    }

    /**
     * Same as QueryDeviceHistory but for the current local day, from 00:00:00 to 23:59:59.
     * Calendar.set leaves the milliseconds of the current instant in place, so both bounds carry
     * them.
     */
    public static List<String>[] QueryDeviceToDayHistory(final String szEntityID) {
        m_lstDeviceHistory = null;
        Date fromTs = new Date(), toTs = new Date();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            Calendar c = Calendar.getInstance();
            // Date.getYear counts from 1900, hence the +1900 for Calendar.
            c.set(fromTs.getYear() + 1900, fromTs.getMonth(), fromTs.getDate(), 0, 0, 0);
            fromTs = c.getTime();

            //重新設定結束日期時間
            c.set(toTs.getYear() + 1900, toTs.getMonth(), toTs.getDate(), 23, 59, 59);
            toTs = c.getTime();
        } else {
            fromTs.setHours(0);
            fromTs.setMinutes(0);
            fromTs.setSeconds(0);

            toTs.setHours(23);
            toTs.setMinutes(59);
            toTs.setSeconds(59);
        }

        final Date finalFromTs = fromTs;
        final Date finalToTs = toTs;
        final List<String>[] lstDeviceHistory = new List[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //GET ACCESS_TOKEN
                if (m_AccessToken.equals(""))
                    m_AccessToken = nbIot.get_access_token();

                lstDeviceHistory[0] = nbIot.GetDeviceHistory(szEntityID, finalFromTs, finalToTs, 2000);
            }
        });
        thread.start();
        try {
            thread.join();
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return lstDeviceHistory;
    }

    //取得裝置MAC
    public static String GetphoneMac() {
        // Returns the wlan0 hardware address as 12 upper-case hex digits without separators and
        // saves it under PhoneMAC for ReadConfig. When the interface reports no address, API 30
        // and later use the last dash-separated group of the app set ID instead; that is empty
        // until GetAppSetID's callback has run. Returns "" when neither is available or the
        // interfaces cannot be listed.
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String mac = "";
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.getName().equalsIgnoreCase("wlan0") == false) continue;

                byte[] hardwareAddress = networkInterface.getHardwareAddress();
                if (hardwareAddress == null) {
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        if (!m_szAppSetID.equals("")) {
                            String[] szAppSetIDs = m_szAppSetID.split("-");
                            // szAppSetIDs[4] needs at least five dash-separated groups; a shorter
                            // ID throws ArrayIndexOutOfBoundsException, which only a caller can
                            // catch.
                            mac = szAppSetIDs[4].toUpperCase();
                        }
                    }
                    break;
                }

                StringBuilder buf = new StringBuilder();

                for (byte aMac : hardwareAddress) {
                    // Masking with 0xFF turns signed bytes into 0–255, and single digits get a
                    // leading zero. Bytes 0x0A and 0xFF become "0a:ff", which the colon removal
                    // below turns into "0AFF".
                    String str = Integer.toHexString(aMac & 0xFF);
                    if (str.length() == 1) {
                        str = "0".concat(str);
                    }
                    buf.append(str.concat(":"));
                }

                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                mac = buf.toString().toUpperCase().replace(":", "");
            }

            if (mac.equals("")) {
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    if (!m_szAppSetID.equals("")) {
                        String[] szAppSetIDs = m_szAppSetID.split("-");
                        mac = szAppSetIDs[4].toUpperCase();
                    }
                }
            }

            if (!mac.equals(""))
                m_context.getSharedPreferences("PhoneMAC", Context.MODE_PRIVATE).edit().putString("PhoneMAC", mac).apply();
            return mac;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    //取得裝置AppID
    static void GetAppSetID() {
        //取得裝置安裝APP SetID
        AppSet.getClient(m_context.getApplicationContext()).getAppSetIdInfo().addOnSuccessListener(
                new OnSuccessListener<AppSetIdInfo>() {
                    // The ID arrives asynchronously in this callback, so m_szAppSetID stays empty
                    // until it runs, and stays empty if the request never succeeds.
                    @Override
                    public void onSuccess(AppSetIdInfo info) {

                        // Determine current scope of app set ID.
                        int scope = info.getScope();

                        // The generated app set ID.
                        m_szAppSetID = info.getId();

                    }
                });
    }

    /**
     * Returns the BSSID of the access point the device is currently connected to, as reported by
     * WifiManager.
     */
    private static String GetRouterMAC() {
        WifiManager wf = (WifiManager) m_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wf.getConnectionInfo();
        return wifiInfo.getBSSID();
    }

    /**
     * Queries the device's warnings on a worker thread and blocks until it ends, optionally
     * logging the device in first. A non-empty answer is cached in the DeviceWarns preferences
     * under the upper-cased device MAC; an empty answer returns that cached value instead.
     * Exceptions inside the worker do not reach the catch below, so the caller then gets whatever
     * the worker had assigned, "" by default. Being synchronized on the class, concurrent queries
     * run one after another.
     */
    public static synchronized String QueryWarns(final String szphonemac, final String szdevicemac, final String szdeviceClmac, final boolean bloginDevice) {
        final String[] szWarns = {""};
        final SharedPreferences warnPrefs = m_context.getSharedPreferences("DeviceWarns", Context.MODE_PRIVATE);
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //GET ACCESS_TOKEN
                    if (m_AccessToken.equals(""))
                        m_AccessToken = Common.nbIot.get_access_token();

                    if (bloginDevice)
                        Common.nbIot.login_device(szphonemac, szdevicemac, szdeviceClmac);
                    szWarns[0] = Common.nbIot.query_warn(szphonemac, szdevicemac, szdeviceClmac);

                    if (warnPrefs != null) {
                        if (szWarns[0].equals(""))
                            szWarns[0] = warnPrefs.getString(szdevicemac.toUpperCase(), "");
                        else
                            warnPrefs.edit().putString(szdevicemac.toUpperCase(), szWarns[0]).apply();
                    }
                }
            });
            thread.start();
            thread.join();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Reached when waiting is interrupted; the last cached warnings are returned then.
            if (warnPrefs != null)
                szWarns[0] = warnPrefs.getString(szdevicemac.toUpperCase(), "");
        }

        return szWarns[0];
    }

    protected static void showDatePickerDialog(final Context context, final EditText edtSrcWarnDate, final EditText edtWarnDate_begin, final EditText edtWarnDate_end, final EditText edtWarnTime_begin, final EditText edtWarnTime_end) {
        // Opens a date picker preset to the yyyy/MM/dd date in edtSrcWarnDate, writes the chosen
        // date back in the same format, and restores the previous text when CheckTime rejects the
        // range. CheckTime reads the four range fields, so the new date is checked only when
        // edtSrcWarnDate is one of them. An empty field opens nothing; text that Date cannot parse
        // throws and is swallowed without a dialog.
        try {
            final String szWarnDate = edtSrcWarnDate.getText().toString();
            if (szWarnDate.equals(""))
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                m_sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                final Date nowdt = new Date(szWarnDate);
                Calendar c = Calendar.getInstance();
                final Calendar finalC = c;
                c.setTime(nowdt);

                new DatePickerDialog(
                        context,
                        // 監聽使用者選擇完日期後呼叫
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // 在 EditText 類別元件上設定文字
                                finalC.set(year, month, dayOfMonth);
                                // DatePicker and Calendar both use 0-based months, so the value
                                // passes through unchanged.
                                edtSrcWarnDate.setText(m_sdf.format(finalC.getTime()));

                                if (!CheckTime(context, edtWarnDate_begin, edtWarnDate_end, edtWarnTime_begin, edtWarnTime_end))
                                    edtSrcWarnDate.setText(szWarnDate);
                            }
                        },
                        // 初始化要顯示日期對話框的年月日
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH)).show();

            } else {
                final Date currentdt = new Date(szWarnDate);
                new DatePickerDialog(
                        context,
                        // 監聽使用者選擇完日期後呼叫
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // 在 EditText 類別元件上設定文字
                                currentdt.setYear(year - 1900);
                                currentdt.setMonth(month);
                                currentdt.setDate(dayOfMonth);

                                // %tF gives yyyy-MM-dd. Replacing the dashes yields the same
                                // yyyy/MM/dd format as the other branch, which CheckTime's string
                                // comparison depends on.
                                String sdf = String.format("%tF", currentdt).replace("-", "/");
                                edtSrcWarnDate.setText(sdf);

                                if (!CheckTime(context, edtWarnDate_begin, edtWarnDate_end, edtWarnTime_begin, edtWarnTime_end))
                                    edtSrcWarnDate.setText(szWarnDate);
                            }
                        },
                        // 初始化要顯示日期對話框的年月日
                        currentdt.getYear() + 1900,
                        currentdt.getMonth(),
                        currentdt.getDate()).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected static void showTimePickerDialog(final Context context, final EditText edtSrcTime, final EditText edtWarnDate_begin, final EditText edtWarnDate_end, final EditText edtWarnTime_begin, final EditText edtWarnTime_end) {
        // Opens a 24-hour time picker that starts at the current time rather than the field's
        // value. It writes the choice as zero-padded HH:mm and restores the previous text when
        // CheckTime rejects the range.
        final String szSrcTime = edtSrcTime.getText().toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Calendar c = Calendar.getInstance();

            TimePickerDialog time = new TimePickerDialog(
                    context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Zero padding keeps CheckTime's string comparison correct. Unpadded "9:05"
                    // would compare greater than "10:00" because '9' > '1', while "09:05" compares
                    // smaller.
                    edtSrcTime.setText(String.format("%02d:%02d", hourOfDay, minute));

                    if (!CheckTime(context, edtWarnDate_begin, edtWarnDate_end, edtWarnTime_begin, edtWarnTime_end))
                        edtSrcTime.setText(szSrcTime);
                }
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
            time.show();
        } else {
            final Date currentdt = new Date();
            TimePickerDialog tpickerDialog = new TimePickerDialog(
                    context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    edtSrcTime.setText(String.format("%02d:%02d", hourOfDay, minute));

                    if (!CheckTime(context, edtWarnDate_begin, edtWarnDate_end, edtWarnTime_begin, edtWarnTime_end))
                        edtSrcTime.setText(szSrcTime);
                }
            }, currentdt.getHours(), currentdt.getMinutes(), true);
            tpickerDialog.show();
        }
    }

    private static boolean CheckTime(Context context, EditText edtWarnDate_begin, EditText edtWarnDate_end, EditText edtWarnTime_begin, EditText edtWarnTime_end) {
        // Accepts the range when begin is not after end, comparing dates as strings and, for equal
        // dates, times as strings. This works because yyyy/MM/dd and HH:mm are fixed width, so
        // string order equals time order. Any empty field means there is nothing to check yet and
        // returns true. A rejected range shows a toast. Example: begin "14:30" with end "09:15" on
        // the same date is rejected; equal times are accepted.
        boolean bCheckOK = false;
        String szWarnDate_begin = edtWarnDate_begin.getText().toString();
        if (szWarnDate_begin.equals(""))
            return true;

        String szWarnDate_end = edtWarnDate_end.getText().toString();
        if (szWarnDate_end.equals(""))
            return true;

        if (szWarnDate_begin.equals(szWarnDate_end)) {
            String szWarnTime_begin = edtWarnTime_begin.getText().toString();
            if (szWarnTime_begin.equals(""))
                return true;

            String szWarnTime_end = edtWarnTime_end.getText().toString();
            if (szWarnTime_end.equals(""))
                return true;

            //相同日期就以時間來比較
            int nResult = szWarnTime_begin.compareTo(szWarnTime_end);
            if (nResult > 0) {
                Toast toast = Toast.makeText(context, R.string.szBeginTimeThenEndTime, Toast.LENGTH_LONG);
                toast.show();
                bCheckOK = false;
            } else
                bCheckOK = true;
        } else {
            int nResult = szWarnDate_begin.compareTo(szWarnDate_end);
            if (nResult > 0) {
                Toast toast = Toast.makeText(context, R.string.szBeginTimeThenEndTime, Toast.LENGTH_LONG);
                toast.show();
                bCheckOK = false;
            } else
                bCheckOK = true;
        }

        return bCheckOK;
    }

    public static Map<String, String> getSoundTitleAndUri(Context mContext, int ringtoneType) {
        // Lists the ringtones of the given type as title → URI string. The cursor columns follow
        // RingtoneManager's layout (0 id, 1 title, 2 base URI), so each URI is the base with the
        // id appended after a slash. Titles are the keys, so when two sounds share a title, only
        // the one read last is kept.
        RingtoneManager ringtoneManager = new RingtoneManager(mContext);
        ringtoneManager.setType(ringtoneType);
        Cursor ringtonCursor = ringtoneManager.getCursor();
        String ringtoneTitle;
        String szRingtone;
        Map<String, String> mapRingtoneTitleAndUri = new HashMap<>();

        while (ringtonCursor.moveToNext()) {
            ringtoneTitle = ringtonCursor.getString(1);
            szRingtone = ringtonCursor.getString(2) + "/" + ringtonCursor.getString(0);
            mapRingtoneTitleAndUri.put(ringtoneTitle, szRingtone);
        }
        ringtonCursor.close();

        return mapRingtoneTitleAndUri;
    }

    public static String ReadWarnDesc(String szDeviceType, int code) {
        // Looks up the description for a warning code in the WarnDesc preferences, where each
        // device type maps to a set of "code:text" strings; returns "" when no entry matches. The
        // colon in the prefix keeps codes apart, so code 1 does not match "12:abc". Only the text
        // up to the next colon is returned, so "12:abc:def" gives "abc" for code 12.
        String szDesc = "";
        Set<String> szWarnsDescList = new HashSet<String>();
        SharedPreferences sharedPreferencesWarnDesc = m_context.getSharedPreferences("WarnDesc", Context.MODE_PRIVATE);

        if (sharedPreferencesWarnDesc != null) {
            try {
                szWarnsDescList = sharedPreferencesWarnDesc.getStringSet(szDeviceType, new HashSet<String>());

                if (szWarnsDescList.size() > 0) {
                    String[] elements = szWarnsDescList.toArray(new String[szWarnsDescList.size()]);
                    for (String szWarns : elements) {
                        //INFO:
                        //WARNING:
                        //ERROR:
                        if (szWarns.startsWith(String.valueOf(code) + ":")) {
                            szDesc = szWarns.split(":")[1];
                            break;
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return szDesc;
    }

    protected static boolean IsNumber(String szValue) {
        // True exactly when Integer.parseInt accepts the text: "-5" passes, while "1.5", "", null
        // and "2147483648" (beyond int range) fail.
        try {
            int nChk;
            nChk = Integer.parseInt(szValue);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    protected static void setDeviceList() {
        // Adds saved records to m_DeviceList without opening any socket, skipping SIDs already
        // present. Unlike ChkDeviceIsActive, it keeps records that lack a DeviceID and always
        // stores type "0". Fields are split on ':' and need at least two parts; the MAC key must
        // match exactly, while the other keys are found by contains().
        if (m_szQRCodeDataList.size() == 0) {
            SharedPreferences sharedPreferences = m_context.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
            m_szQRCodeDataList = sharedPreferences.getAll();
        }
        for (Object szValue1 : m_szQRCodeDataList.values()) {
            String[] szValueDatas = ((String) szValue1).split(",");
            String szSID = "";
            String szDeviceName = "";
            String szParentid = "";
            String szDeviceType = "";
            String szaccessToken = "";
            for (String szDeviceData : szValueDatas) {
                String[] szData = szDeviceData.split(":");
                if (szData.length > 1) {
                    if (szData[0].equals("MAC")) {
                        szSID = szData[1];
                    } else if (szData[0].contains("DeviceName")) {
                        szDeviceName = szData[1];
                    } else if (szData[0].contains("DeviceID")) {
                        szParentid = szData[1];
                    } else if (szData[0].contains("Device Type")) {
                        szDeviceType = szData[1];
                    } else if (szData[0].contains("userid")) {
                        szaccessToken = szData[1];
                    }
                }
            }

            //檢查SID是否已存在
            if (m_DeviceList.containsKey(szSID))
                continue;

            //把裝置資訊存下來
            String szID = String.valueOf(++m_nID);
            // JobIDs continue from m_nID, and the pre-increment makes the first id after a reset
            // 1. A record without a MAC field is stored under the SID "", so later records without
            // MAC are skipped.
            String[] szDeviceInfos = new String[]{
                    String.valueOf(0),
                    "DeviceName=" + szDeviceName,
                    "MAC=" + szSID,
                    "DeviceId=" + szParentid,
                    "Device Type=" + szDeviceType,
                    "userid=" + szaccessToken,
                    "JobID=" + String.valueOf(szID),
            };
            m_DeviceList.put(szSID, szDeviceInfos);
        }
    }

    /**
     * Reverses GetTypeCode for codes 1 to 13, returning one of the names GetTypeCode matches for
     * that code. For example, 2 gives "G-Tracker", although names containing "G-tracker-P" also
     * map to 2. A code of 0 or any other value gives an empty string.
     */
    protected static String GetDeviceType(int nType) {
        String szDeviceType = "";
        switch (nType) {
            case 1:
                szDeviceType = "SIM Card";
                break;
            case 2:
                szDeviceType = "G-Tracker";
                break;
            case 3:
                szDeviceType = "G-Tracker-O";
                break;
            case 4:
                szDeviceType = "OBD2";
                break;
            case 5:
                szDeviceType = "Reserved";
                break;
            case 6:
                szDeviceType = "ImOK";
                break;
            case 7:
                szDeviceType = "ASIO-025";
                break;
            case 8:
                szDeviceType = "NCD-113";
                break;
            case 9:
                szDeviceType = "NDD-113";
                break;
            case 10:
                szDeviceType = "NDD-100";
                break;
            case 11:
                szDeviceType = "D-Hub";
                break;
            case 12:
                szDeviceType = "CC-Clock-CT";
                break;
            case 13:
                szDeviceType = "CC-Clock";
                break;
            default:
                break;
        }

        return szDeviceType;
    }
}

package net.jaldanix.Gtracker_Wizard_CClock_US;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.espressif.iot.esptouch.EsptouchTask;

import net.jaldanix.Gtracker_Wizard_CClock_US.API.NBIot;

import org.robolectric.Robolectric;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Clock;
import standin.Cloud;

/**
 * The host's part, what a phone gives the app under Robolectric: Wi-Fi on and connected to a
 * 2.4 GHz home network, the clock's access point in the scan results, location on and permitted,
 * and the cloud and clock stand-ins on loopback with Common's server settings pointed at them.
 */
final class Host extends ExternalResource {
    static final String HOME_SSID = "HomeNet";
    static final String HOME_BSSID = "a4:2b:b0:11:22:33";
    static final String CLOCK_SSID = "ASIO-025_B2C3";
    static final String CLOCK_AP_BSSID = "1a:fe:34:a1:b2:c3";
    static final String CLOCK_AP = "1AFE34A1B2C3";
    static final String CLOCK_STATION = "18FE34A1B2C3";
    static final String CLOCK_CONTENTS = "0,Device Type:CC-Clock,Type Code:13,MAC:" + CLOCK_AP + ",ClMAC:" + CLOCK_STATION;

    Application app;
    WifiManager wifi;
    Cloud cloud;
    Clock clock;
    /** The Wi-Fi screen that findClock opened. */
    ActivityController<RemoteReminderActivity> wifiScreen;
    private ServerSocket silent;

    /** Starts the stand-ins, points the app at them and gives the phone's state. */
    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        cloud = Cloud.start();
        clock = Clock.start(cloud, CLOCK_AP, CLOCK_STATION);
        Common.iotServer = Common.iotServer1 = Common.iotServer2 = cloud.httpUrl();
        Common.AirServer_TW = Common.AirServer_HK = cloud.httpUrl();
        Common.iotServerWs = Common.iotServerWs2 = cloud.wsUrl();
        Common.nbIot = new NBIot(Common.iotServer);
        EsptouchTask.targetHost = "127.0.0.1";
        EsptouchTask.targetPort = clock.port();
        EsptouchTask.timeoutMillis = 3000;

        // Common's state lives as long as the process; each run starts from a fresh phone.
        Common.m_context = app;
        Common.m_DeviceAPlist.clear();
        Common.m_szContents = "";
        Common.m_AccessToken = "";
        Common.m_szDeviceACCESS_TOKEN = new HashMap<>();
        Common.m_DisplaySettingData = new HashMap<>();
        Common.m_ZIPCodeCache = new HashMap<>();
        Common.m_szQRCodeDataList = new HashMap<>();
        Common.ZIPCodeData.clear();
        Common.m_szphonemac = null;
        Common.m_bFirst = true;
        Common.m_DeviceList.clear();
        Common.g_szAlermMessage = new HashMap<>();
        // What Google Play services' app set ID lookup (Common.GetAppSetID) gives on a phone;
        // Robolectric's phone has no Play services, so the answer never comes.
        Common.m_szAppSetID = "6f1c2d3e-4a5b-4c6d-8e9f-0a1b2c3d4e5f";
        Common.m_WifiManager = wifi;
        wifi.setWifiEnabled(true);
        connectWifi(2437);
        network(true, false);
        scanResults(CLOCK_SSID, CLOCK_AP_BSSID);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The phone's notification sound, which Common.PlayWarning plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Common.m_uri), new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    protected void after() {
        clock.stop();
        try {
            if (silent != null) {
                silent.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            cloud.stop();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's Wi-Fi connection, on the given frequency; sticky, as on a phone. */
    void connectWifi(int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOME_SSID);
        shadowOf(info).setBSSID(HOME_BSSID);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /** The phone's networks as a phone names them, connected or not. */
    void network(boolean wifiConnected, boolean mobileConnected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", wifiConnected);
        NetworkInfo mobileInfo = networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobileConnected);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(connectivity).setActiveNetworkInfo(wifiConnected ? wifiInfo : mobileInfo);
        shadowOf(connectivity).setDefaultNetworkActive(wifiConnected || mobileConnected);
    }

    private static NetworkInfo networkInfo(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** The home network and its neighbours, plus access points with the given SSID/BSSID pairs. */
    void scanResults(String... ssidAndBssid) {
        List<ScanResult> results = new ArrayList<>(Arrays.asList(
                ShadowScanResult.newInstance(HOME_SSID, HOME_BSSID, "[WPA2-PSK-CCMP]", -40, 2437),
                ShadowScanResult.newInstance("Neighbour", "a4:2b:b0:44:55:66", "[WPA2-PSK-CCMP]", -70, 2462)));
        for (int i = 0; i < ssidAndBssid.length; i += 2) {
            results.add(ShadowScanResult.newInstance(ssidAndBssid[i], ssidAndBssid[i + 1], "[ESS]", -50, 2412));
        }
        shadowOf(wifi).setScanResults(results);
    }

    /** The phone's broadcast once a scan has results. */
    void deliverScanResults() {
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        idle();
    }

    /** Opens the first screen and waits for its start-up check, as a user sees it. */
    RemoteReminderFirstActivity openFirstScreen() throws InterruptedException {
        RemoteReminderFirstActivity first = Robolectric.buildActivity(RemoteReminderFirstActivity.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        await("the start's check", () -> !progress.isShowing());
        return first;
    }

    /** The first screen's search as a user runs it; the Wi-Fi screen it opens. */
    RemoteReminderActivity findClock() throws InterruptedException {
        RemoteReminderFirstActivity first = openFirstScreen();
        deliverScanResults();
        first.findViewById(R.id.btnNext).performClick();
        await("the Wi-Fi screen", first::isFinishing);
        Intent intent = shadowOf(first).getNextStartedActivity();
        wifiScreen = Robolectric.buildActivity(RemoteReminderActivity.class, intent).setup();
        return wifiScreen.get();
    }

    /** Confirm on the Wi-Fi screen, wait for Finish, and open the naming page. */
    static void confirmAndFinish(RemoteReminderActivity activity) throws InterruptedException {
        activity.findViewById(R.id.confirmBtn).performClick();
        View finish = activity.findViewById(R.id.btnFinish);
        await("Finish enabled", finish::isEnabled);
        finish.performClick();
    }

    /**
     * A slow network: the app's cloud settings point at a server that takes connections and never
     * answers, so each of the app's requests waits out its time.
     */
    void slowNetwork() throws IOException {
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Common.iotServer = Common.iotServer1 = Common.iotServer2 = "http://127.0.0.1:" + silent.getLocalPort();
        Common.nbIot = new NBIot(Common.iotServer);
    }

    /** Runs a user's tap and asserts that it gives the UI thread back at once, not after a request. */
    static void assertQuick(String what, Runnable tap) {
        long start = System.currentTimeMillis();
        tap.run();
        long took = System.currentTimeMillis() - start;
        if (took > 3000) {
            throw new AssertionError(what + " held the UI thread for " + took + " ms");
        }
    }

    /** What the manifest's androidx.startup provider does on a phone. */
    void startWorkManager() {
        // On a phone the app's default process bears its package name; WorkManager runs work there.
        app.getApplicationInfo().processName = app.getPackageName();
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer.class);
    }

    /**
     * A clock that the wizard has added: online after its Wi-Fi was sent, created and assigned in
     * the cloud through the app's NBIot, and its record stored. Returns the record.
     */
    String registerClock(String key, String name) {
        new EsptouchTask(HOME_SSID.getBytes(), new byte[6], "secret-pass".getBytes(), app).executeForResults(1);
        String id = Common.nbIot.create_device_by_mac(CLOCK_AP, CLOCK_STATION, "JaldaNix", name, 13);
        Common.nbIot.assign_device_to_user(CLOCK_AP, CLOCK_STATION, id);
        String record = CLOCK_CONTENTS + ",DeviceName:" + name + ",DeviceID:" + id + ",userid:" + Common.m_szphonemac;
        storeClock(key, record);
        return record;
    }

    /** Stores a clock record as the wizard does. */
    void storeClock(String key, String record) {
        app.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE).edit().putString(key, record).commit();
    }

    /** Runs the main looper, where the app's worker threads post back, until the condition holds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Lists the devices saved in the "QRCodeList" shared preferences as Device cards in a grid, lets
 * the user rename or delete one, and keeps each card's online state current. onStart checks
 * Common.CheckDeviceCount and sends the user to the wizard when there are no devices. Otherwise
 * SetDeviceList reads every entry into Common.m_szQRCodeDataList and adds one card per entry whose
 * first comma field is 0. A Timer task repeats every three minutes: it asks Common.nbIot on a
 * worker thread which devices are online, then marks each card on the UI thread. Rename and delete
 * change the stored entry and then call SetDeviceList again to rebuild the grid.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceListActivity extends AppCompatActivity {
    /**
     * Log tag taken from the runtime class, so a subclass would log under its own simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    private GoogleMap m_Map = null;
    private JobScheduler tm = null;
    /**
     * The Timer owns one background thread that runs ChkDeviceIsActive_task; once onDestroy
     * cancels it, the same Timer cannot schedule anything again.
     */
    private Timer m_timer = new Timer();
    private double m_dblZIPCode = -1;

    private LocationManager m_LocationManager;

    /**
     * Full display size in pixels from getRealSize in onCreate, with the system bars included;
     * SetCardViewStatus stretches every card to m_vWidth.
     */
    private int m_vWidth = 0;
    private int m_vHeight = 0;
    /**
     * Filled by on_mnuAbout just before the About dialog shows it.
     */
    private String m_szVersion = "";

    /**
     * Name and MAC shown in the rename dialog. onContextItemSelected also uses the name to find
     * the stored entry to change, by a case-insensitive match on its DeviceName field.
     */
    protected String m_szCurrentSelDeviceMAC;
    protected String m_szCurrentSelDeviceName;


    /**
     * Takes a wake lock through Common, registers this instance in Common.m_DevicelistActivity,
     * measures the screen and starts the status polling. Exceptions are printed and logged rather
     * than rethrown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Common.acquireWakeLock(this);
            setContentView(R.layout.activity_devicelist);
            Common.m_DevicelistActivity = this;

            Point szwinsize = new Point();
            // getRealSize reports the whole display including the system bar areas, so on a 1080 x
            // 2340 screen m_vWidth becomes 1080.
            getWindowManager().getDefaultDisplay().getRealSize(szwinsize);
            m_vWidth = szwinsize.x;
            m_vHeight = szwinsize.y;

            // The first run is after 3 * 1000 = 3000 ms, then it repeats every 180 * 1000 = 180000
            // ms. The task itself checks whether the list is on screen, so it can keep running
            // while other layouts are shown. onDestroy cancels it.
            m_timer.schedule(ChkDeviceIsActive_task, 3 * 1000, 180 * 1000);

            super.onCreate(savedInstanceState);

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Stops further runs of the status task; cancel does not interrupt a run that is already
        // executing.
        m_timer.cancel();
        super.onDestroy();
    }

    /**
     * The scan result goes to ZXing's IntentIntegrator parser first and then to the normal
     * activity handling in super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // on_mnuGotoWizard and on_mnuAbout take a MenuItem, the signature Android requires for a
        // handler named in a menu item's android:onClick.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens the setup wizard and finishes this activity, so Back from the wizard does not return
     * to the list.
     */
    public void on_mnuGotoWizard(MenuItem item) {
        Intent intent = new Intent();
        intent.setClass(DeviceListActivity.this, RemoteReminderFirstActivity.class);
        startActivity(intent);
        finish();

    }

    public void on_mnuAbout(MenuItem item) {
        // The szVersion string resource acts as a format pattern, and its placeholder receives
        // Common.g_szVersion.
        m_szVersion = String.format(getString(R.string.szVersion), Common.g_szVersion);
        String szTitle = getString(R.string.app_name) + "主機";
        final AlertDialog.Builder dialog = new AlertDialog.Builder(DeviceListActivity.this);
        dialog.setTitle(szTitle)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(m_szVersion)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.create();
        dialog.show();
    }

    /**
     * Runs on every start, including returns from other screens. With at least one device it
     * re-inflates the layout and rebuilds the grid from preferences, so changes made elsewhere
     * show up; with none it opens the wizard and finishes. Exceptions are printed only.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            int iDeviceCount = Common.CheckDeviceCount();
            if (iDeviceCount > 0) {
                setTitle(R.string.mnuDeviceList);
                // Re-inflating gives a fresh grid on each start; SetDeviceList then empties it and
                // fills it again.
                setContentView(R.layout.activity_devicelist);

                SetDeviceList();
            } else {
                Intent intent = new Intent();
                intent.setClass(DeviceListActivity.this, RemoteReminderFirstActivity.class);
                startActivity(intent);
                finish();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives each card the full screen width measured in onCreate. Every grid child is cast to
     * Device, so a view of another type throws ClassCastException. That exception is printed, and
     * the remaining cards are left unsized.
     */
    private void SetCardViewStatus() {
        try {
            Device dev;
            GridLayout gdlmydevice = findViewById(R.id.gdlmydevice);
            for (int i = 0; i < gdlmydevice.getChildCount(); i++) {
                dev = (Device) gdlmydevice.getChildAt(i);
                ViewGroup.LayoutParams layoutParams = dev.getLayoutParams();
                layoutParams.width = m_vWidth;
                dev.setLayoutParams(layoutParams);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Back finishes the activity and then ends the whole process with System.exit(0). For any
     * other key it returns false without calling super, which reports the event as not handled
     * here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            System.exit(0);
        }
        return false;
    }

    /**
     * Handles only the ReName item. It puts a Device_Rename view, filled with the selected name
     * and a "MAC:"-prefixed address, into a dialog, and OK starts the rename. The item is then
     * passed to super, whose result is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.ReName) {
                Device_Rename DeviceRename = new Device_Rename(DeviceListActivity.this);
                DeviceRename.setname(m_szCurrentSelDeviceName);
                DeviceRename.setMAC("MAC:" + m_szCurrentSelDeviceMAC);
                new AlertDialog.Builder(DeviceListActivity.this)
                        .setTitle(R.string.szReNameDevice)
                        .setView(DeviceRename)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                                try {
                                    final String szNewName = DeviceRename.getname();
                                    // One-element array, so the anonymous Runnable below can store
                                    // the server reply through a final local.
                                    final String[] szRet = {""};

                                    // Each preference value is one device entry: comma-separated
                                    // fields, the first a flag and the rest key:value pairs such
                                    // as DeviceID, MAC and DeviceName.
                                    SharedPreferences pref1 = getSharedPreferences("QRCodeList", MODE_PRIVATE);
                                    Map<String, ?> szList = pref1.getAll();
                                    Object szQRCodeKey[] = szList.keySet().toArray();
                                    for (int i = 0; i < szList.size(); i++) {
                                        final String szQRCodeData = szQRCodeKey[i].toString();
                                        // A null value makes requireNonNull throw
                                        // NullPointerException, which the catch below turns into
                                        // the failure toast.
                                        final String szQRCodeDataV = Objects.requireNonNull(szList.get(szQRCodeData)).toString();
                                        if (szQRCodeDataV.equals("")) continue;
                                        String[] Arraysubmitnode = {""};
                                        Arraysubmitnode = szQRCodeDataV.split(",");
                                        String szDevicID = "";
                                        String szDevicMAC = "";
                                        String szDevicClMAC = "";
                                        String szReturnVal = "";
                                        String szDevicType = "";
                                        String szDevicTypeCode = "";
                                        for (String s : Arraysubmitnode) {
                                            final String szData = s;
                                            // Only the text between the first and second colon is
                                            // kept as the value, because szkv[1] is taken after
                                            // splitting on every ':'.
                                            String[] szkv = szData.split(":");
                                            if (szkv.length > 1) {
                                                if (szkv[0].equalsIgnoreCase("DeviceID")) {
                                                    szDevicID = szkv[1];
                                                } else if (szkv[0].equalsIgnoreCase("MAC")) {
                                                    szDevicMAC = szkv[1];
                                                } else if (szkv[0].equalsIgnoreCase("ClMAC")) {
                                                    szDevicClMAC = szkv[1];
                                                } else if (szkv[0].equalsIgnoreCase("DeviceName")) {
                                                    szReturnVal = szkv[1];
                                                } else if (szkv[0].equalsIgnoreCase("Device Type")) {
                                                    szDevicType = szkv[1];
                                                } else if (szkv[0].equalsIgnoreCase("Type Code")) {
                                                    szDevicTypeCode = szkv[1];
                                                }
                                            }
                                        }

                                        // Entries are compared by name only, ignoring case; the
                                        // first match is sent to the server and the loop stops
                                        // there.
                                        if (szReturnVal.equalsIgnoreCase(m_szCurrentSelDeviceName)) {
                                            final String finalSzDevicID = szDevicID;
                                            final String finalSzDevicMAC = szDevicMAC;
                                            final String finalSzDevicClMAC = szDevicClMAC;
                                            final String finalSzTypeCode = szDevicTypeCode;
                                            // The request and its answer are handled on a worker
                                            // thread, so this click handler does not wait for it.
                                            final Thread thread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The server receives the new name with the entry's
                                                    // DeviceID, MAC, ClMAC and type code. The reply
                                                    // counts as success only when it equals the
                                                    // DeviceID, for example DeviceID 17 answered by 17;
                                                    // any other reply shows the failure toast.
                                                    szRet[0] = Common.nbIot.set_device_type(finalSzDevicID, szNewName, finalSzDevicMAC, finalSzDevicClMAC, finalSzTypeCode);
                                                    if (szRet[0].equals(finalSzDevicID)) {
                                                        // Only the DeviceName pair inside the stored string
                                                        // changes: DeviceName:Lamp becomes DeviceName:Desk
                                                        // under the same key, and the other fields stay.
                                                        // apply() writes to disk in the background.
                                                        String szNewValue = szQRCodeDataV.replace("DeviceName:" + m_szCurrentSelDeviceName, "DeviceName:" + szNewName);
                                                        pref1.edit().putString(szQRCodeData, szNewValue).apply();
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Views may only be changed on the UI thread, so the
                                                                // rebuild is posted there.
                                                                SetDeviceList();
                                                            }
                                                        });
                                                    } else {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(Common.m_MainActivity, R.string.szReNameDeviceFail, Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                            thread.start();
                                            break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // Reached for failures that happen before the worker thread
                                    // starts, such as a null entry value.
                                    Toast.makeText(Common.m_MainActivity, R.string.szReNameDeviceFail, Toast.LENGTH_LONG).show();
                                }
                            }

                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {

                            }
                        })
                        .show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(DeviceListActivity.this, R.string.szReNameDeviceFail, Toast.LENGTH_LONG).show();
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Reloads all entries from QRCodeList into the shared Common.m_szQRCodeDataList, empties the
     * grid and adds a card for each entry whose first field is 0, then widens the cards. When no
     * entries are stored at all, it opens MainActivity and finishes instead.
     */
    private void SetDeviceList() {
        Common.m_szQRCodeDataList = getSharedPreferences("QRCodeList", MODE_PRIVATE).getAll();

        GridLayout gdlmydevice = findViewById(R.id.gdlmydevice);
        if (gdlmydevice != null) gdlmydevice.removeAllViews();

        if (Common.m_szQRCodeDataList.size() > 0) {
            Object[] szQRCode = Common.m_szQRCodeDataList.values().toArray();
            if (szQRCode.length > 0) {
                // Counts the entries whose first character is 0, so the grid gets one row per
                // card; for example, entries 0,…, 0,… and 1,… give 2 rows.
                int rows = 0;
                for (int i=0; i<szQRCode.length; i++) {
                    if (szQRCode[i].toString().substring(0, 1).equals("0")) {
                        rows++;
                    }
                }
                if (rows > 0) {
                    // The row count is changed only when at least one card will be shown.
                    gdlmydevice.setRowCount(rows);
                }
            }

            for (int i = 0; i < szQRCode.length; i++) {
                String szCode = szQRCode[i].toString();
                String szDevicName = "";
                if (szCode != "") {
                    String[] submitnode = szCode.split(",");
                    if (submitnode.length > 0 ) {
                        // The first field must parse as an integer, because a non-numeric flag
                        // throws NumberFormatException out of this method. Entries with any flag
                        // other than 0 get no card.
                        if (Integer.parseInt(submitnode[0]) == 0 && gdlmydevice != null) {
                            // The scan starts at index 1, past the flag; if an entry holds several
                            // DeviceName pairs, the last one wins.
                            for (int j=1;j < submitnode.length; j++) {
                                final String szData = submitnode[j];
                                String[] szkv = szData.split(":");
                                if (szkv.length > 1) {
                                    if (szkv[0].equalsIgnoreCase("DeviceName")) {
                                        szDevicName = szkv[1];
                                    } else if (szkv[0].equalsIgnoreCase("MAC")) {
                                        String szMAC = szkv[1];
                                    }
                                }
                            }

                            // The card receives the whole split array, flag included, and then the
                            // name found above.
                            Device dev = new Device(DeviceListActivity.this, submitnode);
                            dev.SetDeviceName(szDevicName);
                            // Gives the card's title a context menu; the chosen item arrives in
                            // onContextItemSelected.
                            registerForContextMenu(dev.txtTitle);

                            gdlmydevice.addView(dev);
                        }
                    }
                }
            }
            SetCardViewStatus();
        } else {

            // With no stored entries at all, MainActivity is shown instead of an empty list.
            Intent intent = new Intent();
            intent.setClass(DeviceListActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    /**
     * Deletes everything in the app's private data directory, found as the parent of the cache
     * directory, except the lib and shared_prefs folders, so the saved device entries survive. It
     * returns false at the first item that cannot be deleted, leaving later items in place. It
     * returns true when everything was removed or the directory is missing.
     */
    private boolean clearApplicationData() {
        File cache = this.getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib") && !s.equals("shared_prefs")) {
                    if (!deleteDir(new File(appDir, s)))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Deletes depth-first, removing a directory's children before the directory itself, because
     * File.delete removes only an empty directory. A plain file is deleted directly, and the
     * method returns false as soon as any delete fails.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Removes the stored entry whose flag is 0 and whose DeviceName equals szDeviceName, ignoring
     * case, then rebuilds the grid. The name alone decides the match; first, the phone MAC is
     * filled into Common if it is still empty.
     */
    public void DeleteDevice(String szDeviceName) {
        String szSID = "";
        String szMAC = "";
        String szUserID = "";
        String szReturnVal = "";

        if (Common.m_szphonemac == null || Common.m_szphonemac.equals("")) {
            Common.m_szphonemac = Common.GetphoneMac();
        }

        final SharedPreferences pref1 = getSharedPreferences("QRCodeList", MODE_PRIVATE);
        Map<String, ?> szList = pref1.getAll();
        Object szQRCodeKey[] = szList.keySet().toArray();

        for (int i = 0; i < szList.size(); i++) {
            final String szQRCodeData = szQRCodeKey[i].toString();
            String szQRCodeDataV = Objects.requireNonNull(szList.get(szQRCodeData)).toString();
            // contains is a substring test, so "Lamp" also matches an entry named "Lamp2". That
            // entry then fails the exact name check below, and the next entry is tried.
            if (szQRCodeDataV == null || szQRCodeDataV.equals("") || !szQRCodeDataV.contains(szDeviceName))
                continue;
            String[] Arraysubmitnode = szQRCodeDataV.split(",");
            // The first field is the entry's flag; only entries flagged 0, the ones SetDeviceList
            // shows as cards, can be deleted here.
            final String szMasterFlag = Arraysubmitnode[0];
            if (szMasterFlag.equals("0")) {
                for (String s : Arraysubmitnode) {
                    final String szData = s;
                    String[] szkv = szData.split(":");
                    if (szkv.length > 1) {
                        if (szkv[0].equalsIgnoreCase("SID")) {
                            szSID = szkv[1];
                        } else if (szkv[0].equalsIgnoreCase("MAC")) {
                            szMAC = szkv[1];
                        } else if (szkv[0].equalsIgnoreCase("userid")) {
                            szUserID = szkv[1];
                        } else if (szkv[0].equalsIgnoreCase("DeviceName")) {
                            szReturnVal = szkv[1];
                        }
                    }
                }
                if (szReturnVal.equalsIgnoreCase(szDeviceName)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The removal and the rebuild run after this method has returned; the
                            // rebuild is posted to the UI thread because it touches views.
                            pref1.edit().remove(szQRCodeData).apply();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SetDeviceList();
                                }
                            });
                        }
                    }).start();
                    // only the first entry with that name is deleted
                    break;
                }
            }
        }
    }

    /**
     * Timer job that refreshes the online state. It does nothing unless the activity's current
     * root view is the device list layout and is visible, so it stays idle while another layout is
     * up. The network work runs on a separate thread. That thread reloads entries if the shared
     * map is empty, fills in the phone MAC and access token when missing, and asks query_online
     * which devices are up. Exceptions on the Timer thread are printed, logged and passed to
     * Common.WriteLog.
     */
    public TimerTask ChkDeviceIsActive_task = new TimerTask() {
        public void run() {
            try {
                // android.R.id.content is the frame that holds whatever setContentView installed;
                // its first child is that layout's root.
                ContentFrameLayout layout = findViewById(android.R.id.content);
                View view = layout.getChildAt(0);
                if (view == null) return;
                if (view.getId() != R.id.Activity_devicelist) return;
                if (!view.isShown()) return;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty cached map is reloaded from preferences first, so polling works
                        // even before SetDeviceList has run.
                        if (Common.m_szQRCodeDataList.size() == 0) {
                            Common.m_szQRCodeDataList = getSharedPreferences("QRCodeList", MODE_PRIVATE).getAll();
                        }
                        if (Common.m_szQRCodeDataList.values().size() > 0) {
                            if (Common.m_szphonemac == null || Common.m_szphonemac.equals("")) {
                                Common.m_szphonemac = Common.GetphoneMac();
                            }
                            // The access token is fetched once, then reused while Common holds a
                            // non-empty value.
                            if (Common.m_AccessToken.equals("")) {
                                Common.m_AccessToken = Common.nbIot.get_access_token();
                            }

                            // The reply is one string listing the online devices, and each card is
                            // tested against it below.
                            final String szOnLineDeviceList = Common.nbIot.query_online(Common.m_szphonemac);
                            final GridLayout gldmyDavice = findViewById(R.id.gdlmydevice);

                            if (gldmyDavice != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Card states change on the UI thread. A card counts as
                                        // online when its MAC occurs anywhere in the reply, for
                                        // example MAC AA11 inside a reply holding AA11 and BB22.
                                        for (int i = 0; i < gldmyDavice.getChildCount(); i++) {
                                            Device dev = (Device) gldmyDavice.getChildAt(i);
                                            if (dev != null) {
                                                String szDevicMAC = dev.GetDeviceMAC();
                                                dev.SetStatus(szOnLineDeviceList.contains(szDevicMAC));
                                            }
                                        }
                                    }
                                });
                                // Runs on the worker thread right after the UI update is posted,
                                // without waiting for that update to finish.
                                Common.setDeviceList();
                            }
                        }
                    }
                });
                thread.start();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getMessage());
                Common.WriteLog("ChkDeviceIsActive_task", TAG, ex.getMessage());
            }
        }
    };

}

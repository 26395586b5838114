/*
 * Start screen for a phone with no stored devices. onCreate publishes the activity through
 * Common.m_context and Common.m_MainActivity, requests permissions, loads settings through Common
 * and starts background work with Common.RunJob. Each onStart checks the stored device count;
 * above zero, it moves straight to DeviceListActivity. Otherwise the user goes on to the
 * RemoteReminderFirstActivity wizard through onMainNext. Back ends the whole process.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "Common";

    MenuItem currentItem;
    private String m_szVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Common.m_context = this;
        Common.m_MainActivity = this;
        super.onCreate(savedInstanceState);

        // Permission requests are answered asynchronously, so the config and job calls below run
        // before the user replies to any prompt.
        SetAllPermission();

        setContentView(R.layout.activity_main);

        Common.GetAppSetID();
        Common.ReadConfig(this);
        Common.RunJob();
    }

    /**
     * On Android 6.0 (API 23) and later, checks nine permissions one at a time. For each one not
     * granted, it asks for the whole Common.PERMISSIONS_ALL set under that check's own request
     * code: 1 to 5, then 7 to 10. Earlier versions grant permissions at install time, so nothing
     * is asked there.
     */
    private void SetAllPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission("android.permission.WAKE_LOCK") != PackageManager.PERMISSION_GRANTED) {
                // 進行權限請求
                ActivityCompat.requestPermissions(this,
                        Common.PERMISSIONS_ALL,
                        1);
            }

            if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                // 進行權限請求
                ActivityCompat.requestPermissions(this,
                        Common.PERMISSIONS_ALL,
                        2);
            }

            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                // 進行權限請求
                ActivityCompat.requestPermissions(this,
                        Common.PERMISSIONS_ALL,
                        3);
            }

            if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                // 進行權限請求
                ActivityCompat.requestPermissions(this,
                        Common.PERMISSIONS_ALL,
                        4);
            }

            if (checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                // 進行權限請求
                ActivityCompat.requestPermissions(this,
                        Common.PERMISSIONS_ALL,
                        5);
            }

            if (checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
                // 進行權限請求
                ActivityCompat.requestPermissions(this,
                        Common.PERMISSIONS_ALL,
                        7);
            }

            if (checkSelfPermission("android.permission.CHANGE_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
                // 進行權限請求
                ActivityCompat.requestPermissions(this,
                        Common.PERMISSIONS_ALL,
                        8);
            }

            if (checkSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
                // 進行權限請求
                ActivityCompat.requestPermissions(this,
                        Common.PERMISSIONS_ALL,
                        9);
            }

            if (checkSelfPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS") != PackageManager.PERMISSION_GRANTED) {
                // 進行權限請求
                ActivityCompat.requestPermissions(this,
                        Common.PERMISSIONS_ALL,
                        10);
            }
        }
    }

    /**
     * Only the first grant result is read, into a local; a denial does not change what this
     * activity does next.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            int iResult = grantResults[0];
        }
    }

    /**
     * Button handler, as its View parameter suggests. It fills the phone MAC in Common if that is
     * still empty, then opens the wizard and finishes this screen.
     */
    public void onMainNext(View view) {
        if (Common.m_szphonemac == null || Common.m_szphonemac.equals("")) {
            Common.m_szphonemac = Common.GetphoneMac();
        }
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, RemoteReminderFirstActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Writes the given ZIP code and fixed defaults for the other keys into the shared
     * Common.ZIPCodeData map; a later call overwrites every one of these keys.
     */
    private void SetZIPCodeData(String zipcode) {
        Common.ZIPCodeData.put("ZIPCode", zipcode);
        Common.ZIPCodeData.put("Hour", "24");
        Common.ZIPCodeData.put("tempid", "C");
        Common.ZIPCodeData.put("Humid", "P");
        Common.ZIPCodeData.put("airid", "PM25");
        Common.ZIPCodeData.put("uvid", "OFF");
        Common.ZIPCodeData.put("country", "US");
    }


    /**
     * Checked on every start. With at least one stored device, the user goes straight to
     * DeviceListActivity and this screen finishes, so it is not left on the back stack. With none,
     * the screen stays and waits for onMainNext.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            int iDeviceCount = Common.CheckDeviceCount();
            if (iDeviceCount > 0) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, DeviceListActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Back finishes the activity and ends the process with System.exit(0); every other key goes to
     * the default handling in super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }
}

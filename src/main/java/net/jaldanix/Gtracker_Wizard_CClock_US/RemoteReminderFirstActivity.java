/*
 * Runs the first step of adding a device. On start it shows a progress dialog while a worker
 * thread makes sure Common holds a WifiManager; if the network is available and
 * Common.m_szContents is empty, it calls Common.ScanDeviceAP on the UI thread and enables Next
 * only when Wi-Fi is on. The Next handler checks the location providers, waits for any running
 * scan, and scans again if Common.m_DeviceAPlist is still empty. It then either shows an alert or
 * opens RemoteReminderActivity. The volatile m_WaitProcess flag links the workers to
 * ShowProgressDialog, which polls it and dismisses the dialog once it is cleared.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class RemoteReminderFirstActivity extends AppCompatActivity
{
    /**
     * Shared by the worker threads and ShowProgressDialog. The dialog stays up while this is true,
     * so every path that sets it must clear it again.
     */
    // Cleared on worker threads while the progress task polls it, so every write must be seen.
    private volatile boolean m_WaitProcess=false;
    /**
     * Holds the activity so the anonymous threads and Runnables below can use it as a Context.
     */
    private final Context m_this=this;
    private final Object m_lock= new Object();

    /**
     * Handles only scan-results broadcasts. It is registered in onCreate and unregistered in
     * onDestroy, so it stays active for the activity's whole lifetime.
     */
    private final BroadcastReceiver mwifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action==null)
                return;
            switch(action)
            {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // Defaults to false, so a broadcast without the extra counts as no fresh
                    // results and the AP list is not refreshed.
                    boolean success = intent.getBooleanExtra(
                            WifiManager.EXTRA_RESULTS_UPDATED, false);
                    if(success)
                        Common.GetWifiAPList();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.adddevice);
        // ShowProgressDialog builds its dialog from this Common field rather than from the outer
        // instance, so it must be set before onStart starts that task.
        Common.m_RemoteReminderFirstActivity=this;
        setContentView(R.layout.activity_remotereminder_first);

        IntentFilter mIntentFilter= new IntentFilter();
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mwifiScanReceiver, mIntentFilter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Set before the task starts so its polling loop does not end at once; each branch of the
        // thread below clears it again.
        m_WaitProcess=true;
        m_ShowProgressDialog = new ShowProgressDialog();
        m_ShowProgressDialog.execute();

      Thread t = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Created lazily and kept in Common; the UI runnable reads it to decide the
                    // Next button's state.
                    if(Common.m_WifiManager==null) {
                        Common.m_WifiManager = (WifiManager) m_this.getSystemService(WIFI_SERVICE);
                    }

                    if(Common.isNetworkAvailable())
                    {
                        // The scan and button update run only when Common.m_szContents is empty;
                        // otherwise the button keeps its layout state and the flag is cleared at
                        // once.
                        if(Common.m_szContents.equals(""))
                        {
                            // Posted to the UI thread because it touches views. The flag is
                            // cleared only at the end of this runnable, so the dialog stays up
                            // until the button state is set.
                            runOnUiThread(new Runnable() {
                                          @Override
                                          public void run()
                                          {
                                              LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
                                              if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                                              {
                                                  // Skips the scan when Common already holds device
                                                  // APs, and also when both location providers are
                                                  // off.
                                                  if(Common.m_DeviceAPlist.size()==0)
                                                  {
                                                      Common.ScanDeviceAP(1000);
                                                  }
                                              }
                                              Button btnNext=(Button)findViewById(R.id.btnNext);
                                              btnNext.setEnabled(Common.m_WifiManager.isWifiEnabled());
                                              // The colour follows the enabled state: white when
                                              // Wi-Fi is on, dark when it is off.
                                              btnNext.setTextColor(btnNext.isEnabled()?getColorStateList(R.color.CCLOCK_CT_White):getColorStateList(R.color.CCLOCK_CT_dark));
                                              m_WaitProcess = false;
                                          }
                                      });
                        }
                        else
                            m_WaitProcess = false;
                    }
                    else
                        m_WaitProcess=false;
                } catch (Exception e) {
                    m_WaitProcess=false;
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mwifiScanReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
            // Back explicitly starts MainActivity and finishes this screen; the super call below
            // still runs afterwards.
            Intent it=new Intent();
            it.setClass(m_this, MainActivity.class);
            startActivity(it);
            finish();
        }

        return super.onKeyDown(keyCode,event);
    }
    boolean m_bHasDevice=false;

    public void onNext(View v)
    {
        // Disabled to stop repeat taps while the search runs. It is re-enabled when location is
        // off, when no device is found, when the search fails, and before moving on.
        v.setEnabled(false);
        try
        {
            LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
            // The providers are checked on the UI thread before any worker starts. With both GPS
            // and network providers off, no scan is attempted.
            if((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
            {
                (new AlertDialog.Builder(this)).setMessage("請開啟定位服務").setPositiveButton(android.R.string.ok,null).show();
                v.setEnabled(true);
            }
            else
            {
                m_WaitProcess = true;
                m_ShowProgressDialog = new ShowProgressDialog();
                m_ShowProgressDialog.execute();
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // A new scan is only considered when the list is empty; for example, a
                            // list filled in onStart goes straight to the next screen.
                            if(Common.m_DeviceAPlist.size()==0)
                            {
                                // wait for a running scan to finish before scanning again
                                while(Common.m_Thread_ScanDeiceAP.isAlive())
                                    Thread.sleep(20);
                                // Rechecked because the scan that just finished may have filled
                                // the list, and scanning again would then be redundant.
                                if(Common.m_DeviceAPlist.size()==0)
                                    Common.ScanDeviceAP(0);
                            }

                            // Cleared before the UI result is posted, so the dialog closes at
                            // about the time the alert or the next screen appears.
                            m_WaitProcess=false;

                            runOnUiThread(new Runnable() {
                                              @Override
                                              public void run()
                                              {
                                                  // The list is read again on the UI thread: if it is
                                                  // empty, an alert is shown and Next is re-enabled;
                                                  // otherwise RemoteReminderActivity is started and
                                                  // this screen finishes.
                                                  if(Common.m_DeviceAPlist.size()==0)
                                                  {
                                                      (new AlertDialog.Builder(m_this)).setMessage("找不到設備,請確認已開啟WIFI網路及設備電源已經開啟而且在重置的狀態").setPositiveButton(android.R.string.ok, null).show();
                                                      v.setEnabled(true);
                                                  }
                                                  else
                                                  {
                                                      Intent it=new Intent();
                                                      it.setClass(m_this, RemoteReminderActivity.class);
                                                      startActivity(it);
                                                      v.setEnabled(true);
                                                      finish();
                                                  }
                                              }
                                          });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Cleared on failure so the progress task's loop ends and the dialog
                            // goes away before the failure toast.
                            m_WaitProcess=false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(m_this, "搜尋設備失敗!", Toast.LENGTH_SHORT).show();
                                    v.setEnabled(true);
                                }
                            });
                        }
                    }
                }.start();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaced each time a new dialog task starts and set back to null in onPostExecute, so it
     * refers only to the latest task.
     */
    protected ShowProgressDialog m_ShowProgressDialog = null;
    /**
     * Shows an indeterminate dialog that cannot be cancelled by touching outside it. On its
     * background thread it polls m_WaitProcess every 2 ms with no time limit, then dismisses the
     * dialog in onPostExecute on the UI thread.
     */
    private class ShowProgressDialog extends AsyncTask<String, Void, Void> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the activity stored in Common, which depends on onCreate having set it.
                    mProgressDialog = new ProgressDialog(Common. m_RemoteReminderFirstActivity);
                    mProgressDialog.setMessage(Common.m_RemoteReminderFirstActivity.getString(R.string.szProcessing));
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setIndeterminate(true);
                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                }
            });
            super.onPreExecute();
        }

        @Override
        protected synchronized Void doInBackground(String...msg)
        {
            try {
                // keep the dialog up until the running work clears m_WaitProcess
                while (m_WaitProcess) {
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs only after the polling loop ends, which means after m_WaitProcess has been
            // cleared.
            mProgressDialog.dismiss();
            mProgressDialog = null;
            m_ShowProgressDialog = null;
            super.onPostExecute(result);
        }
    }
}

/*
 * An AsyncTask that shows a processing dialog and, depending on its first parameter, does one of
 * three things. It can save display settings through Common.nbIot on a separate thread and then
 * show a success or failure toast; sleep for a fixed number of milliseconds; or poll m_WaitProcess
 * until it is cleared or a tick limit runs out. The dialog is created on the UI thread in
 * onPreExecute and dismissed at the end of doInBackground, and onPostExecute shows a toast only in
 * save mode. For the polling modes, the caller must set m_WaitProcess to true before executing and
 * clear it when done, since the loop only waits while the flag is set.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Toast;

public class clsShowProgressDialog extends AsyncTask<String, Void, Void> {
    private ProgressDialog mProgressDialog;
    private Activity m_activity;
    /**
     * A one-element array so the anonymous save thread can write its result back. It stays false
     * unless set_display returns true.
     */
    final boolean[] bSucc = {false};
    /**
     * Set to true only in save mode, so onPostExecute shows a toast only after a save.
     */
    private boolean mbShowMsg=false;
    // Set on other threads while doInBackground polls it, so every write must be seen at once.
    protected volatile boolean m_WaitProcess=false;
    /**
     * The tick limit for the polling loops. Each tick sleeps 2 ms, so the default of 10000 ticks
     * gives roughly 20 s. A positive duration parameter overwrites it with half that value.
     */
    int nTimeCount=10000;

    clsShowProgressDialog(Activity activity) {
        m_activity = activity;
    }

    @Override
    protected void onPreExecute() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(m_activity);
                mProgressDialog.setMessage(m_activity.getString(R.string.szProcessing));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        });
        super.onPreExecute();
    }

    // params[0] is either "SaveDisplayMode" (followed by the display settings) or a duration in milliseconds
    @Override
    protected synchronized Void doInBackground(final String...params) {

        try {
            if (params.length > 0) {
                switch (params[0]) {
                    case "SaveDisplayMode":
                        mbShowMsg = true;

                        // The save runs on its own thread that calls Looper.prepare, and the join
                        // below makes doInBackground wait for it, so bSucc is final before
                        // onPostExecute reads it.
                        Thread t=new Thread(new Runnable() {
                            @Override
                            public void run() {

                                Looper.prepare();
                                // A failure here leaves bSucc false, so the save-failed toast shows.
                                try {
                                    // The token is fetched only while it is empty, then kept in
                                    // Common and reused by later saves.
                                    if (Common.m_AccessToken.equals("")) {
                                    Common.m_AccessToken = Common.nbIot.get_access_token();
                                    }

                                    // The parameters must hold imei, iccid, name, url, seconds,
                                    // start date, start time, end date, end time, loop count and
                                    // week at indexes 1 to 11. A missing or non-numeric value
                                    // throws, and the save counts as failed.
                                    String imei = params[1];
                                    String iccid = params[2];
                                    String name = params[3];
                                    String url = params[4];
                                    int sec = Integer.parseInt(params[5]);
                                    String startDate = params[6];
                                    String startTime = params[7];
                                    String endDate = params[8];
                                    String endTime = params[9];
                                    int loop = Integer.parseInt(params[10]);
                                    String week = params[11];
                                    bSucc[0] = Common.nbIot.set_display(imei, iccid, name, url, sec, startDate, startTime, endDate, endTime, loop, week);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        t.start();
                        try {
                            t.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                    {
                        try
                        {
                            // A first parameter that is neither "SaveDisplayMode" nor a number
                            // throws here; it is caught below, so no wait happens and the dialog
                            // is dismissed at once.
                            int nSec= Integer.parseInt(params[0]);

                            mbShowMsg = false;

                            if (nSec > 0) {
                                // For example, "3000" gives nTimeCount 1500, which is 1500 sleeps
                                // of 2 ms or about 3 s. The flag is not read in this branch.
                                nTimeCount=nSec/2;

                                for (int i = 0; i < nTimeCount; i++) {
                                    Thread.sleep(2);
                                }
                            }
                            else {
                                // A zero or negative value means: wait on the flag, bounded by
                                // nTimeCount.
                                int i=0;
                                while (m_WaitProcess && i < nTimeCount)
                                {
                                    Thread.sleep(2);
                                    i++;
                                }

                                // The counter reaches the limit only if the loop ran out of ticks,
                                // which means the flag was still set for the last tick, so the
                                // timeout toast is shown.
                                if (i>= nTimeCount) {
                                    m_activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(m_activity, "process is timeout.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                // With no parameters, the same bounded polling runs using the default limit of
                // 10000 ticks.
                int i=0;
                while (m_WaitProcess && i < nTimeCount)
                {
                    Thread.sleep(2);
                    i++;
                }

                if (i>= nTimeCount) {
                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(m_activity, "process is timeout.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            // Reached after every branch unless an exception escapes, so the dialog is normally
            // gone before onPostExecute runs.
            mProgressDialog.dismiss();
            mProgressDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // Only save mode shows a toast, and its text is chosen by the value bSucc held after
            // the join.
            if (mbShowMsg) {
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bSucc[0]) {
                            Toast.makeText(m_activity, R.string.SaveSucc, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(m_activity, R.string.savefail, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPostExecute(result);
    }
}

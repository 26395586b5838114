/*
 * Runs as a WorkManager worker whose constructor makes sure the shared state in Common is ready:
 * the app context, the device list cached from the "QRCodeList" preferences, and the alarm message
 * map. doWork then runs a CheckAlermTimerTask on the shared Common timer, blocks for up to ten
 * minutes, and cancels the task before reporting success.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Timer;

public class CheckAlermMessage extends Worker {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Ten minutes in milliseconds (600000). doWork waits this long and runs the timer task every
     * quarter of it.
     */
    private final long m_nWait = 10 * 60 * 1000;

    public CheckAlermMessage(Context appContext, WorkerParameters params)  {
        super(appContext, params);

        try {

            Common.m_bAppFirstStart = false;

            if (Common.m_context == null)
                Common.m_context = getApplicationContext();

            // The preferences are reloaded only when the cache is empty, so an existing cache is
            // never replaced here.
            if (Common.m_szQRCodeDataList.size() == 0) {
                SharedPreferences sp1 = Common.m_context.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
                Common.m_szQRCodeDataList = sp1.getAll();
            }
            if (Common.g_szAlermMessage == null)
                Common.g_szAlermMessage = new HashMap<>();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int m_nTime = 0;

    @Override
    synchronized public @NonNull
    Result doWork() {
        // While the worker waits, the timer task re-checks the connections on its fourth run.
        if (Common.m_timer == null)
            Common.m_timer = new Timer();
        CheckAlermTimerTask task = new CheckAlermTimerTask(this);
        // The period is 600000 / 4 = 150000 ms and the first run is immediate, so runs fall at 0,
        // 150, 300 and 450 seconds.
        Common.m_timer.schedule(task, 0, m_nWait / 4);
        try {
            wait(m_nWait);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        task.cancel();
        return Result.success();
    }

}

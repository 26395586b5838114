/*
 * Checks the alarm watch end to end: a help report from a registered clock must reach a
 * notification and the instant-message log, the CheckAlermMessage work must keep running, and a
 * clock added later must be subscribed at the next re-check. Each test gets a fresh phone and
 * fresh Common state from the Host rule, which also starts the cloud and clock servers the app
 * talks to. The other tests call Common's private telemetry reader by reflection, run
 * SetNotification on its own thread, and drive CheckAlermTimerTask directly to pin down its
 * every-fourth-run re-check.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.espressif.iot.esptouch.EsptouchTask;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.Clock;

/** The alarm watch that the start sets going. */
@RunWith(RobolectricTestRunner.class)
public class AlarmWatchTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void helpFromAClockNotifiesAndTheWorkerKeepsWatching() throws Exception {
        host.registerClock("QRCodeData1", "Kitchen");
        // WorkManager is set up before MainActivity starts, so the unique work that the later wait
        // looks for runs in this process.
        host.startWorkManager();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The cloud's subscriptions are looked up by the clock's station MAC, CLOCK_STATION, not
        // by its access-point MAC.
        Host.await("the telemetry subscription", () -> host.cloud.subscriptions(Host.CLOCK_STATION) == 1);

        host.clock.reportHelp();

        String help = host.app.getString(R.string.szHelp);
        String text = firstNotificationText();
        assertTrue(text, text.contains("Kitchen") && text.contains(help));
        List<String> log = Files.readAllLines(Paths.get(Common.m_szAllDeviceInstantMsgFile));
        // Only the newest log line is checked, and it must end with the clock name followed by the
        // help text.
        assertTrue(log.toString(), log.get(log.size() - 1).endsWith(" Kitchen " + help));

        String work = host.app.getPackageName() + ".CheckAlermMessage";
        Host.await("the worker running", () -> {
            try {
                // get() blocks on the query's future. Any failure becomes an AssertionError, so
                // the wait stops at once instead of running until its timeout.
                List<WorkInfo> infos = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(work).get();
                return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.RUNNING;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNotNull(Common.m_timer);
    }

    @Test
    public void aClockAddedWhileTheAppRunsIsWatchedAtTheReCheck() throws Exception {
        host.registerClock("QRCodeData1", "Kitchen");
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await("the first clock's subscription", () -> host.cloud.subscriptions(Host.CLOCK_STATION) == 1);

        // A second clock with its own access-point and station MACs. The provisioning target below
        // is set to its port, and the scan lists its access point with the access-point MAC in
        // colon form.
        Clock hall = Clock.start(host.cloud, "1AFE34D7E8F9", "18FE34D7E8F9");
        EsptouchTask.targetPort = hall.port();
        host.scanResults("ASIO-025_E8F9", "1a:fe:34:d7:e8:f9");
        RemoteReminderActivity naming = host.findClock();
        Host.confirmAndFinish(naming);
        ((EditText) naming.findViewById(R.id.txtDeviceName)).setText("Hall");
        naming.findViewById(R.id.btnCfgNext).performClick();
        Host.await("the registration", naming::isFinishing);
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        // Two entries mean the list knows both Kitchen and Hall before the watch re-checks.
        Host.await("the device list's online check", () -> Common.m_DeviceList.size() == 2);

        CheckAlermTimerTask task = new CheckAlermTimerTask(worker());
        // Four runs, because only the fourth run resets the counter and re-checks (see
        // timerTaskReChecksOnEveryFourthRun). The subscription for Hall's station MAC should
        // follow that run.
        for (int run = 1; run <= 4; run++) {
            task.run();
        }
        Host.await("the new clock's subscription", () -> host.cloud.subscriptions("18FE34D7E8F9") == 1);
        hall.reportHelp();
        String text = firstNotificationText();
        assertTrue(text, text.contains("Hall"));
        // The Host rule stops only its own clock, so this one is stopped here.
        hall.stop();
    }

    /** Waits for the app's first notification and gives its text. */
    private String firstNotificationText() throws InterruptedException {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.await("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        return shadowOf(notification).getBigText().toString();
    }

    private CheckAlermMessage worker() {
        // The worker is built without WorkManager: no input, no tags, a first attempt, and an
        // executor that runs each task on the calling thread.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        return new CheckAlermMessage(host.app, parameters);
    }

    @Test
    public void telemetryReadingOfOnDconPwAndBt() throws Exception {
        // SetDeviceCurrentInfo is private, so it is reached by reflection and invoked with a null
        // receiver, as a static method.
        Method read = Common.class.getDeclaredMethod("SetDeviceCurrentInfo", String.class, String.class, String.class);
        read.setAccessible(true);
        Common.m_context = host.app;

        // For SID1, on at 1000 and dcon at 2000 give a latest turn-off of 2000 and a status change
        // at 1000.
        read.invoke(null, "SID1", "Kitchen", "{\"data\":{\"on\":[[1000,1]],\"dcon\":[[2000,1]]}}");
        assertEquals(Long.valueOf(2000), Common.g_DeviceLatestTurnOffList.get("SID1"));
        assertEquals(Long.valueOf(1000), Common.m_DeviceStatusChanged.get("SID1"));

        // For SID2, the later pw at 3500 becomes the status-change value instead of on's 3000.
        read.invoke(null, "SID2", "Kitchen", "{\"data\":{\"on\":[[3000,1]],\"dcon\":[[2000,1]],\"pw\":[[3500,7]]}}");
        assertEquals(Long.valueOf(3500), Common.m_DeviceStatusChanged.get("SID2"));

        // For SID3, on alone records no status change.
        read.invoke(null, "SID3", "Kitchen", "{\"data\":{\"on\":[[3000,1]]}}");
        assertFalse(Common.m_DeviceStatusChanged.containsKey("SID3"));

        // For SID4, a bt value of 0 queues no alarm message.
        read.invoke(null, "SID4", "Kitchen", "{\"data\":{\"bt\":[[4000,0]]}}");
        assertFalse(Common.g_szAlermMessage.containsKey("SID4"));
    }

    @Test
    public void helpForAClockNotListedYetStaysQueuedWithoutHoldingTheWatch() throws Exception {
        Common.m_context = host.app;
        Common.g_szAlermMessage.put("SID5", "help Kitchen");

        // It runs on a daemon thread and is joined for at most 5 seconds, so a SetNotification
        // that never returns fails the test without keeping the JVM alive.
        Thread notify = new Thread(Common::SetNotification);
        notify.setDaemon(true);
        notify.start();
        notify.join(5000);

        assertFalse(notify.isAlive());
        // The message for a clock not yet in the device list stays queued for a later pass.
        assertEquals("help Kitchen", Common.g_szAlermMessage.get("SID5"));
    }

    @Test
    public void timerTaskReChecksOnEveryFourthRun() {
        CheckAlermMessage worker = worker();
        CheckAlermTimerTask task = new CheckAlermTimerTask(worker);

        // Runs one to three only count m_nTime up. The fourth run sets it back to 0 and clears
        // m_bFirst.
        for (int run = 1; run <= 3; run++) {
            task.run();
            assertEquals(run, worker.m_nTime);
        }
        task.run();
        assertEquals(0, worker.m_nTime);
        assertFalse(Common.m_bFirst);
    }
}

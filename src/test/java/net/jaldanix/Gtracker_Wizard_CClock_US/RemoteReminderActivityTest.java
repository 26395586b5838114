/*
 * Tests RemoteReminderActivity, which sends the phone's Wi-Fi SSID and password to a clock in
 * setup mode and then fills its naming fields. host.findClock opens the screen with scanned clock
 * access points in Common.m_DeviceAPlist. Confirm starts the send to the Clock over UDP, Finish
 * stays off until the send ends, and Finish then fills the fields from the answer and the scan.
 * The cases cover a missing clock, a 5 GHz network, silence with one or with two scanned clocks,
 * an answer from an unscanned clock and a screen closed mid-send.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Send Wi-Fi to the clock. */
@RunWith(RobolectricTestRunner.class)
public class RemoteReminderActivityTest {
    @Rule
    public final Host host = new Host();

    private static String text(RemoteReminderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void confirmSendsTheWifiAndFinishShowsTheNamingPage() throws Exception {
        RemoteReminderActivity activity = host.findClock();
        // The SSID field shows the network the phone is connected to.
        assertEquals(Host.HOME_SSID, text(activity, R.id.apSsidText));
        Button confirm = activity.findViewById(R.id.confirmBtn);
        assertTrue(confirm.isEnabled());

        ((EditText) activity.findViewById(R.id.apPasswordEdit)).setText("secret-pass");
        confirm.performClick();
        Button finish = activity.findViewById(R.id.btnFinish);
        assertFalse(finish.isEnabled());
        // The send runs in the background, so the test waits for Finish. The Clock keeps the ssid
        // and password it split out of the packet, which proves they arrived intact.
        Host.await("the clock's answer", finish::isEnabled);
        assertEquals(Host.HOME_SSID, host.clock.ssid);
        assertEquals("secret-pass", host.clock.password);

        finish.performClick();
        // The name is CC-Clock_ plus a suffix, and that suffix is empty when no clock answered
        // (see the silent single-clock test). txtMAC shows the scanned access-point MAC and
        // txtClMAC the station MAC from the answer.
        assertEquals("CC-Clock", text(activity, R.id.txtDeviceType));
        assertEquals("CC-Clock_B2C3", text(activity, R.id.txtDeviceName));
        assertEquals(Host.CLOCK_AP, text(activity, R.id.txtMAC));
        assertEquals(Host.CLOCK_STATION, text(activity, R.id.txtClMAC));
    }

    @Test
    public void noClockAccessPointShowsNotFound() throws Exception {
        // Scan results are never delivered here, so no clock access point is known: the activity
        // shows Device_Not_Found and keeps Confirm off.
        host.openFirstScreen();
        RemoteReminderActivity activity = Robolectric.buildActivity(RemoteReminderActivity.class).setup().get();

        assertEquals(activity.getString(R.string.Device_Not_Found), dialogMessage());
        assertFalse(activity.findViewById(R.id.confirmBtn).isEnabled());
    }

    @Test
    public void fiveGigahertzNetworkKeepsConfirmOff() throws Exception {
        // 5180 MHz is the centre frequency of channel 36 in the 5 GHz band. On such a network the
        // screen shows the 5 GHz message and leaves Confirm disabled.
        host.connectWifi(5180);
        RemoteReminderActivity activity = host.findClock();

        assertEquals(activity.getString(R.string.RemoteReminder1_wifi_5g_message), text(activity, R.id.messageView));
        assertFalse(activity.findViewById(R.id.confirmBtn).isEnabled());
    }

    @Test
    public void noAnswerFromTwoClocksShowsTheFailedDialog() throws Exception {
        host.clock.stop();
        // Two clock access points are scanned and the clock is silent, so there is no answer that
        // could pick one of them.
        host.scanResults(Host.CLOCK_SSID, Host.CLOCK_AP_BSSID, "ASIO-025_0F0F", "1a:fe:34:0f:0f:0f");
        RemoteReminderActivity activity = host.findClock();
        assertEquals(2, Common.m_DeviceAPlist.size());

        activity.findViewById(R.id.confirmBtn).performClick();
        String failed = activity.getString(R.string.RemoteReminder1_configure_result_failed);
        // The latest dialog may be one without a message view, so the view is checked for before
        // its text is read.
        Host.await("the failed dialog", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && failed.equals(dialogMessage()));
        assertFalse(activity.findViewById(R.id.btnFinish).isEnabled());
    }

    @Test
    public void answerMatchingNoScannedAccessPointNamesTheClockByItsStationMac() throws Exception {
        // Only an access point unknown to the Clock is scanned, so the answer matches no scanned
        // BSSID and both MAC fields fall back to the station MAC.
        host.scanResults("ASIO-025_0F0F", "1a:fe:34:0f:0f:0f");
        RemoteReminderActivity activity = host.findClock();

        Host.confirmAndFinish(activity);

        assertEquals(Host.CLOCK_STATION, text(activity, R.id.txtMAC));
        assertEquals(Host.CLOCK_STATION, text(activity, R.id.txtClMAC));
    }

    @Test
    public void noAnswerWithOneScannedClockGoesOnWithThatAccessPoint() throws Exception {
        // With the Clock silent, the only scanned clock is enough to go on: txtMAC holds its
        // access-point MAC, while txtClMAC and the name suffix stay empty.
        host.clock.stop();
        RemoteReminderActivity activity = host.findClock();

        Host.confirmAndFinish(activity);

        assertEquals(Host.CLOCK_AP, text(activity, R.id.txtMAC));
        assertEquals("", text(activity, R.id.txtClMAC));
        assertEquals("CC-Clock_", text(activity, R.id.txtDeviceName));
    }

    @Test
    public void closingTheScreenDuringTheSendDropsTheClocksAnswer() throws Exception {
        RemoteReminderActivity activity = host.findClock();
        activity.findViewById(R.id.confirmBtn).performClick();

        // The screen's controller is taken through pause, stop and destroy while the send is still
        // running.
        host.wifiScreen.pause().stop().destroy();
        // The test waits 3000 ms, calling Host.idle every 20 ms (about 150 rounds), long enough
        // for an answer to arrive. Common.m_szContents must still be empty afterwards and Finish
        // still off.
        long until = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < until) {
            Host.idle();
            Thread.sleep(20);
        }

        assertEquals("", Common.m_szContents);
        assertFalse(activity.findViewById(R.id.btnFinish).isEnabled());
    }
}

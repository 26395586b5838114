/*
 * Tests RemoteReminderFirstActivity, the clock search that MainActivity's Next opens. Once scan
 * results are delivered, the clock access points are kept in Common.m_DeviceAPlist and Next opens
 * RemoteReminderActivity. With no clock in the scan, Next shows a not-found dialog and the screen
 * stays open. With location off, Next asks for location instead.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Find the clock. */
@RunWith(RobolectricTestRunner.class)
public class RemoteReminderFirstActivityTest {
    @Rule
    public final Host host = new Host();


    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void scanKeepsTheClockAndNextOpensTheWifiScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onMainNext is called directly with a null view, so the handler has to work without its
        // argument.
        main.onMainNext(null);
        assertEquals(RemoteReminderFirstActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The default scan delivered here holds exactly one clock access point, Host.CLOCK_SSID,
        // as the next two checks show.
        RemoteReminderFirstActivity activity = host.openFirstScreen();
        host.deliverScanResults();

        assertEquals(1, Common.m_DeviceAPlist.size());
        assertEquals(Host.CLOCK_SSID, Common.m_DeviceAPlist.get(0).SSID);
        Button next = activity.findViewById(R.id.btnNext);
        assertTrue(next.isEnabled());
        next.performClick();
        // Next does its work in the background, so the test waits for the screen to finish before
        // reading the started intent.
        Host.await("the Wi-Fi screen", () -> activity.isFinishing());
        assertEquals(RemoteReminderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noClockFoundShowsTheNotFoundDialog() throws Exception {
        // An empty scan list, so the search finds no clock.
        host.scanResults();
        RemoteReminderFirstActivity activity = host.openFirstScreen();
        host.deliverScanResults();
        Button next = activity.findViewById(R.id.btnNext);
        next.performClick();
        // The test waits until Next is enabled again and a dialog with a message exists. Only the
        // start of the text is compared.
        Host.await("the not-found dialog", () -> next.isEnabled() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && dialogMessage().startsWith("找不到設備"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void locationOffKeepsTheSearchAndAsksForLocation() throws Exception {
        // GPS and location are off and Wi-Fi is disabled, while network(false, true) leaves a
        // connection that Common.isNetworkAvailable still accepts.
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setLocationEnabled(false);
        host.wifi.setWifiEnabled(false);
        host.network(false, true);
        assertTrue(Common.isNetworkAvailable());
        RemoteReminderFirstActivity activity = host.openFirstScreen();
        Button next = activity.findViewById(R.id.btnNext);
        // With Wi-Fi off, Next stays disabled. The test then turns Wi-Fi on and enables Next by
        // hand to reach the location check.
        assertFalse("Next stays off with Wi-Fi off", next.isEnabled());

        host.wifi.setWifiEnabled(true);
        next.setEnabled(true);
        next.performClick();
        // Lets the click's queued work run before the dialog text is read.
        Host.idle();
        assertEquals("請開啟定位服務", dialogMessage());
    }
}

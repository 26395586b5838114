/*
 * Drives the naming page of RemoteReminderActivity, reached after the Wi-Fi is sent, through its
 * Next button. A successful Next stores the record under QRCodeData1 in the QRCodeList
 * preferences. The Cloud then lists the clock as online for Common.m_szphonemac, and
 * DeviceCfgActivity opens with the record. An empty name, a duplicate name or an unreachable cloud
 * stores nothing, and a slow cloud must not hold up the click.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Name and register the clock on the naming page (RemoteReminderActivity.on_NextClick). */
@RunWith(RobolectricTestRunner.class)
public class NameAndRegisterTest {
    @Rule
    public final Host host = new Host();

    /**
     * confirmAndFinish sends the Wi-Fi and presses Finish, which leaves the page showing the
     * default name CC-Clock_B2C3 (see RemoteReminderActivityTest).
     */
    private RemoteReminderActivity namingPage() throws InterruptedException {
        RemoteReminderActivity activity = host.findClock();
        Host.confirmAndFinish(activity);
        return activity;
    }

    private Map<String, ?> stored() {
        return host.app.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void nextRegistersStoresAndOpensDisplaySettings() throws Exception {
        RemoteReminderActivity activity = namingPage();

        activity.findViewById(R.id.btnCfgNext).performClick();
        // The click returns before the cloud answers (see the slow-network test), so the test
        // waits for the activity to finish instead of checking right away.
        Host.await("the registration", activity::isFinishing);

        String record = (String) stored().get("QRCodeData1");
        // The DeviceID part comes from the cloud, so only the prefix is compared; the record
        // itself is the failure message.
        assertTrue(record, record.startsWith(Host.CLOCK_CONTENTS + ",DeviceName:CC-Clock_B2C3,DeviceID:"));
        // query_online returns only clocks whose device owner equals the given phone MAC, so this
        // holds only if registration also assigned the device to Common.m_szphonemac.
        assertTrue(Common.nbIot.query_online(Common.m_szphonemac).contains(Host.CLOCK_AP));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceCfgActivity.class.getName(), next.getComponent().getClassName());
        // DeviceCfgActivity receives the exact stored text under the extra key DaviceData_EXTRA.
        assertEquals(record, next.getStringExtra("DaviceData_EXTRA"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyOrDuplicateNameOrCloudRefusalStoresNothing() throws Exception {
        RemoteReminderActivity activity = namingPage();
        EditText name = activity.findViewById(R.id.txtDeviceName);
        Button next = activity.findViewById(R.id.btnCfgNext);

        name.setText("");
        next.performClick();
        assertEquals(activity.getString(R.string.inputdevicename), ShadowToast.getTextOfLatestToast());

        // A stored name of Hall Clock makes the name Clock count as a duplicate, so the check
        // rejects a name even when it is not equal to a stored one.
        host.storeClock("QRCodeData1", "0,Device Type:CC-Clock,MAC:AAAAAAAAAAAA,DeviceName:Hall Clock,DeviceID:1");
        name.setText("Clock");
        next.performClick();
        assertEquals(activity.getString(R.string.devicenameduplicate), ShadowToast.getTextOfLatestToast());

        // With the cloud's servers stopped, the request fails, and this must end in the
        // CreateDevicefail toast rather than in a stored record.
        host.cloud.stop();
        name.setText("Bedroom");
        next.performClick();
        String refused = activity.getString(R.string.CreateDevicefail);
        Host.await("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));

        // Only the record stored at 107 remains, so none of the three refused attempts stored
        // anything, and Next is enabled again for a retry.
        assertEquals(1, stored().size());
        assertTrue(next.isEnabled());
    }

    @Test
    public void nextGivesTheScreenBackWhileTheCloudIsSlow() throws Exception {
        RemoteReminderActivity activity = namingPage();
        Button next = activity.findViewById(R.id.btnCfgNext);
        // Makes the cloud answer slowly, so Next must hand the request off rather than wait for
        // it.
        host.slowNetwork();

        // Host.assertQuick fails the test when the click does not return quickly. While the
        // request is pending, Next stays disabled and the activity stays open.
        Host.assertQuick("Next", next::performClick);

        assertFalse(next.isEnabled());
        assertFalse(activity.isFinishing());
    }
}

/*
 * Builds MainActivity under Robolectric and checks its two kinds of start. On a fresh start it
 * shows Next, requests Common.PERMISSIONS_ALL and sets Common.m_bConfigReaded. When a clock record
 * is already stored, it hands over to DeviceListActivity and finishes. JUnit makes a new instance
 * for each test, so every test gets its own Host.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void startShowsNextAsksPermissionsAndReadsConfig() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Next", ((Button) activity.findViewById(R.id.btnMainNext)).getText().toString());
        // getLastRequestedPermission holds the array the activity passed to requestPermissions,
        // and assertArrayEquals also checks its order.
        assertArrayEquals(Common.PERMISSIONS_ALL, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(Common.m_bConfigReaded);
    }

    @Test
    public void startWithStoredClockHandsOverToDeviceList() {
        // The record is stored before the activity is built, and that is what makes the start skip
        // its own screen. Its shape, CLOCK_CONTENTS followed by name and ID fields, matches what
        // NameAndRegisterTest finds stored after registering.
        host.storeClock("QRCodeData1", Host.CLOCK_CONTENTS + ",DeviceName:Kitchen,DeviceID:1,userid:");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

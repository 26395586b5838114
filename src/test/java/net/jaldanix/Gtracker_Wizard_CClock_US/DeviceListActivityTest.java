/*
 * Drives the device list with two clocks: Kitchen, registered with the cloud, and Bedroom, whose
 * record names a device ID the cloud does not have. Tests check that each card's switch follows
 * the cloud's online state, and that renames from the title or the context menu reach both the
 * cloud and the stored record. They also check that a delete removes the card and its record, and
 * that the last delete returns to MainActivity. Others check that slow renames give the UI thread
 * back, that closing the list cancels its timer, and that the settings button opens
 * DeviceCfgActivity with the clock's record.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.gridlayout.widget.GridLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

/** The device list, rename, delete and configure. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * The cloud cannot find this record's DeviceID, so the clock stays offline and its rename is
     * refused. Its MACs differ from Kitchen's.
     */
    private static final String OFFLINE = "0,Device Type:CC-Clock,Type Code:13,MAC:1AFE34C4D5E6,ClMAC:18FE34C4D5E6"
            + ",DeviceName:Bedroom,DeviceID:no-such-device,userid:";

    @Rule
    public final Host host = new Host();
    /**
     * Kept so closingTheListStopsItsOnlineTimer can drive the lifecycle through to destroy.
     */
    private ActivityController<DeviceListActivity> controller;
    private DeviceListActivity activity;

    @Before
    public void setUp() throws Exception {
        // Kitchen is stored under QRCodeData1 and Bedroom under QRCodeData2, and the list is built
        // from both.
        host.registerClock("QRCodeData1", "Kitchen");
        host.storeClock("QRCodeData2", OFFLINE);
        controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        activity = controller.get();
    }

    private Device card(String name) {
        // Finds a card by its exact name and gives null once the card is gone, which the delete
        // tests wait for.
        GridLayout grid = activity.findViewById(R.id.gdlmydevice);
        for (int i = 0; i < grid.getChildCount(); i++) {
            Device device = (Device) grid.getChildAt(i);
            if (device.GetDeviceName().equals(name)) {
                return device;
            }
        }
        return null;
    }

    private String stored(String key) {
        // Reads a record from the QRCodeList preferences where clocks are stored. It gives null
        // once the key has been removed.
        return host.app.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Types the new name into the latest rename dialog and presses OK. */
    private static void renameTo(String name) {
        // Uses the newest dialog, so it must run right after the tap that opened the rename
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cardsFollowTheCloudsOnlineStateAndTheMenuWorks() throws Exception {
        GridLayout grid = activity.findViewById(R.id.gdlmydevice);
        assertEquals(2, grid.getChildCount());
        // Kitchen's switch turns on only after the asynchronous online check, so the test waits
        // for it. Bedroom's switch is still off at that point.
        Host.await("the online check", () -> ((SwitchCompat) card("Kitchen").findViewById(R.id.sw)).isChecked());
        assertFalse(((SwitchCompat) card("Bedroom").findViewById(R.id.sw)).isChecked());

        // The options menu is inflated into a bare MenuBuilder so its items can be fired by ID.
        // About shows szVersion formatted with Common.g_szVersion, and the wizard item starts
        // RemoteReminderFirstActivity.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.mnuAbout, 0);
        assertEquals(String.format(activity.getString(R.string.szVersion), Common.g_szVersion),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        menu.performIdentifierAction(R.id.mnuGotoWizard, 0);
        assertEquals(RemoteReminderFirstActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titleTapRenamesInTheCloudAndTheRecord() throws Exception {
        Device kitchen = card("Kitchen");
        kitchen.txtTitle.performClick();
        // The rename dialog shows the clock's access-point MAC, not its station MAC.
        assertEquals("MAC:" + Host.CLOCK_AP, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtMAC)).getText().toString());

        renameTo("Living Room");
        Host.await("the new title", () -> kitchen.GetDeviceName().equals("Living Room"));
        // The trailing comma makes the check match the whole DeviceName field.
        assertTrue(stored("QRCodeData1").contains("DeviceName:Living Room,"));

        card("Bedroom").txtTitle.performClick();
        renameTo("Attic");
        // The cloud refuses Bedroom's rename: the failure toast shows, and the stored record stays
        // exactly as written.
        Host.await("the refusal", () -> activity.getString(R.string.szReNameDeviceFail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(OFFLINE, stored("QRCodeData2"));
    }

    @Test
    public void longPressRenameGoesThroughTheContextMenu() throws Exception {
        card("Kitchen").txtTitle.performLongClick();
        // The long press records which card is selected, and the context menu's ReName then acts
        // on that name.
        assertEquals("Kitchen", activity.m_szCurrentSelDeviceName);

        activity.onContextItemSelected(new RoboMenuItem(R.id.ReName));
        renameTo("Hall");

        Host.await("the renamed card", () -> card("Hall") != null);
        assertTrue(stored("QRCodeData1").contains("DeviceName:Hall,"));
    }

    @Test
    public void deleteRemovesTheCardAndTheLastOneReturnsToTheStart() throws Exception {
        card("Bedroom").findViewById(R.id.btndelDevice).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm message is szConfirmDelDevice formatted with the card's name.
        assertEquals(String.format(activity.getString(R.string.szConfirmDelDevice), "Bedroom"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await("the card removed", () -> card("Bedroom") == null);
        // A null result means the record's key is gone from the preferences.
        assertEquals(null, stored("QRCodeData2"));
        assertEquals(1, ((GridLayout) activity.findViewById(R.id.gdlmydevice)).getChildCount());

        card("Kitchen").findViewById(R.id.btndelDevice).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no clocks left, the list finishes and starts MainActivity.
        Host.await("the start screen", () -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteFindsTheClockWhoseNameAnotherClocksNameHolds() throws Exception {
        // Bed is contained in Bedroom. replace changes both the MAC and ClMAC endings from C4D5E6
        // to C4D5E7. Deleting Bed must remove QRCodeData3 and leave Bedroom's record untouched.
        host.storeClock("QRCodeData3", OFFLINE.replace("Bedroom", "Bed").replace("C4D5E6", "C4D5E7"));
        activity.DeleteDevice("Bed");
        Host.await("the record removed", () -> stored("QRCodeData3") == null);
        assertEquals(OFFLINE, stored("QRCodeData2"));
    }

    @Test
    public void renameGivesTheScreenBackWhileTheCloudIsSlow() throws Exception {
        // From here on, every cloud request waits out its time, yet each OK must still return
        // within assertQuick's 3000 ms.
        host.slowNetwork();
        card("Kitchen").txtTitle.performClick();
        // The dialog's OK runs its listener from the main looper.
        Host.assertQuick("OK on the title's rename", () -> {
            renameTo("Hall");
            Host.idle();
        });

        // The same rename through the long press and the context menu must be just as quick.
        card("Kitchen").txtTitle.performLongClick();
        activity.onContextItemSelected(new RoboMenuItem(R.id.ReName));
        Host.assertQuick("OK on the menu's rename", () -> {
            renameTo("Hall");
            Host.idle();
        });
    }

    @Test
    public void closingTheListStopsItsOnlineTimer() {
        // After destroy, the list's Timer must be cancelled. Scheduling on a cancelled
        // java.util.Timer throws IllegalStateException, which is what the test asserts.
        controller.pause().stop().destroy();
        Timer timer = ReflectionHelpers.getField(activity, "m_timer");
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void settingsButtonOpensThatClocksDisplaySettings() {
        card("Kitchen").findViewById(R.id.btncfg).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceCfgActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries Kitchen's stored record unchanged, and the list finishes as the
        // settings screen opens.
        assertEquals(stored("QRCodeData1"), next.getStringExtra("DaviceData_EXTRA"));
        assertTrue(activity.isFinishing());
    }
}

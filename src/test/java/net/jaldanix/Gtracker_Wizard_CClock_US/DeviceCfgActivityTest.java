/*
 * Drives the display-settings screen for one registered clock: it opens the screen with the
 * clock's stored record, looks up a ZIP code, picks spinner positions and saves. It then checks
 * what the clock received and what a reopened screen shows. Save stays off until a ZIP lookup
 * succeeds, so most tests enter a ZIP first. The helpers run the main looper until the
 * asynchronous loads, lookups and saves finish, rather than treating them as done when a click
 * returns.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Display settings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCfgActivityTest {
    /**
     * The positions passed to select and assertSelected follow this order, one per spinner, so
     * each call needs exactly five.
     */
    private static final int[] SPINNERS = {R.id.spTimesystem, R.id.sptempidx, R.id.spHumidityidx, R.id.spairidx, R.id.spuvidx};

    @Rule
    public final Host host = new Host();
    /**
     * The stored record string, which the screen receives through its intent extra.
     */
    private String record;

    @Before
    public void setUp() throws Exception {
        record = host.registerClock("QRCodeData1", "Kitchen");
    }

    /** Opens the screen for the clock and waits until its settings are shown. */
    private DeviceCfgActivity open() throws InterruptedException {
        Intent intent = new Intent(host.app, DeviceCfgActivity.class).putExtra("DaviceData_EXTRA", record);
        DeviceCfgActivity activity = Robolectric.buildActivity(DeviceCfgActivity.class, intent).setup().get();
        Spinner uv = activity.findViewById(R.id.spuvidx);
        // The UV spinner is last in SPINNERS, and its adapter being set is taken to mean the
        // settings have loaded.
        Host.await("the settings", () -> uv.getAdapter() != null);
        return activity;
    }

    /** Types a ZIP and presses Enter, then waits for the lookup. */
    private static void enterZip(DeviceCfgActivity activity, String zip) throws InterruptedException {
        EditText edit = activity.findViewById(R.id.edtZIPCode);
        edit.setText(zip);
        // The latest toast string is kept by reference. The wait ends when Save turns on for a
        // good ZIP or when a different toast string appears for a refused one.
        String before = ShadowToast.getTextOfLatestToast();
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.await("the ZIP lookup", () -> activity.findViewById(R.id.btnSaveDisplayMode).isEnabled()
                || ShadowToast.getTextOfLatestToast() != before);
    }

    private static void select(DeviceCfgActivity activity, int... positions) {
        for (int i = 0; i < SPINNERS.length; i++) {
            ((Spinner) activity.findViewById(SPINNERS[i])).setSelection(positions[i]);
        }
    }

    private static void assertSelected(DeviceCfgActivity activity, int... positions) {
        for (int i = 0; i < SPINNERS.length; i++) {
            assertEquals("spinner " + i, positions[i], ((Spinner) activity.findViewById(SPINNERS[i])).getSelectedItemPosition());
        }
    }

    private static void save(DeviceCfgActivity activity) throws InterruptedException {
        String saved = activity.getString(R.string.SaveSucc);
        activity.findViewById(R.id.btnSaveDisplayMode).performClick();
        // A save counts as done only once the SaveSucc toast shows.
        Host.await("the save", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(DeviceCfgActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void zipLookupSaveAndReopenShowTheSavedSettings() throws Exception {
        DeviceCfgActivity activity = open();
        // A fresh clock opens at positions 1,0,0,0,1, with Save off until a ZIP is entered.
        assertSelected(activity, 1, 0, 0, 0, 1);
        assertFalse(activity.findViewById(R.id.btnSaveDisplayMode).isEnabled());

        enterZip(activity, "10001");
        assertEquals("New York NY", text(activity, R.id.txtArea));
        select(activity, 0, 1, 0, 1, 0);
        save(activity);

        // Positions 0,1,0,1,0 with ZIP 10001 reach the clock as hour 12, tempidx F, humdidx P,
        // airidx off, uvidx uv, tzone -5 and zip 10001.
        JSONObject display = host.clock.display;
        assertEquals(12, display.getInt("hour"));
        assertEquals("F", display.getString("tempidx"));
        assertEquals("P", display.getString("humdidx"));
        assertEquals("off", display.getString("airidx"));
        assertEquals("uv", display.getString("uvidx"));
        assertEquals(-5, display.getInt("tzone"));
        assertEquals("10001", display.getString("zip"));

        DeviceCfgActivity reopened = open();
        assertSelected(reopened, 0, 1, 0, 1, 0);
        assertEquals("10001", text(reopened, R.id.edtZIPCode));
        // After reopening, the area for the saved ZIP comes back from a lookup, so the test waits
        // for it rather than reading it at once.
        Host.await("the saved ZIP's area", () -> "New York NY".equals(text(reopened, R.id.txtArea)));
        assertTrue(reopened.findViewById(R.id.btnSaveDisplayMode).isEnabled());
    }

    @Test
    public void unknownOrNonNumericZipKeepsSaveOff() throws Exception {
        DeviceCfgActivity activity = open();

        // A numeric but unknown ZIP and a non-numeric one are refused with different toasts, and
        // neither turns Save on.
        enterZip(activity, "99999");

        assertEquals("Invalid zipcode", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.txtArea));
        assertFalse(activity.findViewById(R.id.btnSaveDisplayMode).isEnabled());

        enterZip(activity, "ABCDE");

        assertEquals("no data.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnSaveDisplayMode).isEnabled());
    }

    @Test
    public void saveGivesTheScreenBackWhileTheZipLookupIsSlow() throws Exception {
        DeviceCfgActivity activity = open();
        enterZip(activity, "10001");
        // After a good lookup, the cloud is made to accept connections and never answer. The ZIP
        // is then changed, so the click meets the silent server.
        host.slowNetwork();
        ((EditText) activity.findViewById(R.id.edtZIPCode)).setText("60601");

        // The click must return within the 3000 ms that assertQuick allows, and Save is left off
        // afterwards.
        Host.assertQuick("Save", activity.findViewById(R.id.btnSaveDisplayMode)::performClick);

        assertFalse(activity.findViewById(R.id.btnSaveDisplayMode).isEnabled());
    }

    @Test
    public void zipTimeZonesFollowTheZoneAbbreviation() throws Exception {
        DeviceCfgActivity activity = open();
        String[][] zipAndZone = {{"02108", "-5"}, {"60601", "-6"}, {"94103", "-8"}, {"00901", "-4"}, {"80202", "-6"}};
        for (String[] expected : zipAndZone) {
            // Clearing tzone first means each ZIP's zone must come from its own lookup, not linger
            // from the one before. For example, 60601 and 80202 both give -6, and 00901 gives -4.
            Common.ZIPCodeData.remove("tzone");
            enterZip(activity, expected[0]);
            assertEquals(expected[0], expected[1], Common.ZIPCodeData.get("tzone"));
        }
    }

    @Test
    public void offSettingsReopenFromTheCacheWhenTheCloudIsDown() throws Exception {
        DeviceCfgActivity activity = open();
        enterZip(activity, "60601");
        // Positions 2,2,1,1,1 send hour -1 and tempidx off.
        select(activity, 2, 2, 1, 1, 1);
        save(activity);
        assertEquals(-1, host.clock.display.getInt("hour"));
        assertEquals("off", host.clock.display.getString("tempidx"));

        // With the cloud stopped, the reopened screen must show the saved positions, the ZIP and
        // the area from the cache.
        host.cloud.stop();
        DeviceCfgActivity reopened = open();

        assertSelected(reopened, 2, 2, 1, 1, 1);
        assertEquals("60601", text(reopened, R.id.edtZIPCode));
        Host.await("the cached ZIP's area", () -> "Chicago IL".equals(text(reopened, R.id.txtArea)));
    }
}

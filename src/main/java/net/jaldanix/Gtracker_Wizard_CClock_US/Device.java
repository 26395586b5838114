/*
 * Shows one device row inside DeviceListActivity, built from "key:value" strings that give its
 * MACs and user id. Tapping the title opens a rename dialog: the matching entry in the
 * "QRCodeList" preferences is found, the remote rename runs on a worker thread, and on success the
 * stored entry and the title are updated. The config button opens DeviceCfgActivity with the
 * matching cached entry. The delete button asks the activity to remove the device after
 * confirmation. The context menu records this device as the activity's current selection.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextPaint;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Map;
import java.util.Objects;

public class Device extends ConstraintLayout {
    public ConstraintLayout DeviceLayout;
    public TextView txtTitle;
    private DeviceListActivity m_DeviceListActivity;
    /**
     * Each of these stays "" when the construction data has no entry with that key.
     */
    private String m_szApMAC = "";
    private String m_szClMAC = "";
    private String m_szuserid = "";
    private ContextMenu m_ContextMenu;
    private String m_szDeviceName;


    public Device(final Context context, String[] data) {
        super(context);

        init(context, data, 0);
    }

    private SwitchCompat sw;
    private Button btncfg;
    private Button btnPutDevice;
    private Button btndelDevice;

    /**
     * Each item of data is split on ':'. Only the MAC, ClMAC and userid keys are kept, and the
     * value is the piece after the first colon. For example, "MAC:abc" gives "abc"; items without
     * a colon are ignored.
     */
    private void init(Context context, String[] data, int flags) {
        m_context = context;

        // Inflating into this view comes first, because the findViewById calls below only find the
        // children once the layout is attached.
        inflate(context, R.layout.device, this);

        for (String string : data) {
            String[] dataArray = string.split(":");
            if (dataArray.length > 1) {
                if (dataArray[0].equals("MAC"))
                    m_szApMAC = dataArray[1];
                else if (dataArray[0].equals("ClMAC"))
                    m_szClMAC = dataArray[1];
                else if (dataArray[0].equals("userid"))
                    m_szuserid = dataArray[1];
            }
        }

        // The context must be a DeviceListActivity, or this cast throws; the dialogs, preferences
        // and callbacks below all go through it.
        m_DeviceListActivity = (DeviceListActivity) m_context;
        DeviceLayout = findViewById(R.id.DeviceLayout);
        txtTitle = findViewById(R.id.txtTitle);
        sw = findViewById(R.id.sw);
        btncfg = findViewById(R.id.btncfg);
        btndelDevice = findViewById(R.id.btndelDevice);

        txtTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Device_Rename DeviceRename;
                // The current title is taken as the old name; it is both the search text and the
                // text replaced on success.
                m_szDeviceName = txtTitle.getText().toString();

                DeviceRename = new Device_Rename(m_DeviceListActivity);

                DeviceRename.setname(m_szDeviceName);

                DeviceRename.setMAC("MAC:" + m_szApMAC);

                AlertDialog.Builder Dlg = new AlertDialog.Builder(m_DeviceListActivity)
                        .setTitle(R.string.szReNameDevice)
                        .setView(DeviceRename)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                String szDevicID = "";
                                String szDevicMAC = "";
                                String szDevicClMAC = "";
                                String szTypeCode = "";

                                try {

                                    final String szNewName = DeviceRename.getname();

                                    SharedPreferences sp1 = m_DeviceListActivity.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
                                    Map<String, ?> QRCodeData = sp1.getAll();
                                    Object[] KeySet = QRCodeData.keySet().toArray();

                                    // Walks a snapshot of the keys, one preference entry per step,
                                    // looking for the entry of the device being renamed.
                                    for(int nIdx = 0; nIdx < QRCodeData.size(); nIdx++) {

                                        String szKey = KeySet[nIdx].toString();
                                        // A null value makes requireNonNull throw; the catch below
                                        // then shows the failure toast.
                                        String szData = Objects.requireNonNull(QRCodeData.get(szKey)).toString();
                                        if (szData.equals("")) continue;

                                        // A cheap substring test first; the exact,
                                        // case-insensitive name check comes after the entry is
                                        // parsed.
                                        if (szData.contains(m_szDeviceName)) {

                                            // Reset for each candidate entry, so fields from an
                                            // entry that did not match never carry over.
                                            szDevicID = "";
                                            szDevicMAC = "";
                                            szDevicClMAC = "";
                                            String szDeviceType = "";
                                            szTypeCode = "";
                                            String szDeviceName = "";
                                            final String[] szRet = {""};

                                            // Entries are comma-separated "key:value" pairs. Keys
                                            // are compared ignoring case, so "devicename:x" also
                                            // sets szDeviceName.
                                            String[] data = szData.split(",");
                                            for (String values : data) {

                                                String[] value = values.split(":");
                                                if (value.length > 1) {
                                                    if (value[0].equalsIgnoreCase("DeviceID")) {
                                                        szDevicID = value[1];
                                                    } else if (value[0].equalsIgnoreCase("MAC")) {
                                                        szDevicMAC = value[1];
                                                    } else if (value[0].equalsIgnoreCase("ClMAC")) {
                                                        szDevicClMAC = value[1];
                                                    } else if (value[0].equalsIgnoreCase("Device Type")) {
                                                        szDeviceType = value[1];
                                                    } else if (value[0].equalsIgnoreCase("Type Code")) {
                                                        szTypeCode = value[1];
                                                    } else if (value[0].equalsIgnoreCase("DeviceName")) {
                                                        szDeviceName = value[1];
                                                    }
                                                }
                                            }

                                            if (szDeviceName.equalsIgnoreCase(m_szDeviceName)) {

                                                // Copies into final locals so the anonymous Runnable
                                                // can capture them.
                                                String finalSzDevicID = szDevicID;
                                                String finalSzDevicMAC = szDevicMAC;
                                                String finalSzDevicClMAC = szDevicClMAC;
                                                String finalSzTypeCode = szTypeCode;
                                                // The remote call and its answer are handled on
                                                // their own thread, so this click handler does not
                                                // wait for them. The one-element array lets the inner
                                                // class write the result.
                                                Thread nbIoT = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The rename counts as accepted only when the remote
                                                        // call returns the same device ID that was sent.
                                                        szRet[0] = Common.nbIot.set_device_type(finalSzDevicID, szNewName, finalSzDevicMAC, finalSzDevicClMAC, finalSzTypeCode);
                                                        if (szRet[0].equals(finalSzDevicID)) {

                                                            // Only the exact text "DeviceName:<old name>" is
                                                            // swapped, so the rest of the stored entry keeps its
                                                            // fields.
                                                            String szNewData = szData.replace("DeviceName:" + m_szDeviceName, "DeviceName:" + szNewName);

                                                            // apply() writes the preference in the background
                                                            // and does not report errors.
                                                            sp1.edit()
                                                                    .putString(szKey, szNewData)
                                                                    .apply();

                                                            // Views may only be changed on the UI thread, so the
                                                            // new title is posted there from the worker thread.
                                                            m_DeviceListActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    txtTitle.setText(szNewName);
                                                                }
                                                            });
                                                        } else {
                                                            m_DeviceListActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(m_DeviceListActivity, m_DeviceListActivity.getString(R.string.szReNameDeviceFail), Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                });

                                                nbIoT.start();

                                                // Stops after the first entry whose name matches, so
                                                // one confirmation starts at most one remote rename.
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(m_DeviceListActivity, m_DeviceListActivity.getString(R.string.szReNameDeviceFail), Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                Dlg.show();
            }
        });

        // The switch is display-only: its state changes only through SetStatus, never by a tap.
        sw.setClickable(false);

        btncfg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                m_szDeviceName = txtTitle.getText().toString();

                // Searches the shared cache in Common instead of reading the preferences again.
                // Each value is cast to String, so a non-string value would throw here.
                for(Object oData : Common.m_szQRCodeDataList.values()) {
                    String szData = (String) oData;

                    if(szData.contains("0,")) {

                        // The trailing comma stops a prefix match. For example,
                        // "DeviceName:Kitchen2," does not contain "DeviceName:Kitchen,". The name
                        // therefore has to be followed by another field in the entry.
                        String szSearch = "DeviceName:" + m_szDeviceName + ",";
                        if(szData.contains(szSearch)) {

                            // The whole matched entry goes to DeviceCfgActivity under the
                            // "DaviceData_EXTRA" key, and the list activity finishes. Only the
                            // first match is used.
                            Intent intent = new Intent();
                            intent.setClass(m_DeviceListActivity, DeviceCfgActivity.class);
                            intent.putExtra("DaviceData_EXTRA", szData);
                            m_DeviceListActivity.startActivity(intent);
                            m_DeviceListActivity.finish();

                            break;
                        }
                    }

                }
            }
        });

        btndelDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                m_szDeviceName = txtTitle.getText().toString();

                String szText = m_DeviceListActivity.getString(R.string.szConfirmDelDevice);
                // The placeholder is filled by literal text replacement of "%s", not by
                // String.format, so other format characters in the resource stay as they are.
                String szMessage = szText.replace("%s", m_szDeviceName);

                new AlertDialog.Builder(m_DeviceListActivity)
                        .setMessage(szMessage)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is left to the activity, which is passed the name as
                                // shown in the title.
                                m_DeviceListActivity.DeleteDevice(m_szDeviceName);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // The selection is taken from the current title, so it reflects any rename that has
        // already reached the UI.
        m_szDeviceName = txtTitle.getText().toString();
        if (m_szDeviceName != null) {
            m_ContextMenu = menu;
            MenuInflater Inflater = m_DeviceListActivity.getMenuInflater();
            Inflater.inflate(R.menu.menu_sub, m_ContextMenu);

            // The activity's menu handlers act on these two fields, so they must be set before the
            // menu is shown.
            m_DeviceListActivity.m_szCurrentSelDeviceName = m_szDeviceName;
            m_DeviceListActivity.m_szCurrentSelDeviceMAC = m_szApMAC;

            super.onCreateContextMenu(m_ContextMenu);
        }
    }

    /**
     * Reads the displayed title, so after a successful rename this returns the new name.
     */
    public String GetDeviceName() {
        return txtTitle.getText().toString();
    }

    public void SetDeviceName(String szDeviceName) {
        txtTitle.setText(szDeviceName);
    }

    /**
     * Returns the AP MAC parsed at construction, or "" if the data had no MAC entry.
     */
    public String GetDeviceMAC() {
        return m_szApMAC;
    }

    /**
     * Sets the switch's checked state directly; this is the only way the state changes, because
     * taps are disabled.
     */
    public void SetStatus(boolean bOnOff) {
        sw.setChecked(bOnOff);
    }

    private Context m_context;
    private float mTextWidth;
    private float mTextHeight;
    private TextPaint mTextPaint;
}

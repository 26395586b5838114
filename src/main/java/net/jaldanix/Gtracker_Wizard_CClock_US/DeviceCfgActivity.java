/*
 * Shows and saves one device's display settings: clock format, temperature, humidity, air and UV
 * units, and a ZIP code. onCreate splits the incoming "Name:Value" list into the device fields and
 * wires the listeners. onStart then runs Setdisplaymode, which loads settings on a worker thread,
 * fills the spinners and checks the ZIP. VerifyZIPCode resolves the ZIP from Common.m_ZIPCodeCache
 * or through ParserData and a Common.nbIot query, and leaves the area and time zone in
 * Common.ZIPCodeData for the save click to read. The save button is enabled only after the ZIP
 * verifies, and the ZIP is checked again before each save.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import org.json.JSONObject;

public class DeviceCfgActivity extends AppCompatActivity {
    /**
     * Both fields refer to this activity; m_DeviceCfgActivity is what the anonymous Runnables pass
     * to VerifyZIPCode, because inside them "this" is the Runnable.
     */
    private final Context m_context = this;
    private final DeviceCfgActivity m_DeviceCfgActivity = this;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * These static values are set in onCreate from the intent extra and read later on worker
     * threads; m_szdevicemac is also the key for Common.m_DisplaySettingData and the
     * "DevicesDisplay" preferences.
     */
    private static String m_szDeviceName;
    private static String m_szdevicemac ;
    private static String m_szdeviceClmac;
    /**
     * Filled from the SID and DeviceID entries of the extra when they are present.
     */
    private String m_szSID;
    private String m_szDeviceID;
    private double m_latitude;
    private double m_longitude;
    /**
     * Holds the raw "Name:Value" pieces of the last extra parsed; as a static field it keeps them
     * after onCreate returns.
     */
    public static String[] m_szDeviceDataArray;
    /**
     * A new instance is created for each operation; error handlers and VerifyZIPCode clear
     * m_WaitProcess on whichever instance the field holds at that moment.
     */
    private clsShowProgressDialog m_ShowProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_cfg);
        setTitle(R.string.szsetdisplaymode);

        // This dialog is started before the extra is parsed, and it is separate from the one
        // Setdisplaymode creates in onStart.
        m_ShowProgressDialog = new clsShowProgressDialog(DeviceCfgActivity.this);
        m_ShowProgressDialog.execute("500");

        Intent intent = getIntent();
        // The key must match the sender's spelling exactly; if the extra is absent, getStringExtra
        // gives null and the split below fails.
        String szDeviceInfo = intent.getStringExtra("DaviceData_EXTRA");
        // For example, "DeviceName:Clock1,SID:7" becomes the pieces "DeviceName:Clock1" and
        // "SID:7".
        m_szDeviceDataArray = szDeviceInfo.split(",");
        // The phone MAC is looked up once and kept in Common; the save call later sends it.
        if((Common.m_szphonemac==null)||(Common.m_szphonemac.equals("")))
        {
            Common.m_szphonemac = Common.GetphoneMac();
        }
        for (String sdata:m_szDeviceDataArray)
        {
            String[] sNameValue = sdata.split(":");

            // Pieces with no colon are skipped, unknown names are ignored, a repeated name keeps
            // its last value, and only the text between the first and second colon is taken as the
            // value.
            if (sNameValue.length>1)
            {
                if(sNameValue[0].equals("MAC")){m_szdevicemac  = sNameValue[1];}
                else if(sNameValue[0].equals("ClMAC")){m_szdeviceClmac  = sNameValue[1];}
                else if(sNameValue[0].equals("SID")){m_szSID  = sNameValue[1];}
                else if(sNameValue[0].equals("DeviceID")){m_szDeviceID  = sNameValue[1];}
                else if(sNameValue[0].equals("DeviceName")){m_szDeviceName  = sNameValue[1];}

            }
        }

        // Listeners are wired here, before onStart runs Setdisplaymode and fills the views they
        // read.
        initSetdisplaymode();
    }

    /**
     * This runs each time the activity becomes visible, so the settings are fetched again after
     * every return to this screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Setdisplaymode();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens MainActivity and finishes this activity, and the event still reaches super;
        // other keys go straight to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(DeviceCfgActivity.this, MainActivity.class);
            startActivity(intent);
            DeviceCfgActivity.this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    /*
     * 顯示裝置顯示模式
     */
    private void Setdisplaymode() {
        // Loads display settings off the UI thread. If the fetch returns null, it uses the
        // in-memory copy last saved for this MAC. A fetched result replaces that copy and the
        // SharedPreferences one.
        m_ShowProgressDialog = new clsShowProgressDialog(DeviceCfgActivity.this);
        // The flag is set before execute and cleared once the load or its error handling ends.
        m_ShowProgressDialog.m_WaitProcess = true;
        m_ShowProgressDialog.execute();
        // This is a one-element array so the worker and UI Runnables can assign the result, since
        // captured locals must be effectively final.
        final JSONObject[] DisplaySettingData= new JSONObject[1];

        try {
            new Thread(new Runnable() {
                public void run() {
                    try {

                        // The lookup uses both MACs; a null result switches to the cached copy
                        // described above.
                        JSONObject JsonDisplay = Common.nbIot.Get_display(m_szdevicemac, m_szdeviceClmac);
                        if (JsonDisplay==null)
                        {
                            // If no entry exists for this MAC, DisplaySettingData[0] stays null
                            // and the UI shows the defaults below.
                            if(Common.m_DisplaySettingData.size()>0)
                            {
                                String szJsonDisplay = Common.m_DisplaySettingData.get(m_szdevicemac);
                                if(szJsonDisplay!=null)
                                {
                                    DisplaySettingData[0] = new JSONObject(szJsonDisplay);
                                }
                            }
                        }
                        else
                        {
                            DisplaySettingData[0] = JsonDisplay;
                            Common.m_DisplaySettingData.put(m_szdevicemac, DisplaySettingData[0].toString());
                            //保存裝置顯示模式資料於 SharedPreferences
                            SharedPreferences mSharedPreferences = Common.m_context.getSharedPreferences("DevicesDisplay", Context.MODE_PRIVATE);
                            mSharedPreferences.edit()
                                    .putString(m_szdevicemac, DisplaySettingData[0].toString())
                                    .apply();
                        }
                        // All view changes are posted to the UI thread, because views must not be
                        // touched from this worker.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // These defaults apply when nothing was found: 24-hour clock,
                                    // C, H, PM25 and UV OFF, with an empty ZIP.
                                    String sTimer = "24",sTempUnit = "C",sHumidityUnit = "H",sAirUnit = "PM25",sUVUnit="OFF",sTzone="",sCountry="",szZIPCode = "";
                                    if (DisplaySettingData[0] != null) {
                                        // The settings are nested as a JSON string under
                                        // "DisplaySettingData" and parsed a second time; if that
                                        // key is missing, get throws and the catch below skips all
                                        // view setup.
                                        String szDisplaySettingData = DisplaySettingData[0].get("DisplaySettingData").toString();
                                        JSONObject JsonDisplay = new JSONObject(szDisplaySettingData);
                                        if (JsonDisplay.has("hour")) {
                                            sTimer = String.valueOf(JsonDisplay.getInt("hour"));
                                        }
                                        if (JsonDisplay.has("tempidx")) {
                                            // Values are uppercased so that, for example, a stored
                                            // "c" matches case "C".
                                            sTempUnit = JsonDisplay.getString("tempidx").toUpperCase();
                                        }
                                        if (JsonDisplay.has("humdidx")) {
                                            sHumidityUnit = JsonDisplay.getString("humdidx").toUpperCase();
                                        }
                                        if (JsonDisplay.has("airidx")) {
                                            sAirUnit = JsonDisplay.getString("airidx").toUpperCase();
                                        }
                                        if (JsonDisplay.has("uvidx")) {
                                            sUVUnit = JsonDisplay.getString("uvidx").toUpperCase();
                                        }
                                        if (JsonDisplay.has("tzone")) {
                                            sTzone = String.valueOf(JsonDisplay.getInt("tzone"));
                                        }
                                        if (JsonDisplay.has("country")) {
                                            sCountry = JsonDisplay.getString("country");
                                        }
                                        if (JsonDisplay.has("zip")) {
                                            szZIPCode = JsonDisplay.getString("zip");
                                        }

                                    }
                                    Spinner spTimesystem = findViewById(R.id.spTimesystem);
                                    String[] TimesystemOption = new String[]{"12 hours", "24 hours","not display"};
                                    ArrayAdapter<String> lav = new ArrayAdapter<>(Common.m_context, R.layout.simple_spinner_dropdown_item, TimesystemOption);
                                    lav.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
                                    spTimesystem.setAdapter(lav);
                                    int nIndex = 1;
                                    // This maps the hour to a spinner position: "12" to 0, "24" to
                                    // 1 and "-1" to 2 ("not display"); any other value keeps
                                    // position 1.
                                    switch (sTimer)
                                    {
                                        case "24":
                                            nIndex=1;
                                            break;
                                        case "12":
                                            nIndex=0;
                                            break;
                                        case "-1":
                                            nIndex=2;
                                            break;
                                    }
                                    spTimesystem.setSelection(nIndex);

                                    Spinner sptempidx = findViewById(R.id.sptempidx);
                                    String[] TemperatureOption = new String[]{"C", "F","OFF"};
                                    ArrayAdapter<String> lav2 = new ArrayAdapter<>(Common.m_context, R.layout.simple_spinner_dropdown_item, TemperatureOption);
                                    lav2.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
                                    sptempidx.setAdapter(lav2);
                                    // An unknown temperature unit selects C at position 0.
                                    switch (sTempUnit)
                                    {
                                        case "C":
                                            nIndex=0;
                                            break;
                                        case "F":
                                            nIndex=1;
                                            break;
                                        case "OFF":
                                            nIndex=2;
                                            break;
                                        default:
                                            nIndex=0;
                                            break;
                                    }
                                    sptempidx.setSelection(nIndex);

                                    Spinner spHumidityidx = findViewById(R.id.spHumidityidx);
                                    String[] HumidityOption = new String[]{"H", "OFF"};
                                    ArrayAdapter<String> lav3 = new ArrayAdapter<>(Common.m_context, R.layout.simple_spinner_dropdown_item, HumidityOption);
                                    lav3.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
                                    spHumidityidx.setAdapter(lav3);
                                    // Only "OFF" selects position 1; anything else, including the
                                    // "P" that the save sends in place of "H", shows "H".
                                    switch (sHumidityUnit)
                                    {
                                        case "OFF":
                                            nIndex=1;
                                            break;
                                        default:
                                            nIndex=0;
                                            break;
                                    }
                                    spHumidityidx.setSelection(nIndex);

                                    Spinner spairidx = findViewById(R.id.spairidx);
                                    String[] airidxOption = new String[]{"PM25","OFF"};
                                    ArrayAdapter<String> lav4 = new ArrayAdapter<>(Common.m_context, R.layout.simple_spinner_dropdown_item, airidxOption);
                                    lav4.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
                                    spairidx.setAdapter(lav4);
                                    // Only "OFF" selects position 1; every other value shows PM25.
                                    switch (sAirUnit)
                                    {
                                        case "OFF":
                                            nIndex=1;
                                            break;
                                        default:
                                            nIndex=0;
                                            break;
                                    }
                                    spairidx.setSelection(nIndex);

                                    Spinner spuvidx = findViewById(R.id.spuvidx);
                                    String[] UVOption = new String[]{"UL","OFF"};
                                    ArrayAdapter<String> lav5 = new ArrayAdapter<>(Common.m_context, R.layout.simple_spinner_dropdown_item, UVOption);
                                    lav5.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
                                    spuvidx.setAdapter(lav5);
                                    // Both "UV", the form the save sends, and "UL" select position
                                    // 0; the default "OFF" and any other value select position 1.
                                    switch (sUVUnit)
                                    {
                                        case "UV":
                                        case "UL":
                                            nIndex=0;
                                            break;
                                        default:
                                            nIndex=1;
                                            break;
                                    }
                                    spuvidx.setSelection(nIndex);

                                    EditText edtZIPCode = findViewById(R.id.edtZIPCode);
                                    final TextView txtArea = findViewById(R.id.txtArea);
                                    // The text must be set before VerifyZIPCode, which reads the
                                    // ZIP from this field. The check may ask the network, so it
                                    // runs on a worker thread and its result is shown from there.
                                    edtZIPCode.setText(szZIPCode);
                                    new Thread(new Runnable() {
                                        public void run() {
                                            // VerifyZIPCode waits on its own lookup thread, so it
                                            // is called from this worker and not from the UI
                                            // thread.
                                            final boolean bZIPCodeVerify = VerifyZIPCode(m_DeviceCfgActivity);
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    ColorStateList[] csl = new ColorStateList[1];
                                                    if(bZIPCodeVerify)
                                                    {
                                                        csl[0] = getColorStateList(R.color.CCLOCK_CT_White);
                                                        // VerifyZIPCode has just stored Area as "city
                                                        // state", e.g. "Austin TX".
                                                        txtArea.setText(Common.ZIPCodeData.get("Area"));

                                                    }
                                                    else
                                                    {
                                                        csl[0] = getColorStateList(R.color.CCLOCK_CT_dark);
                                                        txtArea.setText("");
                                                    }
                                                    Button btnSaveDisplayMode = findViewById(R.id.btnSaveDisplayMode);
                                                    btnSaveDisplayMode.setTextColor(csl[0]);
                                                    // The save stays disabled until a ZIP verifies, so
                                                    // an empty or unknown ZIP cannot be saved from this
                                                    // screen.
                                                    btnSaveDisplayMode.setEnabled(bZIPCodeVerify);
                                                }
                                            });
                                        }
                                    }).start();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The flag is cleared once the views are set, without waiting for
                                // the ZIP check started above; VerifyZIPCode clears it again when
                                // it ends.
                                m_ShowProgressDialog.m_WaitProcess = false;
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        m_ShowProgressDialog.m_WaitProcess = false;
                    }
                }
            }
            ).start();

        } catch (Exception e) {
            e.printStackTrace();
            m_ShowProgressDialog.m_WaitProcess = false;
        }

    }

    /*
     * 顯示保存裝置顯示模式
     */
    private void initSetdisplaymode() {
        final Button btnSaveDisplayMode = findViewById(R.id.btnSaveDisplayMode);
        final EditText edtZIPCode = findViewById(R.id.edtZIPCode);
        final Spinner   spTimesystem  = findViewById(R.id.spTimesystem);
        final Spinner   sptempidx = findViewById(R.id.sptempidx);
        final Spinner   spHumidityidx = findViewById(R.id.spHumidityidx);
        final Spinner   spairidx = findViewById(R.id.spairidx);
        Spinner   spuvidx = findViewById(R.id.spuvidx);
        // When the field starts empty, save is disabled until a check passes, either from
        // Setdisplaymode or from Enter.
        if(edtZIPCode.getText().toString().equals(""))
        {
            btnSaveDisplayMode.setTextColor(getColorStateList(R.color.CCLOCK_CT_dark));
            btnSaveDisplayMode.setEnabled(false);
        }

        edtZIPCode.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                // Only the key-down of Enter starts a check, so one press does not check twice.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    try {
                        //ZIPCode驗證
                        m_ShowProgressDialog = new clsShowProgressDialog(DeviceCfgActivity.this);
                        m_ShowProgressDialog.m_WaitProcess = true;
                        m_ShowProgressDialog.execute();
                        new Thread(new Runnable() {
                            public void run() {
                                // This is an array so the UI Runnables below can replace the color
                                // chosen on this worker.
                                final ColorStateList[] csl = {getColorStateList(R.color.CCLOCK_CT_dark)};
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Save is disabled at once, so it cannot be pressed while
                                        // the new ZIP is being checked.
                                        btnSaveDisplayMode.setTextColor(csl[0]);
                                        btnSaveDisplayMode.setEnabled(false);
                                    }
                                });
                                // This blocks the worker until the cache or network lookup
                                // finishes.
                                boolean bZIPCodeIsValid = VerifyZIPCode(m_DeviceCfgActivity);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        TextView txtArea = findViewById(R.id.txtArea);
                                        if (bZIPCodeIsValid) {
                                            csl[0] = getColorStateList(R.color.CCLOCK_CT_White);
                                            txtArea.setText(Common.ZIPCodeData.get("Area"));
                                        }
                                        else
                                        {
                                            csl[0] = getColorStateList(R.color.CCLOCK_CT_dark);
                                            txtArea.setText("");
                                        }
                                        btnSaveDisplayMode.setTextColor(csl[0]);
                                        btnSaveDisplayMode.setEnabled(bZIPCodeIsValid);
                                    }
                                });
                            }
                        }).start();
                        //ZIPCode驗證結束
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This only covers failures while starting the work; the worker thread
                        // reports its own results.
                        m_ShowProgressDialog.m_WaitProcess = false;
                    }
                }
                // Returning false lets the EditText handle the key as well, including Enter.
                return false;
            }
        });

        btnSaveDisplayMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The button is disabled while saving. The ZIP is verified on a worker thread, so
                // the click does not wait for the network, and the save starts on the UI thread.
                // If the ZIP no longer verifies, the early return leaves the button disabled and dark.
                ((Button) v).setTextColor(getColorStateList(R.color.CCLOCK_CT_dark));
                ((Button) v).setEnabled(false);
                new Thread(new Runnable() {
                    public void run() {
                        final boolean bZIPCodeVerify = VerifyZIPCode(m_DeviceCfgActivity);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if(!bZIPCodeVerify)
                                    {
                                        return;
                                    }
                                    // Every value below is read on the UI thread, after the ZIP
                                    // has just verified.
                                    String szZIPCode = edtZIPCode.getText().toString();
                                    String SelectText  = spTimesystem.getSelectedItem().toString();
                                    String sTemFormat  = sptempidx.getSelectedItem().toString();
                                    // The device form replaces "H" with "P", so selecting "H"
                                    // sends "P" and selecting "OFF" sends "OFF".
                                    String sHumdFormat  = spHumidityidx.getSelectedItem().toString().replace("H","P");
                                    String sAirFormat  = spairidx.getSelectedItem().toString();
                                    // The spinner shows "UL" but "UV" is sent; Setdisplaymode maps
                                    // either one back to position 0.
                                    String sUVFormat  = spuvidx.getSelectedItem().toString().replace("UL","UV");
                                    int nTime=-1;
                                    // Position 2 ("not display") keeps -1; otherwise the first two
                                    // characters give the hour, so "12 hours" gives 12 and "24
                                    // hours" gives 24.
                                    if(spTimesystem.getSelectedItemId() != 2)
                                    {
                                        nTime=Integer.valueOf(SelectText.substring(0,2));
                                    }
                                    // -6 is sent when the last lookup gave no zone, as when the
                                    // response had no "time" field.
                                    int nTzone = -6;
                                    if(Common.ZIPCodeData.containsKey("tzone"))
                                    {
                                        // The zone is stored as text such as "-5" and parsed here;
                                        // a value that is not a number throws and is caught below.
                                        nTzone = Integer.parseInt(Objects.requireNonNull(Common.ZIPCodeData.get("tzone")));
                                    }

                                    m_ShowProgressDialog = new clsShowProgressDialog(DeviceCfgActivity.this);
                                    // The arguments go in this order: command, ZIP, phone MAC,
                                    // device MAC, ClMAC, hour, temperature, humidity, air, UV,
                                    // zone and "US".
                                    m_ShowProgressDialog.execute("SaveDisplayMode", szZIPCode, Common.m_szphonemac, m_szdevicemac, m_szdeviceClmac, String.valueOf(nTime), sTemFormat, sHumdFormat, sAirFormat,sUVFormat, String.valueOf(nTzone),"US");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    m_ShowProgressDialog.m_WaitProcess = false;
                                }

                                // This runs after the try, so the button comes back white and
                                // enabled whether the save call started or threw.
                                ColorStateList csl = getColorStateList(R.color.CCLOCK_CT_White);
                                ((Button) v).setTextColor(csl);
                                ((Button) v).setEnabled(true);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /*
     *  ZIPCode 驗證取得對應地區
     */
    private boolean VerifyZIPCode(final Context context) {
        // This is an array so the lookup thread can write the result back to this method.
        final boolean[] bZIPCodeIsValid = {false};
        // The ZIP always comes from the on-screen field, so callers must set the text before
        // calling.
        final String szZIPCode = ((EditText) findViewById(R.id.edtZIPCode)).getText().toString();
        try {
            // An empty ZIP fails without a lookup and still clears the wait flag.
            if (szZIPCode.equals("")) {
                m_ShowProgressDialog.m_WaitProcess = false;
                return false;
            }
            /*
             * 從cache讀取ZIPCode相關說明
             */

            final String[] szretData = {""};
            // A cache hit needs no network and counts as valid.
            if (Common.m_ZIPCodeCache.containsKey(szZIPCode)) {
                String szZIPCodeResult = Common.m_ZIPCodeCache.get(szZIPCode);
                if((szZIPCodeResult==null)||(szZIPCodeResult.equals(""))) //解決Cache的值為空字串或null的狀況
                {
                    Common.m_ZIPCodeCache.remove(szZIPCode);
                    // With the bad entry removed, the recursive call takes the network path below.
                    return VerifyZIPCode(context);
                }
                JSONObject data1 = new JSONObject(szZIPCodeResult);
                if (data1.has("Area")) {
                    Common.ZIPCodeData.put("Area", data1.getString("Area"));
                }
                // When the cached entry has no zone, any zone from an earlier ZIP is removed.
                if (data1.has("tzone")) {
                    Common.ZIPCodeData.put("tzone", data1.getString("tzone"));
                } else {
                    // An earlier ZIP's zone must not be saved with this one.
                    Common.ZIPCodeData.remove("tzone");
                }
                bZIPCodeIsValid[0] = true;
            }
            else
            {
                //從nb-iot取得ZIPCode說明
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        // Codes of three characters or fewer, and codes that are not a number, make
                        // no request. ParserData then gets "" and shows "no data.".
                        if (szZIPCode.length() > 3 && szZIPCode.matches("\\d{1,9}")) {
                            // The pattern allows at most nine digits, so parseInt always fits in
                            // an int; "90210" becomes 90210.
                            int nZIPCode = Integer.parseInt(szZIPCode);
                            // An access token is requested only when none is held yet.
                            if (Common.m_AccessToken.equals("")) {
                                Common.nbIot.get_access_token();
                            }
                            szretData[0] = Common.nbIot.get_aqi_by_zipcode(nZIPCode);
                        }
                        // ParserData reports the result and fills Common.ZIPCodeData and the
                        // cache.
                        bZIPCodeIsValid[0] = ParserData(context, szretData[0]);
                    }
                });
                thread.start();
                thread.join();
            }

        } catch (Exception e) {
            // A failed ZIP is dropped from the cache, so the next check asks the network again.
            if (!szZIPCode.equals("")) {
                Common.m_ZIPCodeCache.remove(szZIPCode);
            }

            e.printStackTrace();
        }
        // This line is reached on both the cache path and the network path, including after an
        // exception, so the wait flag is cleared each time.
        m_ShowProgressDialog.m_WaitProcess = false;
        return bZIPCodeIsValid[0];
    }

    /*
     * 解析ZIPCode查詢結果 (JSON), 取得地區與時區並存入cache
     */
    private boolean ParserData(final Context context, final String data) {
        try {
            // A null or empty reply shows "no data." and fails.
            if ((data == null) || (data.equals(""))) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "no data.", Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }

            JSONObject data1 = new JSONObject(data);
            // A "result" field that contains "Invalid zipcode" is shown to the user as is, and the
            // check fails.
            if (data1.has("result")) {
                final String szresult = data1.getString("result");
                if (szresult.contains("Invalid zipcode")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, szresult, Toast.LENGTH_LONG).show();
                        }
                    });
                    return false;
                }
            }

            String szcity = "";
            String szzipcode = "";
            String szstate = "";
            // Any of the three fields whose text contains "not found." is treated as empty.
            if (data1.has("zipcode")) {
                szzipcode = data1.getString("zipcode");
                if (szzipcode.contains("not found.")) {
                    szzipcode="";
                }
            }
            if (data1.has("city")) {
                szcity = data1.getString("city");
                if (szcity.contains("not found.")) {
                    szcity="";
                }
            }
            if (data1.has("state")) {
                szstate = data1.getString("state");
                if (szstate.contains("not found.")) {
                    szstate="";
                }
            }
            // City and state are joined with a space; "Austin" and "TX" give "Austin TX", and with
            // both missing Area is a single space.
            Common.ZIPCodeData.put("Area", szcity + " " + szstate);

            // An earlier ZIP's zone must not be saved with this one.
            Common.ZIPCodeData.remove("tzone");
            if (data1.has("time")) {
                String sztime = data1.getString("time");

                // The last three characters give the zone; for a time ending in "EDT" this is
                // "-5". Daylight and standard forms map to the same offset, an unknown suffix
                // gives "-6", and a time shorter than three characters throws, so the check fails.
                switch (sztime.substring(sztime.length()-3))
                {
                    case "PST":
                        Common.ZIPCodeData.put("tzone", "-8");
                        break;
                    case "PDT":
                        Common.ZIPCodeData.put("tzone", "-8");
                        break;
                    case "CST":
                        Common.ZIPCodeData.put("tzone", "-6");
                        break;
                    case "CDT":
                        Common.ZIPCodeData.put("tzone", "-6");
                        break;
                    case "EST":
                        Common.ZIPCodeData.put("tzone", "-5");
                        break;
                    case "EDT":
                        Common.ZIPCodeData.put("tzone", "-5");
                        break;
                    case "AST":
                        Common.ZIPCodeData.put("tzone", "-4");
                        break;
                    case "ADT":
                        Common.ZIPCodeData.put("tzone", "-4");
                        break;
                    case "GMT":
                        Common.ZIPCodeData.put("tzone", "0");
                        break;
                    default:
                        Common.ZIPCodeData.put("tzone", "-6");
                        break;
                }
            }
            //保存地區資訊於 SharedPreferences

            SharedPreferences mSharedPreferences = context.getSharedPreferences("ZIPCodeCache", Context.MODE_PRIVATE);
            // A reply is cached, in memory and in the "ZIPCodeCache" preferences, only when it
            // carries a zipcode; it is keyed by that returned code, not by the typed one.
            if (!szzipcode.equals("")) {
                String szarea = Common.ZIPCodeData.get("Area");
                String sztzone = Common.ZIPCodeData.get("tzone");
                JSONObject referResultJsonCache = new JSONObject();
                referResultJsonCache.put("Area", szarea);
                referResultJsonCache.put("tzone", sztzone);
                Common.m_ZIPCodeCache.put(szzipcode, referResultJsonCache.toString());
                mSharedPreferences.edit()
                        .putString(szzipcode, referResultJsonCache.toString())
                        .apply();
                return true;
            }

            // A reply without a zipcode still verifies, but it is not cached, so the next check
            // asks the network again.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any parse failure makes the check fail without touching the cache.
        return false;
    }
}

/*
 * Sends the phone's current Wi-Fi credentials to a nearby device with the Espressif EsptouchTask,
 * then walks the user through naming that device and registering it. Wi-Fi, location and scan
 * broadcasts go through a LiveData to onWifiChanged, which runs the permission, location and Wi-Fi
 * checks and copies the result into the view model. The confirm button starts
 * RemoteReminderAsyncTask4 and swaps in a waiting layout. When the send finishes, the task writes
 * a device description into Common.m_szContents and enables Finish. onFinish parses that text into
 * the naming layout, and on_NextClick creates and assigns the device on worker threads, then
 * stores it in the "QRCodeList" preferences.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.MutableLiveData;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import net.jaldanix.Gtracker_Wizard_CClock_US.API.NetUtils;
import net.jaldanix.Gtracker_Wizard_CClock_US.API.RemoteReminderViewModel;

public class RemoteReminderActivity extends AppCompatActivity{
	private static final String TAG = RemoteReminderActivity.class.getSimpleName();

	/**
	 * Never changed in this file, so every content string built in onPostExecute starts with "0".
	 */
	private static int m_nIsFriendDevice = 0;
	private RemoteReminderViewModel mViewModel;

	/**
	 * The send in progress, or null when none runs; it is replaced in executeRemoteReminder,
	 * cleared in onPostExecute and on Wi-Fi loss, and cancelled on back or destroy.
	 */
	private RemoteReminderAsyncTask4 mTask;
	/**
	 * The receiver stores the broadcast action here; the observer is tied to this activity's
	 * lifecycle, so onWifiChanged runs on the UI thread only while the screen is active.
	 */
	private MutableLiveData<String> mBroadcastData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remotereminder);
		setTitle(R.string.Connectwifi);

		
		// Cleared so onFinish does nothing until a new send has produced device data.
		Common.m_szContents = "";
		mViewModel = new RemoteReminderViewModel();
		mViewModel.apSsidTV = (EditText) findViewById(R.id.apSsidText);
		mViewModel.apPasswordEdit = (EditText) findViewById(R.id.apPasswordEdit);
		mViewModel.messageView = (TextView) findViewById(R.id.messageView);
		mViewModel.confirmBtn = (Button) findViewById(R.id.confirmBtn);
		mViewModel.confirmBtn.setOnClickListener((View v) -> { executeRemoteReminder(); });


		mBroadcastData = new MutableLiveData<>();
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Location changes are watched only from API 28, the same level from which checkLocation
		// demands location to be on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		}
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);


		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this activity.
		registerReceiver(mReceiver, filter);
		mBroadcastData.observe(this, broadcast -> {
			Log.d(TAG, "onCreate: Broadcast=" + broadcast);
			onWifiChanged();
		});

		

		//check
		boolean CheckExist = false;
		//Wifi
		if(Common.m_DeviceAPlist.size() == 0)
		{ 
			// With no device access point in the last scan there is nothing to configure, so
			// confirm stays disabled.
			mViewModel.confirmBtn.setEnabled(false); 
			
			new AlertDialog.Builder(this)
            .setMessage(R.string.Device_Not_Found)
            .setPositiveButton(android.R.string.ok, null)
            .show();
			return;
		}
		
		else
		{			
			// When the scanned device already appears in a saved entry, confirm is disabled and
			// the user is told it exists.
			CheckExist = CheckExistDevices();
			mViewModel.confirmBtn.setEnabled(!CheckExist);
			
			if(CheckExist)
			{
				
				new AlertDialog.Builder(this)
	            .setMessage(R.string.Device_Exist)
	            .setPositiveButton(android.R.string.ok, null)
	            .show();
				return;
			}
		}



	}


	/**
	 * Requires a non-empty device AP list, which onCreate checks first, and looks only at its
	 * first entry. It turns a BSSID like "aa:bb:cc:dd:ee:ff" into "AABBCCDDEEFF" and returns true
	 * when any stored value contains both the SSID and that MAC.
	 */
	private boolean CheckExistDevices()
	{
		ScanResult apinfo = Common.m_DeviceAPlist.get(0);
		String szDeviceMAC = apinfo.BSSID.replace(":", "").toUpperCase();
		String ssid = apinfo.SSID;
		
		for (String val : ((Map<String, String>) Common.m_szQRCodeDataList).values()) 
		{		 
			if (val.contains(ssid) && val.contains(szDeviceMAC) ) 
			{				
				return true ;
			}
		} 
		return false;
	}
	
	/**
	 * Process user action that is navigating away from remote remonder page.
	 * 
	 * 
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back cancels any running send, returns to RemoteReminderFirstActivity and closes this
		// page; the key is still passed on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){

			if(mTask != null){
				mTask.cancelRemoteReminder();
			}

			Intent it=new Intent();
			it.setClass(this, RemoteReminderFirstActivity.class);
			this.startActivity(it);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Release resources and clean up when activity is getting destroyed.
	 *
	 *
	 */
	@Override
	protected void onDestroy() {
		// A send still running would report to this destroyed screen; cancelled, it reports nothing.
		if (mTask != null) {
			mTask.cancelRemoteReminder();
		}
		super.onDestroy();
		// Undoes the registration made in onCreate.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Runs the three checks in order and stops at the first that fails. Each check returns a fresh
	 * StateResult, so flags for steps already passed are set again by hand. For example, if
	 * permission is denied, the permission result is returned with wifiConnected still false.
	 */
	private StateResult check() {
		StateResult result = checkPermission();
		if (!result.permissionGranted) {
			return result;
		}

		result = checkLocation();
		// checkLocation's new result starts with permissionGranted false, but this step only runs
		// after permission passed.
		result.permissionGranted = true;
		if (result.locationRequirement) {
			return result;
		}

		result = checkWifi();
		result.permissionGranted = true;
		result.locationRequirement = false;
		return result;

	}

	/**
	 * Check if location permission is granted.
	 *
	 * @return
	 *      A StateResult instance containing information about whether permission is granted.
	 */
	protected StateResult checkPermission() {
		StateResult result = new StateResult();
		result.permissionGranted = false;

		// Below API 23 there are no runtime permissions, so the permission counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean locationPermissionGranted =
					checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
							== PackageManager.PERMISSION_GRANTED;
			if (!locationPermissionGranted) {
				// The resource must hold exactly two lines. The second is drawn in the ARGB colour
				// below, and any other line count throws.
				String[] strings = getString(R.string.RemoteReminder_message_permission).split("\n");
				if (strings.length != 2) {
					throw new IllegalArgumentException(
							"Invalid String @RES RemoteReminder_message_permission");
				}
				SpannableStringBuilder builder = new SpannableStringBuilder(strings[0]);
				builder.append('\n');
				SpannableString spannableString = new SpannableString(strings[1]);
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF0022FF);
				spannableString.setSpan(colorSpan, 0, spannableString.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				builder.append(spannableString);
				result.message = builder;
				return result;
			}
		}

		result.permissionGranted = true;
		return result;
	}

	/**
	 * Check if location is enabled, required by Android 9.0 (API level 28).
	 *
	 * @return
	 *      A StateResult instance containing information about whether location is enabled.
	 */
	protected StateResult checkLocation() {
		StateResult result = new StateResult();
		result.locationRequirement = true;
		// Below API 28 location does not have to be on, so the requirement is cleared.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			LocationManager locationManager = getSystemService(LocationManager.class);
			boolean locationEnabled =
					locationManager != null
							&& LocationManagerCompat.isLocationEnabled(locationManager);
			if (!locationEnabled) {
				result.message = getString(R.string.RemoteReminder_message_location);
				return result;
			}
		}

		result.locationRequirement = false;
		return result;
	}

	/**
	 * Check if Wifi is connected.
	 *
	 * @return
	 *      A StateResult instance containing information about whether Wifi is connected.
	 */
	protected StateResult checkWifi() {
		StateResult result = new StateResult();
		result.wifiConnected = false;

		// Read before the connection test, but used only once Wi-Fi is known to be connected.
		WifiInfo info = Common.m_WifiManager.getConnectionInfo();
		if (!NetUtils.isWifiConnected(Common.m_WifiManager)) {
			result.message = getString(R.string.RemoteReminder_message_wifi_connection);
			return result;
		}

		String ssid = NetUtils.getSsidString(info);
		// An IP of 0 means the connection reported no IPv4 address, so the interface IPv4 address
		// is tried, then IPv6.
		if (info.getIpAddress() != 0) {
			result.address = NetUtils.getAddress(info.getIpAddress());
		} else {
			result.address = NetUtils.getIPv4Address();
			if (result.address == null) {
				result.address = NetUtils.getIPv6Address();
			}
		}

		result.wifiConnected = true;
		result.message = "";

		// A 5 GHz link is flagged here; onWifiChanged turns the flag into a disabled confirm
		// button.
		result.is5G = NetUtils.is5G(info.getFrequency());
		if (result.is5G) {
			result.message = getString(R.string.RemoteReminder_message_wifi_frequency);
		}
		result.ssid = ssid;


		// The second argument is the value used when raw SSID bytes are not available: the
		// string's bytes in the platform default charset.
		result.ssidBytes = NetUtils.getRawSsidBytesOrElse(info, ssid.getBytes());
		result.bssid = info.getBSSID();
		//Scan device APs
		Common.ScanDeviceAP(1500);
		return result;
	}

	/**
	 * Refresh the view model when the Wi-Fi or location state changes.
	 *
	 *
	 */
	private void onWifiChanged() {
		// Every field is overwritten on each call, so values from a previous state never linger,
		// and invalidateAll is called once all fields are set.
		StateResult result = check();
		mViewModel.message = result.message;
		mViewModel.ssid = result.ssid;
		mViewModel.ssidBytes = result.ssidBytes;
		mViewModel.bssid = result.bssid;
		mViewModel.confirmEnable = false;
		if (result.wifiConnected) {
			mViewModel.confirmEnable = true;
			// On 5 GHz the send is blocked and the frequency message is replaced.
			if (result.is5G) {
				mViewModel.message = getString(R.string.RemoteReminder1_wifi_5g_message);
				mViewModel.confirmBtn.setEnabled(false);
			}
		} else {
			// Losing Wi-Fi during a send makes its result meaningless, so the send is cancelled
			// and the user is warned.
			if (mTask != null) {
				mTask.cancelRemoteReminder();
				mTask = null;
				new AlertDialog.Builder(this)
						.setMessage(R.string.RemoteReminder1_configure_wifi_change_message)
						.setNegativeButton(android.R.string.cancel, null)
						.show();
				mViewModel.confirmBtn.setEnabled(false);

			}
			
			mViewModel.confirmBtn.setEnabled(true);
		}
		mViewModel.invalidateAll();
	}


	/**
	 * Start sending the Wi-Fi credentials to the device and show the waiting page.
	 *
	 *
	 */
	private void executeRemoteReminder() {
		Common.m_szContents = "";

		// Text typed into the SSID field wins over the detected SSID, and its bytes are recomputed
		// from the text, so any raw bytes from checkWifi are dropped.
		String apSsid = mViewModel.apSsidTV.getText().toString();
		if (!mViewModel.ssid.equals(apSsid)) {
			mViewModel.ssid = apSsid;
			mViewModel.ssidBytes = mViewModel.ssid.getBytes();
		}

		byte[] ssid = mViewModel.ssidBytes == null ? ByteUtil.getBytesByString(mViewModel.ssid)
				: mViewModel.ssidBytes;
		Editable pwd = mViewModel.apPasswordEdit.getText();
		byte[] password = pwd == null ? null : ByteUtil.getBytesByString(pwd.toString());
		// The current AP's BSSID, parsed to bytes; it is passed as the second parameter, which
		// doInBackground reads as the BSSID.
		byte[] ssidNumBytes = TouchNetUtil.parseBssid2bytes(mViewModel.bssid);
		// Parsed back to the number 1 in doInBackground, so one device result is requested.
		byte[] taskCountBytes = "1".toString().getBytes();

		// A first byte of 1 makes doInBackground switch the EsptouchTask to broadcast packets.
		byte[] isSsidHiddenBytes = {1};
		// Only one send runs at a time; an older one is stopped before mTask is replaced.
		if (mTask != null) {
			mTask.cancelRemoteReminder();
		}
		mTask = new RemoteReminderAsyncTask4(this);
		// The order must match doInBackground's params indexes 0 to 4: SSID, BSSID, password,
		// result count, broadcast flag.
		mTask.execute(ssid, ssidNumBytes, password, taskCountBytes, isSsidHiddenBytes);


		//Show waiting page
		setContentView(R.layout.remotereminderlatest);
		// The layout changes within this activity, so later findViewById calls search the waiting
		// page.
		setTitle(R.string.waitConn);

		//Disable Finish button until done
		Button btnFinish = ((Button)findViewById(R.id.btnFinish));
		// Finish stays disabled and dark until onPostExecute has filled Common.m_szContents.
		btnFinish.setEnabled(false);
		ColorStateList colorStateList = this.getColorStateList(R.color.CCLOCK_CT_dark);
		btnFinish.setTextColor(colorStateList);

	}

	/**
	 * Does nothing until a finished send has stored device data.
	 */
	public void onFinish(View view) {
		
		if(!Common.m_szContents.equals(""))
			SetRemoteReminder(Common.m_szContents);
	}


	/**
	 * Splits the text at commas, then each part at ":", keeping the value of "Device Type", "MAC"
	 * and "ClMAC"; the leading flag, "Type Code" and parts without ":" are skipped. Because only
	 * the text after the first colon is taken, a value holding ":" would be cut there.
	 */
	private void SetRemoteReminder(String szContents)
	{	
		String szDeviceType = "";
		String szApMAC = "";
		String szClMAC = "";

		//1.Device Type
		//2.MAC
		//3.ClMAC
		String[] szContentsList = szContents.split(",");
		for(String s : szContentsList)
		{					
			String[] szSubContents = s.split(":");
			if(szSubContents.length > 1)
			{	
				if(szSubContents[0].equalsIgnoreCase("Device Type"))
				{
					szDeviceType = szSubContents[1];
				}
				else
				{
					if(szSubContents[0].equalsIgnoreCase("MAC"))
					{									
						szApMAC = szSubContents[1];						
					}
					else
					{
						if(szSubContents[0].equalsIgnoreCase("ClMAC"))
						{									
							szClMAC = szSubContents[1];						
						}
					}	
				}
			}
		}
		
		setContentView(R.layout.cfgdevicedata);
		setTitle(R.string.DeviceNamesetting);
		((TextView)findViewById(R.id.txtDeviceType)).setText(szDeviceType);
		
		// The default name is the type plus the last four characters of ClMAC, for example
		// "CC-Clock" and "AABBCCDDEEF0" give "CC-Clock_EEF0"; a shorter ClMAC is used whole.
		String szClMACSuffix = szClMAC.length() >= 4 ? szClMAC.substring(szClMAC.length()-4, szClMAC.length()) : szClMAC;
		String MyDeviceName = szDeviceType + "_" + szClMACSuffix;
		((TextView)findViewById(R.id.txtDeviceName)).setText(MyDeviceName);
		
		TextView textview = ((TextView)findViewById(R.id.txtMAC));
		// With no matched AP MAC, the client MAC is shown in the MAC field instead.
		if(szApMAC.equals(""))
			textview.setText(szClMAC);
		else
			textview.setText(szApMAC);
		
		((TextView)findViewById(R.id.txtClMAC)).setText(szClMAC);
		
	}
	

	public void on_NextClick(View view) {
		
		// Disabled to block repeated taps; every failure path enables it again.
		view.setEnabled(false);
		
		final String szDeviceType = ((TextView)findViewById(R.id.txtDeviceType)).getText().toString();
		final String szApMAC = ((TextView)findViewById(R.id.txtMAC)).getText().toString();
		final String szClMAC = ((TextView)findViewById(R.id.txtClMAC)).getText().toString();
		final String szMyDeviceName = ((EditText)findViewById(R.id.txtDeviceName)).getText().toString();
		
		if(szMyDeviceName.equals(""))
		{
			Toast.makeText(this,R.string.inputdevicename, Toast.LENGTH_LONG).show();
			view.setEnabled(true);
			return;
		}
		
		//Duplicate Device Name
		SharedPreferences prefs = getSharedPreferences("QRCodeList", 0);
	    Map<String,?> allEntries = prefs.getAll();
	    // Also used later as the upper bound when looking for a free preference key.
	    int iDeviceCount = allEntries.size();
	    for (int i = 0 ; i <iDeviceCount; i++) 
	    { 
	    	String ldeviceSettinglist = allEntries.entrySet().toArray()[i].toString();
	    	String[] listone = ldeviceSettinglist.split("=");
	    	
	    	if(listone[1].contains(szMyDeviceName))
	    	{	    		
	    		Toast.makeText(this,R.string.devicenameduplicate, Toast.LENGTH_LONG).show();
		    	view.setEnabled(true);
				return;
	    	}
	    }
		
		
		//Create New Device
		final String[] szDeviceID  = {""};
		final int[] nTypeCode = {0};
	    final boolean[] bSucc = {false};
		
		Runnable create_device_runnable = new Runnable() {
			   @Override
			   public void run() {			
				   
				   nTypeCode[0] = Common.GetTypeCode(szDeviceType);
				   // An empty returned ID is treated as a failed creation below.
				   szDeviceID[0] = Common.nbIot.create_device_by_mac(szApMAC, szClMAC, "JaldaNix", szMyDeviceName, nTypeCode[0]);
			     
			   }
			  };

		// The network calls run in turn on a worker thread, which joins each one, so the UI thread
		// never waits for them; the results are shown on the UI thread once both are done.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Thread create_device_thread = new Thread(create_device_runnable);
				create_device_thread.start();
				try 
				{
					create_device_thread.join();
					Thread.sleep(50);
				} 
				catch (InterruptedException e) 
				{		
					e.printStackTrace();
				}

				Runnable assign_device_runnable = new Runnable() {
					   @Override
					   public void run() {
						  bSucc[0] = Common.nbIot.assign_device_to_user(szApMAC, szClMAC, szDeviceID[0]);	
					
					   }
					  };

				// The device is assigned only when it was created.
				if(!szDeviceID[0].equalsIgnoreCase("")){
					Thread assign_device_thread = new Thread(assign_device_runnable);
					assign_device_thread.start();
					try 
					{
						assign_device_thread.join();
						Thread.sleep(50);
					} 
					catch (InterruptedException e) 
					{		
						e.printStackTrace();
					}
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Both failure paths re-enable the button and keep the page open so the
						// user can try again.
						if(szDeviceID[0].equalsIgnoreCase("")){
							Toast.makeText(RemoteReminderActivity.this,R.string.CreateDevicefail, Toast.LENGTH_LONG).show();
							view.setEnabled(true);
							return;
						}
		
						if(!bSucc[0]){			
							Toast.makeText(RemoteReminderActivity.this,R.string.CreateDevicefail, Toast.LENGTH_LONG).show();
							view.setEnabled(true);
							return;
						}

						view.setEnabled(true);
		

						Intent intent = new Intent();

						// Only this type code saves the device and opens DeviceCfgActivity; any
						// other type just closes the page.
						if((nTypeCode[0])==13)
						{
			
							// The phone MAC is looked up once and cached in Common for later
							// registrations.
							if(Common.m_szphonemac == null || Common.m_szphonemac.equals(""))
							{
								Common.m_szphonemac = Common.GetphoneMac();			
							}

							//AddQRcodeToPhone
							String szDeviceData = Common.m_szContents + ",DeviceName:" + szMyDeviceName + ",DeviceID:"+szDeviceID[0]+ ",userid:"+Common.m_szphonemac;
							// With n saved entries, keys QRCodeData1 to QRCodeData(n+1) are tried,
							// and the first empty one is used. For example, with QRCodeData1 and
							// QRCodeData3 saved, QRCodeData2 is filled.
							for(int i=0; i<= iDeviceCount; i++)
							{	
								String prefname = "QRCodeData" + String.valueOf(i+1);
								String sztest = prefs.getString(prefname, "");
								if (sztest.equals(""))
								{
									// apply writes to disk in the background; the in-memory
									// preferences change at once.
									prefs.edit().putString(prefname, szDeviceData).apply();	
					
									Common.szNewAddDeviceSID.put(szApMAC, "0");

									break;
								}
							}	
	
							intent.setClass(RemoteReminderActivity.this, DeviceCfgActivity.class);
							intent.putExtra("DaviceData_EXTRA", szDeviceData);
							startActivity(intent);
						}
		


						//Close Page
						Common.m_szContents = "";
						finish();
					}
				});
			}
		}).start();

	}

	/**
	 * Execute Remote Reminder.
	 *
	 *
	 */
	private static class RemoteReminderAsyncTask4 extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {


		private final WeakReference<RemoteReminderActivity> mActivity;

		/**
		 * Created in onPreExecute and dismissed when the task finishes or is cancelled.
		 */
		private ProgressDialog mProgressDialog;

		private AlertDialog mResultDialog;

		private IEsptouchTask mRemoteReminderTask;

		/**
		 * Held while the EsptouchTask is built from the parameters.
		 */
		private final Object mLock = new Object();

		RemoteReminderAsyncTask4(RemoteReminderActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		/**
		 * cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute.
		 * Each dialog and the EsptouchTask are null-checked because cancel may come before they
		 * exist.
		 */
		void cancelRemoteReminder() {
			cancel(true);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			if (mResultDialog != null) {
				mResultDialog.dismiss();
			}
			if (mRemoteReminderTask != null) {
				mRemoteReminderTask.interrupt();
			}


		}

		@Override
		protected void onPreExecute() {
			Activity activity = mActivity.get();
			// Runs on the UI thread before the background work; the dialog cannot be dismissed by
			// touching outside it.
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setMessage(activity.getString(R.string.RemoteReminder1_configuring_message));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.show();
		}


		@Override
		protected void onProgressUpdate(IEsptouchResult... values) {
			// Shows the reporting device's BSSID only while the activity still exists.
			Context context = mActivity.get();
			if (context != null) {
				IEsptouchResult result = values[0];
				Log.i(TAG, "RemoteReminderResult: " + result);
				String text = result.getBssid() + context.getString(R.string.szIsConnectWifi);
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected List<IEsptouchResult> doInBackground(byte[]... params) {
			// Lets the inner thread hand its list back; it stays null on timeout or exception.
			List results[] = new List[1];
			try {
				final RemoteReminderActivity activity = mActivity.get();
				
				int taskResultCount;
				synchronized (mLock) {
					byte[] apSsid = params[0];
					byte[] apBssid = params[1];
					byte[] apPassword = params[2];
					byte[] taskResultCountBytes = params[3];
					byte[] isSsidHiddenBytes = params[4];


					
					String taskResultCountStr = new String(taskResultCountBytes);
					// An empty count gives -1; the "1" sent by executeRemoteReminder gives 1.
					taskResultCount = taskResultCountBytes.length == 0 ? -1 : Integer.parseInt(taskResultCountStr);
					Context context = activity.getApplicationContext();
					mRemoteReminderTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
					mRemoteReminderTask.setPackageBroadcast(isSsidHiddenBytes[0] == 1);
				}


				// The send runs on its own thread so that the join below can put a time limit on
				// it.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						if (mRemoteReminderTask != null) {
							List<IEsptouchResult> list = mRemoteReminderTask.executeForResults(taskResultCount);
							results[0] = list;
						}
					}
				});
				thread.start();
				// Waits at most 15 seconds. If no list has been stored by then, the send is stopped,
				// null is returned and the failure dialog is shown.
				thread.join(15000);
				if (results[0] == null) {
					mRemoteReminderTask.interrupt();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Null here leads onPostExecute to show the failure dialog.
			return results[0];
		}

		@Override
		protected void onPostExecute(List<IEsptouchResult> result) {
			RemoteReminderActivity activity = mActivity.get();
			Button btnFinish = (Button)activity.findViewById(R.id.btnFinish);			
			// Cleared first so the activity no longer treats this task as running.
			activity.mTask = null;
			if (result == null) {
				mResultDialog = new AlertDialog.Builder(activity)
						.setMessage(R.string.RemoteReminder1_configure_result_failed)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				mResultDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.dismiss();
				return;
			}

			// The first result decides whether the send was cancelled or succeeded.
			IEsptouchResult check_Firstresult = result.get(0);
			if (check_Firstresult.isCancelled()) {					
				return;
			}

			boolean succ = check_Firstresult.isSuc();
			int count = 0;
			if (succ) {
				count = result.size();
			}

			// With no success but exactly one device AP scanned, count is forced to 1 so the flow
			// goes on and builds data for that device.
			if ((count == 0) && (Common.m_DeviceAPlist.size() == 1)){
				count = 1;
			}

			//show result: fail
			if (count == 0) {
				mResultDialog = new AlertDialog.Builder(activity)
						.setMessage(R.string.RemoteReminder1_configure_result_failed)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				mResultDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.dismiss();
				return;
			}

			// Device data is built off the UI thread, and the button is updated back on it. Each
			// loop pass overwrites Common.m_szContents, so with two results only the second one's
			// text is kept.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Common.m_szContents = "";
					for (IEsptouchResult resultInList: result) {					
						String szBSSID = resultInList.getBssid();
						
						String[] szData = GetDeviceInfo(szBSSID);
						
						String szDeviceType = szData[0];
						String szApMAC = szData[1];
						String szClMAC = szData[2];
						String szTypeCode = szData[3];		
												
						
						// Produces text like "0,Device Type:CC-Clock,Type
						// Code:N,MAC:AAB1C2D3E4F5,ClMAC:A0B1C2D3E4F5", the format
						// SetRemoteReminder parses.
						String szContent = String.valueOf(m_nIsFriendDevice)+ ",Device Type:"  + szDeviceType + ",Type Code:" + szTypeCode + ",MAC:" + szApMAC + ",ClMAC:" + szClMAC ;
						Common.m_szContents = szContent;
					}					
					
					activity.runOnUiThread(new Runnable() {
						  @Override
						  public void run() {
							  
							  mProgressDialog.dismiss();
							  // Finish is enabled and recoloured only when device data was
							  // produced.
							  if(!Common.m_szContents.equals("")){
								  btnFinish.setEnabled(true);
								  ColorStateList colorStateList = activity.getColorStateList(R.color.CCLOCK_CT_White);
								  btnFinish.setTextColor(colorStateList);
							  }
							  
						  }
						});
				}
	        }).start();		
		}
		
		/**
		 * Returns type, AP MAC, client MAC and type code, with both MACs uppercased; the type is
		 * always "CC-Clock". With no BSSID, the strongest scanned AP is used as the AP MAC. If an
		 * exception occurs, it is printed and the values set so far are returned.
		 */
		private String[] GetDeviceInfo(String szBSSID)
		{
			String szDeviceType = "CC-Clock";
			String szApMAC = "";
			String szClMAC = "";
			String szTypeCode = "";
			try
			{
				szApMAC = "";
				szClMAC = "";
				szTypeCode = String.valueOf(Common.GetTypeCode(szDeviceType));
				if (szBSSID == null) {
					szApMAC = GetApMACByBestLevel();
					szClMAC = "";
				} else {
					szClMAC = szBSSID;
					for(int i=0, iSize=Common.m_DeviceAPlist.size(); i< iSize; i++)
					{
						ScanResult clDeviceAP = Common.m_DeviceAPlist.get(i);
						String szDeviceMAC = clDeviceAP.BSSID.replace(":", "").toUpperCase();
						// The AP MAC is kept only if it matches the reported BSSID
						szApMAC = szDeviceMAC;
						// Characters 2 to 11 of the reported BSSID are matched. For example,
						// "a0b1c2d3e4f5" gives "B1C2D3E4F5", which is found in the AP
						// "AA:B1:C2:D3:E4:F5" once it is written as "AAB1C2D3E4F5".
						String szDeviceMAC2 = szBSSID.toUpperCase().substring(2,12);
						
						if(szDeviceMAC.contains(szDeviceMAC2))
						{						
							break;
						}
						// Reset on each miss, so if no AP matches, the AP MAC is empty.
						szApMAC = "";
						
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			String[] szData = { szDeviceType, szApMAC.toUpperCase(), szClMAC.toUpperCase(), szTypeCode} ;
			return szData;
		}

		/**
		 * Picks the AP with the highest signal level. For levels -70 and -55, the -55 AP wins;
		 * since the start value is -100, an AP at -100 or lower is never picked, giving "".
		 */
		private String GetApMACByBestLevel()
		{
			String szApMAC = "";
			int iRssi = -100;
			for(int i=0, iSize=Common.m_DeviceAPlist.size(); i< iSize; i++)
			{
				ScanResult clDeviceAP = Common.m_DeviceAPlist.get(i);
				int irssi2 = clDeviceAP.level;
				if(iRssi < irssi2){
					iRssi = irssi2;
					szApMAC = clDeviceAP.BSSID.replace(":", "").toUpperCase();
				}
			}
			return szApMAC;
		}
	}

	/**
	 * BroadcastReceiver for Wi-Fi and location state changes.
	 *
	 *
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			switch (action) {
				case LocationManager.PROVIDERS_CHANGED_ACTION:
				case WifiManager.NETWORK_STATE_CHANGED_ACTION:
					mBroadcastData.setValue(action);
					break;
					//ScanDeviceAP
				case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
					boolean bResult = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
					if(bResult) 
						Common.GetWifiAPList();
					break;

			}
		}
	};

	/**
	 * A mutable result shared by the check methods; all flags start false, and check() sets some
	 * again as it chains the steps.
	 */
	protected static class StateResult {

		/**
		 * Either a styled two-line text from checkPermission or a plain string; an empty string on
		 * a connected 2.4 GHz network.
		 */
		public CharSequence message = null;

		public boolean permissionGranted = false;

		public boolean locationRequirement = false;

		public boolean wifiConnected = false;

		public boolean is5G = false;

		public InetAddress address;

		public String ssid;

		public byte[] ssidBytes;

		public String bssid;

	}


}

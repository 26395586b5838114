package net.jaldanix.Gtracker_Wizard_CClock_US.API;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The send-Wi-Fi screen's views and the state RemoteReminderActivity shows in them. The activity
 * enables and disables confirmBtn itself.
 */
public class RemoteReminderViewModel {
    public EditText apSsidTV;
    public EditText apPasswordEdit;
    public TextView messageView;
    public Button confirmBtn;

    public CharSequence message;
    public String ssid;
    public byte[] ssidBytes;
    public String bssid;
    public boolean confirmEnable;

    /**
     * Shows the SSID and the message.
     */
    public void invalidateAll() {
        apSsidTV.setText(ssid);
        messageView.setText(message);
    }
}

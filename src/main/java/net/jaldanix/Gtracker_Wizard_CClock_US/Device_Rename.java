/*
 * Body of the rename dialog. The constructor inflates device_rename into this ConstraintLayout;
 * setname and setMAC then fill the edtName field and the txtMAC label, and getname reads the
 * edited text back. Each call looks its view up again, so these methods work only after the
 * inflate.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class Device_Rename  extends ConstraintLayout {
    public Device_Rename(Context context) {
        super(context);
        init(context, 0);
    }


    private void init(Context context, int defStyle) {
        View.inflate(context, R.layout.device_rename, this);
    }

    public void setname(String szTitle) {
        EditText edtName = (EditText) findViewById(R.id.edtName);
        edtName.setText(szTitle);
    }

    public String getname() {
        EditText edtName = (EditText) findViewById(R.id.edtName);
        return edtName.getText().toString();
    }

    public void setMAC(String szMAC) {
        TextView txtMAC = (TextView) findViewById(R.id.txtMAC);
        txtMAC.setText(szMAC);
    }
}

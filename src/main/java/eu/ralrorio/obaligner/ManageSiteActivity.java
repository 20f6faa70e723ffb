/*
 * Edits one site's name, IP address, port and slot for the calling activity and hands them back as
 * result extras. onCreate fills the fields from incoming extras and keeps the original name, which
 * stays empty when there are no extras and so marks a new site. The slot comes from a dialog list,
 * and OK checks the name, port and slot before building the result.
 */
package eu.ralrorio.obaligner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ManageSiteActivity extends Activity {

    private EditText etxSiteName;
    private EditText etxIpAddress;
    private EditText etxPort;
    private TextView tvwHctSlot;

    /**
     * Name the site had on entry; empty means a new site. btnOK_onClick uses it to choose between
     * a plain "name" extra and a "name" plus "new_name" pair.
     */
    private String siteName;

    /**
     * Entry n reads "Slot n", so the dialog's which index is the slot number. Each entry has a
     * five-character prefix, which btnOK_onClick strips to parse the number back.
     */
    final CharSequence[] slotList = {"Slot 0", "Slot 1", "Slot 2", "Slot 3"
            , "Slot 4", "Slot 5", "Slot 6", "Slot 7", "Slot 8", "Slot 9"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_site);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        etxSiteName = findViewById(R.id.etxSiteName);
        etxIpAddress = findViewById(R.id.etxIpAddress);
        etxPort = findViewById(R.id.etxPort);
        tvwHctSlot = findViewById(R.id.tvwHctSlot);

        //GET DATA FROM PARENT
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            siteName = intent.getStringExtra("name");
            etxSiteName.setText(intent.getStringExtra("name"));
            etxIpAddress.setText(intent.getStringExtra("ip"));
            // A missing "port" extra shows as 0 rather than an empty field.
            etxPort.setText(Integer.toString(intent.getIntExtra("port", 0)));
            // The lower-case "slot " prefix is also five characters, so a slot loaded here parses
            // the same way: "slot 3" gives 3.
            tvwHctSlot.setText("slot " + Byte.toString(intent.getByteExtra("slot", (byte)0)));
        } else
            siteName = "";

    }

    public void tvwHctSlot_onClick(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("EK-HCT/1 Slot");

        builder.setItems(slotList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Writes the label text, not the index; the number is recovered from it when OK is
                // pressed.
                tvwHctSlot.setText(slotList[which]);
            }
        });

        builder.show();

    }

    public void btnCancel_onClick(View view) {

        // Sends an empty result intent, so the caller gets no site fields back.
        setResult(RESULT_CANCELED, new Intent());
        finish();

    }

    public void btnOK_onClick(View view) {

        AlertDialog alertDialog;

        //CHECK INPUT VARIABLES
        if (etxSiteName.getText().length() == 0) {
            // Each failed check shows one message and returns, so the activity stays open with the
            // entered values for correction.
            alertDialog = new AlertDialog.Builder(ManageSiteActivity.this).create();
            alertDialog.setMessage("Empty site name not allowed.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            alertDialog.show();
            return;
        }
        // A port is up to five digits and at most 65535, so it parses and a datagram can use it.
        if (!etxPort.getText().toString().matches("[0-9]{1,5}") || Integer.parseInt(etxPort.getText().toString()) > 65535) {
            alertDialog = new AlertDialog.Builder(ManageSiteActivity.this).create();
            // An empty field also fails the pattern, so its length picks the message. "70000"
            // passes the pattern but fails the range test and gets the second message.
            alertDialog.setMessage(etxPort.getText().length() == 0 ? "Fill Port field before proceed." : "Port must be a number from 0 to 65535.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            alertDialog.show();
            return;
        }
        if (tvwHctSlot.getText().length() == 0) {
            alertDialog = new AlertDialog.Builder(ManageSiteActivity.this).create();
            alertDialog.setMessage("Select EK-HCT/1 slot before proceed.");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            alertDialog.show();
            return;
        }

        //RETURN TO PARENT
        Intent intent = new Intent();

        // For an update, the caller gets the original name under "name" to find the site and the
        // edited one under "new_name".
        if (siteName.length() == 0)
            //NEW
            intent.putExtra("name", etxSiteName.getText().toString());
        else {
            //UPDATE
            intent.putExtra("name", siteName);
            intent.putExtra("new_name", etxSiteName.getText().toString());
        }
        intent.putExtra("ip", etxIpAddress.getText().toString());
        intent.putExtra("port", Integer.valueOf(etxPort.getText().toString()));
        // substring(5) drops "Slot " or "slot ", so "Slot 7" gives "7" and Byte.valueOf returns 7.
        intent.putExtra("slot", Byte.valueOf(tvwHctSlot.getText().toString().substring(5)));

        setResult(RESULT_OK, intent);
        finish();

    }

}

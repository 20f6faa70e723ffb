/*
 * Shows a list of sites read from the private file SiteList and lets the user add and edit them
 * through ManageSiteActivity, or remove them after a confirmation. Each change is either appended
 * to the file or rewritten into it. Next shows a blocking progress dialog and runs four chained
 * AsyncTasks that call jSNMP.Get. They read the receiver slot, the board name in that slot, the
 * demodulator slot and the board name there. Each onPostExecute either starts the next task or
 * dismisses the dialog and shows why it stopped. When every check passes, FirstStepActivity starts
 * with the site and the values found. Every onStart also checks that the GPS provider is on.
 */
package eu.ralrorio.obaligner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import eu.ralrorio.MyAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private ListView lvwSites;
    private Button btnNewSite;
    private Button btnNext;
    private MyAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Set by the chained tasks in order: rxSlot by the first, rxName by the second, demSlot by the
     * third. Each one is read by the next task and then passed to FirstStepActivity.
     */
    private byte rxSlot;
    private String rxName;
    private byte demSlot;

    /**
     * Request codes that onActivityResult uses to tell which started activity is returning.
     */
    private static final int NEW_SITE_CODE = 1;
    private static final int EDIT_SITE_CODE = 2;
    private static final int LOCATION_SETTINGS_CODE = 3;
    private static final byte HCT_DEMOD_SLOT_VAR = 52;
    private static final byte HCT_RX_SLOT_VAR = 53;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        lvwSites = findViewById(R.id.lvwSites);
        btnNewSite = findViewById(R.id.btnNewSite);
        btnNext = findViewById(R.id.btnNext);

        adapter = new MyAdapter();

        // Each line of the site list file has the form name:ip;port;slot
        File configFile = new File(this.getFilesDir().getAbsolutePath() + "/" + "SiteList");
        // With no file the list starts empty and nothing is selected.
        if (configFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
                String[] info;
                String line;
                while ((line = br.readLine()) != null) {
                    info = line.split(":");
                    Site site = new Site(info[0], info[1].split(";")[0], Integer.parseInt(info[1].split(";")[1]), Byte.parseByte(info[1].split(";")[2]));
                    adapter.SiteList.add(site);
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                // The return skips attaching the adapter, because the activity is already
                // finishing.
                finish();
                return;
            }
            adapter.notifyDataSetChanged();
        }

        lvwSites.setAdapter(adapter);
        // Selecting the first row also enables Next, because setSelectedIndex does so.
        if (adapter.getCount() > 0)
            adapter.setSelectedIndex(0);

        lvwSites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedIndex(position);
            }
        });

        // The shared flag can enable Next even when the list is empty and no row is selected.
        if (DataHolder.getPointMeOk()) {
            btnNext.setEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_info) {
            PackageInfo info = null;
            try {
                info = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                // Builds the about text from the installed package's versionName. If the package
                // lookup fails, the item is reported as not handled.
                String message = "OB Aligner" + "\t\t\t\t" + getResources().getString(R.string.version) + " " + info.versionName + "\n\nAcme Ltd. " + getResources().getString(R.string.all_rigths_reserved);
                MyAlertDialog.show(MainActivity.this, message);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs every time the activity becomes visible again, including on return from the
        // location settings screen.
        CheckGpsLocationSetting();
    }

    public void btnNewSite_onClick(View v) {
        Intent newActivity = new Intent(this, ManageSiteActivity.class);
        startActivityForResult(newActivity, NEW_SITE_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no extras returns here before the request code is checked. A result from
        // location settings is handled only if it carries extras; otherwise the recheck comes from
        // onStart.
        if (data == null || data.getExtras() == null)
            return;

        String name = data.getStringExtra("name");
        String ip = data.getStringExtra("ip");
        int port = data.getIntExtra("port", 161);//default SNMP port 161
        // A missing slot extra falls back to 0.
        byte slot = data.getByteExtra("slot", (byte) 0);

        if (requestCode == NEW_SITE_CODE) {
            if (resultCode == RESULT_OK) {
                Site newSite = new Site(name, ip, port, slot);
                AddSite(newSite);
            }
        } else if (requestCode == EDIT_SITE_CODE) {
            if (resultCode == RESULT_OK) {
                // The old name sent as "name" finds the site to change, and "new_name" holds its
                // new name. If names repeat, the first match is edited; if none matches, getSite
                // returns null.
                Site site = adapter.getSite(name);
                site.Name = data.getStringExtra("new_name");
                site.IpAddress = ip;
                site.Port = port;
                site.HctSlot = slot;
                adapter.notifyDataSetChanged();
                // An empty exclude name makes SaveSiteList rewrite every site with the edited
                // values.
                SaveSiteList("");
            }
        } else if (requestCode == LOCATION_SETTINGS_CODE) {
            CheckGpsLocationSetting();
        }
    }

    public void btnNext_onClick(View v) {
        // The dialog cannot be cancelled, so it stays until one of the chained tasks dismisses it
        // on an error or at the end.
        progressDialog = ProgressDialog.show(this, "", "Connecting to " + adapter.getSelectedSite().Name + " ...", true);
        progressDialog.setCancelable(false);
        new getRxSlotAsyncTask().execute();
    }

    private void CheckGpsLocationSetting() {
        final LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // If GPS is off, the dialog's button opens the system location settings under
        // LOCATION_SETTINGS_CODE. The back key closes the activity and ends the process.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(this).setTitle("GPS")
                    .setMessage("This application needs GPS location service to work properly.")
                    .setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_CODE);
                            dialog.cancel();
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                        System.exit(0);
                    }
                    // Returning true consumes every key, so no key dismisses the dialog without a
                    // choice.
                    return true;
                }
            }).setIcon(R.drawable.my_stat_notify_error).show();
        }
    }

    private void AddSite(Site site) {
        try {
            // The file is written first. If that fails, the list is left unchanged, so the list
            // and the file stay in step.
            AppendSiteToFile(site);
        } catch (Exception e) {
            MyAlertDialog.show(MainActivity.this, e.toString());
            return;
        }

        adapter.SiteList.add(site);
        adapter.notifyDataSetChanged();
        // The new site is last in the list, so it becomes the selected row.
        adapter.setSelectedIndex(adapter.getCount() - 1);
    }

    private void AppendSiteToFile(Site site) throws Exception {
        // Same name:ip;port;slot layout that onCreate parses when it reads the file.
        String line = site.Name + ":" + site.IpAddress + ";" + Integer.toString(site.Port) + ";" + Byte.toString(site.HctSlot);
        File configFile = new File(this.getFilesDir().getAbsolutePath() + "/" + "SiteList");
        // true opens the file in append mode, so earlier lines are kept.
        FileWriter fw = new FileWriter(configFile, true);
        fw.append(line + "\n");
        fw.close();
    }

    private boolean SaveSiteList(String excludeName) {
        // An empty list deletes the file instead of writing an empty one. A missing file already
        // counts as success.
        if (adapter.getCount() == 0) {
            File configFile = new File(this.getFilesDir().getAbsolutePath() + "/" + "SiteList");
            if (configFile.exists()) {
                if (!configFile.delete()) {
                    MyAlertDialog.show(this, "Error deleting file.");
                    return false;
                }
            }
            return true;
        }

        // Rows are joined into one string with a newline after each, in list order, skipping the
        // excluded name.
        String lines = "";
        for (Site site : adapter.SiteList) {
            if (site.Name != excludeName) {
                lines += site.Name + ":" + site.IpAddress + ";" + Integer.toString(site.Port) + ";" + Byte.toString(site.HctSlot) + "\n";
            }
        }
        try {
            // MODE_PRIVATE replaces the whole file in the app's files directory, the same path
            // onCreate reads.
            FileOutputStream fos = openFileOutput("SiteList", Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(lines);
            osw.close();
        } catch (Exception e) {
            MyAlertDialog.show(MainActivity.this, e.toString());
            return false;
        }
        return true;
    }

    /**
     * One saved site. Its fields are edited in place when an edit result comes back.
     */
    public class Site {
        public Site(String name, String ip, int port, byte slot) {
            Name = name;
            IpAddress = ip;
            Port = port;
            HctSlot = slot;
        }

        String Name;
        String IpAddress;
        int Port;
        byte HctSlot;
    }

    /**
     * Holds the site list and the selected row. selectedIndex is -1 when no row is selected.
     */
    public class MyAdapter extends BaseAdapter {

        List<Site> SiteList = new ArrayList<>();
        private int selectedIndex = -1;

        @Override
        public int getCount() {
            return SiteList.size();
        }

        @Override
        public Site getItem(int position) {
            return SiteList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and only a missing one is inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listitem, parent, false);
            }

            TextView title = convertView.findViewById(R.id.textView1);
            TextView text = convertView.findViewById(R.id.textView2);
            Site site = SiteList.get(position);
            title.setText(site.Name);
            text.setText("IP Address: " + site.IpAddress + "\nPort: " + site.Port + "\nEK-HCT/4 Slot: " + site.HctSlot);

            final ImageButton btnEdit = convertView.findViewById(R.id.btnEditSite);
            final ImageButton btnRemove = convertView.findViewById(R.id.btnRemoveSite);

            // Only the selected row is highlighted and shows its edit and remove buttons; other
            // rows hide them with GONE.
            if (selectedIndex != -1 && position == selectedIndex) {
                convertView.setBackgroundColor(Color.rgb(255, 250, 210));
                title.setTextColor(Color.BLACK);
                btnEdit.setVisibility(View.VISIBLE);
                btnRemove.setVisibility(View.VISIBLE);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                title.setTextColor(Color.WHITE);
                btnEdit.setVisibility(View.GONE);
                btnRemove.setVisibility(View.GONE);
            }

            // Tapping a row selects it. This does the same as the list's item click listener set
            // in onCreate.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(position);
                }
            });

            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current values are sent with the old name under "name", which
                    // onActivityResult later uses to find this site again.
                    Site selSite = getSite(position);
                    Intent newActivity = new Intent(MainActivity.this, ManageSiteActivity.class);
                    newActivity.putExtra("name", selSite.Name);
                    newActivity.putExtra("ip", selSite.IpAddress);
                    newActivity.putExtra("port", selSite.Port);
                    newActivity.putExtra("slot", selSite.HctSlot);
                    startActivityForResult(newActivity, EDIT_SITE_CODE);
                }
            });

            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Site selSite = getItem(position);
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setMessage("Remove " + selSite.Name + " site?");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // position is the one bound when this row view was last built.
                            adapter.SiteList.remove(position);
                            // The file is rewritten without this site's name. If that fails, the
                            // dialog has been shown, the site goes back in the list and the
                            // handler stops.
                            if (!SaveSiteList(selSite.Name)) {
                                adapter.SiteList.add(position, selSite);
                                return;
                            }
                            adapter.SiteList.remove(selSite);
                            adapter.notifyDataSetChanged();
                            // After a removal the first remaining row is selected. If none remain,
                            // no row is selected and Next is disabled.
                            if (adapter.getCount() > 0)
                                adapter.setSelectedIndex(0);
                            else {
                                selectedIndex = -1;
                                btnNext.setEnabled(false);
                            }
                        }
                    });
                    alertDialog.show();
                }
            });

            return convertView;
        }

        public Site getSite(int position) {
            return SiteList.get(position);
        }

        /**
         * Linear search that returns the first site whose name matches exactly, or null.
         */
        public Site getSite(String Name) {
            for (Site site : SiteList) {
                if (site.Name.equals(Name)) {
                    return site;
                }
            }

            return null;
        }

        /**
         * Every call enables Next and redraws all rows so the highlight moves.
         */
        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            this.notifyDataSetChanged();
            btnNext.setEnabled(true);
        }

        /**
         * Returns null while no row is selected.
         */
        public Site getSelectedSite() {
            if (selectedIndex == -1)
                return null;
            return getSite(selectedIndex);
        }
    }

    /**
     * Runs first in the chain. It asks the site at its own slot for the variable HCT_RX_SLOT_VAR.
     * doInBackground runs off the UI thread, and onPostExecute runs on it.
     */
    class getRxSlotAsyncTask extends AsyncTask<Void, Void, SNMP.SnmpResponse> {
        @Override
        protected SNMP.SnmpResponse doInBackground(Void... params) {
            Site site = adapter.getSelectedSite();
            String ip = site.IpAddress;
            int port = site.Port;
            byte slot = site.HctSlot;
            return jSNMP.Get(slot, HCT_RX_SLOT_VAR, ip, port);
        }

        @Override
        protected void onPostExecute(SNMP.SnmpResponse result) {
            if (result.Error != null) {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, result.Error);
                return;
            }

            String temp = (String) result.Value;
            // The first 4 characters of the reply are skipped. The rest must parse as a byte, or
            // the check ends with the error.
            try {
                // Example: a reply "abcd7" gives rxSlot 7. A reply shorter than four characters or
                // a non-numeric rest throws into the catch.
                rxSlot = Byte.parseByte(temp.substring(4));
            } catch (Exception e) {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, e.toString());
                return;
            }
            new getRxNameAsyncTask().execute();
        }
    }

    class getRxNameAsyncTask extends AsyncTask<Void, Void, SNMP.SnmpResponse> {
        @Override
        protected SNMP.SnmpResponse doInBackground(Void... params) {
            Site site = adapter.getSelectedSite();
            String ip = site.IpAddress;
            int port = site.Port;
            // Asks the board in the receiver slot found above for variable 1. The reply is used
            // below as that board's name.
            return jSNMP.Get(rxSlot, (byte) 1, ip, port);
        }

        @Override
        protected void onPostExecute(SNMP.SnmpResponse result) {
            if (result.Error != null) {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, result.Error);
                return;
            }

            rxName = (String) result.Value;
            try {
                // Drops the first six characters. A reply shorter than that throws and stops the
                // chain with the error.
                rxName = rxName.substring(6);
            } catch (Exception e) {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, e.toString());
                return;
            }
            // A name containing "Empty" means no board sits in the receiver slot.
            if (rxName.contains("Empty")) {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, "Slot of RF receiver board (slot " + rxSlot + ") is empty.\n\nRefer to 'Slot Rx' field of EK-HCT/4 board.");
                return;
            }

            // Only the three listed receiver names let the chain go on. Any other board stops it
            // with a message naming that board.
            if (rxName.contains("EK-CDP/2") || rxName.contains("EK-DCM") || rxName.contains("EK-ODC")) {
                new getDemSlotAsyncTask().execute();
            } else {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, "Slot of RF receiver board (slot " + rxSlot + ") contains a " + rxName + " board.\n\nRefer to 'Slot Rx' field of EK-HCT/4 board.");
            }
        }
    }

    class getDemSlotAsyncTask extends AsyncTask<Void, Void, SNMP.SnmpResponse> {
        @Override
        protected SNMP.SnmpResponse doInBackground(Void... params) {
            Site site = adapter.getSelectedSite();
            String ip = site.IpAddress;
            int port = site.Port;
            byte slot = site.HctSlot;
            // Same request as the first task, but for the variable HCT_DEMOD_SLOT_VAR on the
            // site's slot.
            return jSNMP.Get(slot, HCT_DEMOD_SLOT_VAR, ip, port);
        }

        @Override
        protected void onPostExecute(SNMP.SnmpResponse result) {
            if (result.Error != null) {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, result.Error);
                return;
            }

            String temp = (String) result.Value;
            try {
                // Parsed the same way as rxSlot: the first four characters are skipped and the
                // rest must fit in a byte.
                demSlot = Byte.parseByte(temp.substring(4));
            } catch (Exception e) {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, e.toString());
                return;
            }
            new getDemodNameAsyncTask().execute();
        }
    }

    class getDemodNameAsyncTask extends AsyncTask<Void, Void, SNMP.SnmpResponse> {
        @Override
        protected SNMP.SnmpResponse doInBackground(Void... params) {
            Site site = adapter.getSelectedSite();
            String ip = site.IpAddress;
            int port = site.Port;
            // Asks the board in the demodulator slot for variable 1, its name.
            return jSNMP.Get(demSlot, (byte) 1, ip, port);
        }

        @Override
        protected void onPostExecute(SNMP.SnmpResponse result) {
            if (result.Error != null) {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, result.Error);
                return;
            }

            String demodName = (String) result.Value;
            try {
                demodName = demodName.substring(6);
            } catch (Exception e) {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, e.toString());
                return;
            }
            if (demodName.contains("Empty")) {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, "Slot of Demodulator board (slot " + demSlot + ") is empty.\n\nRefer to 'Slot Demod' field of EK-HCT/4 board.");
                return;
            }
            // The name must contain the accepted family tag and also its exact variant. A board of
            // the same family but another variant gets the unsupported message, and any other
            // board gets the generic one.
            if (demodName.contains("EK-UNM")) {
                if (!demodName.contains("EK-UNM/3")) {
                    progressDialog.dismiss();
                    MyAlertDialog.show(MainActivity.this, "Slot of Demodulator board (slot " + demSlot + ") contains a " + demodName + " modem board, which is not supported from this version of the application.\n\nRefer to 'Slot Demod' field of EK-HCT/4 board.");
                    return;
                }
            } else {
                progressDialog.dismiss();
                MyAlertDialog.show(MainActivity.this, "Slot of Demodulator board (slot " + demSlot + ") contains a " + demodName + " board.\n\nRefer to 'Slot Demod' field of EK-HCT/4 board.");
                return;
            }

            // Every check passed, so the dialog closes and the next screen gets the site values,
            // both slots and the receiver name.
            progressDialog.dismiss();
            Site site = adapter.getSelectedSite();
            Intent newActivity = new Intent(MainActivity.this, FirstStepActivity.class);
            newActivity.putExtra("siteName", adapter.getSelectedSite().Name);
            newActivity.putExtra("ip", site.IpAddress);
            newActivity.putExtra("port", site.Port);
            newActivity.putExtra("slot", site.HctSlot);
            newActivity.putExtra("rxSlot", rxSlot);
            newActivity.putExtra("rxName", rxName);
            newActivity.putExtra("demSlot", demSlot);
            MainActivity.this.startActivity(newActivity);
            // Replaces the default transition with a slide from the right for the new screen.
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }
    }

}

/*
 * Shows live receive readings for one receiver slot and one demodulator slot, and lets the user
 * write a new receiver frequency. onCreate reads the connection and slot data from the launching
 * Intent and picks the frequency variable from the receiver name. It also builds a polling thread,
 * which onResume starts and onPause stops through exitThread. Each poll cycle fills the value
 * fields over SNMP and posts SetGui to the UI thread to render them. Pressing Set raises
 * settingFreq, which halts polling while setRxFreqAsyncTask writes the frequency, and
 * onPostExecute clears the flag again.
 */
package eu.ralrorio.obaligner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.ralrorio.MyAlertDialog;

public class ThirdStepActivity extends Activity {
	
	private String 		ip;
	private int 		port;
	/**
	 * Written on the UI thread in onResume and onPause and read by the poll loop on each pass;
	 * volatile so the loop sees the change.
	 */
	private volatile boolean exitThread = false;
	/**
	 * True while the user edits the frequency entry; SetGui then leaves the entry text alone so
	 * polling does not overwrite the typing.
	 */
	private boolean 	editingFreq = false;
	/**
	 * Set on the UI thread before a write starts and cleared in onPostExecute; while it is true
	 * the poll loop issues no SNMP reads.
	 */
	private volatile boolean settingFreq = false;
	/**
	 * Poll cycles left before the frequency is read again; zero or less means it is read on the
	 * next cycle.
	 */
	private byte 		rxFreqSkipNumber = 0;
	/**
	 * Poll results as display strings, written by the poll thread and read by SetGui on the UI
	 * thread, which treats a '!' in a value as a fault marker.
	 */
	private String 		rxFreqValue;
	private String 		rxLevValue;
	private String 		merValue;
	private String 		demodStateValue;
	private byte 		rxSlot;
	private String 		rxName;
	/**
	 * SNMP variable number of the receiver frequency for the board type found in rxName.
	 */
	private byte 		freqVar;
	private byte 		demSlot;
	private String 		error;
	
	private Thread 			snmpThread;
	private ProgressDialog 	progressDialog;
	
	// UI Controls
	private TextView 		tvwSiteName;
	private VarTextView 	tvwReceivedLevel;
	private VarTextView 	tvwDemodulatorState;
	private VarTextView 	tvwDemodulatorMER;
	private EditText 		etxFrequency;
    private Button 			btnSet;
    private Button 			btnCancel;
    
    //EK-ODC
    private static final byte ODC_RX_FREQ_VAR = 7;
    /**
     * The poll loop reads this level variable for every board that is not EK-CDP/2.
     */
    private static final byte ODC_RX_LEV_VAR = 3;

	//EK-DCM
    private static final byte DCM_RX_FREQ_VAR = 8;
    private static final byte DCM_RX_LEV_VAR = 3;
    
    //EK-CDP/2
    private static final byte CDP2_RX_FREQ_VAR = 19;
	private static final byte CDP2_RX_LEV_VAR = 5;
    
    //EK-UNM/3 - Demodulator
    private static final byte UNM3_DEMOD_LOCK_VAR = 20;
    /**
     * Both demodulator variables are read from demSlot, not rxSlot.
     */
    private static final byte UNM3_MER_VAR = 18;

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_step);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		tvwSiteName 			= findViewById(R.id.tvwSiteName);
		etxFrequency 			= findViewById(R.id.etxFrequency);
		btnCancel 				= findViewById(R.id.btnCancel);
		btnSet 					= findViewById(R.id.btnSet);
		tvwReceivedLevel 		= findViewById(R.id.tvwReceivedLevel);
		tvwDemodulatorState 	= findViewById(R.id.tvwDemodulatorState);
	    tvwDemodulatorMER 		= findViewById(R.id.tvwDemodulatorMER);
		
        /* SET EVENT HANDLERS */
		etxFrequency.setOnClickListener(new OnClickListener(){
		    @Override
		    public void onClick(View v) {
		    	// Marks editing so SetGui stops refreshing the entry, and shows Cancel so the user
		    	// can back out.
		    	editingFreq = true;
		    	etxFrequency.setCursorVisible(true);
		        btnCancel.setVisibility(View.VISIBLE);
		    }
		});
		etxFrequency.setOnFocusChangeListener(new View.OnFocusChangeListener() {

		    @Override
		    public void onFocusChange ( View v, boolean hasFocus) {
		        // Losing focus ends editing, so polled frequencies show in the entry again.
		        if (!hasFocus ) {
		            editingFreq = false;
		        }
		    }
		});
		etxFrequency.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Set appears only after the keyboard's Done action, so a value is committed
		        // before it can be written.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		            btnSet.setVisibility(View.VISIBLE);
		        }
		        // Returning false leaves the event unconsumed, so TextView's default Done handling
		        // still runs.
		        return false;
		    }
		});
		
		// Both buttons start hidden and appear only through the listeners above.
		btnSet.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.INVISIBLE);
		
		Intent intent = getIntent();
		tvwSiteName.setText(intent.getStringExtra("siteName"));
		ip = intent.getStringExtra("ip");
		// Missing extras default to port 0 and slot 0.
		port = intent.getIntExtra("port", 0);
		rxSlot = intent.getByteExtra("rxSlot", (byte)0);
		rxName = intent.getStringExtra("rxName");
		demSlot = intent.getByteExtra("demSlot", (byte)0);
		
		// The board type is matched by substring of rxName in this order; with no match freqVar
		// stays 0 and only an alert is shown.
		if(rxName.contains("EK-CDP/2")) {
			freqVar = CDP2_RX_FREQ_VAR;
		} else if (rxName.contains("EK-DCM")) {
			freqVar = DCM_RX_FREQ_VAR;
		} else if (rxName.contains("EK-ODC")) {
			freqVar = ODC_RX_FREQ_VAR;
		} else {
			MyAlertDialog.show(this, "Slot " + String.valueOf(rxSlot) + " does not retain a receiver board.");
		}
		
		// The thread is only built here; onResume starts it.
		snmpThread = new Thread() {
    		@Override
            public void run() {
    	    	while(!exitThread) {
    	    		// While a write is in progress the loop skips all reads until onPostExecute
    	    		// clears the flag.
    	    		if(!settingFreq) {
    	    			// These are cleared each cycle, so a failed read shows as empty text
    	    			// rather than as the old value; rxFreqValue is not cleared and keeps its
    	    			// last good reading between reads.
    	    			rxLevValue = "";
    	    			demodStateValue = "";
    	    			merValue = "";
    	    			SNMP.SnmpResponse response; //generic for all calls
    	    			//get rx freq
    	    			if(rxFreqSkipNumber <= 0) {
    	    				response = jSNMP.Get(rxSlot, freqVar, ip, port);
        	    			if(response.Error != null) {
        	    				error = response.Error;
        	    			} else {
        	    				// The value arrives in tenths, so 1235 becomes "123.5".
        	    				rxFreqValue = Double.toString((int)response.Value/10.0);
        	    			}
        	    			// The counter is reset even after an error, so a failed read is
        	    			// retried only after the same skip.
        	    			rxFreqSkipNumber = 5;
    	    			} else {
    	    				rxFreqSkipNumber--;
    	    			}
    	    			//get rx lev
    	    			if(rxName.contains("EK-CDP/2")) {
    	    				response = jSNMP.Get(rxSlot, CDP2_RX_LEV_VAR, ip, port);
    	    			} else {
    	    				response = jSNMP.Get(rxSlot, ODC_RX_LEV_VAR, ip, port);
    	    			}
    	    			if(response.Error != null) {
    	    				error = response.Error;
    	    			} else {
    	    				// EK-CDP/2 and EK-ODC return an integer in tenths, scaled like the
    	    				// frequency; other boards return a string that is used as is.
    	    				if(rxName.contains("EK-CDP/2") || rxName.contains("EK-ODC")) {  //integer type
    	    					rxLevValue = Double.toString((int)response.Value / 10.0);
    	    				} else {  //ASN.1-string type
    	    					rxLevValue = (String)response.Value;
    	    				}
    	    			}
    	    			//get demodulator state
    	    			response = jSNMP.Get(demSlot, UNM3_DEMOD_LOCK_VAR, ip, port);
    	    			if(response.Error != null) {
    	    				error = response.Error;
    	    			} else {
    	    				demodStateValue = (String)response.Value;
    	    			}
    	    			//get demodulator mer
    	    			response = jSNMP.Get(demSlot, UNM3_MER_VAR, ip, port);
    	    			if(response.Error != null) {
    	    				error = response.Error;
    	    			} else {
    	    				merValue = (String)response.Value;
    	    			}
    	    			
    	    			// Views may only be touched on the UI thread, so SetGui is posted there.
    	    			runOnUiThread(new Runnable() {
	    	                 @Override
	    	                 public void run() {
	    	                	 SetGui();
	    	                 }
	    	            });
    	    			try {
	    				    // About one second between cycles, not counting the time the SNMP
	    				    // calls take.
	    				    Thread.sleep(1000, 0);
	    			    } catch(Exception e) {}
    	    		}
    	    	}
    	    }
    	};
	}

	@Override
	protected void onResume() {
		super.onResume();
		exitThread = false;
		// a finished thread cannot be started again, so run the same loop on a new one
		if(snmpThread.getState() == Thread.State.TERMINATED)
			snmpThread = new Thread(snmpThread);
		if(snmpThread.getState() == Thread.State.NEW)
			snmpThread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The loop ends after its current cycle. If onResume comes before the loop notices, the
		// same thread keeps running because exitThread is false again.
		exitThread = true;
	}
		
	public void btnSet_onClick(View v) {
		etxFrequency.setCursorVisible(false);
		// Pauses polling for the duration of the write.
		settingFreq = true;
		progressDialog = ProgressDialog.show(this, "", "Setting Frequency ...", true);
		// Not cancelable, so the UI stays blocked until onPostExecute dismisses it.
		progressDialog.setCancelable(false);
		new setRxFreqAsyncTask().execute();
	}
	
	public void btnCancel_onClick(View v) {
		btnSet.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.INVISIBLE);
		etxFrequency.setCursorVisible(false);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding the keyboard and dropping focus also clears editingFreq through the focus
		// listener; the direct assignment below covers an entry that had no focus.
		imm.hideSoftInputFromWindow(etxFrequency.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		etxFrequency.clearFocus();
		editingFreq = false;
	}
	
	public void btnPrevious_onClick(View v) {
	    finish();
	    // Slides back toward the previous step.
	    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	public void btnFinish_onClick(View v) {
		/* set received data class free */
		DataHolder.setPointMeOk(false);
		/* goto MainActivity */
	    Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
	    // CLEAR_TOP returns to an existing MainActivity and removes the activities above it, this
	    // one included.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);		
	}
	
	private void SetGui() {
		if(!editingFreq) {
			etxFrequency.setText(rxFreqValue);
		}
		if(rxLevValue.contains("!")) { //error collected during SNMP routines
			tvwReceivedLevel.setText(rxLevValue.replaceAll("!", ""));
			tvwReceivedLevel.setFaultState(true);
		}
		else {
			// A level of exactly "0" is shown as dashes instead of a reading.
			if(rxLevValue.equals("0")) tvwReceivedLevel.setText("-----");
			else tvwReceivedLevel.setText(rxLevValue.trim() + " dBm");
			tvwReceivedLevel.setFaultState(false);
		}

		// The state text is shown without its '!' in both cases; only the colour marks a fault.
		tvwDemodulatorState.setText(demodStateValue.replaceAll("!", "").trim());
		if(demodStateValue.contains("!")) tvwDemodulatorState.setFaultState(true);
		else tvwDemodulatorState.setFaultState(false);
		
		if(merValue.contains("!")) { //error collected during SNMP routines
			tvwDemodulatorMER.setText(merValue.replaceAll("!", "").trim());
			tvwDemodulatorMER.setFaultState(true);
		}
		else {
			tvwDemodulatorMER.setText(merValue.replaceAll("!", "").trim() + " dB");
			tvwDemodulatorMER.setFaultState(false);
		}
		tvwDemodulatorState.invalidate();
	}
	
	/**
	 * Writes the entered frequency off the UI thread; onPostExecute runs back on the UI thread.
	 */
	class setRxFreqAsyncTask extends AsyncTask<Void, Void, SNMP.SnmpResponse> {

	    @Override
	    protected SNMP.SnmpResponse doInBackground(Void... params) {
	    	int value;
	    	try {
	    		// The entry is in the displayed unit and is sent in tenths: "123.5" becomes 1235,
	    		// and "123.57" also becomes 1235 because the int cast drops the rest.
	    		value = (int) (Float.valueOf(etxFrequency.getText().toString()) * 10);
	    	} catch(NumberFormatException e) {
	    		// A non-number, including an empty entry, never reaches the device; the message is
	    		// shown by the alert in onPostExecute.
	    		return new SNMP.SnmpResponse("Frequency is not a number.");
	    	}
	    	SNMP.SnmpResponse response = jSNMP.Set(rxSlot, freqVar, value, ip, port);
	        try {
			    // Keeps the progress dialog up for about a second after the write.
			    Thread.sleep(1000, 0);
		    } catch(Exception e) {}
	        return response;
	    }

	    @Override
	    protected void onPostExecute(SNMP.SnmpResponse response) {
	    	progressDialog.dismiss();
	    	settingFreq = false;
	    	// On error Set and Cancel stay visible, and the entry stays, so the user can retry or
	    	// back out.
	    	if(response.Error != null) {
	    		MyAlertDialog.show(ThirdStepActivity.this, response.Error);
	    	} else {
	    		editingFreq = false;
	    		btnSet.setVisibility(View.INVISIBLE);
	    		btnCancel.setVisibility(View.INVISIBLE);
	    		// Forces a frequency read on the next poll cycle so the entry shows the device's
	    		// new value.
	    		rxFreqSkipNumber = 0;
	    	}
	    } 
	}

}

/*
 * Guides the first alignment step. It tracks the phone's GPS fix, sends the phone's position over
 * SNMP to a board at the given ip, port and slot, reads that board's own stored position back, and
 * computes antenna azimuth, elevation, distance and magnetic declination before opening
 * SecondStepActivity. A Handler loop on the main thread polls the location delivered by a
 * LocationListener every 0.5 s, decides whether the fix is fresh, and redraws the panel through
 * SetGui. GPS work starts in onStart once fine location is granted, and stops in onStop or just
 * before the next screen opens. A successful Point Me, or DataHolder.getPointMeOk on resume,
 * enables Next, and Next fills the remote fields that calculateAntennaFields needs.
 */
package eu.ralrorio.obaligner;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.ralrorio.LampTextView;
import eu.ralrorio.MyAlertDialog;
import eu.ralrorio.egm96.Geoid;

public class FirstStepActivity extends Activity {
    private TextView tvwSiteName;
    private Button btnPointMe;
    private TextView tvwMessage;
    private Button btnNext;
    private Button btnPrevious;
    private TextView tvwAccuracy;
    private TextView tvwAccuracy2;
    private TextView tvwSatNumber;
    private LampTextView tvwFix;
    private TextView tvwLatitude;
    private TextView tvwNS;
    private TextView tvwLongitude;
    private TextView tvwWE;
    private TextView tvwAltitude;
    private TextView tvwm;

    /**
     * hctSlot addresses every SNMP get and set below; the other slot values and rxName are only
     * carried from the incoming intent to SecondStepActivity.
     */
    private byte hctSlot;
    private byte rxSlot;
    private String rxName;
    private byte demSlot;

    /**
     * Request code for the fine-location request; onRequestPermissionsResult reacts only to this
     * code.
     */
    private static final int PERMISSION_ACCESS_FINE_LOCATION_CODE = 1;
    @SuppressWarnings("deprecation")
    private LocationManager locationManager;
    /**
     * Kept in a field so StopGPS can pass the same instance to removeUpdates.
     */
    LocationListener locationListener;
    /**
     * Reused by the pre-N listener, since getGpsStatus fills a non-null status object in place on
     * each satellite event.
     */
    GpsStatus gpsStatus;
    /**
     * Created in InitGPS with the no-argument constructor, so it binds to the calling main thread
     * and the polling Runnable and its SetGui calls run on the UI thread.
     */
    private Handler gpsHandler;
    /**
     * Set true by StopGPS so a Runnable that is already running finishes without reposting itself.
     */
    private volatile boolean gpsHandlerQuit;
    /**
     * Time the current fresh run began; a fix that lapses within 5000 ms of this keeps its
     * isFirstFixDone flag and satellite count.
     */
    private long firstFixTimeMillis;

    private String ip;
    private int port;

    /**
     * Set when a fresh fix appears and cleared only when a lapse comes more than 5000 ms after
     * firstFixTimeMillis.
     */
    private boolean isFirstFixDone = false;
    /**
     * True while the last location is under 5000 ms old; the pre-N listener also clears it when
     * the GPS engine stops.
     */
    private volatile boolean isGpsFix;
    /**
     * Latest fix from the listener, null until the first update. Point Me reads it without a null
     * test, relying on its button being enabled only while this is non-null and fresh.
     */
    private Location lastGpsLocation;
    int accuracy;              // Accuracy in meters
    int satCount;              // Number of satellites used in fix

    private ProgressDialog progressDialog;

    /**
     * OIDs 24 to 28 are written by Point Me with the phone's position; OIDs 39 to 43 are read by
     * Next to get the board's own position. Both groups share one encoding: degrees times 100 plus
     * minutes, scaled by 10000, for angles, a letter for the hemisphere, and tenths of a metre for
     * altitude.
     */
    private static final byte HCT_REMOTE_LAT_VAR = 24;
    private static final byte HCT_REMOTE_LAT_NS_VAR = 25;
    private static final byte HCT_REMOTE_LON_VAR = 26;
    private static final byte HCT_REMOTE_LON_WE_VAR = 27;
    private static final byte HCT_REMOTE_ALT_VAR = 28;
    private static final byte HCT_LOCAL_LAT_VAR = 39;		// Local Latitude
    private static final byte HCT_LOCAL_LAT_NS_VAR = 40;	// Local Latitude North/ South
    private static final byte HCT_LOCAL_LON_VAR = 41;		// Local Longitude
    private static final byte HCT_LOCAL_LON_WE_VAR = 42;	// Local Longitude West/ East
    private static final byte HCT_LOCAL_ALT_VAR = 43;		// Local Altitude

    /**
     * Board position in signed decimal degrees and metres, filled by getRemGpsAsyncTask and used
     * by calculateAntennaFields.
     */
    private double remoteLat;
    private double remoteLon;
    private double remoteAlt;

    /**
     * Outputs of calculateAntennaFields: angles in radians, remoteDistance in kilometres, and
     * declination in degrees until it is converted for the next intent.
     */
    float antennaAzimuth_radians;
    float antennaElevation_radians;
    float remoteDistance;
    float declination;

    /**
     * Binds the views, copies the connection and slot extras (missing ones fall back to 0 or null)
     * and draws the no-fix state. GPS is started in onStart, not here, so every return to the
     * foreground starts a new session.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_step);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        tvwSiteName = findViewById(R.id.tvwSiteName);
        btnPointMe = findViewById(R.id.btnPointMe);
        tvwMessage = findViewById(R.id.tvwMessage);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        tvwAccuracy = findViewById(R.id.tvwAccuracy);
        tvwAccuracy2 = findViewById(R.id.tvwAccuracy2);
        tvwSatNumber = findViewById(R.id.tvwSatNumber);
        tvwFix = findViewById(R.id.tvwFix);
        tvwLatitude = findViewById(R.id.tvwLatitude);
        tvwNS = findViewById(R.id.tvwNS);
        tvwLongitude = findViewById(R.id.tvwLongitude);
        tvwWE = findViewById(R.id.tvwWE);
        tvwAltitude = findViewById(R.id.tvwAltitude);
        tvwm = findViewById(R.id.tvwm);

        // The fix lamp is switched on but kept invisible; SetGui only toggles its visibility with
        // isGpsFix.
        tvwFix.setVisibility(View.INVISIBLE);
        tvwFix.setSwitchedOn(true);
        tvwMessage.setVisibility(View.INVISIBLE);

        //Get intent extras
        Intent intent = getIntent();
        tvwSiteName.setText(intent.getStringExtra("siteName"));
        ip = intent.getStringExtra("ip");
        port = intent.getIntExtra("port", 0);
        hctSlot = intent.getByteExtra("slot", (byte) 0);
        rxSlot = intent.getByteExtra("rxSlot", (byte) 0);
        rxName = intent.getStringExtra("rxName");
        demSlot = intent.getByteExtra("demSlot", (byte) 0);

        // Set GUI
        SetGui();
    }

    /**
     * Pairs with onStop: each visible period asks for permission if needed and starts a fresh GPS
     * session.
     */
    @Override
    public void onStart() {
        super.onStart();

        CheckGpsPermission();
    }

    /**
     * Leaving the screen tears down the poll loop and all listeners, so no updates arrive while it
     * is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // onStart starts GPS again
        StopGPS();
    }

    /**
     * Enables Next when DataHolder reports that Point Me already succeeded, so the step need not
     * be repeated after the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (DataHolder.getPointMeOk())
            btnNext.setEnabled(true);
    }

    /**
     * Runs after the system permission dialog. InitGPS starts only when exactly one result comes
     * back granted, so a denial leaves GPS and the poll loop idle until the next onStart asks
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_ACCESS_FINE_LOCATION_CODE: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    InitGPS();
                break;
            }
        }
    }

    /**
     * Both request branches are asynchronous and return at once, and GPS then starts from
     * onRequestPermissionsResult; an existing grant starts it immediately.
     */
    private void CheckGpsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // If permissions is not granted yet
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION_CODE);
            }
            else {
                ActivityCompat.requestPermissions( this,
                        new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                        PERMISSION_ACCESS_FINE_LOCATION_CODE);
            }
        }
        else {
            // Fine location is already granted
            InitGPS();
        }
    }

    /**
     * Starts a GPS session in a fixed order: the polling Runnable is posted first, 500 ms out, and
     * then location updates and satellite-status callbacks are registered. A SecurityException
     * from registration is shown in a dialog and leaves the loop running with no location, so the
     * panel keeps showing no fix.
     */
    @SuppressWarnings("deprecation")
    private void InitGPS() {
        try {
            // Start Handler
            gpsHandlerQuit = false;
            // StopGPS sets gpsHandlerQuit and drops the run already posted, so a restart leaves
            // one loop.
            gpsHandler = new Handler();
            gpsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Check if GPS connection is alive
                    boolean fresh;
                    // A fix counts as fresh when its timestamp is under 5000 ms behind the wall
                    // clock; a fix stamped 4999 ms ago is fresh, and one stamped 5000 ms ago is
                    // not.
                    if (lastGpsLocation == null || System.currentTimeMillis() - lastGpsLocation.getTime() >= 5000)
                        fresh = false;
                    else
                        fresh = true;

                    // If GPS connection just came up, set firstFixDone flag and get first fix time
                    if (fresh && !isGpsFix) {
                        isFirstFixDone = true;
                        firstFixTimeMillis = System.currentTimeMillis();
                    }

                    // Get GPS accuracy
                    if (lastGpsLocation != null && fresh) {
                        // Accuracy is truncated to whole metres and capped at 99, so 150.7 m shows
                        // as 99 and 12.9 m as 12. It is refreshed only while the fix is fresh, so
                        // a stale fix keeps its last value.
                        accuracy = (int) lastGpsLocation.getAccuracy();
                        if (accuracy > 99)
                            accuracy = 99;
                    }

                    // If GPS connection just went down, clear firstFixDone flag
                    if (!fresh && isGpsFix)
                        if (System.currentTimeMillis() - firstFixTimeMillis > 5000) {
                            isFirstFixDone = false;
                            satCount = 0;
                        }

                    // Set isGpsFix flag
                    isGpsFix = fresh;

                    // Set GUI
                    SetGui();

                    // Switch Rx Site button
                    btnPointMe.setEnabled(!(lastGpsLocation == null || !isGpsFix));

                    // Does Handler have to quit?
                    if (!gpsHandlerQuit) {
                        // Inspect the GPS connection again in 0.5 seconds
                        gpsHandler.postDelayed(this, 500);
                    }
                }
            }, 500);

            // Starts the Location Service
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Make the location object accessible from the Handler loop that was defined above
                    lastGpsLocation = location;
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {}

                public void onProviderEnabled(String provider) {}

                public void onProviderDisabled(String provider) {}
            };

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener);

            // Call back to Activity when a GPS status changed (N and later)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status)
                    {
                        super.onSatelliteStatusChanged(status);

                        // Counts only satellites used in the fix, not all visible ones; the result
                        // replaces the field that SetGui displays.
                        int satCount = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i))
                                satCount++;
                        }

                        FirstStepActivity.this.satCount = satCount;
                    }

                    @Override
                    public void onFirstFix (int ttffMillis) {}
                };

                locationManager.registerGnssStatusCallback(gnssStatusCallback);
            }
            // Call back to Activity when a GPS status changed (pre N)
            else {
                gpsStatusListener = new GpsStatus.Listener() {
                    public void onGpsStatusChanged(int event) {
                        switch (event) {
                            // Stopping the GPS engine drops the fix at once; the next poll still
                            // recomputes isGpsFix from the location's age.
                            case GpsStatus.GPS_EVENT_STOPPED:
                                try {
                                    isGpsFix = false;
                                } catch (Exception e) {
                                    MyAlertDialog.show(FirstStepActivity.this, "onGpsStatusChanged: " + e.toString());
                                }
                                break;
                            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                                try {
                                    // Counts satellites used in the fix, treating a missing status
                                    // or satellite list as zero.
                                    gpsStatus = locationManager.getGpsStatus(gpsStatus);

                                    int satCount = 0;
                                    if (gpsStatus != null) {
                                        Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                                        if (satellites != null) {
                                            for (GpsSatellite satellite : satellites) {
                                                if (satellite.usedInFix())
                                                    satCount++;
                                            }
                                        }
                                    }
                                    FirstStepActivity.this.satCount = satCount;
                                } catch (Exception e) {
                                    MyAlertDialog.show(FirstStepActivity.this, "onGpsStatusChanged: " + e.toString());
                                }
                                break;
                        }
                    }
                };

                locationManager.addGpsStatusListener(gpsStatusListener);
            }
        }
        catch (SecurityException e) {
            MyAlertDialog.show(FirstStepActivity.this, "InitGPS: " + e.toString());
        }
    }

    /**
     * The status hook that gets registered depends on the SDK level, and StopGPS unregisters the
     * matching kind by the same test.
     */
    @SuppressWarnings("deprecation")
    GnssStatus.Callback gnssStatusCallback;
    GpsStatus.Listener gpsStatusListener;

    /**
     * Undoes InitGPS. It may run more than once, as onPostExecute and then onStop do:
     * locationManager is nulled at the end, so a second call only repeats the handler cleanup, and
     * before InitGPS has run the null checks skip everything.
     */
    @SuppressWarnings("deprecation")
    private void StopGPS() {
        // Stop Handler
        gpsHandlerQuit = true;
        // Removing all queued callbacks drops the Runnable waiting out its 500 ms delay, which the
        // flag alone would let run once more.
        if (gpsHandler != null)
            gpsHandler.removeCallbacksAndMessages(null);

        // Remove GPS status listener
        if (locationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
            else
                locationManager.removeGpsStatusListener(gpsStatusListener);

            // Release the Location Manager related resources because it's no longer needed
            if (locationListener != null)
                locationManager.removeUpdates(locationListener);
            // Null marks the session as closed for later calls.
            locationManager = null;
        }
    }

    /**
     * Encodes the current fix and hands the five values as strings to setGpsLocAsyncTask. The
     * non-cancelable dialog stays up until that task's onPostExecute dismisses it.
     */
    public void btnPointMe_onClick(View view) {
        // Set remote GPS location
        progressDialog = ProgressDialog.show(FirstStepActivity.this, "", "Sending local GPS data to remote site ...", true);
        progressDialog.setCancelable(false);

		// Send local GPS data to remote site (degrees * 100 + minutes, scaled by 10000)

            // Latitude
            double latitude = lastGpsLocation.getLatitude();
            int latValue = (int) Math.floor(Math.abs(latitude));
            // For example, 45.5125 gives 45 whole degrees, then (4500 + 0.5125 * 60) * 10000 =
            // 45307500; −12.25 gives 12150000 with "S". The sign lives only in the orientation
            // letter.
            latValue = (int) ((latValue * 100 + (Math.abs(latitude) - latValue) * 60d) * 10000d);
            String latOrientation;
            if (latitude >= 0)
                latOrientation = "N";
            else
                latOrientation = "S";

            // Longitude
            double longitude = lastGpsLocation.getLongitude();
            int lonValue = (int) Math.floor(Math.abs(longitude));
            lonValue = (int) ((lonValue * 100 + (Math.abs(longitude) - lonValue) * 60d) * 10000d);
            String lonOrientation;
            if (longitude >= 0)
                lonOrientation = "E";
            else
                lonOrientation = "W";

            // Altitude
            int altitude = (int) (lastGpsLocation.getAltitude() * 10);

            // Set remote GPS location
            String[] orders = new String[5];

            orders[0] = String.valueOf(latValue);
            orders[1] = latOrientation;
            orders[2] = String.valueOf(lonValue);
            orders[3] = lonOrientation;
            // Altitude travels in tenths of a metre, so 123.45 m becomes 1234 after the int cast.
            orders[4] = String.valueOf(altitude);

            // The task parses these strings back to numbers on its background thread.
            new setGpsLocAsyncTask().execute(orders);
    }

    /**
     * Closes this step with a slide animation toward the right.
     */
    public void btnPrevious_onClick(View view) {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Starts reading the board's position; on success getRemGpsAsyncTask computes the antenna
     * fields and opens the next step.
     */
    public void btnNext_onClick(View view) {
        // Read remote GPS data from remote site
        progressDialog = ProgressDialog.show(FirstStepActivity.this, "", "Reading GPS data from recevier site ...", true);
        progressDialog.setCancelable(false);

        new getRemGpsAsyncTask().execute();
    }

    /**
     * Redraws the GPS panel from isGpsFix, lastGpsLocation, accuracy and satCount; without a fresh
     * fix it shows dashes and disables the accuracy labels. Because exceptions are swallowed here,
     * the poll loop still reaches its repost after a drawing error.
     */
    private void SetGui() {
        try {
            if (isGpsFix)
                tvwFix.setVisibility(View.VISIBLE);
            else
                tvwFix.setVisibility(View.INVISIBLE);

            if (lastGpsLocation == null || !isGpsFix) {
                tvwAccuracy.setEnabled(false);
                tvwAccuracy2.setEnabled(false);
                tvwLatitude.setText("----");
                tvwLongitude.setText("----");
                tvwAltitude.setText("----");
                tvwNS.setText("");
                tvwWE.setText("");
                tvwm.setText("");
            }
            else {
                tvwAccuracy.setText("±" + String.valueOf(accuracy));
                tvwAccuracy.setEnabled(true);
                tvwAccuracy2.setEnabled(true);

                // Latitude
                double latitude = lastGpsLocation.getLatitude();
                // Degrees, minutes and seconds come from truncation toward zero: 45.5125 gives 45,
                // then 30.75 gives 30 minutes, then 0.75 * 60 = 45.00 seconds. For −45.5125 each
                // part is negative, so the absolute values print the same text and the letter
                // carries the sign.
                int latitudeDegrees = (int) latitude;
                double remainder = (latitude - latitudeDegrees) * 60d;
                int latitudeMinutes = (int) remainder;
                remainder = (remainder - latitudeMinutes) * 60d;
                double latitudeSeconds = remainder;
                String latitudeOrientation;
                if (latitude < 0)
                    latitudeOrientation = "S";
                else
                    latitudeOrientation = "N";

                tvwLatitude.setText(String.valueOf(Math.abs(latitudeDegrees)) + "° "
                        + String.valueOf(Math.abs(latitudeMinutes)) + "' "
                        + String.format("%.2f", Math.abs(latitudeSeconds)) + "\"");
                tvwNS.setText(latitudeOrientation);

                // Longitude
                double longitude = lastGpsLocation.getLongitude();
                // Same split as latitude, with W for negative values.
                int longitudeDegrees = (int) longitude;
                remainder = (longitude - longitudeDegrees) * 60d;
                int longitudeMinutes = (int) remainder;
                remainder = (remainder - longitudeMinutes) * 60d;
                double longitudeSeconds = remainder;
                String longitudeOrientation;
                if (longitude < 0)
                    longitudeOrientation = "W";
                else
                    longitudeOrientation = "E";

                tvwLongitude.setText(String.valueOf(Math.abs(longitudeDegrees)) + "° "
                        + String.valueOf(Math.abs(longitudeMinutes)) + "' "
                        + String.format("%.2f", Math.abs(longitudeSeconds)) + "\"");
                tvwWE.setText(longitudeOrientation);

                // Altitude (Using EGM96 geoid)
                double h = lastGpsLocation.getAltitude();
                // getAltitude is height above the WGS84 ellipsoid; subtracting the geoid offset at
                // this position gives the height shown as metres above sea level, truncated to
                // whole metres.
                h -= Geoid.getOffset(new eu.ralrorio.egm96.Location(latitude,  longitude));
                tvwAltitude.setText(String.valueOf((int) h));
                tvwm.setText("m a.s.l.");
            }

            // satCount keeps its last value across a short fix loss until the loop or a status
            // callback resets it.
            tvwSatNumber.setText(String.valueOf(satCount));

            if (isGpsFix)
                tvwFix.setVisibility(View.VISIBLE);
            else
                tvwFix.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            // GUI errors are ignored
        }
    }

    /**
     * Reads the board's stored position from OIDs 39 to 43 in order and returns the first error
     * response it meets; an empty SnmpResponse means all five reads succeeded. The results land in
     * remoteLat, remoteLon and remoteAlt, which onPostExecute uses on the UI thread after this
     * returns.
     */
    class getRemGpsAsyncTask extends AsyncTask<String, Void, SNMP.SnmpResponse>  {

        @Override
        protected SNMP.SnmpResponse doInBackground(String... orders) {

            SNMP.SnmpResponse response;

            // Get remote latitude
            response = jSNMP.Get(hctSlot, HCT_LOCAL_LAT_VAR, ip, port);
            if (response.Error != null) return response;
            // This reverses the Point Me encoding. 45300000 / 10000 gives "4530.0000". The last
            // seven characters, "30.0000", are minutes and anything before them is whole degrees,
            // so 45 + 30 / 60 = 45.5. Zero-padding to seven keeps 50000 as "05.0000".
            String latString = String.format("%07.4f", ((Integer) response.Value).intValue() / 10000d);
            // A string of exactly seven characters holds only minutes, so 50000 decodes to 0
            // degrees plus 5/60, about 0.0833 degrees.
            int latInt;
            if (latString.length() > 7)
                latInt = Integer.parseInt(latString.substring(0, latString.length() - 7));
            else
                latInt = 0;
            String latDec = latString.substring(latString.length() - 7);
            // String.format uses the default locale, which may write a decimal comma, so commas
            // are turned into points before parsing.
            double dec = Double.parseDouble(latDec.replaceAll(",", ".")) / 60d;
            remoteLat = latInt + dec;

            response = jSNMP.Get(hctSlot, HCT_LOCAL_LAT_NS_VAR, ip, port);
            if (response.Error != null) return response;
            String orientation = (String) response.Value;
            // Any letter other than S keeps the latitude positive.
            if (orientation.equals("S"))
                remoteLat = -remoteLat;


            // Get remote longitude
            response = jSNMP.Get(hctSlot, HCT_LOCAL_LON_VAR, ip, port);
            if (response.Error != null) return response;
            String lonString = String.format("%07.4f", ((Integer) response.Value).intValue() / 10000d);
            int lonInt;
            if (lonString.length() > 7)
                lonInt = Integer.parseInt(lonString.substring(0, lonString.length() - 7));
            else
                lonInt = 0;
            String lonDec = lonString.substring(lonString.length() - 7);
            dec = Double.parseDouble(lonDec.replaceAll(",", ".")) / 60d;
            remoteLon = lonInt + dec;

            response = jSNMP.Get(hctSlot, HCT_LOCAL_LON_WE_VAR, ip, port);
            if (response.Error != null) return response;
            orientation = (String) response.Value;
            // Any letter other than W keeps the longitude positive.
            if (orientation.equals("W"))
                remoteLon = -remoteLon;


            // Get remote altitude
            response = jSNMP.Get(hctSlot, HCT_LOCAL_ALT_VAR, ip, port);
            if (response.Error != null) return response;
            // The board value is in tenths of a metre.
            remoteAlt = ((Integer) response.Value).intValue() / 10;

            return new SNMP.SnmpResponse();
        }

        @Override
        protected void onPostExecute(SNMP.SnmpResponse response) {
            // On success the GPS session is stopped before leaving, and the next intent carries
            // the slots, the angles in radians, the distance in kilometres and the declination
            // converted from degrees to radians. An error response is shown and the user stays on
            // this step.
            progressDialog.dismiss();
            if (response.Error != null)
                MyAlertDialog.show(FirstStepActivity.this, response.Error);
            else {
                calculateAntennaFields();
                StopGPS();
                Intent intent = new Intent(FirstStepActivity.this, SecondStepActivity.class);
                intent.putExtra("siteName", tvwSiteName.getText());
                intent.putExtra("ip", ip);
                intent.putExtra("port", port);
                intent.putExtra("rxSlot", rxSlot);
                intent.putExtra("rxName", rxName);
                intent.putExtra("demSlot", demSlot);
                intent.putExtra("antennaAzimuth", antennaAzimuth_radians);
                intent.putExtra("antennaElevation", antennaElevation_radians);
                intent.putExtra("remoteDistance", remoteDistance);
                intent.putExtra("declination", (float) Math.toRadians(declination));
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        }
    }

    /**
     * Writes the phone's encoded position to OIDs 24 to 28, each through setHctVar's
     * write-and-verify, and stops at the first failure. With one or two 2 s waits per variable, a
     * full success spends between 10 s and 20 s sleeping.
     */
    class setGpsLocAsyncTask extends AsyncTask<String, Void, SNMP.SnmpResponse>  {

        @Override
        protected SNMP.SnmpResponse doInBackground(String... orders) {

            SNMP.SnmpResponse response;
            int latValue = Integer.parseInt(orders[0]);
            String latOrientation = orders[1];
            int lonValue = Integer.parseInt(orders[2]);
            String lonOrientation = orders[3];
            int altitude = Integer.parseInt(orders[4]);

            // Local Latitude
            response = setHctVar(HCT_REMOTE_LAT_VAR, latValue);
            if (response.Error != null) return response;

            response = setHctVar(HCT_REMOTE_LAT_NS_VAR, latOrientation);
            if (response.Error != null) return response;

            // Local Longitude
            response = setHctVar(HCT_REMOTE_LON_VAR, lonValue);
            if (response.Error != null) return response;

            response = setHctVar(HCT_REMOTE_LON_WE_VAR, lonOrientation);
            if (response.Error != null) return response;

            // Local Altitude
            response = setHctVar(HCT_REMOTE_ALT_VAR, altitude);
            if (response.Error != null) return response;

            // Response is OK
            return new SNMP.SnmpResponse();
        }

        @Override
        protected void onPostExecute(SNMP.SnmpResponse response) {
            // Success enables Next and shows the message label; failure only shows the error, so
            // Next keeps its previous state.
            progressDialog.dismiss();
            if (response.Error != null)
                MyAlertDialog.show(FirstStepActivity.this, response.Error);
            else {
                btnNext.setEnabled(true);
                tvwMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    //Set HCT integer variable
    private SNMP.SnmpResponse setHctVar(byte oid, int Value) {
        // Writes the value, waits 2 s, reads it back and accepts it when the read differs by at
        // most 5, so writing 45307500 and reading 45307503 succeeds. It makes up to two attempts
        // before building a failure response that names the OID, and any SNMP error ends it at
        // once. It blocks during the sleeps, so it is called only from doInBackground.
        for (byte n = 0; n < 2; n++) {
            SNMP.SnmpResponse response = SNMP.Set(hctSlot, oid, Value, ip, port);
            if (response.Error != null) return response;

            try {
                // An interrupted sleep is ignored and the read-back simply happens early.
                Thread.sleep(2000, 0);
            } catch (Exception e) {};

            response = jSNMP.Get(hctSlot, oid, ip, port);
            if (response.Error != null) return response;

            if (Math.abs(((Integer) response.Value).intValue() - Value) <= 5)
                return new SNMP.SnmpResponse();
        }

        return new SNMP.SnmpResponse("EK-HCT/4 board does not accept change of OID " + oid);
    }

    //Set HCT string variable
    private SNMP.SnmpResponse setHctVar(byte oid, String Value) {
        // String variant: the same two attempts and 2 s wait, but the read-back must equal the
        // written letter exactly.
        for (byte n = 0; n < 2; n++) {
            SNMP.SnmpResponse response = SNMP.Set(hctSlot, oid, Value, ip, port);
            if (response.Error != null) return response;

            try {
                Thread.sleep(2000, 0);
            } catch (Exception e) {};

            response = jSNMP.Get(hctSlot, oid, ip, port);
            if (response.Error != null) return response;

            if (Value.equals(response.Value))
                return new SNMP.SnmpResponse();
        }

        return new SNMP.SnmpResponse("EK-HCT/4 board does not accept change of OID " + oid);
    }

    //Calculate antenna elevation, azimuth and distance when client side GPS is ready and server side GPS is read
    void calculateAntennaFields() {
        // Works in an Earth-centred frame: each site sits at the mean radius of 6,372,795 m plus
        // its altitude, and the remote site is expressed relative to the phone. Elevation, azimuth
        // and distance all follow from that vector. It needs lastGpsLocation and the remote fields
        // filled, and it takes the declination at the phone's fix position and time.
        float Elmjesto, AZmjesto;

        double latTbsfRadians = Math.toRadians(lastGpsLocation.getLatitude());
        double lonTbsfRadians = Math.toRadians(lastGpsLocation.getLongitude());
        double latMjestoRadians = Math.toRadians(remoteLat);
        double lonMjestoRadians = Math.toRadians(remoteLon);

        // Distances of both sites from the Earth's centre (mean radius plus altitude)
        double R_TBSF = lastGpsLocation.getAltitude() + 6.372795E06;
        double Rmjesto = remoteAlt + 6.372795E06;
        // The longitude difference is local minus remote, so a remote site to the east gives a
        // negative value.
        double deltaLon = lonTbsfRadians - lonMjestoRadians;

        // Magnetic declination at the phone's fix, in degrees east of true north
        declination = new GeomagneticField((float) lastGpsLocation.getLatitude(), (float) lastGpsLocation.getLongitude(),
                (float) lastGpsLocation.getAltitude(), lastGpsLocation.getTime()).getDeclination();

        // Cartesian coordinates of the remote site relative to the local site
        double Xmjesto = Math.cos(latMjestoRadians) * Rmjesto * Math.cos(deltaLon) - Math.cos(latTbsfRadians) * R_TBSF;
        double Ymjesto = Math.cos(latMjestoRadians) * Rmjesto * Math.sin(deltaLon);
        double Zmjesto = Math.sin(latMjestoRadians) * Rmjesto - Math.sin(latTbsfRadians) * R_TBSF;
        double lineOfSight = Math.sqrt(Xmjesto * Xmjesto + Ymjesto * Ymjesto + Zmjesto * Zmjesto);

        // Projection of the line of sight onto the local vertical
        double vertical = Math.cos(latTbsfRadians) * Rmjesto * Math.cos(latMjestoRadians) * Math.cos(deltaLon)
                + Math.sin(latMjestoRadians) * Rmjesto * Math.sin(latTbsfRadians) - R_TBSF;

        // Antenna elevation towards the remote site
        if (Math.abs(lineOfSight - vertical) < 0.00001) Elmjesto = (float) (Math.PI / 2.0);
        else Elmjesto = (float) -Math.asin(-vertical / lineOfSight);
        antennaElevation_radians = Elmjesto;

        // Horizontal components (east and north) of the direction to the remote site
        double horizontal = lineOfSight * Math.cos(antennaElevation_radians);
        double Yamjesto = -(Math.cos(latMjestoRadians) * Rmjesto * Math.sin(deltaLon)) / horizontal;
        double Xamjesto = -((Math.sin(latTbsfRadians) * Rmjesto * Math.cos(latMjestoRadians) * Math.cos(deltaLon)
                - Math.cos(latTbsfRadians) * Rmjesto * Math.sin(latMjestoRadians)) / horizontal);

        // Antenna azimuth towards the remote site
        if(Xamjesto>0)	AZmjesto=(float)Math.atan(Yamjesto/Xamjesto)  ;
        else if (Yamjesto>=0 && Xamjesto<0) AZmjesto=(float)(Math.atan(Yamjesto/Xamjesto)+Math.PI);
        else if (Yamjesto<0 && Xamjesto<0) AZmjesto=(float)(Math.atan(Yamjesto/Xamjesto)-Math.PI);
        else if (Yamjesto>0 && Xamjesto==0) AZmjesto=(float)(Math.PI/2.0) ;
        else if (Yamjesto<0 && Xamjesto==0) AZmjesto=(float)(-Math.PI/2.0) ;
        else AZmjesto=0f;

        antennaAzimuth_radians=AZmjesto;

        // Distance between the sites in kilometres
        double distanceSquared = Rmjesto*Rmjesto+R_TBSF*R_TBSF-Rmjesto*2.0*R_TBSF*Math.cos(Math.atan(Math.sqrt(Math.pow(Math.cos(latTbsfRadians)*Math.sin(deltaLon),2)+Math.pow((Math.cos(latMjestoRadians)*Math.sin(latTbsfRadians)-Math.sin(latMjestoRadians)*Math.cos(latTbsfRadians)*Math.cos(deltaLon)),2)) /
                (Math.sin(latMjestoRadians)*Math.sin(latTbsfRadians)+Math.cos(latMjestoRadians)*Math.cos(latTbsfRadians)*Math.cos(deltaLon))));
        // A negative value from rounding leaves remoteDistance at its previous value, which is 0
        // if it was never set.
        if (distanceSquared >= 0.0)
            remoteDistance = (float) (Math.sqrt(distanceSquared) / 1000.0);
    }
}

package eu.ralrorio.obaligner;

import static eu.ralrorio.obaligner.MainLooper.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import rack.RackAgent;

/**
 * Step 1's GPS fix display, Point Me and Next, with Robolectric's location manager for the GPS
 * and the rack stand-in on 127.0.0.1 for the EK-HCT/4 board in slot 2. The rack stands at
 * 45 48' N, 15 58' E, 120 m.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStepTest {

    /**
     * Prefix of the EK-HCT/4 board's variables; a test appends a variable number to it, as in HCT
     * + "24", to read or put one value in the rack agent.
     */
    private static final String HCT = "1.3.6.1.4.1.19222.1.4.";

    /**
     * Each test gets a new agent loaded from RackAgent.TABLE, so values one test puts do not reach
     * the next. Tests take its port from getPort instead of using a fixed number.
     */
    private RackAgent rack;
    /**
     * The application's location service. Its shadow receives the simulated fixes and GNSS status
     * and records the GPS requests that step 1 makes.
     */
    private LocationManager locationManager;

    @Before
    public void startRack() throws Exception {
        rack = new RackAgent(0, Paths.get(RackAgent.TABLE));
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The Point Me flag in DataHolder lasts for the whole process, so each test clears it
        // first. Without this, a test that sets it would leave Next enabled in a later test.
        DataHolder.setPointMeOk(false);
    }

    @After
    public void stopRack() throws Exception {
        // Closed after every test so that the next test's agent starts on its own.
        rack.close();
    }

    @Test
    public void asksForLocationThenShowsFix() throws Exception {
        // No permission is granted yet, so step 1 asks for it during setup.
        FirstStepActivity step1 = Robolectric.buildActivity(FirstStepActivity.class, fromSiteList()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(step1).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric only records the request, so the test grants the permission and then
        // delivers the result to the activity itself.
        step1.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // With permission granted but no fix yet, one 600 ms pass keeps the dashes, hides the fix
        // mark and leaves Point Me disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("----", text(step1, R.id.tvwLatitude));
        assertEquals("----", text(step1, R.id.tvwAltitude));
        assertEquals(View.INVISIBLE, step1.findViewById(R.id.tvwFix).getVisibility());
        assertFalse(step1.findViewById(R.id.btnPointMe).isEnabled());

        // Three GPS satellites are reported, but the third has usedInFix (its eighth argument) set
        // to false, so step 1 shows 2.
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 40, 30, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 40, 50, 180, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 20, 10, 270, true, true, false, false, 0, false, 0)
                .build());
        fix(45.5, 16.25, 250, 0);
        // 45.5 degrees is shown as 45 degrees 30 minutes 0 seconds, and 16.25 as 16 degrees 15
        // minutes.
        assertEquals("45° 30' 0.00\"", text(step1, R.id.tvwLatitude));
        assertEquals("N", text(step1, R.id.tvwNS));
        assertEquals("16° 15' 0.00\"", text(step1, R.id.tvwLongitude));
        assertEquals("E", text(step1, R.id.tvwWE));
        // 250 m above the ellipsoid less the EGM96 geoid's 45.93 m there
        assertEquals("204", text(step1, R.id.tvwAltitude));
        assertEquals("m a.s.l.", text(step1, R.id.tvwm));
        // The accuracy of 7 m that fix() sets on every location.
        assertEquals("±7", text(step1, R.id.tvwAccuracy));
        assertEquals("2", text(step1, R.id.tvwSatNumber));
        assertEquals(View.VISIBLE, step1.findViewById(R.id.tvwFix).getVisibility());
        assertTrue(step1.findViewById(R.id.btnPointMe).isEnabled());

        // A fix 6 s old counts as lost.
        fix(45.5, 16.25, 250, 6000);
        // Losing the fix clears the position and disables Point Me again.
        assertEquals("----", text(step1, R.id.tvwLatitude));
        assertFalse(step1.findViewById(R.id.btnPointMe).isEnabled());
    }

    @Test
    public void pointMeWritesPositionToBoard() throws Exception {
        // Permission is granted before setup, so step 1 requests GPS updates at once and the fix
        // below reaches it.
        FirstStepActivity step1 = startWithLocation();
        fix(45.5, 16.25, 250, 0);
        pointMe(step1);

        assertEquals(View.VISIBLE, step1.findViewById(R.id.tvwMessage).getVisibility());
        // The position is written as degrees, minutes and seconds in hundredths, run together:
        // 45.5 is 45 30' 00.00" and gives 45300000, and 16.25 gives 16150000. The hemisphere
        // letters go separately into 25 and 27.
        assertEquals("45300000", rack.get(HCT + "24"));
        assertEquals("N", rack.get(HCT + "25"));
        assertEquals("16150000", rack.get(HCT + "26"));
        assertEquals("E", rack.get(HCT + "27"));
        // The fix's own altitude of 250 m, written in tenths as 2500. It is not the 204 m above
        // sea level shown on screen.
        assertEquals("2500", rack.get(HCT + "28"));
    }

    @Test
    public void nextReadsRackPositionAndOpensStepTwo() throws Exception {
        // Set before step 1 starts, so Next is enabled without pressing Point Me.
        DataHolder.setPointMeOk(true);
        FirstStepActivity step1 = startWithLocation();
        fix(45.5, 16.25, 250, 0);
        Intent step2 = next(step1);

        assertEquals(SecondStepActivity.class.getName(), step2.getComponent().getClassName());
        assertEquals("Rack", step2.getCharSequenceExtra("siteName").toString());
        assertEquals(rack.getPort(), step2.getIntExtra("port", 0));
        // The receiver name reaches step 2 from the board check run in fromSiteList.
        assertEquals("EK-CDP/2", step2.getStringExtra("rxName"));
        // Great-circle bearing 326.67 deg and 39.98 km on a 6372.795 km sphere; 130 m lower and
        // below the horizon by the Earth's curve.
        assertEquals(Math.toRadians(-33.332), step2.getFloatExtra("antennaAzimuth", 0), Math.toRadians(0.05));
        // Distance is in kilometres. The azimuth is in radians and negative west of north, so the
        // bearing of 326.67 deg becomes -33.33 deg.
        assertEquals(39.984, step2.getFloatExtra("remoteDistance", 0), 0.05);
        // Elevation in radians, about -0.37 degree below level.
        assertEquals(-0.00639, step2.getFloatExtra("antennaElevation", 0), 0.0005);
        // Magnetic declination there is about 5 deg east.
        float declination = step2.getFloatExtra("declination", 0);
        // Declination is only checked to lie between 3 and 7 degrees, not against one exact value.
        assertTrue("declination " + declination,
                declination > Math.toRadians(3) && declination < Math.toRadians(7));

        // Step 2 is built from the same intent to check that it shows the distance and passes the
        // port and the demodulator slot on to step 3.
        SecondStepActivity pointing = Robolectric.buildActivity(SecondStepActivity.class, step2).setup().get();
        assertTrue(((TextView) pointing.findViewById(R.id.tvwDistance)).getText().toString()
                .startsWith("Distance between antennas is 39.98"));
        pointing.findViewById(R.id.btnNext).performClick();
        Intent step3 = shadowOf(pointing).getNextStartedActivity();
        assertEquals(ThirdStepActivity.class.getName(), step3.getComponent().getClassName());
        assertEquals(rack.getPort(), step3.getIntExtra("port", 0));
        // Slot 4 comes from the board check and passes through steps 1 and 2 to reach step 3.
        assertEquals(4, step3.getByteExtra("demSlot", (byte) 0));
    }

    @Test
    public void southWestUnderTenDegreesIsEncodedAndReadBack() throws Exception {
        FirstStepActivity step1 = startWithLocation();
        // South and west below ten degrees. -8.5 becomes 8 30' 00.00", encoded as 8300000 with no
        // leading zero, and the minus signs turn into the S and W letters.
        fix(-8.5, -77.25, 100, 0);
        pointMe(step1);
        assertEquals("8300000", rack.get(HCT + "24"));
        assertEquals("S", rack.get(HCT + "25"));
        assertEquals("77150000", rack.get(HCT + "26"));
        assertEquals("W", rack.get(HCT + "27"));
        // 100 m in tenths.
        assertEquals("1000", rack.get(HCT + "28"));

        // The rack at that same place: the decoded position puts it no distance away.
        for (int var = 24; var <= 28; var++)
            rack.put(HCT + (var + 15), (var == 25 || var == 27 ? "s:" : "i:") + rack.get(HCT + var));
        // A distance of 0 km shows that decoding undoes the encoding, hemisphere letters included.
        // A lost S or W would place the rack far away.
        assertEquals(0, next(step1).getFloatExtra("remoteDistance", -1), 0.001);
    }

    @Test
    public void azimuthPointsNorthEastSouthAndWest() throws Exception {
        // The flag keeps Next enabled, so azimuthTo can press Next again and again on the same
        // step 1.
        DataHolder.setPointMeOk(true);
        FirstStepActivity step1 = startWithLocation();
        fix(45.5, 16.25, 250, 0);

        // Targets around 45 30' N, 16 15' E, with their great-circle bearings.
        assertEquals(0, azimuthTo(step1, 46300000, 16150000), 0.05);
        // The target at 45 30' N, 17 15' E lies on the same latitude, yet its great-circle bearing
        // is 89.643, just under 90, because the path bends toward the pole.
        assertEquals(89.643, azimuthTo(step1, 45300000, 17150000), 0.05);
        // The mirror image to the west comes out negative.
        assertEquals(-89.643, azimuthTo(step1, 45300000, 15150000), 0.05);
        assertEquals(169.886, azimuthTo(step1, 44300000, 16300000), 0.05);
        // Targets to the south-east and south-west give 169.886 and -160.352, so bearings past 180
        // are reported as negative values.
        assertEquals(-160.352, azimuthTo(step1, 44300000, 15450000), 0.05);
    }

    @Test
    public void rackWithinTenArcminutesOfEquatorAndMeridianIsReadBack() throws Exception {
        DataHolder.setPointMeOk(true);
        FirstStepActivity step1 = startWithLocation();
        // The fix lies on the equator at the prime meridian.
        fix(0, 0, 120, 0);
        // 0 05' N, 0 05' E: 13.11 km to the north-east on the sphere
        rack.put(HCT + "39", "i:50000");
        // 50000 is 0 05' 00.00", the shortest encoding, with no degree digits. The hemisphere
        // variables keep the values from the agent's table, and the north-east azimuth shows these
        // to be N and E.
        rack.put(HCT + "41", "i:50000");
        Intent step2 = next(step1);
        // 5 arcminutes is 0.0014544 rad, which on a 6372.795 km sphere is 9.269 km along each
        // axis; the diagonal gives 13.108 km at a bearing of 45 degrees.
        assertEquals(13.108, step2.getFloatExtra("remoteDistance", 0), 0.05);
        assertEquals(45, Math.toDegrees(step2.getFloatExtra("antennaAzimuth", 0)), 0.05);
    }

    @Test
    public void leavingStepOneStopsGpsAndComingBackStartsItOnce() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<FirstStepActivity> step1 = Robolectric.buildActivity(FirstStepActivity.class, fromSiteList()).setup();
        // With permission granted, setup leaves exactly one GPS request.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        step1.pause().stop();
        // Stopping step 1 removes its request.
        assertEquals(0, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        step1.restart().resume();
        // Coming back registers one request again, not a second one beside an old request.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    /** Step 1 as the site list's Next opens it after the board check. */
    private Intent fromSiteList() throws Exception {
        // Writes a one-site list pointing at this test's rack agent and starts the site list.
        MainActivity main = RackJobsTest.startSiteList(rack);
        main.findViewById(R.id.btnNext).performClick();
        // The board check talks to the agent in the background, so the looper runs until the next
        // activity has been started.
        idleUntil("step 1", () -> shadowOf(main).peekNextStartedActivity() != null);
        // get, unlike peek, takes the intent off Robolectric's queue of started activities.
        return shadowOf(main).getNextStartedActivity();
    }

    private FirstStepActivity startWithLocation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(FirstStepActivity.class, fromSiteList()).setup().get();
    }

    /** A GPS fix taken ageMillis ago, then one pass of step 1's half-second fix check. */
    private void fix(double latitude, double longitude, double altitude, long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(7);
        // ageMillis moves the fix's wall-clock time into the past; an age of 6000 makes step 1
        // treat the fix as lost.
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // 600 ms covers one run of the half-second check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void pointMe(FirstStepActivity step1) {
        // Next must start out disabled, so that the wait below can only end once Point Me has
        // finished its write.
        assertFalse(step1.findViewById(R.id.btnNext).isEnabled());
        step1.findViewById(R.id.btnPointMe).performClick();
        // Next becoming enabled marks the end of the write to the board.
        idleUntil("Point Me", () -> step1.findViewById(R.id.btnNext).isEnabled());
    }

    private static Intent next(FirstStepActivity step1) {
        step1.findViewById(R.id.btnNext).performClick();
        idleUntil("step 2", () -> shadowOf(step1).peekNextStartedActivity() != null);
        return shadowOf(step1).getNextStartedActivity();
    }

    /** Azimuth in degrees to the rack placed at the given encoded N and E position. */
    private double azimuthTo(FirstStepActivity step1, int latitude, int longitude) {
        // Only latitude (39) and longitude (41) are set. The hemisphere and altitude variables
        // keep their table values, which the bearings show to be N and E.
        rack.put(HCT + "39", "i:" + latitude);
        rack.put(HCT + "41", "i:" + longitude);
        // The radians extra is converted to degrees.
        return Math.toDegrees(next(step1).getFloatExtra("antennaAzimuth", 0));
    }

    private static String text(FirstStepActivity step1, int id) {
        return ((TextView) step1.findViewById(id)).getText().toString();
    }
}

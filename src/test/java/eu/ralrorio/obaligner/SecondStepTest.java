/*
 * Drives the step-two pointing screen under Robolectric: it starts the screen with the extras step
 * one passes, then feeds it made-up gravity and magnetic-field readings. One test turns the phone
 * through three poses and checks the compass's stored azimuth and elevation and which arrows show.
 * The others cover a phone with no sensors, a field sensor without gravity, and the Next and
 * Previous buttons. The turn helper builds each pair of readings from a heading and a tilt, and
 * the tests that use it add both sensors before the activity starts.
 */
package eu.ralrorio.obaligner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Step 2 points the antenna with Robolectric's gravity and magnetic-field sensors. The
 * target is 0.5 rad east of true north and 0.1 rad above the horizon; declination is 0.2 rad east.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondStepTest {

    /**
     * Assigned by each test that adds sensors, so turn can address its events to the same sensor
     * objects the shadow manager holds.
     */
    private Sensor gravity;
    private Sensor magneticField;

    @Test
    public void sensorsMoveCompassAndArrows() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        // Added before start so both sensors already exist when the activity is created.
        gravity = SensorBuilder.newBuilder().setType(Sensor.TYPE_GRAVITY).build();
        magneticField = SensorBuilder.newBuilder().setType(Sensor.TYPE_MAGNETIC_FIELD).build();
        sensors.addSensor(gravity);
        sensors.addSensor(magneticField);
        SecondStepActivity step2 = start();
        View left = step2.findViewById(R.id.ivwLeftArrow);
        View right = step2.findViewById(R.id.ivwRightArrow);
        ImageView upDown = step2.findViewById(R.id.ivwUpDownArrow);
        Compass gunSight = step2.findViewById(R.id.gunSight);

        // Built from the remoteDistance extra of 39.984f and shown to three decimals.
        assertEquals("Distance between antennas is 39.984 km.", text(step2, R.id.tvwDistance));
        assertEquals(View.GONE, step2.findViewById(R.id.tvwNoMagSensor).getVisibility());

        // Upright, the camera 1 rad east of magnetic north: 0.7 rad clockwise of the target, and
        // level, so 0.1 rad below it.
        turn(sensors, 1.0, 0);
        // Magnetic heading 1.0 plus declination 0.2 gives a true heading of 1.2, and 1.2 minus the
        // target's 0.5 gives 0.7. For a level camera and a target 0.1 up, the compass holds π/2 −
        // 0.1.
        assertEquals(0.7, (float) ReflectionHelpers.getField(gunSight, "azimuth"), 1e-4);
        assertEquals(Math.PI / 2 - 0.1, (float) ReflectionHelpers.getField(gunSight, "elevation"), 1e-4);
        // The camera is clockwise of the target, so only the left arrow shows, and the target is
        // above it, so the arrow points up.
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.VISIBLE, upDown.getVisibility());
        assertEquals(R.drawable.arrow_up, shadowOf(upDown.getDrawable()).getCreatedFromResId());

        // 0.5 rad west of magnetic north, tilted 0.3 rad upwards.
        turn(sensors, -0.5, 0.3);
        // −0.5 + 0.2 − 0.5 = −0.8, so the camera is counter-clockwise of the target and only the
        // right arrow shows. The 0.3 tilt is above the target's 0.1, so the arrow points down.
        assertEquals(-0.8, (float) ReflectionHelpers.getField(gunSight, "azimuth"), 1e-4);
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals(R.drawable.arrow_down, shadowOf(upDown.getDrawable()).getCreatedFromResId());

        // On target
        turn(sensors, 0.3, 0.1);
        // 0.3 + 0.2 = 0.5 matches the target azimuth and the 0.1 tilt matches its elevation, so
        // every arrow hides.
        assertEquals(View.INVISIBLE, left.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        assertEquals(View.INVISIBLE, upDown.getVisibility());
    }

    @Test
    public void withoutSensorsShowsMessageInsteadOfPointing() {
        // No sensors are added here, so the shadow manager holds none when the activity starts.
        SecondStepActivity step2 = start();
        assertEquals(View.VISIBLE, step2.findViewById(R.id.tvwNoMagSensor).getVisibility());
        for (int id : new int[] {R.id.tvwMainMessage, R.id.ivwMainImage, R.id.gunSight, R.id.ivwLeftArrow,
                R.id.ivwUpDownArrow, R.id.ivwRightArrow})
            assertEquals(View.INVISIBLE, step2.findViewById(id).getVisibility());
    }

    @Test
    public void magneticFieldWithoutGravityShowsMessageAndNoArrows() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        magneticField = SensorBuilder.newBuilder().setType(Sensor.TYPE_MAGNETIC_FIELD).build();
        sensors.addSensor(magneticField);
        SecondStepActivity step2 = start();
        assertEquals(View.VISIBLE, step2.findViewById(R.id.tvwNoMagSensor).getVisibility());

        // A field reading alone still leaves the sight and all arrows hidden.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magneticField)
                .setValues(new float[] {0, 20, -40}).build(), magneticField);
        for (int id : new int[] {R.id.gunSight, R.id.ivwLeftArrow, R.id.ivwUpDownArrow, R.id.ivwRightArrow})
            assertEquals(View.INVISIBLE, step2.findViewById(id).getVisibility());
    }

    @Test
    public void nextOpensStepThreeAndPreviousGoesBack() {
        SecondStepActivity step2 = start();
        step2.findViewById(R.id.btnNext).performClick();
        // Next hands on the connection extras. The antenna angles, distance and declination are
        // not checked here.
        Intent step3 = shadowOf(step2).getNextStartedActivity();
        assertEquals(ThirdStepActivity.class.getName(), step3.getComponent().getClassName());
        assertEquals("Rack", step3.getCharSequenceExtra("siteName").toString());
        assertEquals("127.0.0.1", step3.getStringExtra("ip"));
        assertEquals(16161, step3.getIntExtra("port", 0));
        assertEquals(3, step3.getByteExtra("rxSlot", (byte) 0));
        assertEquals("EK-CDP/2", step3.getStringExtra("rxName"));
        assertEquals(4, step3.getByteExtra("demSlot", (byte) 0));

        step2.findViewById(R.id.btnPrevious).performClick();
        // Previous only finishes step two, which returns to the screen that opened it.
        assertTrue(step2.isFinishing());
    }

    /** Step 2 as step 1's Next opens it. */
    private static SecondStepActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondStepActivity.class)
                .putExtra("siteName", (CharSequence) "Rack")
                .putExtra("ip", "127.0.0.1")
                .putExtra("port", 16161)
                .putExtra("rxSlot", (byte) 3)
                .putExtra("rxName", "EK-CDP/2")
                .putExtra("demSlot", (byte) 4)
                .putExtra("antennaAzimuth", 0.5f)
                .putExtra("antennaElevation", 0.1f)
                .putExtra("remoteDistance", 39.984f)
                .putExtra("declination", 0.2f);
        // setup() runs the activity through create, start and resume, so its views and listeners
        // are live before the test acts.
        return Robolectric.buildActivity(SecondStepActivity.class, intent).setup().get();
    }

    /**
     * Sensor readings for a phone held upright in portrait, its camera at the given magnetic
     * heading, then tilted upwards by the given angle. Device axes: x right, y up the screen, z
     * out of the screen.
     */
    private void turn(ShadowSensorManager sensors, double heading, double tilt) {
        // Up, in device axes
        float[] up = {0, (float) Math.cos(tilt), (float) -Math.sin(tilt)};
        // The horizontal field points to magnetic north, and dips below the horizon.
        float[] north = {(float) -Math.sin(heading), (float) (-Math.sin(tilt) * Math.cos(heading)),
                (float) (-Math.cos(tilt) * Math.cos(heading))};
        // The field is 20 units along horizontal north minus 40 along up, so it dips below the
        // horizon at 2:1.
        float[] field = new float[3];
        for (int i = 0; i < 3; i++)
            field[i] = 20 * north[i] - 40 * up[i];
        // Scaled only after the field is built, since that sum needs up as a unit vector.
        for (int i = 0; i < 3; i++)
            up[i] *= SensorManager.GRAVITY_EARTH;
        // Gravity goes first, so by the time the field event arrives both readings describe the
        // same pose.
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(up).build(), gravity);
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(magneticField).setValues(field).build(), magneticField);
    }

    private static String text(SecondStepActivity step2, int id) {
        // Reads a TextView's current text as a plain String for comparison.
        return ((TextView) step2.findViewById(id)).getText().toString();
    }
}

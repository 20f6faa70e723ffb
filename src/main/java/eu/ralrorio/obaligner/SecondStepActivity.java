/*
 * Guides the user to point the device at a remote antenna. OrientationSensor turns gravity and
 * magnetic field readings into an azimuth and a pitch, and the activity compares these with the
 * target azimuth and elevation it reads from the launching Intent. onResume registers the sensor
 * and onPause unregisters it, and in between sensor events are forwarded to the activity's
 * onSensorChanged, which moves the gunSight and shows the turn and tilt arrows. Clicking Next
 * passes the connection fields on to ThirdStepActivity.
 */
package eu.ralrorio.obaligner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Gets its sensor callbacks as the parent of OrientationSensor, which forwards its own events and
 * accuracy changes, so onSensorChanged here runs only after the orientation fields have been
 * updated.
 */
public class SecondStepActivity
	extends Activity
	implements
		SensorEventListener
{

	
	private SensorManager sensorManager;
	private OrientationSensor orientationSensor;
	private Compass gunSight;
	private TextView tvwSiteName, tvwDistance;
	private ImageView ivwLeftArrow, ivwUpDownArrow, ivwRightArrow;
	private Button btnPrevious, btnNext;
	private ProgressDialog progressDialog;
	
	private String ip, rxName;
	private int port;
	private byte rxSlot, demSlot;
	/**
	 * All angles are in radians and default to 0 when the extra is missing; the declination is
	 * added to the magnetic azimuth so it can be compared with the antenna azimuth.
	 */
	private float antennaAzimuth_radians, antennaElevation_radians, declination_radians;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_second_step);

		// With the screen locked to portrait, the display rotation normally stays at ROTATION_0,
		// so OrientationSensor adds no azimuth offset.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		tvwSiteName = findViewById(R.id.tvwSiteName);
		ivwLeftArrow = findViewById(R.id.ivwLeftArrow);
		ivwUpDownArrow = findViewById(R.id.ivwUpDownArrow);
		ivwRightArrow = findViewById(R.id.ivwRightArrow);
		tvwDistance = findViewById(R.id.tvwDistance);
		gunSight = findViewById(R.id.gunSight);
		
		// Get a sensor manager to receive sensor data
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Detect presence of supported motion sensors and hide the pointing display if none.
		List<Sensor> gravitySensors =
			sensorManager.getSensorList(Sensor.TYPE_GRAVITY);
		List<Sensor> magneticFieldSensors =
			sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		// Orientation needs both sensor types, so the pointing display is hidden when either
		// is missing.
		if( (gravitySensors == null || gravitySensors.size() <= 0) || (magneticFieldSensors == null || magneticFieldSensors.size() <= 0) )
		{
			findViewById(R.id.tvwMainMessage).setVisibility(View.INVISIBLE);
			findViewById(R.id.ivwMainImage).setVisibility(View.INVISIBLE);
			findViewById(R.id.gunSight).setVisibility(View.INVISIBLE);
			findViewById(R.id.ivwLeftArrow).setVisibility(View.INVISIBLE);
			findViewById(R.id.ivwUpDownArrow).setVisibility(View.INVISIBLE);
			findViewById(R.id.ivwRightArrow).setVisibility(View.INVISIBLE);
			findViewById(R.id.tvwNoMagSensor).setVisibility(View.VISIBLE);
		}
		
		// Created even when a sensor is missing; the orientation then never becomes valid, so no
		// arrows are ever shown.
		orientationSensor = new OrientationSensor(sensorManager, this);

		Intent mainIntent = getIntent();
		
		tvwSiteName.setText(mainIntent.getStringExtra("siteName"));
		ip = mainIntent.getStringExtra("ip");
		port = mainIntent.getIntExtra("port", 0);
		rxSlot = mainIntent.getByteExtra("rxSlot", (byte)0);
		rxName = mainIntent.getStringExtra("rxName");
		demSlot = mainIntent.getByteExtra("demSlot", (byte)0);
		antennaAzimuth_radians = mainIntent.getFloatExtra("antennaAzimuth", 0.0f);
		antennaElevation_radians = mainIntent.getFloatExtra("antennaElevation", 0.0f);

		// Formats to three decimals in the default locale, e.g. 12.3456 becomes "12.346".
		tvwDistance.setText("Distance between antennas is " + String.format("%.3f", mainIntent.getFloatExtra("remoteDistance", 0.0f)) + " km.");
		declination_radians = mainIntent.getFloatExtra("declination", 0.0f);

		DataHolder.setPointMeOk(true);

	}

	@Override
	protected void onResume()
	{

		super.onResume();

		// Register allocates fresh vectors and clears m_OrientationOK, so readings from before a
		// pause are not reused.
		orientationSensor.Register(this, SensorManager.SENSOR_DELAY_GAME);

	}

	@Override
	protected void onPause()
	{

		super.onPause();

		// Stops sensor callbacks while the activity is not in the foreground.
		orientationSensor.Unregister();

	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// No arrows from angles that were never computed
		if(!orientationSensor.m_OrientationOK)
			return;

		// Read azimuth and pitch from the orientation sensor
		float ahead_radians
			= orientationSensor.m_azimuth_radians
			+ declination_radians
			- antennaAzimuth_radians;
		
		// Brings the heading error back toward (-π, π] by one 2π step, e.g. 3.0 + 0.1 - (-3.0) =
		// 6.1 becomes about -0.18, which shows the right arrow.
		if(ahead_radians > Math.PI)
			ahead_radians -= 2.0 * Math.PI;
		else if(ahead_radians < -Math.PI)
			ahead_radians += 2.0 * Math.PI;
		
		// Pitch is 0 with the device flat and π/2 with it upright, so subtracting π/2 makes 0 mean
		// pointing at the horizon. For example, pitch 1.7 with elevation 0.1 gives about 0.029,
		// which is inside the 0.05 dead band.
		float above_radians
			= (orientationSensor.m_pitch_radians - (float)Math.PI/2.0f)
			  - antennaElevation_radians;
		
		// The gunSight gets the pitch minus the elevation without the π/2 shift used for the
		// arrows.
		gunSight.setPosition(
			ahead_radians,
			orientationSensor.m_pitch_radians - antennaElevation_radians);
		
		// Set horizontal arrow display
		if(Math.abs(ahead_radians) > 0.05f)
		{
			// Outside a 0.05 rad band, about 2.9°, a positive error means the heading is greater
			// than the target bearing, so the left arrow tells the user to turn back.
			if(ahead_radians > 0.0f)
			{
				ivwLeftArrow.setVisibility(View.VISIBLE);
				ivwRightArrow.setVisibility(View.INVISIBLE);
			}
			else
			{
				ivwLeftArrow.setVisibility(View.INVISIBLE);
				ivwRightArrow.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			ivwLeftArrow.setVisibility(View.INVISIBLE);
			ivwRightArrow.setVisibility(View.INVISIBLE);
		}

		// Set vertical arrow direction and display
		if(Math.abs(above_radians) > 0.05f)
		{
			// A positive error means the device points above the target, so the arrow points down.
			if(above_radians > 0.0f)
				ivwUpDownArrow.setImageResource(R.drawable.arrow_down);
			else
				ivwUpDownArrow.setImageResource(R.drawable.arrow_up);
			
			ivwUpDownArrow.setVisibility(View.VISIBLE);
		}
		else
		{
			ivwUpDownArrow.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Closes this step with the reverse slide animation.
	 */
	public void btnPrevious_onClick(View v)
	{
		finish();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	public void btnNext_onClick(View v)
	{
		Intent intent;
		
		intent = new Intent(this, ThirdStepActivity.class);
		// The site name is put as the TextView's CharSequence, and the antenna angles and
		// declination are not forwarded to the next step.
		intent.putExtra("siteName", tvwSiteName.getText());
		intent.putExtra("ip", ip);
		intent.putExtra("port", port);
		intent.putExtra("rxSlot", rxSlot);
		intent.putExtra("rxName", rxName);
		intent.putExtra("demSlot", demSlot);
		
			
		startActivity(intent);
		
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	}

    // Derives azimuth and pitch from the gravity and magnetic field sensors
    public static class OrientationSensor
    	implements
    		SensorEventListener
    {
    	
    	/**
    	 * Stored in the accuracy fields when the default sensor of that type does not exist.
    	 */
    	public static final int SENSOR_UNAVAILABLE = -1;
    	
    	/**
    	 * Raw magnitudes of the last readings, kept for the degeneracy test.
    	 */
    	float m_Norm_Gravity;
    	float m_Norm_MagField;
    	int   m_GravityAccuracy;
    	int   m_MagneticFieldAccuracy;   	
    	float m_azimuth_radians;
    	float m_pitch_radians;
    	float m_pitch_axis_radians;
    		
    	/**
    	 * Set true only after a full computation while an activity is attached.
    	 */
    	boolean m_OrientationOK;
    	
    	/**
    	 * Unit vectors in device coordinates: gravity, magnetic field, east (field × gravity) and
    	 * horizontal north.
    	 */
    	float[] m_NormGravityVector;
    	float[] m_NormMagFieldValues;
    	float[] m_NormEastVector;
    	float[] m_NormNorthVector;
    	
    	SensorManager m_sm;
    	Activity m_activity;
    	SensorEventListener m_parent;
    	
    	/**
    	 * The reading vectors stay null until Register allocates them.
    	 */
    	public OrientationSensor(
    		SensorManager sm,
    		SensorEventListener parent)
    	{
    		m_sm = sm;
    		m_parent = parent;
    		m_activity = null;
    		
    		m_NormMagFieldValues = null;
    		m_NormGravityVector = null;
        	m_NormEastVector = new float[3];
        	m_NormNorthVector = new float[3];
        	
        	m_OrientationOK = false;
    	}

    	/**
    	 * Returns how many of the two sensors were registered. Accuracy is assumed to be HIGH
    	 * until onAccuracyChanged reports otherwise. The zero-filled vectors let the computation
    	 * branch run from the first event, but their zero cross product fails the 0.1 test until
    	 * both sensors have reported.
    	 */
    	public int Register(Activity activity, int rate)
    	{
    		m_activity = activity;
    		
    		m_NormGravityVector  = new float[3];
    		m_NormMagFieldValues = new float[3];
    		
    		int sensor_count = 0;
    		m_OrientationOK = false;
    		
    		Sensor sensor = m_sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
    		
    		if(sensor != null)
    		{
    			m_sm.registerListener(this, sensor, rate);
    			m_GravityAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    			sensor_count++;
    		}
    		else
    		{
    			m_GravityAccuracy = SENSOR_UNAVAILABLE;
    		}
    		
    		sensor = m_sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    		
    		if(sensor != null)
    		{
    			m_sm.registerListener(this, sensor, rate);
    			m_MagneticFieldAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
    			sensor_count++;
    		}
    		else
    		{
    			m_MagneticFieldAccuracy = SENSOR_UNAVAILABLE;
    		}
    		
    		return sensor_count;
    	}
    	
    	/**
    	 * Clearing m_activity makes any late computed event return before the parent is notified.
    	 */
    	public void Unregister()
    	{
    		m_activity = null;
    		m_NormMagFieldValues = null;
    		m_NormGravityVector = null;
    		m_OrientationOK = false;
    		m_sm.unregisterListener(this);
    	}

		@Override
		public void onSensorChanged(SensorEvent ev)
		{
			// Each reading's first three values are copied and normalised to unit length. The raw
			// magnitude is kept in m_Norm_MagField or m_Norm_Gravity.
			int sensorType = ev.sensor.getType();
			
			if ( sensorType == Sensor.TYPE_MAGNETIC_FIELD )
			{
				if( m_NormMagFieldValues == null)
					m_NormMagFieldValues = new float[3];
				
				System.arraycopy(ev.values, 0, m_NormMagFieldValues, 0, m_NormMagFieldValues.length);
				
				m_Norm_MagField = (float) Math.sqrt(
					m_NormMagFieldValues[0] * m_NormMagFieldValues[0]
					+ m_NormMagFieldValues[1] * m_NormMagFieldValues[1]
					+ m_NormMagFieldValues[2] * m_NormMagFieldValues[2]
				);
				
				for(int i = 0; i < m_NormMagFieldValues.length; i++)
					m_NormMagFieldValues[i] /= m_Norm_MagField;
			}
			else if (sensorType == Sensor.TYPE_GRAVITY )
			{
				if( m_NormGravityVector == null)
					m_NormGravityVector = new float[3];
				
				System.arraycopy(ev.values, 0, m_NormGravityVector, 0, m_NormGravityVector.length);
				
				m_Norm_Gravity = (float) Math.sqrt(
					m_NormGravityVector[0] * m_NormGravityVector[0]
					+ m_NormGravityVector[1] * m_NormGravityVector[1]
					+ m_NormGravityVector[2] * m_NormGravityVector[2]
				);
				
				for(int i = 0; i < m_NormGravityVector.length; i++)
					m_NormGravityVector[i] /= m_Norm_Gravity;
			}
				
			if(m_NormGravityVector != null && m_NormMagFieldValues != null)
			{
				float[] gravity_mag_cross_product = new float[3];
				
				gravity_mag_cross_product[0] =
					m_NormMagFieldValues[1] * m_NormGravityVector[2] - m_NormMagFieldValues[2] * m_NormGravityVector[1];
				gravity_mag_cross_product[1] =
					m_NormMagFieldValues[2] * m_NormGravityVector[0] - m_NormMagFieldValues[0] * m_NormGravityVector[2];
				gravity_mag_cross_product[2] =
					m_NormMagFieldValues[0] * m_NormGravityVector[1] - m_NormMagFieldValues[1] * m_NormGravityVector[0];
				
				float norm_cross_product = (float)Math.sqrt(
					gravity_mag_cross_product[0] * gravity_mag_cross_product[0]
					+ gravity_mag_cross_product[1] * gravity_mag_cross_product[1]
					+ gravity_mag_cross_product[2] * gravity_mag_cross_product[2]
				);
				
				// The cross product of two unit vectors has length sin θ, so this tests the
				// product of both magnitudes and sin θ. With gravity 9.81 and a field of 50, the
				// test fails only when sin θ < 0.0002, meaning the field is nearly parallel to
				// gravity or one sensor has not reported yet.
				if((m_Norm_Gravity * m_Norm_MagField * norm_cross_product) < 0.1f)
				{
					m_OrientationOK = false;
				}
				else
				{
					m_NormEastVector[0] = gravity_mag_cross_product[0] / norm_cross_product;
					m_NormEastVector[1] = gravity_mag_cross_product[1] / norm_cross_product;
					m_NormEastVector[2] = gravity_mag_cross_product[2] / norm_cross_product;
		
					// North is the field minus its projection on gravity. This horizontal part
					// also has length sin θ, so it is nonzero whenever the test above passes.
					float gravity_mag_dot_product =
						m_NormGravityVector[0] * m_NormMagFieldValues[0] + m_NormGravityVector[1] * m_NormMagFieldValues[1] + m_NormGravityVector[2] * m_NormMagFieldValues[2];
		
					m_NormNorthVector[0] = m_NormMagFieldValues[0] - m_NormGravityVector[0] * gravity_mag_dot_product;
					m_NormNorthVector[1] = m_NormMagFieldValues[1] - m_NormGravityVector[1] * gravity_mag_dot_product;
					m_NormNorthVector[2] = m_NormMagFieldValues[2] - m_NormGravityVector[2] * gravity_mag_dot_product;
							
					float norm_north_product = (float)Math.sqrt(
						m_NormNorthVector[0] * m_NormNorthVector[0]
						+ m_NormNorthVector[1] * m_NormNorthVector[1]
						+ m_NormNorthVector[2] * m_NormNorthVector[2]
					);
					
					m_NormNorthVector[0] /= norm_north_product;
					m_NormNorthVector[1] /= norm_north_product;
					m_NormNorthVector[2] /= norm_north_product;
					
					if( m_activity != null)
					{
						float azimuth_display_offset;
						// The screen rotation offset is added last, e.g. ROTATION_90 adds π/2.
						switch(m_activity.getWindowManager().getDefaultDisplay().getRotation())
						{
						case Surface.ROTATION_0:
						default:
							azimuth_display_offset = 0;
							break;
						case Surface.ROTATION_90:
							azimuth_display_offset = +(float)Math.PI/2.0f;
							break;
						case Surface.ROTATION_180:
							azimuth_display_offset = +(float)Math.PI;
							break;
						case Surface.ROTATION_270:
							azimuth_display_offset = +(float)Math.PI * 1.5f;
							break;
						}

						double dX, dY;
						// With the device's z axis vertical and its y axis at heading h, E = (cos
						// h, sin h, 0) and N = (-sin h, cos h, 0). So dX = 2 sin h and dY = 2 cos
						// h, and atan2 returns h. For h = 30°, dX = 1 and dY ≈ 1.732, giving about
						// 0.524 rad.
						dX = m_NormEastVector[1] - m_NormNorthVector[0];
						dY = m_NormEastVector[0] + m_NormNorthVector[1];
						
						m_azimuth_radians
							= (dX != 0 && dY != 0) ? (float)Math.atan2(
								dX,
								dY)
							: 0;

						// acos of the unit gravity z component, e.g. 0.5 gives about 1.047 rad.
						m_pitch_radians = (float)Math.acos(m_NormGravityVector[2]);
						
						dX = -m_NormEastVector[1] - m_NormNorthVector[0];
						dY = m_NormEastVector[0] - m_NormNorthVector[1];
						
						// Half the difference between a second atan2 angle and the azimuth, taken
						// before the display offset is added to either.
						m_pitch_axis_radians =
							(((dX != 0 && dY != 0) ? (float)Math.atan2(
								dX,
								dY) : 0) - m_azimuth_radians)/2.0f;

						m_azimuth_radians += azimuth_display_offset;

						m_pitch_axis_radians += azimuth_display_offset;

						m_OrientationOK = true;
					}
					else
					{
						// Not registered to an activity: the parent is not notified
						return;
					}
				}
			}
    		// The parent is also called when m_OrientationOK is false, and then leaves the
    		// display as it is.
    		if(m_parent != null)
    			m_parent.onSensorChanged(ev);
			
		}

		/**
		 * Records the reported accuracy per sensor type, replacing the HIGH value set by Register,
		 * then forwards it to the parent.
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			int sensorType = sensor.getType();
			
			if ( sensorType == Sensor.TYPE_MAGNETIC_FIELD)
				m_MagneticFieldAccuracy = accuracy;
			else if ( sensorType == Sensor.TYPE_GRAVITY)
				m_GravityAccuracy = accuracy;
	    		
			if(m_parent != null)
    			m_parent.onAccuracyChanged(sensor, accuracy);
			
		}
    }

}

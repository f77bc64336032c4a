/*
 * Keeps the latest gravity, gyroscope and rotation-vector readings from the Android SensorManager
 * and returns them together as one array of ten floats. The constructor needs the main activity,
 * logs every sensor the device offers, and starts from zero vectors and an identity quaternion.
 * registerListeners must be called before readings arrive; onSensorChanged then replaces the
 * stored arrays, getData copies them out, and unregisterListeners stops the updates.
 */
package shared.input;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

import shared.Debug;
import shared.activity.ActivityManager;

public class Gyroscope implements SensorEventListener
{
	/**
	 * Gravity and RotationRate hold x, y, z; Attitude holds the rotation vector's x, y, z, w.
	 */
	private float[] Gravity;
	private float[] RotationRate;
	private float[] Attitude;

	private SensorManager _sensorManager;
	
	public Gyroscope()
	{
		Activity mainActivity = ActivityManager.Instance.getMainActivity();
		_sensorManager =  (SensorManager) mainActivity.getSystemService(Context.SENSOR_SERVICE);
		listAvailableSensors();
		clearData();
	}
	
	public static Gyroscope Create()
	{
		return new Gyroscope();
	}
	
	private void listAvailableSensors()
	{
		List<Sensor> accessibleSensors = _sensorManager.getSensorList(Sensor.TYPE_ALL);
		
		for (Sensor sensor : accessibleSensors) {
			Debug.Log("Available sensor: " + sensor.getName() + ": " + sensor.getType());
		}
	}
	
	private void clearData()
	{
		Gravity		 = new float[] {0.0f, 0.0f, 0.0f};
		RotationRate = new float[] {0.0f, 0.0f, 0.0f};
		// Identity rotation, so getData gives a neutral attitude before any rotation event
		// arrives.
		Attitude	 = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
	}
	
	public void registerListeners()
	{
		Debug.Log("Gyroscope::registerListeners()");
		this.registerListener(Sensor.TYPE_GRAVITY);
		this.registerListener(Sensor.TYPE_GYROSCOPE);
		// If the rotation vector sensor can't be registered, the game rotation vector is tried
		// instead; onSensorChanged stores either one into Attitude.
		if (!this.registerListener(Sensor.TYPE_ROTATION_VECTOR)) {
			this.registerListener(Sensor.TYPE_GAME_ROTATION_VECTOR);
		}
	}
	
	private boolean registerListener(int type)
	{
		// getDefaultSensor returns null when the device lacks that type, and registerListener then
		// returns false, which is logged.
		Sensor sensor = _sensorManager.getDefaultSensor(type);
		boolean success = _sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		if (!success) {
			Debug.Log("Failed to register listener for sensor: " + type);
		}
		return success;
	}
	
	public void unregisterListeners()
	{
		Debug.Log("Gyroscope::unregisterListeners()");
		_sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// Not implemented
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		int type = event.sensor.getType();
		if (type == Sensor.TYPE_GRAVITY) {
			Gravity = event.values;
		}
		else if (type == Sensor.TYPE_GYROSCOPE) {
			RotationRate = event.values;
		}
		else if ((type == Sensor.TYPE_ROTATION_VECTOR) ||
				(type == Sensor.TYPE_GAME_ROTATION_VECTOR)) {
			Attitude = event.values;
		}
	}
	
	/**
	 * Layout: indices 0 to 2 gravity, 3 to 5 rotation rate, 6 to 9 attitude. A new array is built
	 * on each call.
	 */
	public float[] getData()
	{
		return new float[] {
				Gravity[0], Gravity[1], Gravity[2], 
				RotationRate[0], RotationRate[1], RotationRate[2],
				Attitude[0], Attitude[1], Attitude[2], Attitude[3]
		};
	}
}

/*
 * Holds the observable numbers that LDIPartScene binds its camera and world transforms to, so
 * buttons or mouse handlers change the view simply by setting these properties. Every property
 * starts at zero, and resetView loads the working defaults.
 */
package dravetro.guifx.view;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class LDIPartSceneSettings {

	// defaults

	private static final double CAMERA_INITIAL_DISTANCE_X = 0.0;
	private static final double CAMERA_INITIAL_DISTANCE_Y = 0.0;
	/**
	 * A negative Z places the camera 400 units in front of the origin, looking toward it.
	 */
	private static final double CAMERA_INITIAL_DISTANCE_Z = -400.0;
	private static final double CAMERA_INITIAL_ANGLE_X = 0.0;
	private static final double CAMERA_INITIAL_ANGLE_Y = 0.0;
	private static final double CAMERA_INITIAL_ANGLE_Z = 0.0;
	private static final double CAMERA_INITIAL_FIELD_VIEW = 40.0;
	/**
	 * The object starts tilted 15 degrees about X and turned 60 degrees about Y.
	 */
	private static final double OBJECT_INITIAL_ANGLE_X = 15.0;
	private static final double OBJECT_INITIAL_ANGLE_Y = 60.0;
	private static final double OBJECT_INITIAL_ANGLE_Z = 0.0;

	// attributes -- numbers for buttons or mouse movements

	public final DoubleProperty objAngleX;
	public final DoubleProperty objAngleY;
	public final DoubleProperty objAngleZ;

	public final DoubleProperty camDistX;
	public final DoubleProperty camDistY;
	public final DoubleProperty camDistZ;
	public final DoubleProperty camAngleX;
	public final DoubleProperty camAngleY;
	public final DoubleProperty camAngleZ;
	public final DoubleProperty camFieldView; // field of angle of view

	// methods

	public LDIPartSceneSettings() {
		objAngleX = new SimpleDoubleProperty(0.0);
		objAngleY = new SimpleDoubleProperty(0.0);
		objAngleZ = new SimpleDoubleProperty(0.0);

		camDistX = new SimpleDoubleProperty(0.0);
		camDistY = new SimpleDoubleProperty(0.0);
		camDistZ = new SimpleDoubleProperty(0.0);
		camAngleX = new SimpleDoubleProperty(0.0);
		camAngleY = new SimpleDoubleProperty(0.0);
		camAngleZ = new SimpleDoubleProperty(0.0);
		camFieldView = new SimpleDoubleProperty(0.0);
	}

	/**
	 * Builds one line for display: field of view, then camera angles, camera distances and object
	 * angles, with groups separated by " // ". After resetView it reads "40.0 // 0.0/0.0/0.0 //
	 * 0.0/0.0/-400.0 // 15.0/60.0/0.0".
	 */
	public String getInfo() {
		return new StringBuilder().append(camFieldView.get()).append(" // ")
				.append(camAngleX.get()).append("/").append(camAngleY.get()).append("/").append(camAngleZ.get()).append(" // ")
				.append(camDistX.get()).append("/").append(camDistY.get()).append("/").append(camDistZ.get()).append(" // ")
				.append(objAngleX.get()).append("/").append(objAngleY.get()).append("/").append(objAngleZ.get())
				.toString();
	}

	public void resetView() {
		// Each set notifies the bound transforms at once, so the view updates field by field.
		camFieldView.set(CAMERA_INITIAL_FIELD_VIEW);
		camAngleX.set(CAMERA_INITIAL_ANGLE_X);
		camAngleY.set(CAMERA_INITIAL_ANGLE_Y);
		camAngleZ.set(CAMERA_INITIAL_ANGLE_Z);
		camDistX.set(CAMERA_INITIAL_DISTANCE_X);
		camDistY.set(CAMERA_INITIAL_DISTANCE_Y);
		camDistZ.set(CAMERA_INITIAL_DISTANCE_Z);
		objAngleX.set(OBJECT_INITIAL_ANGLE_X);
		objAngleY.set(OBJECT_INITIAL_ANGLE_Y);
		objAngleZ.set(OBJECT_INITIAL_ANGLE_Z);
	}
}

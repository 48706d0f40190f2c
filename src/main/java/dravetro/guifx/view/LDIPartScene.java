/*
 * Builds a JavaFX 3D sub-scene that holds colored axis boxes and a group for rendered content. Its
 * camera translate and rotations, field of view and world rotations are all bound to the shared
 * LDIPartSceneSettings properties, so any change to the settings moves the view. Mouse drag and
 * scroll handlers write back into those same properties. autoAdjustView sets the camera distances
 * so that the rendered content fits the field of view.
 */
package dravetro.guifx.view;

import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Preview scene:
 *
 * - with API to render the data objects to be showed.
 * - with mouse control (rotation, panning, zoom).
 * - with world coordinate axes.
 * - with the object origin (0,0,0) in the world coordinate middle.
 *
 */
public class LDIPartScene {

	// camera defaults

	private static final double BUTTON_CAM_VIEW_STEP = 5.0;
	private static final double BUTTON_CAM_DIST_STEP = 50.0;

	private static final double CAMERA_NEAR_CLIP = 0.1;
	private static final double CAMERA_FAR_CLIP = 10000.0;

	// axes defaults

	private static final double AXIS_LENGTH = 50.0;
	private static final double AXIS_WIDTH = 1.0;

	// attributes

	public final PerspectiveCamera renderCamera;
	public final Group axesGroup;
	public final Group renderGroup;
	public final Group world;
	public final SubScene objectScene;
	public final LDIPartSceneSettings settings;

	/**
	 * Drag state captured on mouse press. When panning, the two anchor "angle" fields hold the
	 * camera X/Y distances instead of object angles.
	 */
	private boolean mouseRotateNotPan;
	private double anchorX, anchorY;
	private double anchorAngleX, anchorAngleY;

	// methods

	public LDIPartScene(int width, int height, LDIPartSceneSettings isettings) {
		axesGroup = new Group();
		renderGroup = new Group();
		world = new Group();

		settings = isettings;
		setupAxes();
		world.getChildren().add(axesGroup);
		world.getChildren().add(renderGroup);

		objectScene = new SubScene(world, width, height, true, SceneAntialiasing.BALANCED);
		renderCamera = new PerspectiveCamera(true);
		setupCamera();
		objectScene.setCamera(renderCamera);
		initMouseControl(world, objectScene);

		// Every setting starts at zero, so resetView is what gives the bound camera and object
		// transforms their starting values, including the 40 degree field of view.
		settings.resetView();
	}

	public void autoAdjustView() {
		// The largest of width, height and depth of the rendered content is taken as its size.
		// Below 1, for example with an empty group, the view is left as it is.
		Bounds b = renderGroup.getBoundsInLocal();
		double dia = Math.max(Math.max(b.getWidth(), b.getHeight()), b.getDepth());
		if (dia < 1.0) {
			return;
		}
		double angle = settings.camFieldView.get();

		settings.camDistX.set(round(b.getCenterX(), BUTTON_CAM_VIEW_STEP));
		settings.camDistY.set(round(b.getCenterY(), BUTTON_CAM_VIEW_STEP));
		// Pulls the camera back along Z so the size fits the field of view. With 40 degrees,
		// tan(20°) ≈ 0.364, so a size of 100 centered at Z 0 gives about -274.7, which round turns
		// into -250.
		settings.camDistZ.set(round(b.getCenterZ()-dia/Math.tan(Math.toRadians(angle/2)), BUTTON_CAM_DIST_STEP));
	}

	private void setupCamera() {
		renderCamera.setNearClip(CAMERA_NEAR_CLIP);
		renderCamera.setFarClip(CAMERA_FAR_CLIP);
		renderCamera.fieldOfViewProperty().bind(settings.camFieldView);

		// camera view: rotating the world reversely

		Translate allTranslate;
		// The translate is first in the list, so the rotations turn the camera about its own
		// position and not about the world origin. Being bound, these values change only through
		// the settings.
		renderCamera.getTransforms().add(allTranslate = new Translate(0.0, 0.0, 0.0));
		Rotate xRotate;
		renderCamera.getTransforms().add(xRotate = new Rotate(0.0, Rotate.X_AXIS));
		Rotate yRotate;
		renderCamera.getTransforms().add(yRotate = new Rotate(0.0, Rotate.Y_AXIS));
		Rotate zRotate;
		renderCamera.getTransforms().add(zRotate = new Rotate(0.0, Rotate.Z_AXIS));

		allTranslate.xProperty().bind(settings.camDistX);
		allTranslate.yProperty().bind(settings.camDistY);
		allTranslate.zProperty().bind(settings.camDistZ);
		xRotate.angleProperty().bind(settings.camAngleX);
		yRotate.angleProperty().bind(settings.camAngleY);
		zRotate.angleProperty().bind(settings.camAngleZ);
	}

	private void setupAxes() {
		// Each Box is centered on the origin, so each axis runs from -25 to +25 along its
		// direction: red for X, green for Y, blue for Z.
		axesGroup.getChildren().add(buildAxis(AXIS_LENGTH, AXIS_WIDTH, AXIS_WIDTH, Color.DARKRED, Color.RED  ));
		axesGroup.getChildren().add(buildAxis(AXIS_WIDTH, AXIS_LENGTH, AXIS_WIDTH, Color.DARKGREEN, Color.GREEN));
		axesGroup.getChildren().add(buildAxis(AXIS_WIDTH,  AXIS_WIDTH, AXIS_LENGTH, Color.DARKBLUE, Color.BLUE ));
	}

	private static Box buildAxis(double dx, double dy, double dz, Color diffuse, Color specular) {
		Box box = new Box(dx, dy, dz);
		final PhongMaterial material = new PhongMaterial(diffuse);
		if (specular != null) {
			material.setSpecularColor(specular);
		}
		box.setMaterial(material);
		return box;
	}

	private void initMouseControl(Group group, SubScene scene) {
		// object view: rotating the displayed objects

		Rotate xRotate;
		Rotate yRotate;
		Rotate zRotate;
		group.getTransforms().addAll(
				xRotate = new Rotate(0.0, Rotate.X_AXIS),
				yRotate = new Rotate(0.0, Rotate.Y_AXIS),
				zRotate = new Rotate(0.0, Rotate.Z_AXIS)
				);
		xRotate.angleProperty().bind(settings.objAngleX);
		yRotate.angleProperty().bind(settings.objAngleY);
		zRotate.angleProperty().bind(settings.objAngleZ);

		scene.setOnMousePressed((MouseEvent event) -> {
			// The Shift state at press time fixes the mode for the whole drag: rotate without
			// Shift, pan with it.
			mouseRotateNotPan = !event.isShiftDown();
			anchorX = event.getSceneX();
			anchorY = event.getSceneY();
			if (mouseRotateNotPan) {
				anchorAngleX = settings.objAngleX.get();
				anchorAngleY = settings.objAngleY.get();
			} else {
				anchorAngleX = settings.camDistX.get();
				anchorAngleY = settings.camDistY.get();
			}
		});
		scene.setOnMouseDragged((MouseEvent event) -> {
			if (mouseRotateNotPan) {
				// Rotation is one degree per pixel from the press point. Vertical movement drives
				// the X angle and horizontal movement drives the Y angle.
				settings.objAngleX.set(anchorAngleX - (anchorY - event.getSceneY()));
				settings.objAngleY.set(anchorAngleY + (anchorX - event.getSceneX()));
			} else {
				// Panning moves the camera one unit per three pixels. Dragging 30 pixels to the
				// right lowers camDistX by 10.
				settings.camDistX.set(anchorAngleX - (event.getSceneX() - anchorX) / 3);
				settings.camDistY.set(anchorAngleY + (anchorY - event.getSceneY()) / 3);
			}
		});

		// zoom
		scene.setOnScroll((ScrollEvent event) -> {
			settings.camDistZ.set(settings.camDistZ.get()+event.getDeltaY());
		});
	}

	private double round(double number, double multiple) {
		// Rounds positive input to the nearest multiple: round(13, 5) gives 10 + 5 = 15 and
		// round(12, 5) gives 10. For negative input the Java remainder is negative, so the value
		// is cut toward zero; -274.7 with 50 gives -250.
		double frac = number%multiple;
		number -= frac;
		if (frac >= 0.5*multiple) {
			number += multiple;
		}
		return number;
	}
}

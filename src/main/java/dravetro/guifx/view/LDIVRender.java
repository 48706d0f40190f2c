/*
 * Shows the part or model selected in the data tree as a 3D scene, with controls above it for
 * camera, object rotation, colour mode, line limit and visible build steps. Selection, context and
 * invalidation callbacks update the current data and a validity flag, and call refresh only while
 * the tab is shown. refresh either reuses a cached render for that data or builds one in a
 * background task, applying the chosen colour or check mode. The finished render is cached and
 * attached to the scene on the FX thread. Every change that affects how a part is built clears the
 * cache, so stale renders are not reused.
 */
package dravetro.guifx.view;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.util.Callback;
import javafx.util.StringConverter;

import dravetro.check.LDICAll;
import dravetro.check.LDICCollidingParts;
import dravetro.check.LDICheckMessage;
import dravetro.check.LDICheckProgress;
import dravetro.context.LDICColor;
import dravetro.context.LDICColorHint;
import dravetro.data.LDIData;
import dravetro.guifx.GuiHelper;
import dravetro.guifx.LDIGui;
import dravetro.guifx.NumberTextField;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawPart;

public class LDIVRender extends BorderPane implements LDIView
{
	/**
	 * Field-of-view increment for the a+ and a- buttons, which also bound the range in their
	 * handlers.
	 */
	private final static double BUTTON_CAM_VIEW_STEP  = 5;
	private final static double BUTTON_CAM_ANGLE_STEP = 3;
	/**
	 * Camera position moves in larger units than the angles because it is a distance along an
	 * axis, not a rotation.
	 */
	private final static double BUTTON_CAM_DIST_STEP  = 50;
	/**
	 * Object rotation uses coarse steps, so four presses turn the model a quarter turn.
	 */
	private final static double BUTTON_OBJ_ANGLE_STEP = 15;
	
	/**
	 * Owner of the shared context (colours, part lookup) and of runAndWait, which runs the build
	 * task.
	 */
	private final LDIGui main;
	
	private final ComboBox<LinesConfig> drawLines;
	private final ComboBox<ColorConfig> ovwColor;
	private final ComboBox<LDICColor> colorSelect;
	private final NumberTextField stepFrom;
	private final NumberTextField stepTo;
	private final Text stepInfoLabel;
	private final Text infoLabel;
	
	private final LDIPartSceneSettings sceneSettings;
	private final LDIPartScene scene;
	
	/**
	 * Finished renders keyed by tree data, so reselecting an item skips rebuilding. Only entries
	 * for the current settings are valid, which is why every setting listener clears it.
	 */
	private final HashMap<LDIData, LDIPartRender> cache;
	/**
	 * Data of the current tree selection, or null when nothing or an empty item is selected.
	 */
	private LDIData data;
	/**
	 * Render whose steps are currently attached and toggled by the step range; null until a build
	 * or cache hit assigns it.
	 */
	private LDIPartRender dest;
	/**
	 * True once refresh has handled the current data and settings; refresh returns early while it
	 * is set, so callers clear it first to force a rebuild.
	 */
	private boolean dataValid;
	/**
	 * Tracks whether this view's tab is shown; refreshes are deferred while it is false and run on
	 * the next selection of the tab.
	 */
	private boolean isTabSelected;
	
	/**
	 * Builds the control rows top to bottom and wires each control directly to the scene settings
	 * or to a cache-clearing refresh. The scene itself fills the centre.
	 */
	public LDIVRender(LDIGui imain)
	{
		super();
		this.main = imain;
			
		sceneSettings = new LDIPartSceneSettings();
		scene = new LDIPartScene(640, 480, sceneSettings);
		scene.objectScene.setFill(Color.LIGHTBLUE);
		
		cache = new HashMap<LDIData, LDIPartRender>();
		
		final VBox controlPane = new VBox();
		controlPane.setPadding(new Insets(10, 10, 10, 10));
		controlPane.setSpacing(10);
		controlPane.setMinSize(100, 70);
		setTop(controlPane);
		
		HBox controlLine = new HBox();
		controlLine.setSpacing(10);
		controlLine.setAlignment(Pos.CENTER_LEFT);
		controlPane.getChildren().add(controlLine);
		
		Button button = new Button("Reset View");
		button.setMaxHeight(Double.MAX_VALUE);
		// Resets the camera and object properties through the scene settings; no rebuild is needed
		// since only the view changes.
		button.setOnAction(event -> { sceneSettings.resetView(); });
		controlLine.getChildren().add(button);
		
		button = new Button("Auto View");
		button.setOnAction(event -> 
		{
			// Without valid data the scene may hold a stale or empty group, so auto-adjusting
			// would fit nothing useful.
			if(dataValid)
				scene.autoAdjustView();
		});
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("Refresh");
		button.setOnAction(event -> 
		{
			// Clearing the flag forces refresh past its early return, but the cache is kept, so a
			// cached render is reattached rather than rebuilt.
			dataValid = false;
			refresh();
		});
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("Dismiss Cache");
		// Reloads the colour list and clears the cache, the same path used when the context
		// changes.
		button.setOnAction(event -> contextChanged());
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		drawLines = new ComboBox<LinesConfig>();
		drawLines.getItems().addAll(LinesConfig.values());
		drawLines.getSelectionModel().select(LinesConfig.DEFAULT);
		drawLines.setMaxHeight(Double.MAX_VALUE);
		// The line limit is baked into a built render, so every cached entry is discarded and the
		// current data rebuilt.
		drawLines.getSelectionModel().selectedItemProperty().addListener((obs,oldVal,newVal) ->
		{
			cache.clear();
			dataValid = false;
			if(data != null)
				refresh();
		});
		controlLine.getChildren().add(drawLines);
		
		final CheckBox showAxes = new CheckBox("Axes");
		showAxes.setAllowIndeterminate(false);
		showAxes.setSelected(true);
		showAxes.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(showAxes);
		
		controlLine.getChildren().add(new Text("Cam.View"));
		
		button = new Button("a+");
		// Guarded before adding, so from 155 a press gives 160 and further presses do nothing.
		button.setOnAction(event -> { if(sceneSettings.camFieldView.get() <= 155) sceneSettings.camFieldView.set(sceneSettings.camFieldView.get()+BUTTON_CAM_VIEW_STEP); });
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("a-");
		// Mirror guard: from 15 a press gives 10, and below 15 the button has no effect.
		button.setOnAction(event -> { if(sceneSettings.camFieldView.get() >= 15)  sceneSettings.camFieldView.set(sceneSettings.camFieldView.get()-BUTTON_CAM_VIEW_STEP); });
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);

		
		controlLine = new HBox();
		controlLine.setSpacing(10);
		controlLine.setAlignment(Pos.CENTER_LEFT);
		controlPane.getChildren().add(controlLine);
		
		controlLine.getChildren().add(new Text("Cam.Ang."));
		
		button = new Button("x+");
		button.setOnAction(event -> sceneSettings.camAngleX.set(sceneSettings.camAngleX.get()+BUTTON_CAM_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("x-");
		button.setOnAction(event -> sceneSettings.camAngleX.set(sceneSettings.camAngleX.get()-BUTTON_CAM_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("y+");
		button.setOnAction(event -> sceneSettings.camAngleY.set(sceneSettings.camAngleY.get()+BUTTON_CAM_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("y-");
		button.setOnAction(event -> sceneSettings.camAngleY.set(sceneSettings.camAngleY.get()-BUTTON_CAM_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("z+");
		button.setOnAction(event -> sceneSettings.camAngleZ.set(sceneSettings.camAngleZ.get()+BUTTON_CAM_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("z-");
		button.setOnAction(event -> sceneSettings.camAngleZ.set(sceneSettings.camAngleZ.get()-BUTTON_CAM_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		
		controlLine.getChildren().add(new Text("Cam.Pos."));
		
		button = new Button("x+");
		button.setOnAction(event -> sceneSettings.camDistX.set(sceneSettings.camDistX.get()+BUTTON_CAM_DIST_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("x-");
		button.setOnAction(event -> sceneSettings.camDistX.set(sceneSettings.camDistX.get()-BUTTON_CAM_DIST_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("y+");
		button.setOnAction(event -> sceneSettings.camDistY.set(sceneSettings.camDistY.get()+BUTTON_CAM_DIST_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("y-");
		button.setOnAction(event -> sceneSettings.camDistY.set(sceneSettings.camDistY.get()-BUTTON_CAM_DIST_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("z+");
		button.setOnAction(event -> sceneSettings.camDistZ.set(sceneSettings.camDistZ.get()+BUTTON_CAM_DIST_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("z-");
		button.setOnAction(event -> sceneSettings.camDistZ.set(sceneSettings.camDistZ.get()-BUTTON_CAM_DIST_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);

		
		
		controlLine = new HBox();
		controlLine.setSpacing(10);
		controlLine.setAlignment(Pos.CENTER_LEFT);
		controlPane.getChildren().add(controlLine);
		
		controlLine.getChildren().add(new Text("Obj.Ang."));
		
		button = new Button("x+");
		button.setOnAction(event -> sceneSettings.objAngleX.set(sceneSettings.objAngleX.get()+BUTTON_OBJ_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("x-");
		button.setOnAction(event -> sceneSettings.objAngleX.set(sceneSettings.objAngleX.get()-BUTTON_OBJ_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("y+");
		button.setOnAction(event -> sceneSettings.objAngleY.set(sceneSettings.objAngleY.get()+BUTTON_OBJ_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("y-");
		button.setOnAction(event -> sceneSettings.objAngleY.set(sceneSettings.objAngleY.get()-BUTTON_OBJ_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("z+");
		button.setOnAction(event -> sceneSettings.objAngleZ.set(sceneSettings.objAngleZ.get()+BUTTON_OBJ_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		button = new Button("z-");
		button.setOnAction(event -> sceneSettings.objAngleZ.set(sceneSettings.objAngleZ.get()-BUTTON_OBJ_ANGLE_STEP));
		button.setMaxHeight(Double.MAX_VALUE);
		controlLine.getChildren().add(button);
		
		
		controlLine.getChildren().add(new Text("Color"));
		
		ovwColor = new ComboBox<ColorConfig>();
		ovwColor.getItems().addAll(ColorConfig.values());
		ovwColor.getSelectionModel().select(ColorConfig.DEFAULT);
		ovwColor.setMaxHeight(Double.MAX_VALUE);
		// The colour mode decides checks, filters and colours at build time, so cached renders
		// become invalid when it changes.
		ovwColor.getSelectionModel().selectedItemProperty().addListener((obs,oldVal,newVal) ->
		{
			cache.clear();
			dataValid = false;
			if(data != null)
				refresh();
		});
		controlLine.getChildren().add(ovwColor);
		
		colorSelect = new ComboBox<LDICColor>();
		colorSelect.setMaxHeight(Double.MAX_VALUE);
		HBox.setHgrow(colorSelect, Priority.ALWAYS);
		// Formats the closed combo box as id and name; fromString returns null because the box is
		// not edited by text.
		colorSelect.setConverter(new StringConverter<LDICColor>()
		{
			@Override
			public String toString(LDICColor c) { return (c != null) ? (Integer.toString(c.id) + " " + c.name) : ""; }

			@Override
			public LDICColor fromString(String string) { return null; }
		});
		colorSelect.setCellFactory(new Callback<ListView<LDICColor>, ListCell<LDICColor>>() 
		{
			@Override
			public ListCell<LDICColor> call(ListView<LDICColor> list) 
			{
				return new ListCell<LDICColor>() 
				{
					// One preview circle per cell, reused on every update and refilled with the
					// colour's face value.
					private final Circle colPreview = new Circle(8, Color.WHITE);
					
					@Override
					protected void updateItem(LDICColor item, boolean empty) 
					{
						super.updateItem(item, empty);
						// Cells are recycled, so the empty branch must clear text, graphic and
						// tooltip or a previous colour would remain visible.
						if(item != null) 
						{
							colPreview.setFill(GuiHelper.argbToColor(item.argbFace));
							setGraphic(colPreview);
							setText(Integer.toString(item.id) + " " + item.name);
							setTooltip((item.hints != null) ? (new Tooltip(LDICColorHint.hintsToString(item.hints))) : null);
						} 
						else 
						{
							setText("");
							setGraphic(null);
							setTooltip(null);
						}
					}
				};
			}
	    });
		// The selected colour feeds the overwrite and filter modes, so it also invalidates all
		// cached renders.
		colorSelect.getSelectionModel().selectedItemProperty().addListener((obs,oldVal,newVal) ->
		{
			cache.clear();
			dataValid = false;
			if(data != null)
				refresh();
		});
		controlLine.getChildren().add(colorSelect);
		
		
		controlLine = new HBox();
		controlLine.setSpacing(10);
		controlLine.setAlignment(Pos.CENTER_LEFT);
		controlPane.getChildren().add(controlLine);
		
		controlLine.getChildren().add(new Text("Show steps"));
		stepFrom = new NumberTextField(1, 4);
		stepFrom.setPrefWidth(70);
		// Step fields are 1-based for the user; each change reapplies visibility to the current
		// render without rebuilding.
		stepFrom.value.addListener((obs,oldVal,newVal) -> updateFromStep(newVal.intValue()));
		controlLine.getChildren().add(stepFrom);
		controlLine.getChildren().add(new Text("-"));
		stepTo = new NumberTextField(9999, 4);
		stepTo.setPrefWidth(70);
		stepTo.value.addListener((obs,oldVal,newVal) -> updateToStep(newVal.intValue()));
		controlLine.getChildren().add(stepTo);
		
		stepInfoLabel = new Text();
		controlLine.getChildren().add(stepInfoLabel);
		
		infoLabel = new Text();
		controlLine.getChildren().add(infoLabel);
		
		// Axes visibility is a pure scene toggle and does not touch the cache or data validity.
		showAxes.setOnAction(event -> scene.axesGroup.setVisible(showAxes.isSelected()));
		
		setCenter(scene.objectScene);
	}
	
	@Override
	public void contextChanged()
	{
		colorSelect.getItems().clear();
		colorSelect.getItems().addAll(main.ctx.getColors());
		colorSelect.getSelectionModel().select(0);
		
		cache.clear();
		dataValid = false;
		if(isTabSelected)
			refresh();
	}
	
	@Override
	public void invalidateItem(TreeItem<LDIData> invalid)
	{
		LDIData invdata;
		if(invalid == null || ((invdata = invalid.getValue()) == null))
			return;
		
		cache.remove(invdata);
		// Identity comparison: the view is rebuilt only when the invalidated entry is the same
		// object as the displayed data.
		if(data == invdata)
			dataValid = false;
		if(isTabSelected)
			refresh();
	}
	
	@Override
	public void onTabSelection(boolean state)
	{
		// Refreshes only on the switch from hidden to shown, and only if something changed while
		// hidden.
		if(!isTabSelected && state && !dataValid)
			refresh();
		isTabSelected = state;
	}
	
	@Override
	public void selUpdated(ObservableValue<? extends TreeItem<LDIData>> obs, TreeItem<LDIData> oldSel, TreeItem<LDIData> newSel, boolean active)
	{
		dataValid = false;
		if(newSel != null)
			data = newSel.getValue();
		else
			data = null;
		
		if(isTabSelected)
			refresh();
	}
	
	private void refresh()
	{
		if(dataValid)
			return;
		
		dataValid = true;
		dest = null;
		scene.renderGroup.getChildren().clear();
		// Non-renderable data clears both labels and leaves the scene empty. The flag stays set,
		// so this is not retried until something invalidates it.
		if(data == null || !data.isRenderable(main.ctx))
		{
			stepInfoLabel.setText("");
			infoLabel.setText("");
			return;
		}
		
		final LDrawPart part = data.getPart(main.ctx);
		if(part == null)
			return;
		
		final int colId = getBestRenderColor();
		// The label reports one more step than the part lists. For example, a part with 3 step
		// entries shows "of 4 steps".
		final int steps = part.steps.size() + 1;
		
		stepInfoLabel.setText(String.format("of %d steps", steps));
		String description = data.getDescription(main.ctx);
		// An empty or missing description is left out; otherwise it is wrapped, giving text like
		// "name (desc) in color 16".
		if(description == null || description.length() == 0)
			description = "";
		else
			description = " (" + description + ")";
		infoLabel.setText(data.getName() + description + " in color " + colId);
		
		final LDIPartRender lbc = cache.get(data);
		if(lbc != null)
		{
			dest = lbc;
			updateVisibleSteps();
			scene.renderGroup.getChildren().add(lbc.dest);
			return;
		}
		
		final ColorConfig ccfg = ovwColor.getSelectionModel().getSelectedItem();
		// The task runs off the FX thread. Scene changes from it are therefore posted with
		// Platform.runLater, while the progress message depends on whether the mode runs checks.
		main.runAndWait(ccfg.hasChecks ? "Checking and building objects..." : "Building objects...", new Task<Void>()
		{	
			@Override protected Void call()
			{
				HashMap<LDrawLine, ArrayList<LDICheckMessage>> partErrors;
				LDIPartRenderFilter filter;
				switch(ccfg)
				{
					// Any mode not listed falls through to ORIG. ORIG and OVWR build identically
					// here; they differ only in the colour chosen by getBestRenderColor.
					default:
					case ORIG:
						partErrors = null;
						filter = null;
						break;
						
					case OVWR:
						partErrors = null;
						filter = null;
						break;
						
					case OVWRREC:
						partErrors = null;
						filter = new LDIPartRenderFilter()
						{
							@Override public boolean isPartToShow(LDrawLinePartRef ref, String partName, int partColId, int parentColId, int errorLevel) { return true; }
							@Override public void shownPartFinished(LDrawLinePartRef ref, String partName, int partColId, int pcol) { }
							@Override public boolean isPrimToShow(LDrawLine line, int partColId, int parentColId, int errorLevel) { return true; }
							// Every triangle and quad gets the resolved colour, including those in
							// nested sub-parts, unlike OVWR, which only passes colId as the top colour.
							@Override public int overwriteColor(LDrawLine line, int partColId, int parentColId, int errorLevel) { return colId; }
						};
						break;
						
					case FILTER:
						partErrors = null;
						// Filter mode with no selected colour falls through to an unfiltered
						// build.
						LDICColor selectedColor = colorSelect.getSelectionModel().getSelectedItem();
						if(selectedColor != null)
						{
							final int selCol = selectedColor.id;
							filter = new LDIPartRenderFilter()
							{
								// show turns on when the first part in the selected colour starts
								// and off when that same reference finishes. Primitives inside
								// that part's subtree are drawn, and everything else is hidden.
								private boolean show = false;
								private LDrawLinePartRef switcher = null;
								// Every part is visited so that the traversal can reach matching
								// parts nested at any depth; hiding is done per primitive instead.
								@Override public boolean isPartToShow(LDrawLinePartRef ref, String partName, int partColId, int parentColId, int errorLevel) { if(!show && (partColId == selCol)) { show = true; switcher = ref; } return true; }
								@Override public void shownPartFinished(LDrawLinePartRef ref, String partName, int partColId, int pcol) { if(ref == switcher) { show = false; switcher = null; } }
								@Override public boolean isPrimToShow(LDrawLine line, int partColId, int parentColId, int errorLevel) { return show; }
								@Override public int overwriteColor(LDrawLine line, int partColId, int parentColId, int errorLevel) { return -1; }
							};
							break;
						}
						filter = null;
						break;

					case CHECK:
						// Runs the full check set on the part; the resulting per-line messages are
						// passed to the build for error marking.
						partErrors = (new LDICAll(main.ctx, part)).getPartErrors();
						filter = null;
						break;
						
					case COLL:
					case COLLONLY:
						// The collision check reports progress through the task, so the runAndWait
						// caller can display it. A null result is replaced by an empty map.
						partErrors = nonNullErrors((new LDICCollidingParts(main.ctx, part, new LDICheckProgress()
						{
							@Override public void progress(double percent, int partNow, int partCount) { updateProgress(percent, 1.0); }
							@Override public void done() { updateProgress(1, 1); }
						})).getPartErrors());
						// Coll.-Only draws only primitives with an error level above zero. With no
						// collisions found it renders the whole part, so the view is not empty.
						if(ccfg != ColorConfig.COLL && partErrors.size() != 0)
						{
							filter = new LDIPartRenderFilter()
							{
								@Override public boolean isPartToShow(LDrawLinePartRef ref, String partName, int partColId, int parentColId, int errorLevel) { return true; }
								@Override public void shownPartFinished(LDrawLinePartRef ref, String partName, int partColId, int pcol) { }
								// Primitives without a reported error get level 0 and are hidden.
								@Override public boolean isPrimToShow(LDrawLine line, int partColId, int parentColId, int errorLevel) { return errorLevel > 0; }
								@Override public int overwriteColor(LDrawLine line, int partColId, int parentColId, int errorLevel) { return -1; }
							};
							break;
						}
						filter = null;
						break;
				}
				
				// The line limit comes from the selected LinesConfig; ALL passes -1.
				final LDIPartRender lb = LDIPartRender.buildPartAtOriginWithStat(main.ctx, data, colId, partErrors, filter, drawLines.getSelectionModel().getSelectedItem().cnt, main);
				if(lb != null)
				{
					// Only successful builds are cached; a null result leaves the scene empty
					// without an error.
					cache.put(data, lb);
					Platform.runLater(() ->
					{
						dest = lb;
						updateVisibleSteps();
						scene.renderGroup.getChildren().add(lb.dest);
					});
				}
				return null;
			}
		});
	}
	
	/**
	 * Lets callers use the error map without a null check; a null input yields a new empty map.
	 */
	private HashMap<LDrawLine, ArrayList<LDICheckMessage>> nonNullErrors(HashMap<LDrawLine, ArrayList<LDICheckMessage>> test)
	{
		if(test != null)
			return test;
		return new HashMap<LDrawLine, ArrayList<LDICheckMessage>>();
	}
	
	/**
	 * Starts from the data's own colour and, in both overwrite modes, takes the combo selection
	 * instead when one exists. A result of -1 is mapped to 16, so a part whose colour id is -1 in
	 * Original mode renders with 16.
	 */
	private int getBestRenderColor()
	{
		int colId = data.getColId();
		if((ovwColor.getSelectionModel().getSelectedItem() == ColorConfig.OVWR) || (ovwColor.getSelectionModel().getSelectedItem() == ColorConfig.OVWRREC))
		{
			LDICColor selectedColor = colorSelect.getSelectionModel().getSelectedItem();
			if(selectedColor != null)
				colId = selectedColor.id;
		}
		
		if(colId == -1)
			colId = 16;
		
		return colId;
	}

	
	private void updateFromStep(int value)
	{
		if (value > stepTo.value.intValue())
			stepTo.value.set(value);
		updateVisibleSteps();
	}
	
	private void updateToStep(int value)
	{
		if (value < stepFrom.value.intValue())
			stepFrom.value.set(value);
		updateVisibleSteps();
	}
	
	private void updateVisibleSteps()
	{
		// nothing rendered yet
		if(dest == null)
			return;
		final int stepCnt = dest.stepDests.size();
		// Converts the 1-based range to 0-based indices. From 2 to 3 gives min 1 and max 2, so
		// only stepDests 1 and 2 stay visible; the default 1 to 9999 shows every step.
		final int min = stepFrom.value.intValue() - 1;
		final int max = stepTo.value.intValue() - 1;
		for(int i = 0; i < stepCnt; i++)
			dest.stepDests.get(i).setVisible((i >= min) && (i <= max));
	}
	
	/****************************** enum help classes *****************************/
	
	private static enum LinesConfig
	{
		/**
		 * Entry labels shown in the combo box; cnt is the line limit passed to the render build,
		 * with ALL using -1.
		 */
		NONE(0,    "No Lines"),
		LESS(200,  "First 200 L."),
		MORE(1000, "First 1.000 L."),
		MANY(5000, "First 5.000 L."),
		MASS(10000,"First 10.000 L."),
		ALL(-1,    "All Lines");
		
		public static final LinesConfig DEFAULT = LinesConfig.MASS;
		public final int cnt;
		public final String name;
		
		private LinesConfig(int count, String name)
		{
			this.cnt = count;
			this.name = name;
		}
		
		@Override
		public String toString()
		{
	        return name;
	    }
	};
	
	private static enum ColorConfig
	{
		/**
		 * hasChecks marks the modes that run checks while building and selects the longer progress
		 * message.
		 */
		ORIG( "Original", false),
		OVWR( "Overwrite", false),
		OVWRREC( "Rec.-Ovw.", false),
		FILTER( "Filter", false),
		CHECK("OMR-Checks", true),
		COLL("Collision", true),
		COLLONLY("Coll.-Only", true);
		
		/**
		 * Original is the initial mode, so the view first shows parts in their own colours without
		 * checks.
		 */
		public static final ColorConfig DEFAULT = ColorConfig.ORIG;
		public final String name;
		public final boolean hasChecks;
		
		private ColorConfig(String name, boolean hasChecks) { this.name = name; this.hasChecks = hasChecks; }
		
		@Override
		public String toString()
		{
	        return name;
	    }
	};
}

/*
 * Tab view that runs model checks on the selected tree item and shows the text report, a colored
 * state icon and buttons for the solutions the check offers. A selection change, invalidation of
 * the shown item or toggling the colliding-parts checkbox marks the data stale. updateData then
 * reruns the check, but only while the tab is selected or when it becomes selected. The check runs
 * as a Task through the main window, and its results are applied on the FX thread only if the
 * selection still holds the same item and data.
 */
package dravetro.guifx.view;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import dravetro.check.LDICAll;
import dravetro.check.LDICPartList;
import dravetro.check.LDICheck;
import dravetro.check.LDICheckSolve;
import dravetro.data.LDIDPartList;
import dravetro.data.LDIData;
import dravetro.guifx.GuiHelper;
import dravetro.guifx.LDIGui;
import dravetro.ldraw.LDrawPart;

public class LDIVCheck extends LDIVText {

	private final LDIGui main;

	private final CheckBox checkCollidingParts;
	private final Circle resIcon;
	private final Text resText;
	private final VBox doBox;

	private TreeItem<LDIData> item;
	private TreeItem<LDIData> changeableItem;
	/**
	 * dataValid stops updateData from rechecking unchanged data. isTabSelected defers checks while
	 * the tab is hidden.
	 */
	private boolean dataValid;
	private boolean isTabSelected;

	public LDIVCheck(LDIGui imain) {
		super();
		main = imain;

		this.setFont(Font.font("monospace"));

		checkCollidingParts = new CheckBox("Check Colliding Parts");
		checkCollidingParts.setAllowIndeterminate(false);
		checkCollidingParts.setSelected(false);
		checkCollidingParts.setMaxHeight(Double.MAX_VALUE);
		// Toggling the option forces a fresh check even when the selection has not changed.
		checkCollidingParts.setOnAction((evt) -> {
			dataValid = false;
			updateData();
		});
		this.addControl(checkCollidingParts);

		resIcon = new Circle(8);
		this.addControl(resIcon);

		resText = new Text();
		this.addControl(resText);

		this.setClearDisable(true);
		this.setAutoscroll(false);

		VBox box = new VBox();
		box.setPadding(new Insets(0,10,0,10));
		box.setSpacing(10);
		box.setPrefWidth(160);
		this.setRight(box);

		Button button = new Button("Help");
		button.setOnAction((evtH) -> {
			GuiHelper.alertLargeContent(Alert.AlertType.INFORMATION, "Check Help", "LDInspector Check Help",
					"Several checks done here are to make models better or\n"
					+"to check OMR-compliance. Some of them may be fixed\n"
					+"automatically (e.g. resolve moved parts), many of them\n"
					+"need intelligence support (e.g. naming of sub-parts), and\n"
					+"some require a \"real\" model change (e.g. mirrored parts).\n"
					+"\n"
					+"Please also have a look at the Edit pane if you would like\n"
					+"to change a file in several ways.",
					true);
		});
		button.setMaxWidth(Double.MAX_VALUE);
		box.getChildren().add(button);

		doBox = new VBox();
		doBox.setSpacing(10);

		ScrollPane sp = new ScrollPane();
		sp.setStyle("-fx-background-color:transparent;");
		sp.setContent(doBox);
		box.getChildren().add(sp);
	}

	@Override
	public void onTabSelection(boolean state) {
		// Only the switch from hidden to shown triggers an update; repeated true calls do nothing.
		if (!isTabSelected && state) {
			updateData();
		}
		isTabSelected = state;
	}

	@Override
	public void selUpdated(ObservableValue<? extends TreeItem<LDIData>> obs, TreeItem<LDIData> oldSel, TreeItem<LDIData> newSel, boolean active) {
		item = newSel;
		dataValid = false;
		if (isTabSelected) {
			updateData();
		}
	}

	@Override
	public void invalidateItem(TreeItem<LDIData> invalid) {
		// This is a reference comparison: only invalidation of the exact item on display counts.
		if (invalid != item) {
			return; // not for this view
		}
		dataValid = false;
		if (isTabSelected) {
			updateData();
		}
	}

	private void updateData() {
		if (dataValid) {
			return;
		}
		this.clear();

		// May be null, in which case the fix buttons below are disabled.
		changeableItem = main.getChangeableFile(item);
		doBox.getChildren().clear();
		resIcon.setFill(Color.BLACK);
		// Marked valid before the check starts, so later calls are skipped until something
		// invalidates the data again.
		dataValid = true;

		LDIData data;
		if (item != null && (data = item.getValue()) != null) {
			final TreeItem<LDIData> checkedItem = item;
			main.runAndWait("Checking objects...", new Task<Void>() {

				@Override
				protected Void call() {
					StringBuilder sb = new StringBuilder();

					LDrawPart part;
					LDICheck c;
					// An item that resolves to a part gets the full part checks, otherwise a part
					// list check. If it resolves to neither, only the status text is set.
					if ((part = data.getPart(main.ctx)) != null) {
						sb.append("Checking "+data.getName()+" as part\n");
						c = new LDICAll(main.ctx, part, checkCollidingParts.isSelected());
					} else {
						LDIDPartList pl = data.getPartList(main.ctx);
						if (pl == null) {
							Platform.runLater(()-> resText.setText("no part or part not found"));
							return null;
						}
						sb.append("Checking "+data.getName()+" as list\n");
						c = new LDICPartList(main.ctx, pl);
					}
					sb.append(c.getShortResult());
					sb.append("\n");
					sb.append(c.getLongResult());

					Platform.runLater(() -> {
						// While the check ran, another item may have been selected or the item's
						// data replaced; in that case the results are stale and are dropped.
						if (checkedItem != item
								|| item.getValue() != data) {
							return; // no longer valid
						}

						doBox.getChildren().clear();
						setText(sb.toString());
						resIcon.setFill(GuiHelper.argbToColor(c.getState().argbCol));
						resText.setText(c.getState().toString());
		
						List<LDICheckSolve> solver = c.getSolver();
						if (solver == null) {
							return;
						}
		
						// Help buttons fill indices 0..help-1 and fix buttons follow them, keeping
						// each group in solver order. For solvers [fixA, helpB, fixC]: A goes to
						// 0, B goes to 0 giving [B, A], and C goes to help+fix = 2 giving [B, A,
						// C]. The labels then make it [Quick-Help, B, Quick-Fix, A, C].
						int help = 0;
						int fix = 0;
						for (LDICheckSolve s : solver) {
							Button button = new Button(s.acronym);
							button.setTooltip(new Tooltip(s.info));
							button.setMaxWidth(Double.MAX_VALUE);
		
							if (s.isFix()) {
								button.setStyle("-fx-base: #F73F3F;");
								button.setDisable(changeableItem == null);
								button.setOnAction((evt) -> {
									// The fix returns the count of changed lines, and the item
									// selected at click time is then marked modified.
									int cnt = s.fix();
									main.setModified(item, true);
									GuiHelper.alert(Alert.AlertType.INFORMATION, "Quick-Fix done", "Quick-Fix "+s.acronym+" done", "Lines changed: "+cnt, true);
								});
								doBox.getChildren().add(help+(fix++), button);
							} else {
								button.setOnAction((evtH) -> {
									GuiHelper.alert(Alert.AlertType.INFORMATION, "Solve Help", "Solve Help "+s.acronym,
											s.info, true);
								});
								doBox.getChildren().add(help++, button);
							}
						}
						if (fix > 0) {
							doBox.getChildren().add(help, new Text("Quick-Fix"));
						}
						if (help > 0) {
							doBox.getChildren().add(0, new Text("Quick-Help"));
						}
					});
					return null;
				}
			});
		} else {
			resText.setText("nothing selected");
			log("Please select item to check.");
		}
	}
}

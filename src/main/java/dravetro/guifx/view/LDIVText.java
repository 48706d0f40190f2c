package dravetro.guifx.view;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;

import dravetro.data.LDIData;

/**
 * A read-only text with a control bar, e.g. the log.
 */
public class LDIVText extends BorderPane implements LDIView {

	private final TextArea text;
	private final HBox controls;
	private final Button clearButton;
	private boolean autoscroll = true;

	public LDIVText() {
		controls = new HBox();
		controls.setPadding(new Insets(10, 10, 10, 10));
		controls.setSpacing(10);
		controls.setAlignment(Pos.CENTER_LEFT);
		setTop(controls);

		clearButton = new Button("Clear");
		clearButton.setOnAction(event -> clear());
		controls.getChildren().add(clearButton);

		text = new TextArea();
		text.setEditable(false);
		setCenter(text);
	}

	/**
	 * Adds a node to the control bar, after the ones already there.
	 */
	public void addControl(Node node) {
		controls.getChildren().add(node);
	}

	public void setFont(Font font) {
		text.setFont(font);
	}

	public void setClearDisable(boolean disable) {
		clearButton.setDisable(disable);
	}

	/**
	 * Whether {@link #log(String)} scrolls to the new line.
	 */
	public void setAutoscroll(boolean autoscroll) {
		this.autoscroll = autoscroll;
	}

	public void clear() {
		text.clear();
	}

	public void setText(String value) {
		text.setText(value);
	}

	/**
	 * Appends a line; on the FX thread only.
	 */
	public void log(String line) {
		double top = text.getScrollTop();
		text.appendText(line + "\n");
		text.setScrollTop(autoscroll ? Double.MAX_VALUE : top);
	}

	// Interface LDIView: the text does not follow the workspace.

	@Override
	public void contextChanged() {
	}

	@Override
	public void invalidateItem(TreeItem<LDIData> invalid) {
	}

	@Override
	public void onTabSelection(boolean state) {
	}

	@Override
	public void selUpdated(ObservableValue<? extends TreeItem<LDIData>> obs, TreeItem<LDIData> oldSel,
			TreeItem<LDIData> newSel, boolean active) {
	}
}

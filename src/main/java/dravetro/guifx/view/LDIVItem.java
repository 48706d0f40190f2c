/*
 * Builds and drives a JavaFX detail panel for whichever workspace tree item is selected. A
 * selection change stores the tree item and calls refresh(), which fills the name, color and
 * amount controls and enables or disables the remove, refresh, save and export rows. refresh()
 * also shows one of three stacked panes: a placeholder, a part view with header text and size
 * statistics, or a part-list view with counts and add/sort buttons. Edits made in the controls are
 * written to the item's LDIData, and main.refreshItem then updates the tree. The shared inUpdate
 * flag stops those edit listeners from writing back while refresh() or contextChanged() set the
 * controls themselves.
 */
package dravetro.guifx.view;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.util.Callback;
import javafx.util.StringConverter;

import dravetro.base.LDILogger;
import dravetro.context.LDICColor;
import dravetro.context.LDICColorHint;
import dravetro.context.LDIContext;
import dravetro.data.LDIDFile;
import dravetro.data.LDIDPartList;
import dravetro.data.LDIData;
import dravetro.ext.LDIObjExport;
import dravetro.ext.LDIPartExport;
import dravetro.guifx.GuiHelper;
import dravetro.guifx.LDIGui;
import dravetro.ldraw.LDrawLine;
import dravetro.ldraw.LDrawPart;

/**
 * Vertical panel registered as an LDIView, so the owning GUI pushes selection, context, tab and
 * invalidation events into it.
 */
public class LDIVItem extends VBox implements LDIView {

	/**
	 * Owning GUI; supplies the context (main.ctx) and performs removal, tree refresh, rebuild,
	 * saving and part-list export on the view's behalf.
	 */
	private final LDIGui main;

	private final Button removeButton;
	private final Text removeText;
	private final Button refreshButton;
	/**
	 * Row holding both save buttons; refresh enables it only when the item's data is an LDIDFile.
	 */
	private final HBox saveBox;
	private final TextField name;
	private final ComboBox<LDICColor> color;
	private final TextField amount;
	/**
	 * Row with the PBG/CSV/XML buttons; enabled for part lists and for data that can produce a
	 * part list.
	 */
	private final HBox partExportLine;

	/**
	 * Stack of noDetailPane, partPane and partListPane; every path through refresh leaves exactly
	 * one of the three visible.
	 */
	private final StackPane detailPane;
	private final BorderPane noDetailPane;
	private final VBox partPane;
	private final ComboBox<ExportType> exportType;
	private final Text partStatistics;
	private final TextArea header;

	private final VBox partListPane;
	private final Text partListStatistics;
	private final Button addPart;
	private final Button forceSortParts;
	private final Button exportAsPbg;
	private final Button exportAsXml;
	private final Button exportAsCsv;

	/**
	 * Last tab state seen, so onTabSelection refreshes only when the tab becomes selected.
	 */
	private boolean isTabSelected;
	private TreeItem<LDIData> item;
	/**
	 * True while code sets control values, so the text and selection listeners skip renaming,
	 * recoloring or changing the amount.
	 */
	private boolean inUpdate;

	public LDIVItem(LDIGui gui) {
		HBox line;
		Button button;

		main = gui;

		setPadding(new Insets(10, 10, 10, 10));
		setSpacing(10);

		line = new HBox();
		line.setSpacing(10);
		line.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(line);

		removeButton = new Button("Remove item");
		// Reads item at click time, so the button always removes the currently displayed item;
		// refresh disables it when removal is not allowed.
		removeButton.setOnAction((event) -> { main.removeItem(item); });
		removeButton.setMaxHeight(Double.MAX_VALUE);
		line.getChildren().add(removeButton);

		line.getChildren().add(removeText = new Text());

		line = new HBox();
		line.setSpacing(10);
		line.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(line);

		refreshButton = new Button("Refresh item");
		refreshButton.setOnAction((event) -> { refreshItem(); });
		refreshButton.setMaxHeight(Double.MAX_VALUE);
		line.getChildren().add(refreshButton);

		line.getChildren().add(new Text("Refresh item (reload file, rescan directory...)"));

		// Kept in saveBox so both save buttons can be disabled together.
		saveBox = line = new HBox();
		line.setSpacing(10);
		line.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(line);

		button = new Button("Save item (overwrite)");
		button.setOnAction((event) -> { saveItem(false); });
		button.setMaxHeight(Double.MAX_VALUE);
		button.setStyle("-fx-base: #F73F3F;");
		line.getChildren().add(button);

		button = new Button("Save item as new file");
		button.setOnAction((event) -> { saveItem(true); });
		button.setMaxHeight(Double.MAX_VALUE);
		button.setStyle("-fx-base: #F73F3F;");
		line.getChildren().add(button);

		line.getChildren().add(new Text("Save item after modification (see Edit or OMR-Check pane)"));

		line = new HBox();
		line.setSpacing(10);
		line.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(line);

		line.getChildren().add(new Text("Name"));
		name = new TextField();
		name.setPrefWidth(200);
		// Fires on every keystroke, so each intermediate non-empty text renames the item.
		name.textProperty().addListener((obs, oldVal, newVal) -> { renameItem(newVal); });
		HBox.setHgrow(name, Priority.ALWAYS);
		line.getChildren().add(name);

		color = new ComboBox<LDICColor>();
		color.setMaxHeight(Double.MAX_VALUE);
		color.setPrefWidth(200);
		HBox.setHgrow(color, Priority.ALWAYS);
		color.setConverter(new StringConverter<LDICColor>() {
			@Override
			public String toString(LDICColor c) {
				return c != null ? c.id + " " + c.name : "";
			}

			@Override
			public LDICColor fromString(String string) {
				return null;
			}
		});
		// Each dropdown cell shows a circle filled with the color's face ARGB value, the id and
		// name, and a tooltip when the color has hints.
		color.setCellFactory(new Callback<ListView<LDICColor>, ListCell<LDICColor>>() {
			@Override
			public ListCell<LDICColor> call(ListView<LDICColor> listView) {
				return new ListCell<LDICColor>() {
					// One circle per cell, refilled on each update rather than recreated.
					private final Circle colPreview = new Circle(8.0, Color.WHITE);

					@Override
					protected void updateItem(LDICColor colItem, boolean empty) {
						super.updateItem(colItem, empty);
						// Cleared in the else branch because ListView reuses cells, and an emptied
						// cell would otherwise keep the previous color's text, graphic and
						// tooltip.
						if (colItem != null) {
							colPreview.setFill(GuiHelper.argbToColor(colItem.argbFace));
							setGraphic(colPreview);
							setText(colItem.id + " " + colItem.name);
							setTooltip(colItem.hints != null ? new Tooltip(LDICColorHint.hintsToString(colItem.hints)) : null);
						} else {
							setText("");
							setGraphic(null);
							setTooltip(null);
						}
					}
				};
			}
		});
		// Also fires during refresh(); there inUpdate is set, and clearSelection's null value is
		// ignored by changeColor anyway.
		color.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) ->
				{ changeColor(newVal); });
		line.getChildren().add(color);

		line.getChildren().add(new Text("Amount"));
		amount = new TextField();
		amount.setPrefWidth(100);
		// Text that does not parse as an integer is ignored by changeAmount.
		amount.textProperty().addListener((obs, oldVal, newVal) -> { changeAmount(newVal); });
		line.getChildren().add(amount);

		partExportLine = line = new HBox();
		line.setSpacing(10);
		line.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(line);

		line.getChildren().add(new Text("Export part list for external processing"));

		exportAsPbg = new Button("PBG");
		exportAsPbg.setOnAction((event) -> { exportPartListAsPbg(); });
		line.getChildren().add(exportAsPbg);

		exportAsCsv = new Button("CSV");
		exportAsCsv.setOnAction((event) -> { exportPartListAsCsv(); });
		line.getChildren().add(exportAsCsv);

		exportAsXml = new Button("XML");
		exportAsXml.setOnAction((event) -> { exportPartListAsXml(); });
		line.getChildren().add(exportAsXml);

		detailPane = new StackPane();
		VBox.setVgrow(detailPane, Priority.ALWAYS);
		getChildren().add(detailPane);

		// visibility elements

		line = new HBox();
		line.setSpacing(10);
		line.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(line);

		noDetailPane = new BorderPane();
		detailPane.getChildren().add(noDetailPane);

		noDetailPane.setCenter(new Text("No item selected or no details available for selected item."));

		partPane = new VBox();
		detailPane.getChildren().add(partPane);

		line = new HBox();
		line.setSpacing(10);
		line.setPadding(new Insets(0, 0, 10, 0));
		line.setAlignment(Pos.CENTER_LEFT);
		partPane.getChildren().add(line);

		line.getChildren().add(new Text("File based export"));

		exportType = new ComboBox<>();
		exportType.getItems().addAll(ExportType.values());
		// Preselects the first export type so exportObj normally has a type to run.
		exportType.getSelectionModel().clearAndSelect(0);
		line.getChildren().add(exportType);

		button = new Button("Export");
		button.setOnAction((event) -> { exportObj(); });
		line.getChildren().add(button);

		line = new HBox();
		line.setSpacing(10);
		line.setPadding(new Insets(0, 0, 10, 0));
		line.setAlignment(Pos.CENTER_LEFT);
		partPane.getChildren().add(line);

		line.getChildren().add(new Text("Header"));

		button = new Button("Copy to clipboard");
		button.setOnAction((event) -> { copyHeaderToClipboard(); });
		button.setMaxHeight(Double.MAX_VALUE);
		line.getChildren().add(button);

		// Initial text only; refresh overwrites it with the figures of the displayed part.
		partStatistics = new Text("99999 lines in 9999 steps require 999 kb");
		line.getChildren().add(partStatistics);

		header = new TextArea();
		// Read-only; refresh fills it with the part's leading "0" lines.
		header.setManaged(true);
		header.setEditable(false);
		header.setMaxHeight(Double.MAX_VALUE);
		VBox.setVgrow(header, Priority.ALWAYS);
		partPane.getChildren().add(header);

		partListPane = new VBox();
		partListPane.setSpacing(10);
		VBox.setVgrow(partListPane, Priority.ALWAYS);
		detailPane.getChildren().add(partListPane);

		line = new HBox();
		line.setSpacing(10);
		line.setAlignment(Pos.CENTER_LEFT);
		partListPane.getChildren().add(line);

		line.getChildren().add(new Text("This part list contains"));
		// Overwritten by updateStatistics whenever a part list is shown.
		partListStatistics = new Text("9999 parts in 999 lots and 999 colors");
		line.getChildren().add(partListStatistics);

		line = new HBox();
		line.setSpacing(10);
		line.setAlignment(Pos.CENTER_LEFT);
		partListPane.getChildren().add(line);

		addPart = new Button("Add part");
		addPart.setOnAction((event) -> { addPartToPartList(); });
		line.getChildren().add(addPart);

		line.getChildren().add(new Text("Add a new, unnamed, uncolored part to the part list."));

		line = new HBox();
		line.setSpacing(10);
		line.setAlignment(Pos.CENTER_LEFT);
		partListPane.getChildren().add(line);

		forceSortParts = new Button("Trigger part sort");
		forceSortParts.setOnAction((event) -> { forceSortPartsOfPartList(); });
		line.getChildren().add(forceSortParts);

		line.getChildren().add(new Text("After inserting new parts, it may be neccessary to trigger sorting."));
	}

	// Interface LDIView

	@Override
	public void contextChanged() {
		// The color list is rebuilt from the new context before refresh(), which then selects the
		// matching color of the current item. inUpdate keeps the rebuild from changing the item.
		inUpdate = true;
		color.getItems().clear();
		color.getItems().addAll(main.ctx.getColors());
		// Default selection for the new list; the refresh() call right after replaces it for a
		// selected item.
		color.getSelectionModel().select(main.ctx.getColorById(0));
		inUpdate = false;
		refresh();
	}

	/**
	 * Compares by reference, so only an invalidation of the very tree item being shown causes a
	 * refresh.
	 */
	@Override
	public void invalidateItem(TreeItem<LDIData> invalid) {
		// main.refreshItem() shows the selected item anew after it changed
		if (invalid == item)
			refresh();
	}

	/**
	 * Refreshes only on the false-to-true transition, because data may have changed while the tab
	 * was hidden; repeated true calls do nothing.
	 */
	@Override
	public void onTabSelection(boolean state) {
		if (!isTabSelected && state)
			refresh();
		isTabSelected = state;
	}

	/**
	 * The old selection and the active flag are not used; the view always follows the newest
	 * selection.
	 */
	@Override
	public void selUpdated(
			ObservableValue<? extends TreeItem<LDIData>> obs,
			TreeItem<LDIData> oldSel,
			TreeItem<LDIData> newSel,
			boolean active) {
		item = newSel;
		refresh();
	}

	// Implementation

	private void refresh() {
		// With no selection, every control is disabled or emptied and only the placeholder pane is
		// shown.
		if (item == null) {
			partStatistics.setText("");

			removeButton.setDisable(true);
			removeText.setText("");
			refreshButton.setDisable(true);

			saveBox.setDisable(true);

			name.setEditable(false);
			name.setText("");

			color.setDisable(true);

			amount.setEditable(false);
			amount.setText("");

			partExportLine.setDisable(true);

			noDetailPane.setVisible(true);
			partPane.setVisible(false);
			partListPane.setVisible(false);

			return;
		}
		refreshButton.setDisable(false);

		boolean editable;
		// Root items may always be removed and edited; a child only if its parent resolves to an
		// unfixed part list, e.g. a part inside a fixed list is neither removable nor editable.
		if (main.isRootItem(item)) {
			editable = true;
			removeText.setText("Remove this item from the current workspace.");
		} else {
			if (main.getAsUnfixedPartList(item.getParent()) != null) {
				editable = true;
				removeText.setText("Remove this item from the parent part list.");
			} else {
				editable = false;
			}
		}
		// In the non-editable case removeText is not set here.
		removeButton.setDisable(!editable);

		LDIData data = item.getValue();
		// A tree item without data gets the same disabled state as no selection, except that
		// refresh and remove stay as decided above.
		if (data == null) {
			saveBox.setDisable(true);
			partStatistics.setText("");

			name.setEditable(false);
			name.setText("");

			color.setDisable(true);

			amount.setEditable(false);
			amount.setText("");

			partExportLine.setDisable(true);

			noDetailPane.setVisible(true);
			partPane.setVisible(false);
			partListPane.setVisible(false);

			return;
		}
		saveBox.setDisable(!(data instanceof LDIDFile));

		// Guarded section: setting the name, color and amount below must not feed back through the
		// listeners into the data.
		inUpdate = true;
		name.setEditable(editable && data.isRenameable());
		name.setText(data.getName());
		color.setDisable(!editable || !data.isAdjustable());
		// Cleared first so that selecting the same color again still counts as a change; if the
		// item's color id is unknown to the context, index 0 is shown instead.
		color.getSelectionModel().clearSelection();
		LDICColor col;
		if ((col = main.ctx.getColorById(data.getColId())) != null)
			color.getSelectionModel().select(col);
		else
			color.getSelectionModel().select(0);
		amount.setEditable(editable && data.isAdjustable());
		amount.setText(Integer.toString(data.getAmount()));
		inUpdate = false;

		LDIDPartList pl;
		// Part lists take this branch and return early, so a part list never shows the part pane
		// even if it could yield a part.
		if ((pl = main.getAsPartList(item)) != null) {
			partExportLine.setDisable(false);

			noDetailPane.setVisible(false);
			partPane.setVisible(false);
			partListPane.setVisible(true);

			boolean fixed = pl.isFixed();
			addPart.setDisable(fixed);
			forceSortParts.setDisable(fixed);

			updateStatistics(pl);

			return;
		}
		// Non-list data can still be exported as a list if it yields one, matching the fallback in
		// the three export handlers.
		partExportLine.setDisable(data.getPartList(main.ctx) == null);

		partListPane.setVisible(false);
		LDrawPart part = data.getPart(main.ctx);
		if (part == null) {
			partListStatistics.setText("");

			noDetailPane.setVisible(true);
			partPane.setVisible(false);
			return;
		}

		noDetailPane.setVisible(false);
		partPane.setVisible(true);

		// Byte estimate: source length plus one newline per line, skipping lines without source;
		// e.g. 40 lines of 24 chars give 1000 bytes.
		int size = 0;
		for (LDrawLine line: part.content)
			if (line.source != null)
				size += line.source.length() + 1;
		// Steps shown are step markers plus one for the final open step; kb rounds to the nearest
		// unit, e.g. (1000 + 511) >>> 10 = 1 and (500 + 511) >>> 10 = 0.
		partStatistics.setText(String.format("%d lines in %d steps require %d kb",
			part.content.size(),
			part.steps.size() + 1,
			(size + 511) >>> 10));
		header.setText("");
		// Header is the leading run of lines starting with "0"; lines without source are skipped,
		// and the first other line ends the scan.
		for (LDrawLine line: part.content) {
			if (line.source == null)
				continue;
			if (!line.source.startsWith("0"))
				break;
			appendHeaderLine(line.source);
		}
	}

	/**
	 * item is not checked for null here; the button is disabled in refresh whenever item is null.
	 */
	private void refreshItem() {
		LDIData data = item.getValue();
		if (data == null)
			return;
		// Data reloads itself first, then the GUI updates the tree, which leads back here through
		// invalidateItem.
		data.refresh();
		main.refreshItem(item);
	}

	private void saveItem(boolean askForDestination) {
		if (item == null)
			return;
		main.reexportChangedFile(item, askForDestination);
	}

	/**
	 * Empty text is ignored so clearing the field before typing does not give the item an empty
	 * name; refresh then shows the name as stored.
	 */
	private void renameItem(String newVal) {
		LDIData data;

		if (item == null || newVal == null || newVal.length() == 0 || inUpdate)
			return;
		if ((data = item.getValue()) == null)
			return;
		data.setName(newVal);
		main.refreshItem(item);
		refresh();
	}

	/**
	 * Returning early on an unchanged id avoids needless tree refreshes; unlike rename and amount,
	 * refresh() is not called here.
	 */
	private void changeColor(LDICColor newValue) {
		if (item == null || newValue == null || inUpdate)
			return;
		LDIData data = item.getValue();
		if (data == null)
			return;
		int oldCol = data.getColId();
		int newCol = newValue.id;
		if (oldCol == newCol)
			return;
		data.setColId(newCol);
		main.refreshItem(item);
	}

	/**
	 * Partial input such as "-" fails to parse and is silently ignored; the data keeps its
	 * previous amount until a parseable value is typed.
	 */
	private void changeAmount(String newVal) {
		LDIData data;

		if (item == null || newVal == null || newVal.length() == 0 || inUpdate)
			return;
		if ((data = item.getValue()) == null)
			return;
		try {
			int na = Integer.parseInt(newVal);
			data.setAmount(na);
			main.refreshItem(item);
			refresh();
		} catch (NumberFormatException e) {}
	}

	/**
	 * Counts lots as elements, parts as the sum of positive amounts, and colors as distinct ids
	 * other than -1 and 16; e.g. amounts 3, 0, 2 with colors 4, 16, 4 give "5 parts in 3 lots and
	 * 1 colors".
	 */
	private void updateStatistics(LDIDPartList pl) {
		List<? extends LDIData> elems = pl.getSubElements(main.ctx);
		int parts = 0;
		HashSet<Integer> ucols = new HashSet<>();
		for (LDIData e: elems) {
			int ea = e.getAmount();
			if (ea > 0)
				parts += ea;
			int ec = e.getColId();
			if (ec != -1 && ec != 16)
				ucols.add(ec);
		}
		partListStatistics.setText(parts + " parts in "
				+ elems.size() + " lots and " + ucols.size() + " colors");
	}

	/**
	 * Runs the chosen export type on the item's part after a save dialog prefilled with the type's
	 * default file name; cancelling the dialog or having no part does nothing, and I/O errors
	 * become an error alert.
	 */
	private void exportObj() {
		LDrawPart part;
		ExportType type;

		if (item == null || (part = item.getValue().getPart(main.ctx)) == null)
			return;
		if ((type = exportType.getSelectionModel().getSelectedItem()) == null)
			return;
		File f = GuiHelper.showFileSaveDialog("Export " + type.toString(), type.defName, true);
		if (f == null)
			return;
		try {
			type.run(part, f, main.ctx, main);
		} catch (IOException e) {
			GuiHelper.alert(Alert.AlertType.ERROR, "LDInspector: save workspace failed", "Saving context failed, because there was an I/O error", e.getClass().getName() + ": " + e.getMessage(), true);
		}
	}

	/**
	 * setText resets the caret and scroll position, so both are saved before and restored after
	 * appending.
	 */
	private void appendHeaderLine(String text) {
		int caretPosition = header.caretPositionProperty().get();
		double scrollTop = header.getScrollTop();
		header.setText(header.getText() + text + "\n");
		header.positionCaret(caretPosition);
		header.setScrollTop(scrollTop);
	}

	/**
	 * Copies the whole header text as a plain string to the system clipboard.
	 */
	private void copyHeaderToClipboard() {
		ClipboardContent c = new ClipboardContent();
		c.putString(header.getText());
		Clipboard.getSystemClipboard().setContent(c);
	}

	/**
	 * Works only on an unfixed part list; the item is expanded and rebuilt so the new empty child
	 * appears in the tree.
	 */
	private void addPartToPartList() {
		LDIDPartList pl = main.getAsUnfixedPartList(item);
		if (pl == null)
			return;
		pl.addEmptyPart();
		item.setExpanded(true);
		main.rebuildItem(item);
	}

	/**
	 * Sorting is triggered by hand, and the tree item is rebuilt afterwards so its children appear
	 * in the new order.
	 */
	private void forceSortPartsOfPartList() {
		LDIDPartList pl = main.getAsUnfixedPartList(item);
		if (pl == null)
			return;
		pl.sortParts();
		main.rebuildItem(item);
	}

	/**
	 * Falls back to the data's derived part list when the item is not a part list itself; with
	 * neither, nothing is exported.
	 */
	private void exportPartListAsPbg() {
		LDIDPartList pl = main.getAsPartList(item);
		if (pl == null) {
			LDIData data = item.getValue();
			if (data != null)
				pl = data.getPartList(main.ctx);
		}
		if (pl == null)
			return;
		main.exportPartListAsPbg(pl);
	}

	/**
	 * Same lookup and fallback as the PBG export, handing the list to the XML writer.
	 */
	private void exportPartListAsXml() {
		LDIDPartList pl = main.getAsPartList(item);
		if (pl == null) {
			LDIData data = item.getValue();
			if (data != null)
				pl = data.getPartList(main.ctx);
		}
		if (pl == null)
			return;
		main.exportPartListAsXml(pl);
	}

	/**
	 * Same lookup and fallback as the PBG export, handing the list to the CSV writer.
	 */
	private void exportPartListAsCsv() {
		LDIDPartList pl = main.getAsPartList(item);
		if (pl == null) {
			LDIData data = item.getValue();
			if (data != null)
				pl = data.getPartList(main.ctx);
		}
		if (pl == null)
			return;
		main.exportPartListAsCsv(pl);
	}

	/**
	 * Export choices for the file-based export combo box; each constant writes the target file in
	 * its own run method, and toString supplies the combo box label.
	 */
	private enum ExportType {
		OBJ_PART_COMPLETE("Complete part to Wavefront OBJ", "part.obj") {
			@Override
			public void run(LDrawPart part, File f, LDIContext ctx, LDILogger logger) throws IOException {
				// try-with-resources closes the writer and thereby flushes the file, even when the
				// export throws.
				try (PrintWriter w = new PrintWriter(new FileWriter(f))) {
					LDIObjExport.writeObject(part, w, true, ctx, logger);
				}
			}
		},

		/**
		 * Same as the complete export but with the flag set to false.
		 */
		OBJ_PART_ONLYFACES("Faces of part to Wavefront OBJ", "part.obj") {
			@Override
			public void run(LDrawPart part, File f, LDIContext ctx, LDILogger logger) throws IOException {
				try (PrintWriter w = new PrintWriter(new FileWriter(f))) {
					LDIObjExport.writeObject(part, w, false, ctx, logger);
				}
			}
		},

		/**
		 * Passes no part, unlike MTL_PART, which hands the shown part to the same writer.
		 */
		MTL_ALL("All colors to Wavefront OBJ material file", "ldraw.mtl") {
			@Override
			public void run(LDrawPart part, File f, LDIContext ctx, LDILogger logger) throws IOException {
				try (PrintWriter w = new PrintWriter(new FileWriter(f))) {
					LDIObjExport.writeMaterial(null, w, ctx, logger);
				}
			}
		},

		MTL_PART("Used colors to Wavefront OBJ material file", "part.mtl") {
			@Override
			public void run(LDrawPart part, File f, LDIContext ctx, LDILogger logger) throws IOException {
				try (PrintWriter w = new PrintWriter(new FileWriter(f))) {
					LDIObjExport.writeMaterial(part, w, ctx, logger);
				}
			}
		},

		/**
		 * The ZIP exporter receives the File and writes it itself, so no writer is opened here.
		 */
		ZIP_TRANS_PART("Part with all transitively used parts to ZIP", "part.zip") {
			@Override
			public void run(LDrawPart part, File f, LDIContext ctx, LDILogger logger) throws IOException {
				LDIPartExport.exportToZipTransitively(part, f, ctx, logger);
			}
		},

		;

		public final String text;
		/**
		 * Suggested file name for the save dialog.
		 */
		public final String defName;

		public abstract void run(LDrawPart part, File f, LDIContext ctx, LDILogger logger) throws IOException;

		private ExportType(String text, String defName) {
			this.text = text;
			this.defName = defName;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}

/*
 * A JavaFX panel that searches external catalogs (LDraw OMR, Bricklink and Rebrickable) with the
 * text in the key field and shows the hits as a tree of LDIExternalActionResult rows. Each row's
 * action list is turned into buttons that fetch sub-items, open pages, load images or add parts to
 * the workspace or to a part list. Searches and loads run as tasks through main.runAndWait, and
 * insertResult posts the new tree nodes to the FX thread. Selecting a row draws a 3D preview,
 * cached per result, and an image, cached in imageCache. The selected part list from the main data
 * tree is tracked through the LDIView callbacks, which decide whether the list buttons appear.
 */
package dravetro.guifx.view;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.util.Callback;

import dravetro.data.LDIDLooseItem;
import dravetro.data.LDIDPartList;
import dravetro.data.LDIData;
import dravetro.ext.LDIBricklink;
import dravetro.ext.LDIEABricklinkInventory;
import dravetro.ext.LDIEABricklinkItem;
import dravetro.ext.LDIEAImage;
import dravetro.ext.LDIEAPart;
import dravetro.ext.LDIEARebrickableInventory;
import dravetro.ext.LDIEARebrickablePbg;
import dravetro.ext.LDIEARebrickableSet;
import dravetro.ext.LDIEAWeblink;
import dravetro.ext.LDIExternalAction;
import dravetro.ext.LDIExternalActionResult;
import dravetro.ext.LDIExternalActionType;
import dravetro.ext.LDILDraw;
import dravetro.ext.LDIRebrickable;
import dravetro.guifx.GuiHelper;
import dravetro.guifx.LDIGui;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

public class LDIVWeb extends VBox implements LDIView {
	
	/**
	 * Edge of the square preview box. It is also the size images are decoded to, for both the
	 * preview and the integrated column.
	 */
	private static final int IMG_PREVIEW_WIDTH = 90;
	/**
	 * The integrated column shows the same decoded images scaled down to this edge, so a 90-pixel
	 * image is drawn at 60 pixels.
	 */
	private static final int IMG_INTEGRATED_WIDTH = 60;

	private final LDIGui main;
	private final ImageView previewImg;
	private final LDIPartSceneSettings previewSet;
	private final LDIPartScene previewPartC;
	/**
	 * Only successful renders are stored, so a part whose render fails is built again on its next
	 * selection. Both contextChanged and clearResults empty this map.
	 */
	private final HashMap<LDIExternalActionResult, LDIPartRender> previewCache;
	private final ComboBox<CacheConfig> cacheConfigSel;
	/**
	 * Filled by the single-image path and by "Load all images". The integrated column reads only
	 * from here and never fetches by itself. Synchronized, as "Load all images" fills it on a
	 * background thread.
	 */
	private final Map<LDIExternalActionResult, Image> imageCache;
	private final ComboBox<ImageConfig> imageConfigSel;
	private final TextField key;
	/**
	 * Hidden root of the table; its direct children are the top-level search results, and the X
	 * button of a top-level row removes it from here.
	 */
	private final TreeItem<LDIExternalActionResult> root;
	/**
	 * Shown only while the image mode is INTEGRATED; its cells read imageCache and never load
	 * anything.
	 */
	private final TreeTableColumn<LDIExternalActionResult, LDIExternalActionResult> imgColumn;
	private final TreeTableView<LDIExternalActionResult> tableView;
	/**
	 * While false, refreshes are skipped, and onTabSelection makes up for this with one refresh
	 * when the tab is shown again.
	 */
	private boolean isTabSelected;
	/**
	 * Mirrors the image combo box so that image loading can check the mode without reading the
	 * control.
	 */
	private ImageConfig imageConfig;
	/**
	 * Non-null only when the main tree's selection is a part list that main.getAsUnfixedPartList
	 * accepts. While it is set, the "+LI" and "+SLI" buttons are built.
	 */
	private LDIDPartList curPartListSourceEditable;
	/**
	 * The main-tree node that belongs to curPartListSourceEditable and is passed to
	 * main.rebuildItem after edits. selUpdated sets it to null whenever the list is null.
	 */
	private TreeItem<LDIData> curPartListSourceItem;
	
	public LDIVWeb(LDIGui imain) {
		this.main = imain;
		this.setPadding(new Insets(10, 10, 10, 10));
		this.setSpacing(10.0);
		
		// panel definitions
		root = new TreeItem<>();
		imageCache = Collections.synchronizedMap(new HashMap<>());
		previewCache = new HashMap<>();
		HBox controlLineComp;
		HBox line;
		Button button;
		
		// ### upper part
		
		// component line
		controlLineComp = new HBox();
		controlLineComp.setSpacing(10.0);
		controlLineComp.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(controlLineComp, Priority.ALWAYS);
		this.getChildren().add(controlLineComp);
		
		// -> preview image (static)
		previewImg = new ImageView();
		previewImg.setFitWidth(IMG_PREVIEW_WIDTH);
		previewImg.setFitHeight(IMG_PREVIEW_WIDTH);
		previewImg.setPreserveRatio(true);
		StackPane pane;
		// The StackPane keeps the image centred in a box of preview size; its size and alignment
		// are set a few lines below.
		controlLineComp.getChildren().add(pane = new StackPane(previewImg));
		
		// --> part scene 
		previewSet = new LDIPartSceneSettings();
		// A second preview next to the picture: a 3D render of the selected part, with axes hidden
		// and a white background.
		previewPartC = new LDIPartScene(IMG_PREVIEW_WIDTH, IMG_PREVIEW_WIDTH, previewSet);
		previewPartC.axesGroup.setVisible(false);
		previewPartC.objectScene.setFill(Color.WHITE);
		controlLineComp.getChildren().add(previewPartC.objectScene);
		pane.setAlignment(Pos.CENTER);
		pane.setPrefSize(IMG_PREVIEW_WIDTH, IMG_PREVIEW_WIDTH);
		
		// -> control line
		VBox controlLineRight = new VBox();
		controlLineRight.setSpacing(10.0);
		HBox.setHgrow(controlLineRight, Priority.ALWAYS);
		controlLineComp.getChildren().add(controlLineRight);
		
		// --> button line
		line = new HBox();
		line.setSpacing(10.0);
		controlLineRight.setAlignment(Pos.CENTER_LEFT);
		controlLineRight.getChildren().add(line);
		
		// ---> clear results
		button = new Button("Clear results");
		button.setTooltip(new Tooltip("Clear result table"));
		button.setOnAction(event -> clearResults());
		line.getChildren().add(button);
		
		// ---> documents should be loaded from cache?
		cacheConfigSel = new ComboBox<>();
		cacheConfigSel.getItems().addAll(CacheConfig.values());
		// Starts on ALWAYS, the first constant. getCacheConfig also falls back to ALWAYS if
		// nothing is selected.
		cacheConfigSel.getSelectionModel().clearAndSelect(0);
		// Each list cell shows the entry text with its own tooltip. Empty cells are reset, because
		// ListView reuses cells for other items.
		cacheConfigSel.setCellFactory(new Callback<ListView<CacheConfig>, ListCell<CacheConfig>>() {
			@Override
			public ListCell<CacheConfig> call(ListView<CacheConfig> listView) {
				return new ListCell<CacheConfig>() {
					@Override
					protected void updateItem(CacheConfig item, boolean empty) {
						super.updateItem(item , empty);
						if (item != null) {
							setText(item.text);
							setTooltip(item.tip);
						} else {
							setText("");
							setGraphic(null);
							setTooltip(null);
						}
					}
				};
			}
		});
		line.getChildren().add(cacheConfigSel);
		
		// ---> search field
		line.getChildren().add(new Text("Key"));
		key = new TextField();
		key.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(key, Priority.ALWAYS);
		line.getChildren().add(key);
		
		// --> button line
		line = new HBox();
		line.setSpacing(10.0);
		line.setAlignment(Pos.CENTER_LEFT);
		controlLineRight.getChildren().add(line);
		
		// ---> search label
		line.getChildren().add(new Text("Search"));

		// ---> OMR
		button = new Button("OMR");
		button.setTooltip(new Tooltip("Search LDraw Official Model Repository for set"));
		// The key is read at click time and passed in. searchBricklink and searchAll read the
		// field themselves.
		button.setOnAction(event -> searchOMR(root, key.getText()));
		line.getChildren().add(button);

		// ---> BL quick search
		button = new Button("Ass. BL");
		button.setTooltip(new Tooltip("Search associatively with Bricklink autocomplete function"));
		button.setOnAction(event -> searchBricklink(root, false));
		line.getChildren().add(button);

		// ---> BL full search
		button = new Button("Full BL product");
		button.setTooltip(new Tooltip("Search exactly with Bricklink searchproduct function"));
		button.setOnAction(event -> searchBricklink(root, true));
		line.getChildren().add(button);

		// ---> RB quick search
		button = new Button("Ass. RB");
		button.setTooltip(new Tooltip("Search associatively with Rebrickable autocomplete function"));
		button.setOnAction(event -> searchRebrickable(root, key.getText(), false));
		line.getChildren().add(button);

		// ---> RB set search
		button = new Button("RB set");
		button.setTooltip(new Tooltip("Search Rebrickable set for inventory"));
		button.setOnAction(event -> searchRebrickable(root, key.getText(), true));
		line.getChildren().add(button);

		// ---> all
		button = new Button("All");
		// As the default button, "All" is also triggered by Enter.
		button.setDefaultButton(true);
		button.setTooltip(new Tooltip("Search via all available functions"));
		button.setOnAction(event -> searchAll(root));
		line.getChildren().add(button);

		// --> button line
		line = new HBox();
		line.setSpacing(10.0);
		line.setAlignment(Pos.CENTER_LEFT);
		controlLineRight.getChildren().add(line);
		
		// ---> image activation
		imageConfigSel = new ComboBox<>();
		imageConfigSel.getItems().addAll(ImageConfig.values());
		imageConfigSel.getSelectionModel().clearAndSelect(0);
		// Set by hand to match the initial selection, because the listener below fires only on
		// later changes.
		this.imageConfig = ImageConfig.values()[0];
		imageConfigSel.getSelectionModel().selectedItemProperty().addListener(
				(obs, oldVal, newVal) -> imageConfigUpdated(newVal));
		imageConfigSel.setCellFactory(new Callback<ListView<ImageConfig>, ListCell<ImageConfig>>() {
			@Override
			public ListCell<ImageConfig> call(ListView<ImageConfig> listView) {
				return new ListCell<ImageConfig>() {
					@Override
					protected void updateItem(ImageConfig item, boolean empty) {
						super.updateItem(item , empty);
						if (item != null) {
							setText(item.text);
							setTooltip(item.tip);
						} else {
							setText("");
							setGraphic(null);
							setTooltip(null);
						}
					}
				};
			}
		});
		line.getChildren().add(imageConfigSel);
		
		// ---> load images                                             
		button = new Button("Load all images");
		button.setTooltip(new Tooltip("Load all images for visible items in background task"));
		button.setOnAction(event -> loadImages(root));
		line.getChildren().add(button);
		
		// ---> Resolve all moved parts                                             
		button = new Button("Resolve ~moved parts");
		button.setTooltip(new Tooltip("Resolve all currently listed parts that are ~moved"));
		button.setOnAction(event -> resolveMoved(root));
		line.getChildren().add(button);

		// ---> Resolve all inventories                                             
		button = new Button("Resolve inventories");
		button.setTooltip(new Tooltip("Resolve all currently listed inventories that are not existing as part"));
		button.setOnAction(event -> resolveInventories(root));
		line.getChildren().add(button);
		
		// --> tree table
		
		// setup columns
		TreeTableColumn<LDIExternalActionResult, String> descColumn = new TreeTableColumn<>("Description");
		// Shows the result's description as plain text.
		descColumn.setCellValueFactory(param ->
				new ReadOnlyStringWrapper(param.getValue().getValue().description));
		descColumn.setPrefWidth(450);
		descColumn.setMinWidth(250);
		imgColumn = new TreeTableColumn<>("Img.");
		imgColumn.setPrefWidth(65);
		imgColumn.setMinWidth(5);
		imgColumn.setVisible(false);
		// The cell value is the result object itself, so the cell factory can look it up in
		// imageCache.
		imgColumn.setCellValueFactory(param ->
				new ReadOnlyObjectWrapper<>(param.getValue().getValue()));
		imgColumn.setCellFactory(
			new Callback<TreeTableColumn<LDIExternalActionResult, LDIExternalActionResult>,
							TreeTableCell<LDIExternalActionResult, LDIExternalActionResult>>() {
				@Override
				public TreeTableCell<LDIExternalActionResult, LDIExternalActionResult> call(
						TreeTableColumn<LDIExternalActionResult, LDIExternalActionResult> column) {
					return new TreeTableCell<LDIExternalActionResult, LDIExternalActionResult>() {
						@Override
						protected void updateItem(LDIExternalActionResult item, boolean empty) {
							super.updateItem(item , empty);
							// Visibility is checked again because cells can update while the
							// column is hidden. When an image is cached, a new ImageView of
							// integrated size is made on each update; otherwise the graphic is
							// cleared.
							if (item != null && imgColumn.isVisible()) {
								Image img = imageCache.get(item);
								if (img != null) {
									ImageView iv = new ImageView();
									iv.setFitWidth(IMG_INTEGRATED_WIDTH);
									iv.setFitHeight(IMG_INTEGRATED_WIDTH);
									iv.setPreserveRatio(true);
									iv.setImage(img);
									setGraphic(iv);
								} else {
									setGraphic(null);
								}
							} else {
								setGraphic(null);
							}
						}
					};
				}
			});
		TreeTableColumn<LDIExternalActionResult, LDIExternalActionResult> actionsColumn =
				new TreeTableColumn<>("Actions");
		// As in the image column, the whole result is the value, because the buttons need its
		// action list.
		actionsColumn.setCellValueFactory(param ->
				new ReadOnlyObjectWrapper<>(param.getValue().getValue()));
		actionsColumn.setCellFactory(
			new Callback<TreeTableColumn<LDIExternalActionResult, LDIExternalActionResult>, TreeTableCell<LDIExternalActionResult, LDIExternalActionResult>>() {
				@Override
				public TreeTableCell<LDIExternalActionResult, LDIExternalActionResult> call(
						TreeTableColumn<LDIExternalActionResult, LDIExternalActionResult> column) {
					return new TreeTableCell<LDIExternalActionResult, LDIExternalActionResult>() {
						@Override
						protected void updateItem(LDIExternalActionResult item, boolean empty) {
							super.updateItem(item , empty);
							// Reused empty cells must drop the buttons of their previous row.
							if (item == null || empty) {
								setGraphic(null);
							} else {
					            // The row's TreeItem is captured by the handlers. The buttons are
					            // rebuilt on every update, so the leaf-dependent choices below
					            // change only after tableView.refresh().
					            final TreeTableView<LDIExternalActionResult> treeTable =
					            		column.getTreeTableView();
					            final TreeItem<LDIExternalActionResult> treeItem =
					            		treeTable.getTreeItem(getIndex());
					            final LDIExternalActionResult ear = item;
								HBox box = new HBox();
								Button but;
								but = new Button("X");
								but.setTooltip(new Tooltip("Remove item"));
								// Removes the row, and with it its sub-tree, from its parent; for
								// a top-level row that parent is the hidden root.
								but.setOnAction(event -> treeItem.getParent().getChildren().remove(treeItem));
								box.getChildren().add(but);
								// Actions are turned into buttons in list order; one action can
								// add several buttons.
								for (LDIExternalAction a : ear.actions) {
									switch (a.getType()) {
									case URL_IMAGE :
										{
											final LDIEAImage eaui = (LDIEAImage) a;
											but = new Button("Img.");
											but.setTooltip(new Tooltip("Load image"));
											but.setOnAction(event ->
													showRemoteImage(item, eaui.url, false));
											box.getChildren().add(but);
										}
										break;
									case URL_WEB :
										{
											final LDIEAWeblink eawl = (LDIEAWeblink) a;
											but = new Button("WWW");
											but.setStyle("-fx-base: #3FF7F7;");
											but.setTooltip(new Tooltip("Open browser"));
											but.setOnAction(event -> main.services.showDocument(eawl.url));
											box.getChildren().add(but);
										}
										break;
									case PART :
										{
											final LDIEAPart eap = (LDIEAPart) a;
											but = new Button("S");
											but.setTooltip(new Tooltip("Search for part with given description"));
											but.setOnAction(event ->
													searchPartDescription(treeItem, ear, eap));
											box.getChildren().add(but);
											// If the part is not found, the colour circle uses the
											// MISSING origin and no moved-part check is made.
											LDrawPart part = main.ctx.getPart(null, eap.part, null);
											LDrawPartOrigin o;
											if (part == null) {
												o = LDrawPartOrigin.MISSING;
											} else {
												o = part.origin;
												// The M button is offered only on a row without
												// children. Once addReplacementPart adds the
												// destination as a child, the button disappears on
												// the next refresh.
												if (treeItem.isLeaf() ||
														treeItem.getChildren().size() == 0) {
													LDrawPart movedPart = getMovedPart(part);
													if (movedPart != null) {
														but = new Button("M");
														but.setTooltip(new Tooltip(
																"This part is ~moved, replace with destination"));
														but.setOnAction(event ->
																addReplacementPart(treeItem, ear, eap,
																		movedPart));
														box.getChildren().add(but);
													}
												}
											}
											but = new Button("+WS");
											// The circle shows the part's origin colour, so it
											// tells at a glance whether and where the part was
											// found.
											Circle ci = new Circle(8.0, GuiHelper.argbToColor(o.argbCol));
											but.setGraphic(ci);
											but.setTooltip(new Tooltip("Add this part to workspace"));
											but.setOnAction(event ->
													addPart(eap.part, eap.colId, eap.amount, true));
											box.getChildren().add(but);
											// Built only while an editable part list is selected
											// in the main tree; selUpdated refreshes the table
											// when that changes.
											if (curPartListSourceEditable != null) {
												but = new Button("+LI");
												but.setTooltip(
														new Tooltip("Add this part to the selected part list"));
												but.setOnAction(event ->
														addPart(eap.part, eap.colId, eap.amount, false));
												box.getChildren().add(but);
											}
										}
										break;
									case BL_ITEM :
										{
											final LDIEABricklinkItem eabit = (LDIEABricklinkItem) a;
											but = new Button("Product");
											but.setTooltip(new Tooltip("Get information about this product"));
											but.setOnAction(event ->
													loadBricklinkProduct(treeItem, eabit.item));
											box.getChildren().add(but);
										}
										break;
									case BL_INVENTORY :
										{
											final LDIEABricklinkInventory eabin =
													(LDIEABricklinkInventory) a;
											// An unloaded inventory offers the two load buttons.
											// Once it has children it offers unload, "new list"
											// and, if a list is selected, "add to list" instead.
											if (treeItem.isLeaf() ||
													treeItem.getChildren().size() == 0) {
												but = new Button("Inv.Reg.");
												but.setTooltip(new Tooltip("Load regular sub-items of this inventory"));
												but.setOnAction(event ->
														loadBricklinkInventory(treeItem, eabin.inventory, true));
												box.getChildren().add(but);
												but = new Button("Inv.All");
												but.setTooltip(new Tooltip("Load all sub-items including extra/alternate/counterparts, may contain duplicates"));
												but.setOnAction(event ->
														loadBricklinkInventory(treeItem, eabin.inventory, false));
												box.getChildren().add(but);
											} else {
												but = new Button("Un.Inv.");
												but.setTooltip(new Tooltip("Remove all sub-items of this inventory"));
												but.setOnAction(event -> {
													treeItem.getChildren().clear();
													tableView.refresh();
												});
												box.getChildren().add(but);
												but = new Button("C.List");
												but.setTooltip(new Tooltip("Create new part list containing all parts of this item"));
												// A null target makes addAllParts create a new part
												// list named after this row, with multiplier 1.
												but.setOnAction(event ->
														addAllParts(treeItem, 1, null));
												box.getChildren().add(but);
												if (curPartListSourceEditable != null) {
													but = new Button("+SLI");
													but.setTooltip(new Tooltip("Add sub-items to the selected part list"));
													but.setOnAction(event ->
															addAllParts(treeItem,
																	1, curPartListSourceEditable));
													box.getChildren().add(but);
												}
											}
										}
										break;
									case RB_SET :
										{
											final LDIEARebrickableSet ears = (LDIEARebrickableSet) a;
											but = new Button("Set");
											but.setTooltip(new Tooltip("Get information about this set"));
											but.setOnAction(event ->
													searchRebrickable(treeItem, ears.set, true));
											box.getChildren().add(but);
										}
										break;
									case RB_PBG :
										{
											final LDIEARebrickablePbg earp = (LDIEARebrickablePbg) a;
											but = new Button("PBG");
											but.setTooltip(new Tooltip("Load PBG and save to file"));
											but.setOnAction(event ->
													saveRebrickablePbg(sanitize(ear.description), earp.url));
											box.getChildren().add(but);
										}
										break;
									case RB_INVENTORY :
										{
											final LDIEARebrickableInventory eari =
													(LDIEARebrickableInventory) a;
											if (treeItem.isLeaf() || treeItem.getChildren().size() == 0) {
												but = new Button("Inventory");
												but.setTooltip(new Tooltip("Load sub-items of this inventory"));
												but.setOnAction(event ->
														loadRebrickableInventory(treeItem, eari.inventory));
												box.getChildren().add(but);
											} else {
												but = new Button("Un.Inv.");
												but.setTooltip(new Tooltip("Remove all sub-items of this inventory"));
												but.setOnAction(event -> {
													treeItem.getChildren().clear();
													tableView.refresh();
												});
												box.getChildren().add(but);
												but = new Button("C.List");
												but.setTooltip(new Tooltip("Create new part list containing all parts of this item"));
												but.setOnAction(event ->
														addAllParts(treeItem, 1, null));
												box.getChildren().add(but);
												if (curPartListSourceEditable != null) {
													but = new Button("+SLI");
													but.setTooltip(new Tooltip("Add sub-items to the selected part list"));
													but.setOnAction(event ->
															addAllParts(treeItem,
																	1, curPartListSourceEditable));
													box.getChildren().add(but);
												}
											}
										}
										break;
									}
								}
								setGraphic(box);
							}
						}
					};
				}
			});
		// Sorting by a column of buttons would have no meaning, so it is turned off.
		actionsColumn.setSortable(false);
		actionsColumn.setPrefWidth(400);
		actionsColumn.setMinWidth(100);
		
		// create table
		tableView = new TreeTableView<>(root);
		tableView.setShowRoot(false);
		tableView.setManaged(true);
		tableView.setEditable(true);
		tableView.setPlaceholder(new Text("No result"));
		tableView.getColumns().add(descColumn);
		tableView.getColumns().add(imgColumn);
		tableView.getColumns().add(actionsColumn);
		tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		tableView.getSelectionModel().setCellSelectionEnabled(false);
		// Goes to the private single-argument selUpdated, which handles the preview, not to the
		// LDIView callback of the same name.
		tableView.getSelectionModel().selectedItemProperty().addListener(
				(obs, oldSel, newSel) -> selUpdated(newSel));
		VBox.setVgrow(tableView, Priority.ALWAYS);
		this.getChildren().add(tableView);
    }
	
	// public functions and event listeners
	
	@Override
	public void contextChanged() {
		// Renders are built from main.ctx, so after a context change every cached render is
		// dropped and rebuilt on selection.
		previewCache.clear();
	}

	@Override
	public void invalidateItem(TreeItem<LDIData> invalid) {
		// Only a change to the tracked part list matters here, because only that list affects
		// which buttons are built. All other items are ignored.
		if (curPartListSourceItem != null) {
			if (curPartListSourceItem == invalid) {
				if (isTabSelected) {
					tableView.refresh();
				}
				return;
			}
		}
	}

	@Override
	public void onTabSelection(boolean state) {
		// Refreshes only on the change from hidden to shown, to catch up on refreshes skipped
		// while hidden.
		if (!isTabSelected && state) {
			tableView.refresh();
		}
		isTabSelected = state;
	}

	@Override
	public void selUpdated(ObservableValue<? extends TreeItem<LDIData>> obs, TreeItem<LDIData> oldSel,
			TreeItem<LDIData> newSel, boolean active) {
		// newSel comes from the main data tree, not from this table. A null selection, or one that
		// main.getAsUnfixedPartList rejects, clears both fields together.
		if (newSel == null) {
			curPartListSourceItem = null;
			curPartListSourceEditable = null;
		} else {
			curPartListSourceEditable = main.getAsUnfixedPartList(newSel);
			curPartListSourceItem = curPartListSourceEditable != null ? newSel : null;
		}
		if (isTabSelected) {
			tableView.refresh();
		}
	}
	
	// internal enums
	
	private enum CacheConfig {
		/**
		 * The two flags are passed as the reload arguments: reloadDocuments to every search and
		 * inventory call, and reloadImages to image fetches. ALWAYS reloads nothing, ONLY_IMG
		 * reloads documents only, and NEVER reloads both.
		 */
		ALWAYS ("Always use cache",
				"use all documents and images from cache if possible",
				false, false),
		ONLY_IMG ("Use cache for images",
				"reload documents and use images from cache if possible",
				true, false),
		NEVER ("Never use cache",
				"reload all documents and images",
				true, true);
		
		public final String text;
		public final Tooltip tip;
		public final boolean reloadDocuments;
		public final boolean reloadImages;
		
		CacheConfig(String itext, String ihint, boolean irelDocs, boolean irelImgs) {
			text = itext;
			tip = new Tooltip(ihint);
			reloadDocuments = irelDocs;
			reloadImages = irelImgs;
		}
		
		/**
		 * The combo box's button cell shows this text for the chosen entry.
		 */
		public String toString() {
			return text;
		}
	}

	/**
	 * MANUAL reads images only from the local cache on selection. AUTOMATIC and INTEGRATED fetch
	 * them on selection, and INTEGRATED also shows the image column.
	 */
	private enum ImageConfig {
		MANUAL ("Img.: manual",
				"load images only on manual request"),
		AUTOMATIC ("Img.: automatic",
				"load images automatically on selection if available"),
		INTEGRATED ("Img.: integrated",
				"integrate available images in the list");
		
		public final String text;
		public final Tooltip tip;
		
		ImageConfig(String itext, String ihint) {
			text = itext;
			tip = new Tooltip(ihint);
		}
		
		public String toString() {
			return text;
		}
	}

	
	// private functions and event handlers
	
	private CacheConfig getCacheConfig() {
		// Read at each use, so a change takes effect for the next request, even inside a running
		// searchAll.
		CacheConfig cc = cacheConfigSel.getSelectionModel().getSelectedItem();
		if (cc == null) {
			cc = CacheConfig.ALWAYS;
		}
		return cc;
	}
	
	/**
	 * The column is shown or hidden to match the mode, and the refresh makes the cells redraw with
	 * or without images.
	 */
	private void imageConfigUpdated(ImageConfig newVal) {
		imageConfig = newVal;
		imgColumn.setVisible(newVal == ImageConfig.INTEGRATED);
		if (isTabSelected) {
			tableView.refresh();
		}
	}	

	/**
	 * The old render is removed first, so a row without a usable part leaves the 3D preview empty.
	 */
	private void selUpdated(TreeItem<LDIExternalActionResult> newSel) {
		// reset preview
		previewPartC.renderGroup.getChildren().clear();
		if (newSel == null) {
			previewImg.setImage(null);
			return;
		}

		// load part render
		LDIExternalActionResult ear = newSel.getValue();
		LDIPartRender lbcColored = previewCache.get(ear);
		if (lbcColored == null) {
			LDIEAPart eap = null;
			LDrawPart part = null;
			// Uses the first PART action whose part main.ctx resolves. With actions [URL_WEB, PART
			// a (unknown), PART b (known)], b is rendered in b's colour.
			for (LDIExternalAction a : ear.actions) {
				if (a.getType() != LDIExternalActionType.PART) {
					continue;
				}
				eap = (LDIEAPart) a;
				part = main.ctx.getPart(null, eap.part, null);
				if (part != null) {
					break;
				}
			}
			if (part != null) {
				lbcColored = LDIPartRender.buildPartAtOrigin(main.ctx,
						part, eap.colId, -1, main);
				if (lbcColored != null) {
					previewCache.put(ear, lbcColored);
				}
			}
		}
		if (lbcColored != null) {
			previewPartC.renderGroup.getChildren().add(lbcColored.dest);
			// The view is reset before autoAdjustView, so the fit starts from the default camera
			// and not from the previous part's.
			previewSet.resetView();
			previewPartC.autoAdjustView();
		}

		// load image
		Image img = imageCache.get(ear);
		if (img != null) {
			previewImg.setImage(img);
			return;
		}
		LDIEAImage ea = (LDIEAImage)
				getFirstAction(ear, LDIExternalActionType.URL_IMAGE);
		if (ea == null) {
			previewImg.setImage(null);
			return;
		}
		showRemoteImage(ear, ea.url, imageConfig == ImageConfig.MANUAL);
	}
	
	/**
	 * Null-safe helper: returns null for a null item, and otherwise the first action of the given
	 * type.
	 */
	private LDIExternalAction getFirstAction(TreeItem<LDIExternalActionResult> item,
			LDIExternalActionType type) {
		if (item == null) {
			return null;
		}
		return getFirstAction(item.getValue(), type);
	}
	
	private LDIExternalAction getFirstAction(LDIExternalActionResult ear,
			LDIExternalActionType type) {
		// A result with no actions, or null, gives null, so callers only need to check the
		// returned action.
		if (ear == null || ear.actions == null) {
			return null;
		}
		for (LDIExternalAction a : ear.actions) {
			if (a.getType() == type) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Empties the tree, both caches and both previews, so no image or render of a removed row
	 * stays behind.
	 */
	private void clearResults() {
		root.getChildren().clear();
		imageCache.clear();
		previewImg.setImage(null);
		previewCache.clear();
		previewPartC.renderGroup.getChildren().clear();
		tableView.refresh();
	}
	
	/**
	 * A null list adds nothing. The additions run on the FX thread through Platform.runLater,
	 * which runs posted runnables in order, so several calls from one task keep their order.
	 */
	private void insertResult(TreeItem<LDIExternalActionResult> parent,
			List<LDIExternalActionResult> result) {
		if (result != null) {
			Platform.runLater(() -> {
				for (LDIExternalActionResult ea : result) {
					parent.getChildren().add(new TreeItem<>(ea));
				}
				parent.setExpanded(true);
				tableView.refresh();
			});
		}
	}
	
	/**
	 * Runs the five searches one after another in one task, and each result list is appended as
	 * soon as it arrives. An empty key does nothing.
	 */
	private void searchAll(TreeItem<LDIExternalActionResult> parent) {
		final String search = key.getText();
		if (search.length() == 0) {
			return;
		}
		main.runAndWait("Performing all search methods...", new Task<Void>() {
			@Override
			protected Void call() {
				// support plain numbers in Rebrickable search
				String setSearch;
				// Only the Rebrickable set search gets the normalised key: "6080" becomes
				// "6080-1", while "6080-2" is kept.
				if (search.indexOf('-') != -1) {
					setSearch = search;
				} else {
					setSearch = search + "-1";
				}
				insertResult(parent, LDILDraw.searchOMR(search, getCacheConfig().reloadDocuments,
						main.ctx, main));
				insertResult(parent, LDIBricklink.quickSearch(search, getCacheConfig().reloadDocuments,
						main.ctx, main));
				insertResult(parent, LDIBricklink.fullSearch(search, getCacheConfig().reloadDocuments,
						main.ctx, main));
				insertResult(parent, LDIRebrickable.quickSearch(search, getCacheConfig().reloadDocuments,
						main.ctx, main));
				insertResult(parent, LDIRebrickable.searchSet(setSearch, getCacheConfig().reloadDocuments,
						main.ctx, main));
				return null;
			}
		});
	}
	
	/**
	 * An empty key is ignored; otherwise the OMR hits are appended under the given parent.
	 */
	private void searchOMR(TreeItem<LDIExternalActionResult> parent, String search) {
		if (search.length() == 0) {
			return;
		}
		main.runAndWait("Performing OMR search...", new Task<Void>() {
			@Override
			protected Void call() {
				insertResult(parent, LDILDraw.searchOMR(search, getCacheConfig().reloadDocuments,
						main.ctx, main));
				return null;
			}
		});
	}
	
	/**
	 * `full` selects the searchproduct call, otherwise the autocomplete call. The key is read
	 * before the task.
	 */
	private void searchBricklink(TreeItem<LDIExternalActionResult> parent, boolean full) {
		final String search = key.getText();
		if (search.length() == 0) {
			return;
		}
		main.runAndWait("Performing Bricklink search...", new Task<Void>() {
			@Override
			protected Void call() {
				insertResult(parent,
						full
						? LDIBricklink.fullSearch(search,
								getCacheConfig().reloadDocuments, main.ctx, main)
						: LDIBricklink.quickSearch(search,
								getCacheConfig().reloadDocuments, main.ctx, main));
				return null;
			}
		});
	}
	
	/**
	 * The cache entry name is built from the sanitised URL, so the same URL always maps to the
	 * same entry. With onlyCached, nothing is fetched. Otherwise the resource is loaded, or
	 * reloaded when the cache mode asks for it.
	 */
	private void showRemoteImage(LDIExternalActionResult forEar, String url, boolean onlyCached) {
		try {
			String cacheName = "urlimg_" + sanitize(url);
			InputStream is;
			if (onlyCached) {
				is = main.ctx.loadCachedResource(cacheName);
			} else {
				is = main.ctx.loadCachedWebResource(cacheName, url,
						getCacheConfig().reloadImages, main);
			}
			if (is == null) {
				previewImg.setImage(null);
			} else {
				// Decoded to fit the preview box with its aspect ratio kept and smooth scaling on.
				// The stream is closed only after decoding.
				Image img = new Image(is, IMG_PREVIEW_WIDTH, IMG_PREVIEW_WIDTH, true, true);
				is.close();
				imageCache.put(forEar, img);
				previewImg.setImage(img);
				// In integrated mode the new image must also show in the row's cell, which reads
				// only from imageCache.
				if (imageConfig == ImageConfig.INTEGRATED) {
					tableView.refresh();
				}
			}
		} catch (IOException e) {
			// An I/O failure is logged and clears the preview, without an error dialog.
			main.log("Show remote image exception: " +
					e.getClass().getName() + ": " + e.getMessage());
			previewImg.setImage(null);
		}
	}
	
	/**
	 * Appends the catalog item's details as children of the row whose Product button was pressed.
	 */
	private void loadBricklinkProduct(TreeItem<LDIExternalActionResult> parent, int id) {
		main.runAndWait("Requesting Bricklink catalog item...", new Task<Void>() {
			@Override
			protected Void call() {
				insertResult(parent, LDIBricklink.getCatalogItem(id,	getCacheConfig().reloadDocuments, main.ctx, main));
				return null;
			}
		});
	}
	
	/**
	 * onlyRegular chooses between the regular items and the full list that includes extra,
	 * alternate and counterpart entries.
	 */
	private void loadBricklinkInventory(TreeItem<LDIExternalActionResult> parent, String item, boolean onlyRegular) {
		main.runAndWait("Requesting Bricklink inventory...", new Task<Void>() {
			@Override
			protected Void call() {
				insertResult(parent, LDIBricklink.getInventory(item, onlyRegular,
						getCacheConfig().reloadDocuments, main.ctx, main));
				return null;
			}
		});
	}
	
	/**
	 * Returns a different, file-backed part that main.ctx gives for a moved part. It returns null
	 * when the part is its own result, when there is no result, or when the result has no
	 * filename, which addReplacementPart needs.
	 */
	private LDrawPart getMovedPart(LDrawPart part) {
		LDrawPart mp = main.ctx.getMoveCleanedPart(part);
		if (mp != null) {
			if (mp != part && mp.loadedFromFilename != null) {
				return mp;
			}
		}
		return null;
	}

	/**
	 * Prefills the search dialog with the part name minus its last four characters ("3001.dat"
	 * gives "3001"), so the name must have at least four. The dialog is built and shown through
	 * Platform.runLater from inside the task.
	 */
	private void searchPartDescription(TreeItem<LDIExternalActionResult> item,
			LDIExternalActionResult ear, LDIEAPart ap) {
		final LDIVSearch searchDialogPane = new LDIVSearch(main);
		searchDialogPane.initDialogPartSearch(ap.part.substring(0,
				ap.part.length() - 4), ap.desc, ap.colId, ap.amount);
		main.runAndWait("Performing search...", new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						Dialog<LDrawPart> cd = new Dialog<>();
						cd.getDialogPane().setContent(searchDialogPane);
						cd.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
						// OK returns the part chosen in the search pane. Cancel or closing the
						// dialog gives null, which leaves the Optional empty, so no replacement is
						// added.
						cd.setResultConverter(buttonType -> {
							if (buttonType != null && buttonType.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
								return searchDialogPane.getSelectedPart();
							}
							return null;
						});
						cd.showAndWait().ifPresent((np) -> addReplacementPart(item, ear, ap, np));
						GuiHelper.fixPrimaryStage();
					}
				});
				return null;
			}
		});
	}

	/**
	 * Adds the new part as a child row with the original colour and amount 1, described for
	 * example as "[R] 3001 Brick 2 x 4". Once it has a child, the original row is no longer a
	 * leaf, so addAllParts multiplies the child by the original amount.
	 */
	private void addReplacementPart(TreeItem<LDIExternalActionResult> item,
			LDIExternalActionResult ear, LDIEAPart ap, LDrawPart np) {
		final LDIExternalActionResult near = new LDIExternalActionResult("[R] " +
				np.loadedFromFilename.substring(0, np.loadedFromFilename.length() - 4) +
				" " + np.description);
		near.actions.add(new LDIEAPart(np.loadedFromFilename, np.description, ap.colId, 1));
		item.getChildren().add(new TreeItem<>(near));
		item.setExpanded(true);
		tableView.refresh();
	}
	/**
	 * workspace true adds a loose item to the main data. Otherwise the part goes into the selected
	 * list as UNRESOLVED and that list's node is rebuilt; this does nothing when no list is
	 * selected.
	 */
	private void addPart(String name, int colId, int amount, boolean workspace) {
		if (workspace) {
			main.addDataItem(new LDIDLooseItem(name, colId, amount));
		} else {
			if (curPartListSourceEditable != null) {
				curPartListSourceEditable.addPart(name, colId, amount, LDrawPartOrigin.UNRESOLVED, false);
				main.rebuildItem(curPartListSourceItem);
			}
		}
	}
	
	/**
	 * Climbs the ancestors for the first PART action whose colour is not 16. For example, with a
	 * grandparent of colour 4 and a parent of colour 16, a row with colour 16 gets 4. If no
	 * ancestor has such a colour, the result is 16.
	 */
	private int searchParentColor(TreeItem<LDIExternalActionResult> item) {
		while ((item = item.getParent()) != null) {
			LDIEAPart ap = (LDIEAPart) getFirstAction(item, LDIExternalActionType.PART);
			if (ap != null && ap.colId != 16) {
				return ap.colId;
			}
		}
		return 16;
	}
	
	/**
	 * Walks the sub-tree depth first. Rows without a PART action are only descended into. A PART
	 * row with children is replaced by its children, with the multiplier scaled by its amount:
	 * multiply 2 and amount 3 give children a factor of 6. A PART row without children is added
	 * with colour 16 resolved from its ancestors.
	 */
	private void addAllParts(TreeItem<LDIExternalActionResult> parent, int multiply, LDIDPartList res) {
		boolean isTop = false;
		if (res == null) {
			isTop = true;
			res = new LDIDPartList("PL " + parent.getValue().description);
		}
		for (TreeItem<LDIExternalActionResult> item : parent.getChildren()) {
			LDIEAPart ap = (LDIEAPart) getFirstAction(item, LDIExternalActionType.PART);
			if (ap == null) {
				if (!item.isLeaf() && item.getChildren().size() != 0) {
					addAllParts(item, multiply, res);
				}
			} else {
				int colId = ap.colId;
				if (colId == 16) {
					colId = searchParentColor(item);
				}
				int amount = multiply * ap.amount;
				if (item.isLeaf() || item.getChildren().size() == 0) {
					res.addPart(ap.part, colId, amount, LDrawPartOrigin.UNRESOLVED, false);
				} else {
					addAllParts(item, amount, res);
				}
			}
		}
		// A newly created list is added to the main data once, at the top level. When filling the
		// selected list, every finished level, nested ones included, rebuilds its node.
		if (isTop) {
			main.addDataItem(res);
		} else {
			if (res == curPartListSourceEditable) {
				main.rebuildItem(curPartListSourceItem);
			}
		}
	}
	
	/**
	 * exact searches the set with the normalised key, and otherwise the raw key goes to the
	 * autocomplete search. The "Set" action button also calls this, with the result's set id as
	 * the key.
	 */
	private void searchRebrickable(TreeItem<LDIExternalActionResult> parent, String search, boolean exact) {
		if (search.length() == 0) {
			return;
		}

		// support plain numbers in Rebrickable search
		final String set;
		if (search.indexOf('-') != -1) {
			set = search;
		} else {
			set = search + "-1";
		}

		main.runAndWait("Performing Rebrickable set search...", new Task<Void>() {
			@Override
			protected Void call() {
				insertResult(parent,
						exact
						? LDIRebrickable.searchSet(set, getCacheConfig().reloadDocuments, main.ctx, main)
						: LDIRebrickable.quickSearch(search, getCacheConfig().reloadDocuments, main.ctx, main));
				return null;
			}
		});
	}
	
	private void saveRebrickablePbg(String name, String url) {
		// The file is chosen on the FX thread before the task starts; cancelling the dialog
		// downloads nothing.
		final File f = GuiHelper.showFileSaveDialog("Save Rebrickable PBG", name + ".pbg", true);
		if (f == null) {
			return;
		}
		main.runAndWait("Downloading Rebrickable PBG...", new Task<Void>() {
			@Override
			protected Void call() {
				try {
					main.ctx.saveWebResource(f, url);
				} catch (IOException e) {
					// The error alert is posted to the FX thread, because the download may fail
					// while the task is running.
					Platform.runLater(() -> GuiHelper.alert(Alert.AlertType.ERROR, "LDInspector: save PBG failed",
							"Writing PBG failed, because there was an I/O error",
							e.getClass().getName() + ": " + e.getMessage(), true));
				}
				return null;
			}
		});
	}
	
	/**
	 * Appends the inventory entries as children of the inventory row.
	 */
	private void loadRebrickableInventory(TreeItem<LDIExternalActionResult> parent, String inv) {
		main.runAndWait("Requesting Rebrickable inventory...", new Task<Void>() {
			@Override
			protected Void call() {
				insertResult(parent, LDIRebrickable.getInventory(inv,
						getCacheConfig().reloadDocuments, main.ctx, main));
				return null;
			}
		});
	}
	
	private static String sanitize(String url) {
		return url.replaceAll("[\\[\\]\\{\\}\\(\\)\\\\\\\\.:;#?&/<>|*´`\"']", "");
	}
	
	/**
	 * Clearing the selection first also clears the preview through the selection listener. The
	 * single refresh after loading shows all new images in the integrated column.
	 */
	private void loadImages(TreeItem<LDIExternalActionResult> parent) {
		tableView.getSelectionModel().clearSelection();
		main.runAndWait("Loading images...", new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				doLoadImages(parent);
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						tableView.refresh();
					}
				});
				return null;
			}
		});
	}
	
	/**
	 * Visits every row depth first and fetches each one's first URL_IMAGE unless it is already
	 * cached. It ignores the image mode and uses reloadImages. Failures are logged per row, and
	 * the walk goes on.
	 */
	private void doLoadImages(TreeItem<LDIExternalActionResult> parent) {
		for (TreeItem<LDIExternalActionResult> item : parent.getChildren()) {
			LDIExternalActionResult ear = item.getValue();
			Image img = imageCache.get(ear);
			if (img == null) {
				LDIEAImage ea = (LDIEAImage) getFirstAction(ear, LDIExternalActionType.URL_IMAGE);
				if (ea != null) {
					try {
						String cacheName = "urlimg_" + sanitize(ea.url);
						InputStream is = main.ctx.loadCachedWebResource(cacheName, ea.url,
								getCacheConfig().reloadImages, main);
						if (is != null) {
							img = new Image(is, IMG_PREVIEW_WIDTH, IMG_PREVIEW_WIDTH, true, true);
							is.close();
							imageCache.put(ear, img);
						}
					} catch (IOException e) {
						main.log("Show remote image exception: " +
								e.getClass().getName() + ": " + e.getMessage());
					}
				}
			}
			if (!item.isLeaf() && item.getChildren().size() > 0) {
				doLoadImages(item);
			}
		}
	}
	
	/**
	 * Runs at once on the calling thread, without a task. On each childless row, every PART action
	 * whose part resolves to a moved part gets a replacement child. Rows that have children are
	 * only descended into.
	 */
	private void resolveMoved(TreeItem<LDIExternalActionResult> parent) {
		for (TreeItem<LDIExternalActionResult> item : parent.getChildren()) {
			if (item.isLeaf() || item.getChildren().size() == 0) {
				LDIExternalActionResult ear = item.getValue();
				for (LDIExternalAction a : ear.actions) {
					if (a.getType() != LDIExternalActionType.PART) {
						continue;
					}
					LDIEAPart eap = (LDIEAPart) a;
					LDrawPart part = main.ctx.getPart(null, eap.part, null);
					if (part == null) {
						continue;
					}
					LDrawPart movedPart = getMovedPart(part);
					if (movedPart == null) {
						continue;
					}
					addReplacementPart(item, ear, eap, movedPart);
				}
			} else {
				resolveMoved(item);
			}
		}
	}
	
	/**
	 * Each childless row starts one load per inventory action it holds, regular items only for
	 * Bricklink. Each load adds its children later through insertResult, and rows that already
	 * have children are only descended into.
	 */
	private void resolveInventories(TreeItem<LDIExternalActionResult> parent) {
		for (TreeItem<LDIExternalActionResult> item : parent.getChildren()) {
			if (item.isLeaf() || item.getChildren().size() == 0) {
				LDIExternalActionResult ear = item.getValue();
				for (LDIExternalAction a : ear.actions) {
					switch (a.getType()) {
					case BL_INVENTORY :
						{
							final LDIEABricklinkInventory eabin =
									(LDIEABricklinkInventory) a;
							loadBricklinkInventory(item, eabin.inventory, true);
						}
						break;
					case RB_INVENTORY :
						{
							final LDIEARebrickableInventory eari =
									(LDIEARebrickableInventory) a;
							loadRebrickableInventory(item, eari.inventory);
						}
						break;
					default:
						continue;
					}
				}
			} else {
				resolveInventories(item);
			}
		}
	}
		
}

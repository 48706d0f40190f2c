/*
 * A JavaFX panel that shows editing controls for the LDraw part behind the tree item selected in
 * the main GUI. It also keeps a clipboard of part copies that can be exported as a new mpd file or
 * inlined into the shown part. Every LDIView callback ends in refresh. refresh resolves the
 * current item to a part and a changeable item, fills the text fields, and switches which of the
 * two stacked panes is visible. The red buttons pass the resolved part to LDrawEdit, mark the
 * changeable item modified through the main GUI, and show the returned count of changed lines.
 */
package dravetro.guifx.view;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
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

import dravetro.base.LDIWorker;
import dravetro.context.LDICColor;
import dravetro.context.LDICColorHint;
import dravetro.data.LDIData;
import dravetro.guifx.GuiHelper;
import dravetro.guifx.LDIGui;
import dravetro.ldraw.LDrawEdit;
import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawLinePartRef;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

public class LDIVEdit extends VBox implements LDIView {

    /**
     * Hosting GUI. It supplies the context (ctx) used for part and color lookups, along with
     * refreshItem, getChangeableFile, setModified and configContext.
     */
    private final LDIGui main;
    private final Button refreshButton;
    private final Button addClipboardSingle, addClipboardTrans;
    private final BorderPane noDetailPane;
    private final VBox partPane;
    private final Text resultText;
    private final TextField givenFilename, givenName, author, description, license, inlinePrefixName;
    /**
     * Entries made by copyWithoutSubs, shown by clipboardView. They are exported as a whole, or
     * embedded into the shown part in full or by selection.
     */
    private final ObservableList<LDrawPart> clipboard;
    private final ListView<LDrawPart> clipboardView;
    /**
     * Best filenames of everything added to the clipboard. It skips duplicate adds and stops the
     * transitive walk from re-adding a name, so it must be cleared together with clipboard.
     */
    private final HashSet<String> clipboardNames;
    /**
     * Both boxes are refilled from the context's color list in contextChanged and feed the color
     * exchange buttons.
     */
    private final ComboBox<LDICColor> fromColor, toColor;

    /**
     * When false, refresh only resets the part state and leaves the panes and fields as they were.
     */
    private boolean isTabSelected;
    /**
     * item is the latest tree selection, kept even while the tab is hidden. changeableItem comes
     * from main.getChangeableFile; while it is null, partPane is disabled and the guarded handlers
     * return at once.
     */
    private TreeItem<LDIData> item, changeableItem;
    /**
     * Part resolved from item by refresh, or null when nothing is shown; the clipboard buttons and
     * edit handlers read it at click time.
     */
    private LDrawPart part;


    /**
     * Builds the layout top to bottom: a header with the refresh row, the clipboard row, the
     * clipboard list and the export button, then a StackPane holding the no-detail pane and the
     * part pane.
     */
    public LDIVEdit(LDIGui gui) {
        main = gui;
        clipboard = FXCollections.observableArrayList();

        setPadding(new Insets(10, 10, 10, 10));
        setSpacing(10);

        HBox hbox = new HBox();
        hbox.setSpacing(10);
        getChildren().add(hbox);

        VBox left = new VBox();
        left.setSpacing(10);
        hbox.getChildren().add(left);

        HBox line = new HBox();
        line.setSpacing(10);
        line.setAlignment(Pos.CENTER_LEFT);
        left.getChildren().add(line);

        refreshButton = new Button("Refresh item");
        // The lambda reads the item field when clicked, so it always refreshes the current
        // selection rather than the one present at construction.
        refreshButton.setOnAction(event -> main.refreshItem(item));
        refreshButton.setMaxHeight(Double.MAX_VALUE);
        line.getChildren().add(refreshButton);

        line.getChildren().add(
            new Text("Refresh item (reload file, rescan directory...)"));

        line = new HBox();
        line.setSpacing(10);
        line.setAlignment(Pos.CENTER_LEFT);
        left.getChildren().add(line);

        line.getChildren().add(new Text("Clipboard"));

        addClipboardSingle = new Button("Add this element");
        // part is read at click time; addToClipboard ignores a null part, so clicks while nothing
        // is resolved do nothing.
        addClipboardSingle.setOnAction(event -> addToClipboard(part, false));
        line.getChildren().add(addClipboardSingle);

        addClipboardTrans = new Button("Add this element with all self-refs");
        addClipboardTrans.setOnAction(event -> addToClipboard(part, true));
        line.getChildren().add(addClipboardTrans);

        Button button = new Button("Clear");
        clipboardNames = new HashSet<>();
        // List and name set are cleared together so that the duplicate check matches what the list
        // shows.
        button.setOnAction(event -> {clipboard.clear(); clipboardNames.clear();});
        line.getChildren().add(button);

        clipboardView = new ListView<>(clipboard);
        // Cells show the entry's best filename; empty or null cells reset their text because the
        // ListView reuses cells.
        clipboardView.setCellFactory((given) -> new ListCell<LDrawPart>() {
            @Override public void updateItem(LDrawPart listitem, boolean empty) {
                super.updateItem(listitem, empty);
                if (empty || listitem == null) {
                    setText(null);
                } else {
                    setText(listitem.getBestFilename());
                }
            }
        });
        clipboardView.setEditable(false);
        // Multiple selection lets "Selected clipboard" embed any subset of entries.
        clipboardView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        clipboardView.setPrefSize(100, 50);
        clipboardView.setMaxWidth(Double.MAX_VALUE);
        clipboardView.setMaxHeight(Double.MAX_VALUE);
        HBox.setHgrow(clipboardView, Priority.ALWAYS);
        hbox.getChildren().add(clipboardView);

        button = new Button("Export\nas new\nfile");
        button.setOnAction(event -> exportClipboard());
        hbox.getChildren().add(button);

        // Both detail panes overlap in this StackPane, and refresh makes exactly one of them
        // visible.
        StackPane detailPane = new StackPane();
        VBox.setVgrow(detailPane, Priority.ALWAYS);
        getChildren().add(detailPane);

        line = new HBox();
        line.setSpacing(10);
        line.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(line);


        //Pane that is displayed when no item is selected or no details are available
        noDetailPane = new BorderPane();
        detailPane.getChildren().add(noDetailPane);

        noDetailPane.setCenter(
            new Text("No item selected or no details available for selected item."));

        //Pane that holds the GUI controls for a part
        partPane = new VBox();
        detailPane.getChildren().add(partPane);

        line = new HBox();
        line.setPadding(new Insets(0, 0, 0, 0));
        line.setAlignment(Pos.CENTER);
        // The red banner matches the red "-fx-base" style given to each button that changes the
        // part.
        line.setStyle("-fx-background-color: #F73F3F;");
        partPane.getChildren().add(line);

        Text attention = new Text("Activating red buttons will modify your data, but changes need to be saved on Item pane!");
        line.getChildren().add(attention);

        line = new HBox();
        line.setSpacing(10);
        line.setPadding(new Insets(10, 0, 10, 0));
        line.setAlignment(Pos.CENTER_LEFT);
        partPane.getChildren().add(line);

        line.getChildren().add(new Text("Result of last edit operation:"));

        resultText = new Text();
        line.getChildren().add(resultText);

        line = new HBox();
        line.setSpacing(10);
        line.setPadding(new Insets(0, 0, 10, 0));
        line.setAlignment(Pos.CENTER_LEFT);
        partPane.getChildren().add(line);

        line.getChildren().add(new Text("Given filename"));

        givenFilename = new TextField();
        givenFilename.setPrefWidth(200);
        HBox.setHgrow(givenFilename, Priority.ALWAYS);
        line.getChildren().add(givenFilename);

        // Its state is passed to renamePart as the fixRefs flag when Set is clicked.
        CheckBox renameFixRefs = new CheckBox("Fix refs.");
        renameFixRefs.setSelected(true);
        line.getChildren().add(renameFixRefs);

        button = new Button("Set");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> setGivenFilename(givenFilename.getText(), renameFixRefs.isSelected()));
        line.getChildren().add(button);

        line = new HBox();
        line.setSpacing(10);
        line.setPadding(new Insets(0, 0, 10, 0));
        line.setAlignment(Pos.CENTER_LEFT);
        partPane.getChildren().add(line);

        line.getChildren().add(new Text("Given name"));

        givenName = new TextField();
        givenName.setPrefWidth(200);
        HBox.setHgrow(givenName, Priority.ALWAYS);
        line.getChildren().add(givenName);

        button = new Button("Set");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> setGivenName(givenName.getText()));
        line.getChildren().add(button);

        line = new HBox();
        line.setSpacing(10);
        line.setPadding(new Insets(0, 0, 10, 0));
        line.setAlignment(Pos.CENTER_LEFT);
        partPane.getChildren().add(line);

        line.getChildren().add(new Text("Author"));

        author = new TextField();
        author.setPrefWidth(200);
        HBox.setHgrow(author, Priority.ALWAYS);
        line.getChildren().add(author);

        button = new Button("<<def");
        // If no default author is configured, a confirmation dialog offers to open the
        // configuration; declining calls GuiHelper.fixPrimaryStage. In both cases the field is
        // left unchanged.
        button.setOnAction((event) -> {
            String defAuthor = main.ctx.getDefaultAuthor();
            if (defAuthor == null) {
                if (GuiHelper.yesNo(Alert.AlertType.CONFIRMATION, "Author not configured",
                        "Default author is not configured yes",
                        "Do you want to configure your workspace now?", false, false)) {
                    main.configContext();
                } else {
                    GuiHelper.fixPrimaryStage();
                }
                return;
            }
            author.setText(defAuthor);
        });
        line.getChildren().add(button);

        CheckBox authorRecursive = new CheckBox("Recursive");
        authorRecursive.setSelected(true);
        line.getChildren().add(authorRecursive);

        CheckBox authorOverwrite = new CheckBox("Ovr. existing");
        authorOverwrite.setSelected(true);
        line.getChildren().add(authorOverwrite);

        button = new Button("Set");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> setAuthor(authorRecursive.isSelected(), authorOverwrite.isSelected()));
        line.getChildren().add(button);

        line = new HBox();
        line.setSpacing(10);
        line.setPadding(new Insets(0, 0, 10, 0));
        line.setAlignment(Pos.CENTER_LEFT);
        partPane.getChildren().add(line);

        line.getChildren().add(new Text("Description"));

        description = new TextField();
        description.setPrefWidth(200);
        HBox.setHgrow(description, Priority.ALWAYS);
        line.getChildren().add(description);

        button = new Button("Set");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> setDescription());
        line.getChildren().add(button);

        line = new HBox();
        line.setSpacing(10);
        line.setPadding(new Insets(0, 0, 10, 0));
        line.setAlignment(Pos.CENTER_LEFT);
        partPane.getChildren().add(line);

        line.getChildren().add(new Text("License"));

        license = new TextField();
        // Starting text only. refresh overwrites it with the part's own license, or with an empty
        // string when the part has none, and the <<OMR button restores this text.
        license.setText("Licensed under CC BY 4.0 : see CAreadme.txt");
        license.setPrefWidth(200);
        HBox.setHgrow(license, Priority.ALWAYS);
        line.getChildren().add(license);

        button = new Button("<<OMR");
        button.setOnAction((event) -> {
            license.setText("Licensed under CC BY 4.0 : see CAreadme.txt");
        });
        line.getChildren().add(button);

        CheckBox licenseRecursive = new CheckBox("Recursive");
        licenseRecursive.setSelected(true);
        line.getChildren().add(licenseRecursive);

        CheckBox licenseOverwrite = new CheckBox("Ovr. existing");
        licenseOverwrite.setSelected(true);
        line.getChildren().add(licenseOverwrite);

        button = new Button("Set");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> setLicense(licenseRecursive.isSelected(), licenseOverwrite.isSelected()));
        line.getChildren().add(button);

        line = new HBox();
        line.setSpacing(10);
        line.setPadding(new Insets(0, 0, 10, 0));
        line.setAlignment(Pos.CENTER_LEFT);
        partPane.getChildren().add(line);

        line.getChildren().add(new Text("Several"));

        // One Recursive flag shared by the three buttons on this row.
        CheckBox severalRecursive = new CheckBox("Recursive");
        severalRecursive.setSelected(true);
        line.getChildren().add(severalRecursive);

        button = new Button("Sync given name to filename");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> syncNames(severalRecursive.isSelected()));
        line.getChildren().add(button);

        button = new Button("Resolve ~moved part refs.");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> resolveMoved(severalRecursive.isSelected()));
        line.getChildren().add(button);

        button = new Button("Remove unresolvable part refs.");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> removeUnresolvable(severalRecursive.isSelected()));
        line.getChildren().add(button);

        line = new HBox();
        line.setSpacing(10);
        line.setPadding(new Insets(0, 0, 10, 0));
        line.setAlignment(Pos.CENTER_LEFT);
        partPane.getChildren().add(line);

        line.getChildren().add(new Text("Inline Parts"));

        button = new Button("Unofficial used");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> inlineParts(false));
        line.getChildren().add(button);

        button = new Button("All used");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> inlineParts(true));
        line.getChildren().add(button);

        button = new Button("Selected clipboard");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> inlineClipboard(false));
        line.getChildren().add(button);

        button = new Button("All clipboard");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> inlineClipboard(true));
        line.getChildren().add(button);

        line.getChildren().add(new Text("Name prefix"));

        // refresh fills this prefix from the guessed set id of the part's given filename, and both
        // inline operations pass it to LDrawEdit.embed.
        inlinePrefixName = new TextField();
        inlinePrefixName.setPrefWidth(80);
        HBox.setHgrow(inlinePrefixName, Priority.ALWAYS);
        line.getChildren().add(inlinePrefixName);

        hbox = new HBox();
        hbox.setSpacing(10);
        partPane.getChildren().add(hbox);

        left = new VBox();
        hbox.getChildren().add(left);

        line = new HBox();
        line.setSpacing(10);
        line.setPadding(new Insets(0, 0, 10, 0));
        line.setAlignment(Pos.CENTER_LEFT);
        left.getChildren().add(line);

        line.getChildren().add(new Text("Exchange part ref."));

        // The old and new reference fields are shared by "Ex. part" and by the "Filtered set"
        // button further down.
        TextField renameRefOld = new TextField();
        HBox.setHgrow(renameRefOld, Priority.ALWAYS);
        renameRefOld.setPrefWidth(100);
        renameRefOld.setTooltip(new Tooltip("include file ending"));
        line.getChildren().add(renameRefOld);

        line.getChildren().add(new Text("=>"));

        TextField renameRefNew = new TextField();
        HBox.setHgrow(renameRefNew, Priority.ALWAYS);
        renameRefNew.setPrefWidth(100);
        renameRefNew.setTooltip(new Tooltip("include file ending"));
        line.getChildren().add(renameRefNew);

        CheckBox repartRecursive = new CheckBox("Recursive");
        repartRecursive.setSelected(true);
        line.getChildren().add(repartRecursive);

        button = new Button("Ex. part");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> exchangePartRef(renameRefOld.getText(), renameRefNew.getText(), repartRecursive.isSelected()));
        line.getChildren().add(button);

        // Filter and Set on this row are read only by "Filtered set". They choose whether the old
        // or new part reference takes part in that combined exchange.
        CheckBox partFilter = new CheckBox("Filter");
        partFilter.setSelected(true);
        partFilter.setMinWidth(Control.USE_PREF_SIZE);
        line.getChildren().add(partFilter);

        CheckBox partSet = new CheckBox("Set");
        partSet.setSelected(true);
        partSet.setMinWidth(Control.USE_PREF_SIZE);
        line.getChildren().add(partSet);

        line = new HBox();
        line.setSpacing(10);
        line.setAlignment(Pos.CENTER_LEFT);
        left.getChildren().add(line);

        line.getChildren().add(new Text("Exchange color ref."));

        fromColor = new ComboBox<>();
        fromColor.setMaxHeight(Double.MAX_VALUE);
        // Shows a color as its id and name, for example id 4 with name Red as "4 Red". The box is
        // not made editable, so fromString is never needed to parse input.
        fromColor.setConverter(new StringConverter<LDICColor>() {
            @Override
            public String toString(LDICColor c) {
                return c != null ? Integer.toString(c.id) + " " + c.name : "";
            }
            @Override
            public LDICColor fromString(String string) {
                return null;
            }
        });
        // Each dropdown cell shows a swatch filled from the color's face ARGB value, the "id name"
        // text, and a tooltip built from the color's hints when it has any.
        fromColor.setCellFactory(new Callback<ListView<LDICColor>, ListCell<LDICColor>>() {
            @Override public ListCell<LDICColor> call(ListView<LDICColor> list) {
                return new ListCell<LDICColor>() {
                    // The swatch is created once per cell and only refilled on each update.
                    private final Circle colPreview = new Circle(8, Color.WHITE);
                    @Override protected void updateItem(LDICColor colitem, boolean empty) {
                        super.updateItem(colitem, empty);
                        // Cells are reused, so a null item must clear text, graphic and tooltip,
                        // or an earlier color would stay visible.
                        if (colitem != null) {
                            colPreview.setFill(GuiHelper.argbToColor(colitem.argbFace));
                            setGraphic(colPreview);
                            setText(Integer.toString(colitem.id) + " " + colitem.name);
                            setTooltip(colitem.hints != null ? new Tooltip(LDICColorHint.hintsToString(colitem.hints)) : null);
                        } else {
                            setText("");
                            setGraphic(null);
                            setTooltip(null);
                        }
                    }
                } ;
            }
        });
        line.getChildren().add(fromColor);

        line.getChildren().add(new Text("=>"));

        // Configured identically to fromColor.
        toColor = new ComboBox<>();
        toColor.setMaxHeight(Double.MAX_VALUE);
        toColor.setConverter(new StringConverter<LDICColor>() {
            @Override
            public String toString(LDICColor c) {
                return c != null ? Integer.toString(c.id) + " " + c.name : "";
            }
            @Override
            public LDICColor fromString(String string) {
                return null;
            }
        });
        toColor.setCellFactory(new Callback<ListView<LDICColor>, ListCell<LDICColor>>() {
            @Override public ListCell<LDICColor> call(ListView<LDICColor> list) {
                return new ListCell<LDICColor>() {
                    private final Circle colPreview = new Circle(8, Color.WHITE);
                    @Override protected void updateItem(LDICColor colitem, boolean empty) {
                        super.updateItem(colitem, empty);
                        if (colitem != null) {
                            colPreview.setFill(GuiHelper.argbToColor(colitem.argbFace));
                            setGraphic(colPreview);
                            setText(Integer.toString(colitem.id) + " " + colitem.name);
                            setTooltip(colitem.hints != null ? new Tooltip(LDICColorHint.hintsToString(colitem.hints)) : null);
                        } else {
                            setText("");
                            setGraphic(null);
                            setTooltip(null);
                        }
                    }
                } ;
            }
        });
        line.getChildren().add(toColor);

        CheckBox recolorRecursive = new CheckBox("Recursive");
        recolorRecursive.setSelected(true);
        recolorRecursive.setMinWidth(Control.USE_PREF_SIZE);
        line.getChildren().add(recolorRecursive);

        button = new Button("Ex. color");
        button.setStyle("-fx-base: #F73F3F;");
        // The color ids are taken from the current selections at click time; contextChanged
        // selects the first color in both boxes.
        button.setOnAction(event -> exchangeColor(fromColor.getSelectionModel().getSelectedItem().id,
                toColor.getSelectionModel().getSelectedItem().id, recolorRecursive.isSelected()));
        button.setMinWidth(Control.USE_PREF_SIZE);
        line.getChildren().add(button);

        CheckBox colorFilter = new CheckBox("Filter");
        colorFilter.setSelected(true);
        colorFilter.setMinWidth(Control.USE_PREF_SIZE);
        line.getChildren().add(colorFilter);

        CheckBox colorSet = new CheckBox("Set");
        colorSet.setSelected(true);
        colorSet.setMinWidth(Control.USE_PREF_SIZE);
        line.getChildren().add(colorSet);

        // Each unchecked Filter or Set box replaces its argument with null for part references or
        // -1 for colors. For example, with only partFilter and colorSet checked the call becomes
        // (old text, null, -1, selected target color id, ...). The operation is recursive only
        // when both Recursive boxes are checked.
        button = new Button("Filtered set");
        button.setStyle("-fx-base: #F73F3F;");
        button.setOnAction(event -> exchangePartRefAndColor(partFilter.isSelected() ? renameRefOld.getText() : null,
                partSet.isSelected() ? renameRefNew.getText() : null,
                colorFilter.isSelected() ? fromColor.getSelectionModel().getSelectedItem().id : -1,
                colorSet.isSelected() ? toColor.getSelectionModel().getSelectedItem().id : -1,
                repartRecursive.isSelected() && recolorRecursive.isSelected()));
        button.setMaxHeight(Double.MAX_VALUE);
        button.setMinWidth(Control.USE_PREF_SIZE);
        // Added to the outer hbox, right of both exchange rows, and stretched by setMaxHeight to
        // span their height.
        hbox.getChildren().add(button);
    }


    @Override
    public void contextChanged() {
        // The default author is filled in only when the field is empty, so typed text survives.
        // refresh still overwrites the field with the part's author whenever a part is shown.
        if (author.getText().length() == 0) {
            String defAuthor = main.ctx.getDefaultAuthor();
            if (defAuthor != null) {
                author.setText(defAuthor);
            }
        }

        // Both combo boxes are refilled from the context and reset to the first color, so earlier
        // selections are lost on every context change.
        fromColor.getItems().clear();
        fromColor.getItems().addAll(main.ctx.getColors());
        fromColor.getSelectionModel().select(0);
        toColor.getItems().clear();
        toColor.getItems().addAll(main.ctx.getColors());
        toColor.getSelectionModel().select(0);

        // The part resolved for the item depends on main.ctx, so the view is rebuilt after the
        // context changes.
        refresh();
    }

    @Override
    public void invalidateItem(TreeItem<LDIData> invalid) {
        // Refreshes whatever item is invalidated, since the shown part may have been reloaded.
        refresh();
    }

    @Override
    public void onTabSelection(boolean state) {
        // Leaving the tab also runs refresh, which clears part and changeableItem so no edit acts
        // on a hidden view.
        isTabSelected = state;
        refresh();
    }

    @Override
    public void selUpdated(ObservableValue<? extends TreeItem<LDIData>> obs,
            TreeItem<LDIData> oldSel, TreeItem<LDIData> newSel, boolean active) {
        // The selection is stored even while the tab is hidden; the active flag is not used here.
        item = newSel;
        refresh();
    }

    private void refresh() {
        LDIData data;
        // State is reset before any early return, so the handlers see a null part and do nothing
        // unless the rest of refresh succeeds.
        changeableItem = null;
        part = null;
        resultText.setText("");

        if (!isTabSelected) return;

        // The assignments inside the condition resolve data and part step by step; a null at any
        // step shows the no-detail pane and disables the item buttons.
        if (item == null || (data = item.getValue()) == null
                || (part = data.getPart(main.ctx)) == null) {
            refreshButton.setDisable(true);
            addClipboardSingle.setDisable(true);
            addClipboardTrans.setDisable(true);
            noDetailPane.setVisible(true);
            partPane.setVisible(false);
            return;
        }

        refreshButton.setDisable(false);
        addClipboardSingle.setDisable(false);
        addClipboardTrans.setDisable(false);
        givenFilename.setText(part.givenFilename != null ? part.givenFilename : "");
        givenName.setText(part.givenName != null ? part.givenName : "");
        author.setText(part.author != null ? part.author : "");
        description.setText(part.description != null ? part.description : "");
        license.setText(part.license != null ? part.license : "");

        // A part without a given filename yields "", which leaves the prefix empty. Otherwise a
        // guessed set id such as "1234" becomes the prefix "1234 - ".
        String setId = part.givenFilename != null ?
            LDrawPart.getBestGuessSetId(part.givenFilename) : "";
        if (setId == null || setId.length() == 0) {
            inlinePrefixName.setText("");
        } else {
            inlinePrefixName.setText(setId + " - ");
        }

        noDetailPane.setVisible(false);
        partPane.setVisible(true);

        // Only the part pane is disabled when no changeable file exists; the refresh and clipboard
        // controls above it stay usable.
        changeableItem = main.getChangeableFile(item);
        partPane.setDisable(changeableItem == null);
    }

    /**
     * Adds the result of copyWithoutSubs to the clipboard unless an entry with the same best
     * filename is already there. When transitive is set, it also walks the references of toAdd and
     * adds each resolved part of SELF origin.
     */
    private void addToClipboard(LDrawPart toAdd, boolean transitive) {
        if (toAdd == null) return;
        String targetName = toAdd.getBestFilename();
        // The name is recorded before the walk, so references back to the same name are skipped by
        // the check inside the worker.
        if (clipboardNames.contains(targetName)) return;
        clipboardNames.add(targetName);

        LDrawPart copy = toAdd.copyWithoutSubs(null, targetName, 1);
        clipboard.add(copy);

        if (transitive) {
            // also add all self-made parts referenced by this one
            LDIWorker w = new LDIWorker() {
                @Override
                public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
                    // Names already in the clipboard are skipped before any lookup, which keeps
                    // repeated or cyclic references from being added twice.
                    if (clipboardNames.contains(partName)) return null;

                    final LDrawPart res = main.ctx.getPart(ref.owner, partName, null);
                    if (res != null && res.origin == LDrawPartOrigin.SELF) {
                        // The nested call is non-transitive; only the outer worker walks
                        // references.
                        addToClipboard(res, false);
                        return res;
                    }
                    // Parts that cannot be resolved, or are not of SELF origin, are neither added
                    // nor returned.
                    return null;
                }
            };
            w.work(toAdd);
        }
    }

    private void exportClipboard() {
        // A null file means the dialog was cancelled, and nothing is written.
        File f = GuiHelper.showFileSaveDialog("Export clipboard as new mpd", "clip.mpd", true);
        if (f == null) {
            return;
        }

        // The export is a fresh part with a main header, into which every clipboard entry is
        // embedded with no name prefix.
        LDrawPart exp = new LDrawPart();
        LDrawEdit.insertMainHeader(exp);
        LDrawEdit.embed(exp, clipboard, null, main.ctx);
        // try-with-resources closes the writer on success and on failure; an IOException is
        // reported in an error dialog instead of being thrown.
        try (PrintWriter w = new PrintWriter(new FileWriter(f))) {
            LDrawFiles.writePart(exp, w);
        } catch (IOException e) {
            GuiHelper.alert(Alert.AlertType.ERROR, "LDInspector: export clipboard as new mpd failed",
                "Export clipboard as new mpd failed, because there was an I/O error",
                e.getClass().getName() + ": " + e.getMessage(), true);
        }
    }

    /**
     * Most edit handlers below share one pattern. Each does nothing unless both a part and a
     * changeable item exist. Otherwise it marks the item modified, even when the count of changed
     * lines is zero, and reports that count.
     */
    private void setGivenFilename(String newName, boolean fixRefs) {
        if (changeableItem == null || part == null) return;
        // The count from renamePart is shown; the item is marked modified even when the count is
        // 0.
        int cnt = LDrawEdit.renamePart(part, newName, fixRefs);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to set given filename: " + cnt);
    }

    private void setGivenName(String newName) {
        if (changeableItem == null || part == null) return;
        int cnt = LDrawEdit.setGivenName(part, newName);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to set given name: " + cnt);
    }

    private void setAuthor(boolean recursive, boolean overwrite) {
        if (changeableItem == null || part == null) return;
        // Uses the text currently in the author field, not part.author. The Recursive and Ovr.
        // existing boxes are passed as the recursive and overwrite flags.
        int cnt = LDrawEdit.setAuthor(part, author.getText(), recursive, overwrite, false);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to set author: " + cnt);
    }

    private void setDescription() {
        if (changeableItem == null || part == null) return;
        int cnt = LDrawEdit.setDescription(part, description.getText());
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to set description: " + cnt);
    }

    private void setLicense(boolean recursive, boolean overwrite) {
        if (changeableItem == null || part == null) return;
        // Like setAuthor, it uses the license field's current text and its two checkboxes.
        int cnt = LDrawEdit.setLicense(part, license.getText(), recursive, overwrite, false);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to set license: " + cnt);
    }

    private void syncNames(boolean recursive) {
        if (changeableItem == null || part == null) return;
        // The recursive flag comes from the shared "Several" Recursive box, as it does for the
        // next two handlers.
        int cnt = LDrawEdit.syncName(part, recursive);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to sync names: " + cnt);
    }

    private void resolveMoved(boolean recursive) {
        if (changeableItem == null || part == null) return;
        // The context is passed so LDrawEdit can look up the parts that references point to.
        int cnt = LDrawEdit.resolveMoved(part, main.ctx, recursive);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to resolve moved part refs: " + cnt);
    }

    private void removeUnresolvable(boolean recursive) {
        if (changeableItem == null || part == null) return;
        // As in resolveMoved, the context is passed so LDrawEdit can decide which references
        // cannot be resolved.
        int cnt = LDrawEdit.removeUnresolvableRefs(part, main.ctx, recursive);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to remove unresolvable part refs: " + cnt);
    }

    /**
     * Walks the references of the shown part and collects parts for embedding: every resolvable
     * referenced part when all is set, otherwise only those of UNOFFICIAL origin. The collected
     * list is then embedded with the current name prefix.
     */
    private void inlineParts(boolean all) {
        final ArrayList<LDrawPart> toEmbed = new ArrayList<>();
        LDIWorker w = new LDIWorker() {
            private HashSet<String> checked = new HashSet<>();
            @Override
            public LDrawPart handlePartRef(LDrawLinePartRef ref, String partName, int colId, int pcol) {
                // Each part name is looked up at most once per run, so a part used many times is
                // collected once.
                if (checked.contains(partName)) return null;

                final LDrawPart res = main.ctx.getPart(ref.owner, partName, null);
                // The name is recorded even when the lookup fails, so unresolvable names are not
                // retried.
                checked.add(partName);
                if (res == null) {
                    return null;
                }

                if (all || res.origin == LDrawPartOrigin.UNOFFICIAL) toEmbed.add(res);
                // The resolved part is returned whether or not it was collected.
                return res;
            }
        };
        w.work(part);
        int cnt = LDrawEdit.embed(part, toEmbed, inlinePrefixName.getText(), main.ctx);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to inline parts: " + cnt);
    }

    /**
     * Embeds either every clipboard entry or only the entries selected in the list, using the
     * current name prefix.
     */
    private void inlineClipboard(boolean all) {
        int cnt = LDrawEdit.embed(part,
                all ? clipboard :
                clipboardView.getSelectionModel().getSelectedItems(),
                inlinePrefixName.getText(), main.ctx);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to inline clipboard parts: " + cnt);
    }

    private void exchangePartRef(String oldRef, String newRef, boolean recursive) {
        if (changeableItem == null || part == null) return;
        // An empty old or new reference ends the call without editing, marking or updating the
        // result text.
        if (oldRef == null || oldRef.length() == 0 || newRef == null || newRef.length() == 0) return;

        int cnt = LDrawEdit.exchangePartRef(part, oldRef, newRef, recursive);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to exchange reference: " + cnt);
    }

    private void exchangeColor(int oldCol, int newCol, boolean recursive) {
        if (changeableItem == null || part == null) return;

        // The ids come from the two color boxes; see the "Ex. color" button.
        int cnt = LDrawEdit.exchangeColor(part, oldCol, newCol, recursive);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to exchange color ref.: " + cnt);
    }

    private void exchangePartRefAndColor(String oldRef, String newRef, int oldCol, int newCol, boolean recursive) {
        if (changeableItem == null || part == null) return;

        // Null references or a color of -1 arrive here from unchecked Filter or Set boxes, and are
        // passed through unchanged.
        int cnt = LDrawEdit.exchangePartRefAndColor(part, oldRef, newRef, oldCol, newCol, recursive);
        main.setModified(changeableItem, true);
        resultText.setText("Lines changed to exchange part and color refs.: " + cnt);
    }

}

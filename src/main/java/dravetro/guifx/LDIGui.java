/*
 * Builds the main window, with the workspace tree of opened files and part lists on the left and a
 * fixed set of view tabs on the right. Each change of tree selection goes to every view, together
 * with a flag telling whether that view's tab is the one shown. Each tab switch tells the view
 * being left and then the view being entered. Edits made through removeItem, rebuildItem and
 * setModified end in refreshItem, which redraws the tree and invalidates the item in every view.
 * The shared context is loaded at startup and changed only by configContext, which saves it and
 * then sends contextChanged to all views.
 */
package dravetro.guifx;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import dravetro.base.LDIBase;
import dravetro.base.LDILogger;
import dravetro.context.LDICColor;
import dravetro.context.LDICColorHint;
import dravetro.context.LDICPDir;
import dravetro.context.LDICPartSource;
import dravetro.context.LDIContext;
import dravetro.data.LDIDFile;
import dravetro.data.LDIDLooseItem;
import dravetro.data.LDIDPartList;
import dravetro.data.LDIData;
import dravetro.guifx.view.LDIVCheck;
import dravetro.guifx.view.LDIVEdit;
import dravetro.guifx.view.LDIVItem;
import dravetro.guifx.view.LDIVRender;
import dravetro.guifx.view.LDIVText;
import dravetro.guifx.view.LDIVWeb;
import dravetro.guifx.view.LDIView;
import dravetro.ldraw.LDrawFiles;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;

/**
 * The desktop window: a toolbar, the workspace tree and a tab per view of the selected item.
 */
public class LDIGui implements LDILogger {

	/**
	 * The context every view reads through this object; it is set once in the constructor and
	 * later changed in place by configContext.
	 */
	public final LDIContext ctx;
	public final HostServices services;

	private final Stage stage;
	/**
	 * Hidden root: its direct children are the workspace items, and a part list item's children
	 * are its lots, which rebuildItem recreates.
	 */
	private final TreeItem<LDIData> root;
	private final TreeView<LDIData> tree;
	private final TabPane tabs;
	/**
	 * One view per tab, in the order of the tabs.
	 */
	private final ArrayList<LDIView> views = new ArrayList<>();
	private final LDIVText logView;

	/**
	 * Order matters here: ctx is set before any view is built, and contextChanged and the first
	 * onTabSelection are sent only after every tab and both listeners exist.
	 */
	public LDIGui(Stage primaryStage, HostServices hostServices) {
		GuiHelper.setPrimaryStage(primaryStage);
		stage = primaryStage;
		services = hostServices;
		logView = new LDIVText();

		// As the tools do: the default context file, else the predefined colours alone.
		LDrawPart wsp = LDIContext.loadDefaultContextFile();
		if (wsp != null) {
			ctx = LDIContext.load(wsp, this);
		} else {
			ctx = new LDIContext();
			ctx.addReplaceAllColors(LDICColor.getPredefinedColors());
		}

		root = new TreeItem<>();
		tree = new TreeView<>(root);
		tree.setShowRoot(false);
		// Modified files get a trailing " *"; because the cells are reused, refreshItem calls
		// tree.refresh so the mark appears or vanishes after setModified.
		tree.setCellFactory(given -> new TreeCell<LDIData>() {
			@Override
			protected void updateItem(LDIData data, boolean empty) {
				super.updateItem(data, empty);
				if (empty || data == null)
					setText(null);
				else
					setText(data instanceof LDIDFile && ((LDIDFile) data).isModified() ? data.getName() + " *" : data.getName());
			}
		});

		Button open = new Button("Open LDraw files");
		open.setOnAction(event -> {
			List<File> files = GuiHelper.showFileMultiOpenDialog("Open LDraw files", true);
			if (files != null)
				openFiles(files);
		});
		Button newList = new Button("New part list");
		newList.setOnAction(event -> {
			addDataItem(new LDIDPartList("New part list"));
			// addDataItem appends, so the last child of the root is the new list, and selecting it
			// shows that list in the views.
			tree.getSelectionModel().select(root.getChildren().get(root.getChildren().size() - 1));
		});
		Button configure = new Button("Configure");
		configure.setOnAction(event -> configContext());

		// addTab appends to the tab pane and to views together, so tab index i and views.get(i)
		// always refer to the same view; both listeners rely on this.
		tabs = new TabPane();
		addTab("Item", new LDIVItem(this));
		addTab("Edit", new LDIVEdit(this));
		addTab("Check", new LDIVCheck(this));
		addTab("Render", new LDIVRender(this));
		addTab("Web", new LDIVWeb(this));
		addTab("Log", logView);

		// Only the view at the selected tab index gets active=true; with the Check tab (index 2)
		// shown, Item, Edit, Render, Web and Log get false and Check gets true.
		tree.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
			int selected = tabs.getSelectionModel().getSelectedIndex();
			for (int i = 0; i < views.size(); i++)
				views.get(i).selUpdated(obs, oldSel, newSel, i == selected);
		});
		// The left tab is told first, so no two views think they are shown.
		tabs.getSelectionModel().selectedIndexProperty().addListener((obs, oldIdx, newIdx) -> {
			// An index is -1 while no tab is selected, so either side may be skipped.
			if (oldIdx.intValue() >= 0)
				views.get(oldIdx.intValue()).onTabSelection(false);
			if (newIdx.intValue() >= 0)
				views.get(newIdx.intValue()).onTabSelection(true);
		});

		for (LDIView v: views)
			v.contextChanged();
		// The index listener fires only on a change, so the tab already selected at startup must
		// be told by hand.
		views.get(tabs.getSelectionModel().getSelectedIndex()).onTabSelection(true);

		SplitPane split = new SplitPane(tree, tabs);
		split.setDividerPositions(0.2);
		BorderPane pane = new BorderPane(split);
		pane.setTop(new ToolBar(open, newList, configure));
		stage.setTitle("LDraw model tool " + LDIBase.getVersion());
		stage.setScene(new Scene(pane, 1400, 900));
		stage.show();
	}

	/**
	 * The bound needs both roles: the view is the tab's content as a Node and is notified as an
	 * LDIView.
	 */
	private <T extends Node & LDIView> void addTab(String name, T view) {
		Tab tab = new Tab(name, view);
		tab.setClosable(false);
		tabs.getTabs().add(tab);
		views.add(view);
	}

	/**
	 * Writes the line to standard output and the Log tab; from any thread.
	 */
	@Override
	public void log(String text) {
		// logView.log touches a TextArea, which may only be changed on the FX thread, so calls
		// from worker threads are queued with runLater.
		System.out.println(text);
		if (Platform.isFxApplicationThread())
			logView.log(text);
		else
			Platform.runLater(() -> logView.log(text));
	}

	/**
	 * Runs the task on a background thread and returns when it is done; meanwhile a small window
	 * shows the message and the task's progress. Called on the FX thread.
	 */
	public void runAndWait(String message, Task<Void> task) {
		// The window-modal utility window blocks input to the main window while the task runs;
		// showAndWait keeps the FX event loop running, so the task's runLater posts and state
		// changes are still handled.
		Stage wait = new Stage(StageStyle.UTILITY);
		wait.initOwner(stage);
		wait.initModality(Modality.WINDOW_MODAL);
		wait.setTitle(message);
		ProgressBar progress = new ProgressBar();
		progress.progressProperty().bind(task.progressProperty());
		VBox box = new VBox(10, new Label(message), progress);
		box.setPadding(new Insets(20));
		wait.setScene(new Scene(box));
		// A failure is only logged; the caller gets no exception back and simply continues after
		// the window closes.
		task.setOnFailed(event -> log(message + " failed: " + task.getException()));
		// The state is set on the FX thread after what the task posted there, so the window closes
		// only when the task's results are shown.
		task.stateProperty().addListener((obs, oldState, newState) -> {
			// Any terminal state closes the window, so showAndWait returns whether the task
			// succeeded, failed or was cancelled.
			if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED || newState == Worker.State.CANCELLED)
				wait.close();
		});
		Thread thread = new Thread(task);
		// Daemon, so a task still running does not keep the JVM alive once the application exits.
		thread.setDaemon(true);
		thread.start();
		// Even a task that ends at once cannot close the window too early: its state change is
		// delivered on the FX thread, which is busy in this method until the nested loop starts.
		wait.showAndWait();
	}

	void openFiles(List<File> files) {
		for (File f: files) {
			log("Opening " + f);
			addDataItem(new LDIDFile(f.getPath(), this));
		}
		// The last root child is the last file just opened, so that file becomes the selection.
		tree.getSelectionModel().select(root.getChildren().get(root.getChildren().size() - 1));
	}

	/**
	 * Adds the item to the workspace; a part list with its lots.
	 */
	public void addDataItem(LDIData data) {
		TreeItem<LDIData> item = new TreeItem<>(data);
		root.getChildren().add(item);
		if (data instanceof LDIDPartList)
			rebuildItem(item);
	}

	/**
	 * Removes the item from the workspace, or a lot from its part list.
	 */
	public void removeItem(TreeItem<LDIData> item) {
		TreeItem<LDIData> parent = item.getParent();
		// No view stays on the removed item (the tree keeps a removed last item selected).
		tree.getSelectionModel().clearSelection();
		if (parent == root) {
			root.getChildren().remove(item);
			return;
		}
		// A lot can be removed only from a part list that is not fixed; otherwise nothing changes
		// apart from the cleared selection.
		LDIDPartList pl = getAsUnfixedPartList(parent);
		if (pl == null)
			return;
		// The tree children are built from the list's lots, so the parent is rebuilt instead of
		// removing the child node directly.
		pl.removePart(item.getValue());
		rebuildItem(parent);
	}

	/**
	 * Shows the item anew in the tree and tells every view that it changed.
	 */
	public void refreshItem(TreeItem<LDIData> item) {
		tree.refresh();
		for (LDIView v: views)
			v.invalidateItem(item);
	}

	/**
	 * Makes a part list item's children its lots.
	 */
	public void rebuildItem(TreeItem<LDIData> item) {
		LDIDPartList pl = getAsPartList(item);
		if (pl != null) {
			ArrayList<TreeItem<LDIData>> children = new ArrayList<>();
			for (LDIData lot: pl.getSubElements(ctx))
				children.add(new TreeItem<>(lot));
			// setAll swaps in fresh TreeItem objects, so views holding an old lot item must treat
			// the invalidateItem that follows as a rebuild.
			item.getChildren().setAll(children);
		}
		refreshItem(item);
	}

	public boolean isRootItem(TreeItem<LDIData> item) {
		return item != null && item.getParent() == root;
	}

	public LDIDPartList getAsPartList(TreeItem<LDIData> item) {
		return item != null && item.getValue() instanceof LDIDPartList ? (LDIDPartList) item.getValue() : null;
	}

	public LDIDPartList getAsUnfixedPartList(TreeItem<LDIData> item) {
		LDIDPartList pl = getAsPartList(item);
		return pl != null && !pl.isFixed() ? pl : null;
	}

	/**
	 * The item when it holds a file with a part, else <code>null</code>.
	 */
	public TreeItem<LDIData> getChangeableFile(TreeItem<LDIData> item) {
		return item != null && item.getValue() instanceof LDIDFile && item.getValue().getPart(ctx) != null ? item : null;
	}

	public void setModified(TreeItem<LDIData> item, boolean modified) {
		if (item.getValue() instanceof LDIDFile)
			((LDIDFile) item.getValue()).setModified(modified);
		refreshItem(item);
	}

	/**
	 * Writes the part of a file item to its file, or to a file the user picks (which the item then
	 * keeps).
	 */
	public void reexportChangedFile(TreeItem<LDIData> item, boolean askForDestination) {
		if (getChangeableFile(item) == null)
			return;
		LDIDFile data = (LDIDFile) item.getValue();
		File f = data.getFile();
		// When a destination is asked for, f is replaced by the user's choice, and a cancelled
		// dialog returns before anything is written.
		if (askForDestination && (f = GuiHelper.showFileSaveDialog("Save item as new file", f.getName(), true)) == null)
			return;
		// PrintWriter does not throw on write errors; checkError reports them and they are
		// rethrown so they take the same alert path as an open failure.
		try (PrintWriter w = new PrintWriter(f, StandardCharsets.UTF_8)) {
			LDrawFiles.writePart(data.getPart(ctx), w);
			if (w.checkError())
				throw new IOException("write error");
		} catch (IOException e) {
			GuiHelper.alert(AlertType.ERROR, "Save item failed", "Saving " + f + " failed, because there was an I/O error",
					e.getClass().getName() + ": " + e.getMessage(), true);
			// After a failure the item keeps its old file and stays marked as modified.
			return;
		}
		// From now on the item points at the file just written, so later plain saves go there.
		data.setFile(f);
		log("Saved " + f);
		setModified(item, false);
	}

	public void exportPartListAsPbg(LDIDPartList pl) {
		exportText("PBG", pl.getName() + ".pbg", toPbg(pl));
	}

	public void exportPartListAsXml(LDIDPartList pl) {
		exportText("XML", pl.getName() + ".xml", toXml(pl));
	}

	public void exportPartListAsCsv(LDIDPartList pl) {
		exportText("CSV", pl.getName() + ".csv", toCsv(pl));
	}

	/**
	 * A part bin file: options, then a line per lot.
	 */
	String toPbg(LDIDPartList pl) {
		StringBuilder sb = new StringBuilder("[options]\nkind=basic\ncaption=").append(pl.getName())
				.append("\ndescription=").append(pl.getName()).append("\n\n<items>\n");
		for (LDIDLooseItem lot: pl.getSubElements(ctx))
			sb.append(lot.getName()).append(": [color=").append(lot.getColId()).append("] [count=").append(lot.getAmount()).append("]\n");
		return sb.toString();
	}

	/**
	 * A Bricklink wanted list; the colour is left out where the LDraw colour has no BLID hint.
	 */
	String toXml(LDIDPartList pl) {
		StringBuilder sb = new StringBuilder("<INVENTORY>\n");
		for (LDIDLooseItem lot: pl.getSubElements(ctx)) {
			// ITEMID is the part number without its .dat ending, so 3001.dat becomes 3001.
			sb.append("<ITEM><ITEMTYPE>P</ITEMTYPE><ITEMID>").append(getPartNo(lot.getName())).append("</ITEMID>");
			LDICColor col = ctx.getColorById(lot.getColId());
			if (col != null && col.hints != null)
				for (LDICColorHint h: col.hints)
					if (h.key.equals("BLID"))
						sb.append("<COLOR>").append(h.value).append("</COLOR>");
			sb.append("<MINQTY>").append(lot.getAmount()).append("</MINQTY></ITEM>\n");
		}
		return sb.append("</INVENTORY>\n").toString();
	}

	String toCsv(LDIDPartList pl) {
		StringBuilder sb = new StringBuilder("Part,Color,Quantity\n");
		for (LDIDLooseItem lot: pl.getSubElements(ctx))
			sb.append(getPartNo(lot.getName())).append(',').append(lot.getColId()).append(',').append(lot.getAmount()).append('\n');
		return sb.toString();
	}

	private static String getPartNo(String name) {
		// The ending check ignores case, so "3001.DAT" gives "3001", while "3001.ldr" is returned
		// unchanged.
		return name.toLowerCase().endsWith(".dat") ? name.substring(0, name.length() - 4) : name;
	}

	private void exportText(String kind, String initialFilename, String text) {
		File f = GuiHelper.showFileSaveDialog("Export part list as " + kind, initialFilename, true);
		if (f == null)
			return;
		try {
			// writeString with no open options creates the file or truncates an existing one, so
			// the chosen file is fully replaced.
			Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
			log("Exported " + f);
		} catch (IOException e) {
			GuiHelper.alert(AlertType.ERROR, "Export failed", "Export of the part list failed, because there was an I/O error",
					e.getClass().getName() + ": " + e.getMessage(), true);
		}
	}

	/**
	 * Lets the user set the default author, the threads and the part sources; on OK saves them to
	 * the default context file and tells every view.
	 */
	public void configContext() {
		// A null default author is shown as an empty field.
		TextField author = new TextField(ctx.getDefaultAuthor() != null ? ctx.getDefaultAuthor() : "");
		author.setPromptText("default author");
		NumberTextField threads = new NumberTextField(ctx.getMaxThreads(), 3);

		// The list gets its own copy of the sources, so Add and Remove change only the dialog
		// until OK is pressed.
		ListView<LDICPartSource> sources = new ListView<>(FXCollections.observableArrayList(ctx.getSources()));
		sources.setPrefSize(500, 150);
		sources.setCellFactory(given -> new ListCell<LDICPartSource>() {
			@Override
			protected void updateItem(LDICPartSource s, boolean empty) {
				super.updateItem(s, empty);
				setText(empty || s == null ? null : s.origin.nameFull + ": " + s.getDest());
			}
		});
		TextField path = new TextField();
		path.setPromptText("folder or zip file");
		path.setPrefWidth(300);
		Button folder = new Button("Folder...");
		folder.setOnAction(event -> {
			File f = GuiHelper.showDirOpenDialog("Part source folder", false);
			if (f != null)
				path.setText(f.getPath());
		});
		Button zip = new Button("Zip...");
		zip.setOnAction(event -> {
			File f = GuiHelper.showFileOpenDialog("Part source zip file", false);
			if (f != null)
				path.setText(f.getPath());
		});
		ChoiceBox<LDrawPartOrigin> origin = new ChoiceBox<>(FXCollections.observableArrayList(
				LDrawPartOrigin.OFFICIAL, LDrawPartOrigin.UNOFFICIAL));
		origin.setConverter(new StringConverter<LDrawPartOrigin>() {
			@Override
			public String toString(LDrawPartOrigin o) {
				return o != null ? o.nameFull : "";
			}

			@Override
			public LDrawPartOrigin fromString(String string) {
				return null;
			}
		});
		origin.setValue(LDrawPartOrigin.OFFICIAL);
		Button add = new Button("Add");
		add.setOnAction(event -> {
			// An empty path adds nothing; the field is cleared in either case.
			if (path.getText().length() > 0)
				sources.getItems().add(new LDICPDir(path.getText(), origin.getValue()));
			path.clear();
		});
		Button remove = new Button("Remove");
		// With no source selected, the removed item is null and the list is left as it is.
		remove.setOnAction(event -> sources.getItems().remove(sources.getSelectionModel().getSelectedItem()));

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.addRow(0, new Label("Default author"), author);
		grid.addRow(1, new Label("Threads (0: all)"), threads);
		grid.addRow(2, new Label("Part sources"), sources);
		grid.addRow(3, new Label("New source"), new HBox(10, path, folder, zip, origin, add));
		grid.add(remove, 1, 4);

		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.initOwner(stage);
		dialog.setTitle("Configure");
		dialog.getDialogPane().setContent(grid);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);
		if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK)
			return;

		// A blank or whitespace-only author is stored as null, not as an empty string.
		ctx.setDefaultAuthor(author.getText().trim().length() > 0 ? author.getText().trim() : null);
		ctx.setMaxThreads(threads.value.get());
		// Looping over a snapshot means removeSource cannot disturb the iteration, whatever list
		// getSources returns.
		for (LDICPartSource s: new ArrayList<>(ctx.getSources()))
			if (!sources.getItems().contains(s))
				ctx.removeSource(s);
		// Only sources that are new in the dialog are added; sources already in the context are
		// left untouched.
		for (LDICPartSource s: sources.getItems())
			if (!ctx.getSources().contains(s))
				ctx.addSource(s);
		// The context is saved before the views are told, so a view reacting to contextChanged
		// already sees the saved settings.
		ctx.saveDefaultContextFile(null, this);
		for (LDIView v: views)
			v.contextChanged();
	}
}

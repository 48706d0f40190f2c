/*
 * Drives one LDIGui window through its real controls. start launches the WebStub, starts the
 * JavaFX toolkit and builds the window once, and every test then works in that same window, so
 * opened files and part lists accumulate across tests. All reads and changes of controls go
 * through get and run, which queue work on the FX thread and wait for it. Controls are found by
 * walking the scene graph with all, narrowed by a row's label text with line or by a button's
 * text. The tree's selection decides what the Item, Edit, Check and Render tabs show, and blocking
 * dialogs are opened with Platform.runLater and then answered by polling.
 */
package dravetro.guifx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.shape.Circle;
import javafx.scene.shape.MeshView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dravetro.check.LDICheckState;
import dravetro.data.LDIDFile;
import dravetro.data.LDIDPartList;
import dravetro.data.LDIData;
import dravetro.ext.LDIEAPart;
import dravetro.ext.LDIEAWeblink;
import dravetro.ext.LDIExternalActionResult;
import dravetro.ext.WebStubRun;
import dravetro.guifx.view.LDIVSearch;
import dravetro.ldraw.LDrawPart;
import dravetro.ldraw.LDrawPartOrigin;
import dravetro.tools.ToolRun;

/**
 * Drives the window's real controls on the FX thread; runs under a display (xvfb-run -a).
 */
class LDIGuiTest {
	/**
	 * Program home for this class and the folder that opened files are copied to; the saved
	 * context lands under .dravetro here.
	 */
	@TempDir
	static Path home;
	/**
	 * gui and root are set on the FX thread in start and read by every test.
	 */
	static LDIGui gui;
	static Node root;
	static Process stub;

	@BeforeAll
	static void start() throws Exception {
		ToolRun.home(home, true);
		stub = WebStubRun.start();
		// as the starter does
		System.setProperty("prism.lcdtext", "false");
		System.setProperty("prism.forceGPU", "true");
		// Starts the toolkit once with an empty startup action; runLater, used by get, needs the
		// toolkit running.
		Platform.startup(() -> {});
		run(() -> {
			gui = new LDIGui(new Stage(), null);
			// At this point the first window is the one LDIGui just built, and its scene root is
			// where every search for controls begins.
			root = Window.getWindows().get(0).getScene().getRoot();
		});
	}

	@AfterAll
	static void stop() {
		stub.destroy();
		// Platform.exit waits forever when the toolkit never started (no display)
		if (gui != null)
			Platform.exit();
	}

	/**
	 * The callable runs on the FX thread while the caller blocks for up to 120 seconds; an
	 * exception or failed assertion inside comes back from f.get wrapped in ExecutionException.
	 * This must not be called on the FX thread itself, since that thread would wait for a task
	 * queued behind its own.
	 */
	static <T> T get(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<>(c);
		Platform.runLater(f);
		return f.get(120, TimeUnit.SECONDS);
	}

	/**
	 * Like get for work with no result; it returns once r has run.
	 */
	static void run(Runnable r) throws Exception {
		get(() -> { r.run(); return null; });
	}

	/**
	 * Depth-first, each node before its children, so the indices used with get(0) or get(1) follow
	 * scene-graph order; a SubScene's root is not among a Parent's children, so it is entered
	 * separately to reach the 3D content.
	 */
	static <T extends Node> List<T> all(Node n, Class<T> type) {
		ArrayList<T> res = new ArrayList<>();
		if (type.isInstance(n))
			res.add(type.cast(n));
		if (n instanceof SubScene)
			res.addAll(all(((SubScene) n).getRoot(), type));
		if (n instanceof Parent)
			for (Node c: ((Parent) n).getChildrenUnmodifiable())
				res.addAll(all(c, type));
		return res;
	}

	/** The line (parent node) that holds the text. */
	static Parent line(Node in, String text) {
		return all(in, Text.class).stream().filter(t -> t.getText().equals(text)).findFirst().get().getParent();
	}

	/**
	 * Returns the first button with exactly this text and throws NoSuchElementException when there
	 * is none.
	 */
	static Button button(Node in, String text) {
		return all(in, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	/** Selects the tab; on the FX thread. */
	static Node tab(String name) {
		// The first TabPane in the window holds the main tabs; the chosen tab's content is
		// returned for searching.
		TabPane tabs = all(root, TabPane.class).get(0);
		Tab tab = tabs.getTabs().stream().filter(t -> t.getText().equals(name)).findFirst().get();
		tabs.getSelectionModel().select(tab);
		return tab.getContent();
	}

	@SuppressWarnings("unchecked")
	static TreeView<LDIData> tree() {
		// The first TreeView in the window lists the opened files and part lists.
		return all(root, TreeView.class).get(0);
	}

	static TreeItem<LDIData> open(String name) throws Exception {
		Path f = home.resolve(name);
		// Files.copy refuses an existing target, so each test opens the sample under its own name.
		Files.copy(Path.of(ToolRun.MODELS, "wall.mpd"), f);
		run(() -> gui.openFiles(List.of(f.toFile())));
		// openFiles selects what it opened, so the selected item is the new file's node.
		return get(() -> tree().getSelectionModel().getSelectedItem());
	}

	static String shownName(TreeItem<LDIData> item) throws Exception {
		return get(() -> {
			// Laying out first makes the cells show the item's current text, such as a trailing "
			// *" on a changed file.
			tree().layout();
			return all(tree(), TreeCell.class).stream().filter(c -> c.getTreeItem() == item).findFirst().get().getText();
		});
	}

	/** Waits for a dialog, returns its content text and presses its button. */
	static String answer(ButtonType type) throws Exception {
		// Polls for about 60 seconds, 600 tries 100 ms apart, each try on the FX thread; a null
		// from the task means no dialog is showing yet, and a dialog without content text gives
		// "".
		for (int i = 0; i < 600; i++) {
			String text = get(() -> {
				for (Window w: Window.getWindows())
					if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
						DialogPane dp = (DialogPane) w.getScene().getRoot();
						((Button) dp.lookupButton(type)).fire();
						return dp.getContentText() != null ? dp.getContentText() : "";
					}
				return null;
			});
			if (text != null) {
				run(() -> {}); // lets the code after the dialog run
				return text;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	@Test
	void itemTabShowsFilesAndEditsPartLists() throws Exception {
		TreeItem<LDIData> file = open("item.mpd");
		Node view = get(() -> tab("Item"));
		// Summary line of the sample file: 14 lines in 3 steps.
		assertTrue(get(() -> all(view, Text.class).stream().anyMatch(t -> t.getText().equals("14 lines in 3 steps require 0 kb"))));
		String header = get(() -> {
			button(view, "Copy to clipboard").fire();
			return all(view, TextArea.class).get(0).getText();
		});
		assertTrue(header.startsWith("0 FILE wall.ldr\n0 Small wall\n") && header.endsWith("0 !LICENSE Licensed under CC BY 4.0 : see CAreadme.txt\n"));
		// Copy to clipboard puts the same header text on the system clipboard.
		assertEquals(header, get(() -> Clipboard.getSystemClipboard().getString()));
		// The CSV drops .dat from the names and lists the lots by ascending colour id: 1, 4, 14,
		// 15, 16.
		assertEquals("Part,Color,Quantity\n3003,1,1\n3001,4,2\nu9001,14,2\n3004,15,1\n3004,16,1\n",
				gui.toCsv(file.getValue().getPartList(gui.ctx)));

		// a new list with two lots, named, coloured and counted in the Item tab, then sorted
		TreeItem<LDIData> list = get(() -> {
			// New part list selects the new list, and each Add part appends an empty lot while the
			// list stays selected.
			button(root, "New part list").fire();
			button(view, "Add part").fire();
			button(view, "Add part").fire();
			return tree().getSelectionModel().getSelectedItem();
		});
		// Two empty lots of amount 1 give 2 parts; their unset colour counts as no colour.
		assertTrue(get(() -> all(view, Text.class).stream().anyMatch(t -> t.getText().equals("2 parts in 2 lots and 0 colors"))));
		// Each entry is a name, a colour id and an amount, typed into the two lots in order.
		String[][] lots = { { "3001.dat", "4", "3" }, { "3003.dat", "1", "2" } };
		for (int i = 0; i < 2; i++) {
			String[] lot = lots[i];
			TreeItem<LDIData> child = list.getChildren().get(i);
			run(() -> {
				tree().getSelectionModel().select(child);
				// In the Name row the first text field holds the name and the combo box the
				// colour; the amount is the second text field of the Amount row.
				all(line(view, "Name"), TextField.class).get(0).setText(lot[0]);
				@SuppressWarnings("unchecked")
				ComboBox<Object> color = all(line(view, "Name"), ComboBox.class).get(0);
				color.getSelectionModel().select(gui.ctx.getColorById(Integer.parseInt(lot[1])));
				all(line(view, "Amount"), TextField.class).get(1).setText(lot[2]);
			});
		}
		// The tree cell follows the name typed in the Item tab.
		assertEquals("3001.dat", shownName(list.getChildren().get(0)));
		run(() -> {
			tree().getSelectionModel().select(list);
			// Sorting puts 3003.dat (colour 1) before 3001.dat (colour 4); the summary then reads
			// 3 + 2 = 5 parts in 2 colours.
			button(view, "Trigger part sort").fire();
		});
		assertTrue(get(() -> all(view, Text.class).stream().anyMatch(t -> t.getText().equals("5 parts in 2 lots and 2 colors"))));
		// pl is the list behind the tree item, so later changes made through the GUI show in it.
		LDIDPartList pl = gui.getAsPartList(list);
		// PBG writes the list name as caption and description, then the lots in sorted order.
		assertEquals("[options]\nkind=basic\ncaption=New part list\ndescription=New part list\n\n<items>\n"
				+ "3003.dat: [color=1] [count=2]\n3001.dat: [color=4] [count=3]\n", gui.toPbg(pl));
		// XML drops .dat from the item id and writes a colour number that differs from the lot's
		// id: 1 becomes 7 and 4 becomes 5.
		assertEquals("<INVENTORY>\n<ITEM><ITEMTYPE>P</ITEMTYPE><ITEMID>3003</ITEMID><COLOR>7</COLOR><MINQTY>2</MINQTY></ITEM>\n"
				+ "<ITEM><ITEMTYPE>P</ITEMTYPE><ITEMID>3001</ITEMID><COLOR>5</COLOR><MINQTY>3</MINQTY></ITEM>\n</INVENTORY>\n", gui.toXml(pl));
		// Colour 2000 gets no COLOR element, so MINQTY follows ITEMID directly.
		pl.addPart("x.dat", 2000, 1, LDrawPartOrigin.UNRESOLVED, false);
		assertTrue(gui.toXml(pl).contains("<ITEMID>x</ITEMID><MINQTY>1</MINQTY>"));

		run(() -> {
			tree().getSelectionModel().select(list.getChildren().get(0));
			// Removing the first lot, 3003.dat, leaves 3001.dat and the x.dat that was added to
			// the model directly.
			button(view, "Remove item").fire();
		});
		assertEquals(List.of("3001.dat", "x.dat"), pl.getSubElements(null).stream().map(LDIData::getName).toList());
		assertEquals(2, list.getChildren().size());
		run(() -> {
			tree().getSelectionModel().select(file);
			// With the file selected, Remove item takes the file off the tree.
			button(view, "Remove item").fire();
		});
		assertFalse(get(() -> tree().getRoot().getChildren().contains(file)));
		// no view stays on the removed item, and nothing to export without one
		assertTrue(get(() -> button(view, "Remove item").isDisable() && button(view, "PBG").isDisabled()));
	}

	@Test
	void editTabChangesTheFileUntilSavedOrRefreshed() throws Exception {
		TreeItem<LDIData> file = open("edit.mpd");
		Node view = get(() -> tab("Edit"));
		String result = get(() -> {
			Parent author = line(view, "Author");
			all(author, TextField.class).get(0).setText("Tester");
			// Set writes the field into the file's author lines, and the second Text of the result
			// row reports how many lines changed.
			button(author, "Set").fire();
			return all(line(view, "Result of last edit operation:"), Text.class).get(1).getText();
		});
		assertTrue(result.matches("Lines changed to set author: [1-9]\\d*"), result);
		// A changed file shows " *" after its name until it is saved.
		assertEquals("edit.mpd *", shownName(file));

		// Saving overwrites the copy under home; the saved text uses CRLF line ends and no longer
		// holds the old author.
		run(() -> button(tab("Item"), "Save item (overwrite)").fire());
		assertEquals("edit.mpd", shownName(file));
		String saved = Files.readString(home.resolve("edit.mpd"));
		assertTrue(saved.contains("0 Author: Tester\r\n") && !saved.contains("Sample Author"), saved);

		run(() -> {
			Parent desc = line(tab("Edit"), "Description");
			all(desc, TextField.class).get(0).setText("Changed");
			// This change exists only in memory: the part's description changes before any save.
			button(desc, "Set").fire();
		});
		assertEquals("Changed", ((LDIDFile) file.getValue()).getPart(gui.ctx).description);
		// Refresh rereads the file, dropping the unsaved description and the " *" mark.
		run(() -> button(tab("Item"), "Refresh item").fire());
		assertEquals("edit.mpd", shownName(file));
		assertEquals("Small wall", ((LDIDFile) file.getValue()).getPart(gui.ctx).description);

		// A file with no header lines; opening it selects it, and its Author field then shows
		// nothing.
		Path bare = Files.writeString(home.resolve("bare.ldr"), "1 4 0 0 0 1 0 0 0 1 0 0 0 1 3001.dat\n");
		run(() -> gui.openFiles(List.of(bare.toFile())));
		assertEquals("", get(() -> all(line(tab("Edit"), "Author"), TextField.class).get(0).getText()));
	}

	@Test
	void checkTabShowsResultsAndFixes() throws Exception {
		TreeItem<LDIData> file = open("check.mpd");
		Node view = get(() -> tab("Check"));
		String before = get(() -> all(view, TextArea.class).get(0).getText());
		// Check results start with the item's name and the kind it is checked as.
		assertTrue(before.startsWith("Checking check.mpd as part\n"), before);
		// top.ldr has no license line
		assertEquals(GuiHelper.argbToColor(LDICheckState.ERROR.argbCol), get(() -> all(view, Circle.class).get(0).getFill()));
		assertTrue(get(() -> all(view, Text.class).stream().anyMatch(t -> t.getText().equals("error"))));
		Button fix = get(() -> {
			List<Button> buttons = all(line(view, "Quick-Fix"), Button.class);
			assertTrue(all(line(view, "Quick-Help"), Button.class).size() > 0);
			// Among the Quick-Fix row's buttons, the one taken is enabled and styled with the
			// error colour F73F3F.
			return buttons.stream().filter(b -> !b.isDisable() && b.getStyle().contains("F73F3F")).findFirst().get();
		});
		// The fix opens a dialog that blocks until answered, so it is fired without waiting and
		// answer presses OK.
		Platform.runLater(fix::fire);
		// The dialog reports a positive number of changed lines, and the file is then marked as
		// changed.
		assertTrue(answer(ButtonType.OK).matches("Lines changed: [1-9]\\d*"));
		assertEquals("check.mpd *", shownName(file));
		assertNotEquals(before, get(() -> all(view, TextArea.class).get(0).getText()));

		// The first check box adds a check whose result includes colliding parts.
		run(() -> all(view, CheckBox.class).get(0).fire());
		assertTrue(get(() -> all(view, TextArea.class).get(0).getText()).contains("error: contains colliding parts\n"));

		run(() -> {
			button(root, "New part list").fire();
			button(tab("Item"), "Add part").fire();
		});
		// Selecting the tab again rechecks the current selection, now the new part list, checked
		// as a list.
		run(() -> tab("Check"));
		assertTrue(get(() -> all(view, TextArea.class).get(0).getText()).startsWith("Checking New part list as list\n"));
	}

	@Test
	void renderTabDrawsTheModelInSteps() throws Exception {
		TreeItem<LDIData> first = open("render.mpd");
		Node view = get(() -> tab("Render"));
		List<MeshView> meshes = get(() -> all(view, MeshView.class));
		// The sample's bricks give more than three meshes, all visible while every step is shown.
		assertTrue(meshes.size() > 3);
		assertTrue(get(() -> meshes.stream().allMatch(Node::isVisible)));
		run(() -> {
			NumberTextField to = all(view, NumberTextField.class).get(1);
			// The second number field is the last step shown; 1 hides the groups of the later
			// steps.
			to.setValue(1);
		});
		// the first of three steps holds the two red bricks
		assertTrue(get(() -> meshes.stream().anyMatch(m -> !m.getParent().isVisible())));
		assertTrue(get(() -> all(view, Text.class).stream().anyMatch(t -> t.getText().equals("of 3 steps"))));
		run(() -> {
			// A last step past the 3 steps, another drawing mode, a new camera view and an emptied
			// cache must still leave meshes drawn.
			all(view, NumberTextField.class).get(1).setValue(9999);
			@SuppressWarnings("unchecked")
			ComboBox<Object> mode = all(view, ComboBox.class).get(1);
			mode.getSelectionModel().select(mode.getItems().get(5));
			button(view, "Auto View").fire();
			button(view, "Dismiss Cache").fire();
		});
		assertTrue(get(() -> all(view, MeshView.class).size()) > 0);
		// drawn from the cache, with its own labels
		open("render2.mpd");
		// Reselecting the first file after another one was opened redraws it, and its label starts
		// with its file name.
		run(() -> tree().getSelectionModel().select(first));
		assertTrue(get(() -> all(view, Text.class).stream().anyMatch(t -> t.getText().startsWith("render.mpd ("))));
	}

	@Test
	void configureSavesTheContextAndAppliesIt() throws Exception {
		// a selected lot keeps its colour when the context changes
		TreeItem<LDIData> lot = get(() -> {
			button(root, "New part list").fire();
			button(tab("Item"), "Add part").fire();
			TreeItem<LDIData> child = tree().getSelectionModel().getSelectedItem().getChildren().get(0);
			tree().getSelectionModel().select(child);
			@SuppressWarnings("unchecked")
			ComboBox<Object> color = all(line(tab("Item"), "Name"), ComboBox.class).get(0);
			color.getSelectionModel().select(gui.ctx.getColorById(4));
			return child;
		});
		// The dialog blocks until it is closed, so it is opened without waiting, and the sleep
		// gives it time to show before its controls are searched.
		Platform.runLater(() -> button(root, "Configure").fire());
		Thread.sleep(500);
		run(() -> {
			// The Configure dialog is found as a window whose scene root is a DialogPane.
			DialogPane dp = (DialogPane) Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
					.findFirst().get().getScene().getRoot();
			List<TextField> fields = all(dp, TextField.class);
			fields.stream().filter(f -> "default author".equals(f.getPromptText())).findFirst().get().setText("Conf Author");
			// The first number field in the dialog is the thread maximum; 2 reappears as THREADS
			// [max=2] in the saved file.
			all(dp, NumberTextField.class).get(0).setValue(2);
			@SuppressWarnings("unchecked")
			ListView<Object> sources = all(dp, ListView.class).get(0);
			// Removing the second source and adding the unofficial folder leaves two PART_SOURCE
			// entries in the saved file.
			sources.getSelectionModel().select(1);
			button(dp, "Remove").fire();
			fields.stream().filter(f -> "folder or zip file".equals(f.getPromptText())).findFirst().get().setText(ToolRun.UNOFFICIAL);
			@SuppressWarnings("unchecked")
			ChoiceBox<Object> origin = all(dp, ChoiceBox.class).get(0);
			origin.setValue(LDrawPartOrigin.UNOFFICIAL);
			button(dp, "Add").fire();
		});
		// OK saves and applies the context; the selected lot keeps colour 4 afterwards.
		answer(ButtonType.OK);
		assertEquals(4, lot.getValue().getColId());
		String saved = Files.readString(home.resolve(".dravetro/context.ldr"));
		// Splitting on PART_SOURCE gives 3 pieces when it occurs exactly twice inside the text.
		assertTrue(saved.split("PART_SOURCE").length == 3 && saved.contains("DEF_AUTHOR [data=Conf Author]") && saved.contains("THREADS [max=2]")
				&& saved.contains("[origin=unofficial] [dest=" + ToolRun.UNOFFICIAL + "]\r\n"), saved);
		assertEquals("Conf Author", get(() -> {
			Parent author = line(tab("Edit"), "Author");
			// <<def copies the configured default author into the Author field.
			button(author, "<<def").fire();
			return all(author, TextField.class).get(0).getText();
		}));
		// A second window built with a fresh LDIGui reads the saved context, so it starts with 2
		// threads.
		assertEquals(2, get(() -> {
			Stage second = new Stage();
			LDIGui next = new LDIGui(second, null);
			second.close();
			return next.ctx.getMaxThreads();
		}));
	}

	@Test
	void logTabShowsMessagesFromAnyThread() throws Exception {
		// gui.log is called off the FX thread here, and the message must still reach the Log tab.
		new Thread(() -> gui.log("from a worker")).start();
		run(() -> gui.openFiles(List.of(new File(home.toFile(), "absent.ldr"))));
		// Gives the worker's message time to arrive before the tab is read.
		Thread.sleep(300);
		String log = get(() -> all(tab("Log"), TextArea.class).get(0).getText());
		assertTrue(log.contains("from a worker\n") && log.contains("Opening ") && log.contains("could not read file"), log);
	}

	// the Web tab, against the stand-in of the web services

	@SuppressWarnings("unchecked")
	static TreeTableView<LDIExternalActionResult> results(Node web) {
		// The first TreeTableView in the Web tab holds the search results, one top-level row per
		// hit.
		return all(web, TreeTableView.class).get(0);
	}

	/**
	 * Only the descriptions of the item's direct children.
	 */
	static List<String> rows(TreeItem<LDIExternalActionResult> item) {
		return item.getChildren().stream().map(c -> c.getValue().description).toList();
	}

	static TreeItem<LDIExternalActionResult> search(Node web, String button, String key) throws Exception {
		// The first text field is the search key. Rows are read in the same FX task as the click,
		// so the search is expected to have added them by the time the button handler returns; the
		// last top-level row is the newest hit, or null when there are none.
		return get(() -> {
			all(web, TextField.class).get(0).setText(key);
			button(web, button).fire();
			TreeItem<LDIExternalActionResult> top = results(web).getRoot();
			return top.getChildren().isEmpty() ? null : top.getChildren().get(top.getChildren().size() - 1);
		});
	}

	/** The buttons of the item's row; on the FX thread. */
	static List<Button> rowButtons(Node web, TreeItem<LDIExternalActionResult> item) {
		// Rows exist only for visible items and are reused, so the item is scrolled into view and
		// the table refreshed and laid out before the visible row bound to it is taken.
		TreeTableView<LDIExternalActionResult> table = results(web);
		table.scrollTo(table.getRow(item));
		table.refresh();
		table.layout();
		return all(table, TreeTableRow.class).stream().filter(r -> r.isVisible() && r.getTreeItem() == item)
				.findFirst().map(r -> all(r, Button.class)).get();
	}

	static List<String> buttonTexts(Node web, TreeItem<LDIExternalActionResult> item) throws Exception {
		return get(() -> rowButtons(web, item).stream().map(Button::getText).toList());
	}

	static void press(Node web, TreeItem<LDIExternalActionResult> item, String text) throws Exception {
		run(() -> rowButtons(web, item).stream().filter(b -> b.getText().equals(text)).findFirst().get().fire());
	}

	static String log() throws Exception {
		// Reads the Log tab without selecting it, so the Web tab stays shown.
		return get(() -> all(all(root, TabPane.class).get(0).getTabs().stream().filter(t -> t.getText().equals("Log"))
				.findFirst().get().getContent(), TextArea.class).get(0).getText());
	}

	@Test
	void webTabSearchesEachServiceAndAll() throws Exception {
		Node web = get(() -> tab("Web"));
		run(() -> button(web, "Clear results").fire());
		// All with an empty key adds no row.
		assertNull(search(web, "All", ""));
		// Bricklink and Rebrickable each answer two of the buttons, so their hits appear twice;
		// the RB set button looks up a set number, hence the key 1000.
		List<String> found = List.of("[OMR] 1000-1 Small Wall (2020): 1000-1 - Small Wall.mpd", "[BL S] 1000-1 Small Wall",
				"[BL S] 1000-1 Small Wall", "[RB] 1000-1 Small Wall (2020, 12 parts)", "[RB] 1000-1 Small Wall (2020, 12 parts)");
		String[] buttons = { "OMR", "Ass. BL", "Full BL product", "Ass. RB", "RB set" };
		for (String b: buttons)
			search(web, b, b.equals("RB set") ? "1000" : "wall");
		TreeItem<LDIExternalActionResult> top = results(web).getRoot();
		assertEquals(found, rows(top));
		run(() -> button(web, "Clear results").fire());
		assertEquals(List.of(), rows(top));
		// All with the key 1000 yields the same five rows in the same order.
		search(web, "All", "1000");
		assertEquals(found, rows(top));
	}

	@Test
	void webTabRowButtonsLoadInventoriesAndFillPartLists() throws Exception {
		Node web = get(() -> tab("Web"));
		run(() -> button(web, "Clear results").fire());
		// a Bricklink set: product, inventories, a part searched in the library, a part list
		TreeItem<LDIExternalActionResult> set = search(web, "Ass. BL", "racer");
		assertEquals(List.of("X", "Product", "WWW", "Inv.Reg.", "Inv.All"), buttonTexts(web, set));
		// Inv.Reg. loads the three regular entries as children; after Un.Inv. removes them,
		// Inv.All loads four, with the alternate last.
		press(web, set, "Inv.Reg.");
		assertEquals(3, set.getChildren().size());
		press(web, set, "Un.Inv.");
		press(web, set, "Inv.All");
		assertEquals("3003 Brick 2 x 2, Yellow x1 (alternate)", rows(set).get(3));
		TreeItem<LDIExternalActionResult> tyre = set.getChildren().get(0), brick = set.getChildren().get(1);
		// S opens a library search dialog that blocks, so it is fired without waiting, and the
		// loop below polls up to 300 times, 100 ms apart.
		Platform.runLater(() -> rowButtons(web, brick).stream().filter(b -> b.getText().equals("S")).findFirst().get().fire());
		boolean chosen = false;
		for (int i = 0; i < 300 && !chosen; i++, Thread.sleep(100))
			chosen = get(() -> {
				for (Window w: Window.getWindows())
					if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane dp && dp.getContent() instanceof LDIVSearch) {
						@SuppressWarnings("unchecked")
						ListView<LDrawPart> parts = all(dp, ListView.class).get(0);
						// The subpart file is not offered; picking 3001.dat adds an [R] row under
						// the brick.
						assertFalse(parts.getItems().stream().anyMatch(p -> p.loadedFromFilename.equals("3001s01.dat")));
						parts.getSelectionModel().select(parts.getItems().stream().filter(p -> p.loadedFromFilename.equals("3001.dat")).findFirst().get());
						((Button) dp.lookupButton(ButtonType.OK)).fire();
						return true;
					}
				return false;
			});
		assertEquals(List.of("[R] 3001 Brick 2 x 4"), rows(brick));
		// an assembly of colour 16 below the tyres takes their colour; amounts multiply
		run(() -> {
			LDIExternalActionResult sub = new LDIExternalActionResult("sub");
			sub.actions.add(new LDIEAPart("3004.dat", "Brick 1 x 2", 16, 3));
			tyre.getChildren().add(new TreeItem<>(sub));
		});
		// C.List makes a new part list at the end of the tree, named "PL " plus the row's
		// description. Under the tyre row (colour 0, ×4) the colour 16 assembly of 3 becomes
		// 3004.dat in colour 0 with 4 × 3 = 12, and the tyre itself is not listed.
		press(web, set, "C.List");
		TreeItem<LDIData> list = get(() -> tree().getRoot().getChildren().get(tree().getRoot().getChildren().size() - 1));
		LDIDPartList pl = gui.getAsPartList(list);
		assertEquals("PL [BL S] 1001-1 Racer", pl.getName());
		assertEquals("[3004.dat 0 12, 3001.dat 14 2, 3003.dat 0 1, 3003.dat 14 1]", lots(pl));
		// +WS adds the resolved part as a new item at the end of the tree.
		press(web, brick.getChildren().get(0), "+WS");
		assertEquals("3001.dat", get(() -> tree().getRoot().getChildren().get(tree().getRoot().getChildren().size() - 1).getValue().getName()));
		run(() -> tree().getSelectionModel().select(list));
		// With the list selected, +LI adds the third row (3003.dat, colour 0, 1) and +SLI adds the
		// whole set again, so 3003.dat in colour 0 reaches 1 + 1 + 1 = 3 and the other lots
		// double.
		press(web, set.getChildren().get(2), "+LI");
		press(web, set, "+SLI");
		assertEquals("[3004.dat 0 24, 3001.dat 14 4, 3003.dat 0 3, 3003.dat 14 2]", lots(pl));
		// Product adds the set itself as a fifth child row.
		press(web, set, "Product");
		assertEquals("[BL S] 1001-1 Racer", rows(set).get(4));

		// a moved part, replaced by its target
		TreeItem<LDIExternalActionResult> moved = search(web, "Ass. BL", "3001a");
		// M replaces the moved part by its target as a child row and removes the M button.
		press(web, moved, "M");
		assertEquals(List.of("[R] 3001 Brick 2 x 4"), rows(moved));
		assertFalse(buttonTexts(web, moved).contains("M"));

		// Rebrickable: a set's inventory, a set found by search
		TreeItem<LDIExternalActionResult> rb = search(web, "RB set", "1000");
		assertEquals(List.of("X", "WWW", "Img.", "Inventory", "PBG"), buttonTexts(web, rb));
		// The Rebrickable inventory of 1000-1 has four rows including the spare; Un.Inv. removes
		// them all.
		press(web, rb, "Inventory");
		assertEquals(4, rb.getChildren().size());
		press(web, rb, "Un.Inv.");
		assertEquals(0, rb.getChildren().size());
		TreeItem<LDIExternalActionResult> tower = search(web, "Ass. RB", "tower");
		// Set loads the found set as a child row; the hit's own second action is its absolute page
		// link.
		press(web, tower, "Set");
		assertEquals(List.of("[RB] 1002-1 Tower (2022, 14 parts)"), rows(tower));
		LDIEAWeblink page = (LDIEAWeblink) tower.getValue().actions.get(1);
		assertEquals(System.getProperty("rebrickable.url") + "/sets/1002-1/", page.url);
		// Img. on the child row shows that set's image in the preview.
		press(web, tower.getChildren().get(0), "Img.");
		assertNotNull(get(() -> all(web, ImageView.class).get(0).getImage()));
	}

	static String lots(LDIDPartList pl) {
		// Unlike the part list test, lots here are read with the GUI's context.
		return pl.getSubElements(gui.ctx).stream().map(l -> l.getName() + " " + l.getColId() + " " + l.getAmount()).toList().toString();
	}

	@Test
	void webTabPreviewsImagesCachesAndResolves() throws Exception {
		Node web = get(() -> tab("Web"));
		run(() -> button(web, "Clear results").fire());
		TreeItem<LDIExternalActionResult> set = search(web, "RB set", "1002");
		search(web, "Ass. BL", "tower");
		// Resolve inventories loads the inventory of every top-level row, giving three children
		// each.
		run(() -> button(web, "Resolve inventories").fire());
		TreeItem<LDIExternalActionResult> top = results(web).getRoot();
		assertEquals(List.of(3, 3), top.getChildren().stream().map(c -> c.getChildren().size()).toList());

		// the selected part rendered; its image only from the cache while images load manually
		@SuppressWarnings("unchecked")
		ComboBox<Object> images = all(web, ComboBox.class).get(1);
		// Selecting a part row renders it as meshes; with the first image mode the preview stays
		// empty, and choosing index 1 loads the next part's image.
		run(() -> results(web).getSelectionModel().select(set.getChildren().get(0)));
		assertTrue(get(() -> all(web, MeshView.class).size()) > 0);
		assertNull(get(() -> all(web, ImageView.class).get(0).getImage()));
		run(() -> {
			images.getSelectionModel().select(1);
			results(web).getSelectionModel().select(set.getChildren().get(1));
		});
		assertNotNull(get(() -> all(web, ImageView.class).get(0).getImage()));
		run(() -> {
			images.getSelectionModel().select(2);
			// With index 2, Load all images puts images into the rows, so at least four ImageViews
			// exist after layout.
			button(web, "Load all images").fire();
		});
		assertTrue(get(() -> {
			results(web).layout();
			return all(results(web), ImageView.class).size();
		}) >= 4);

		// documents come from the cache unless the mode reloads them
		@SuppressWarnings("unchecked")
		ComboBox<Object> cache = all(web, ComboBox.class).get(0);
		String doc = "loading " + System.getProperty("rebrickable.url") + "/api/v3/lego/sets/1002-1/";
		String img = "loading " + System.getProperty("rebrickable.url") + "/media/sets/1002-1.png";
		// Counts of set-document and image loads in the log so far, compared after one search per
		// cache mode.
		int[] before = { count(log(), doc), count(log(), img) };
		for (int mode = 0; mode < 3; mode++) {
			int m = mode;
			run(() -> {
				cache.getSelectionModel().select(m);
				button(web, "Clear results").fire();
			});
			search(web, "RB set", "1002");
			run(() -> button(web, "Load all images").fire());
		}
		Thread.sleep(300);
		// Across the three modes the document was loaded twice and the image once.
		assertEquals(before[0] + 2, count(log(), doc));
		assertEquals(before[1] + 1, count(log(), img));
		// Back to the first cache mode for the rest of the test.
		run(() -> cache.getSelectionModel().select(0));

		// moved parts resolved, a row removed, all cleared
		TreeItem<LDIExternalActionResult> moved = search(web, "Ass. BL", "3001a");
		// Resolve ~moved parts resolves every moved-part row at once, giving the same child row as
		// M.
		run(() -> button(web, "Resolve ~moved parts").fire());
		assertEquals(List.of("[R] 3001 Brick 2 x 4"), rows(moved));
		press(web, moved, "X");
		// X removes the moved-part row, leaving the set searched in the last cache mode.
		assertEquals(List.of("[RB] 1002-1 Tower (2022, 14 parts)"), rows(top));
		run(() -> button(web, "Clear results").fire());
		assertEquals(List.of(), rows(top));
		// Clearing the results also empties the preview image.
		assertNull(get(() -> all(web, ImageView.class).get(0).getImage()));
	}

	static int count(String text, String line) {
		// Pattern.quote makes the dots of the URL literal, and limit -1 keeps trailing empty
		// pieces, so "a\nL\nL\n" split on "L\n" gives 3 pieces and a count of 2.
		return text.split(java.util.regex.Pattern.quote(line + "\n"), -1).length - 1;
	}
}

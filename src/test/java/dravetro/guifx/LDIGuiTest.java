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
import javafx.scene.control.TreeView;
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
import dravetro.ldraw.LDrawPartOrigin;
import dravetro.tools.ToolRun;

/**
 * Drives the window's real controls on the FX thread; runs under a display (xvfb-run -a).
 */
class LDIGuiTest {
	@TempDir
	static Path home;
	static LDIGui gui;
	static Node root;

	@BeforeAll
	static void start() throws Exception {
		ToolRun.home(home, true);
		// as the starter does
		System.setProperty("prism.lcdtext", "false");
		System.setProperty("prism.forceGPU", "true");
		Platform.startup(() -> {});
		run(() -> {
			gui = new LDIGui(new Stage(), null);
			root = Window.getWindows().get(0).getScene().getRoot();
		});
	}

	@AfterAll
	static void stop() {
		Platform.exit();
	}

	static <T> T get(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<>(c);
		Platform.runLater(f);
		return f.get(120, TimeUnit.SECONDS);
	}

	static void run(Runnable r) throws Exception {
		get(() -> { r.run(); return null; });
	}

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

	static Button button(Node in, String text) {
		return all(in, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	/** Selects the tab; on the FX thread. */
	static Node tab(String name) {
		TabPane tabs = all(root, TabPane.class).get(0);
		Tab tab = tabs.getTabs().stream().filter(t -> t.getText().equals(name)).findFirst().get();
		tabs.getSelectionModel().select(tab);
		return tab.getContent();
	}

	@SuppressWarnings("unchecked")
	static TreeView<LDIData> tree() {
		return all(root, TreeView.class).get(0);
	}

	static TreeItem<LDIData> open(String name) throws Exception {
		Path f = home.resolve(name);
		Files.copy(Path.of(ToolRun.MODELS, "wall.mpd"), f);
		run(() -> gui.openFiles(List.of(f.toFile())));
		return get(() -> tree().getSelectionModel().getSelectedItem());
	}

	static String shownName(TreeItem<LDIData> item) throws Exception {
		return get(() -> {
			tree().layout();
			return all(tree(), TreeCell.class).stream().filter(c -> c.getTreeItem() == item).findFirst().get().getText();
		});
	}

	/** Waits for a dialog, returns its content text and presses its button. */
	static String answer(ButtonType type) throws Exception {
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
		assertTrue(get(() -> all(view, Text.class).stream().anyMatch(t -> t.getText().equals("14 lines in 3 steps require 0 kb"))));
		String header = get(() -> {
			button(view, "Copy to clipboard").fire();
			return all(view, TextArea.class).get(0).getText();
		});
		assertTrue(header.startsWith("0 FILE wall.ldr\n0 Small wall\n") && header.endsWith("0 !LICENSE Licensed under CC BY 4.0 : see CAreadme.txt\n"));
		assertEquals(header, get(() -> Clipboard.getSystemClipboard().getString()));
		assertEquals("Part,Color,Quantity\n3003,1,1\n3001,4,2\nu9001,14,2\n3004,15,1\n3004,16,1\n",
				gui.toCsv(file.getValue().getPartList(gui.ctx)));

		// a new list with two lots, named, coloured and counted in the Item tab, then sorted
		TreeItem<LDIData> list = get(() -> {
			button(root, "New part list").fire();
			button(view, "Add part").fire();
			button(view, "Add part").fire();
			return tree().getSelectionModel().getSelectedItem();
		});
		String[][] lots = { { "3001.dat", "4", "3" }, { "3003.dat", "1", "2" } };
		for (int i = 0; i < 2; i++) {
			String[] lot = lots[i];
			TreeItem<LDIData> child = list.getChildren().get(i);
			run(() -> {
				tree().getSelectionModel().select(child);
				all(line(view, "Name"), TextField.class).get(0).setText(lot[0]);
				@SuppressWarnings("unchecked")
				ComboBox<Object> color = all(line(view, "Name"), ComboBox.class).get(0);
				color.getSelectionModel().select(gui.ctx.getColorById(Integer.parseInt(lot[1])));
				all(line(view, "Amount"), TextField.class).get(1).setText(lot[2]);
			});
		}
		assertEquals("3001.dat", shownName(list.getChildren().get(0)));
		run(() -> {
			tree().getSelectionModel().select(list);
			button(view, "Trigger part sort").fire();
		});
		assertTrue(get(() -> all(view, Text.class).stream().anyMatch(t -> t.getText().equals("5 parts in 2 lots and 2 colors"))));
		LDIDPartList pl = gui.getAsPartList(list);
		assertEquals("[options]\nkind=basic\ncaption=New part list\ndescription=New part list\n\n<items>\n"
				+ "3003.dat: [color=1] [count=2]\n3001.dat: [color=4] [count=3]\n", gui.toPbg(pl));
		assertEquals("<INVENTORY>\n<ITEM><ITEMTYPE>P</ITEMTYPE><ITEMID>3003</ITEMID><COLOR>7</COLOR><MINQTY>2</MINQTY></ITEM>\n"
				+ "<ITEM><ITEMTYPE>P</ITEMTYPE><ITEMID>3001</ITEMID><COLOR>5</COLOR><MINQTY>3</MINQTY></ITEM>\n</INVENTORY>\n", gui.toXml(pl));
		pl.addPart("x.dat", 2000, 1, LDrawPartOrigin.UNRESOLVED, false);
		assertTrue(gui.toXml(pl).contains("<ITEMID>x</ITEMID><MINQTY>1</MINQTY>"));

		run(() -> {
			tree().getSelectionModel().select(list.getChildren().get(0));
			button(view, "Remove item").fire();
		});
		assertEquals(List.of("3001.dat", "x.dat"), pl.getSubElements(null).stream().map(LDIData::getName).toList());
		assertEquals(2, list.getChildren().size());
		run(() -> {
			tree().getSelectionModel().select(file);
			button(view, "Remove item").fire();
		});
		assertFalse(get(() -> tree().getRoot().getChildren().contains(file)));
	}

	@Test
	void editTabChangesTheFileUntilSavedOrRefreshed() throws Exception {
		TreeItem<LDIData> file = open("edit.mpd");
		Node view = get(() -> tab("Edit"));
		String result = get(() -> {
			Parent author = line(view, "Author");
			all(author, TextField.class).get(0).setText("Tester");
			button(author, "Set").fire();
			return all(line(view, "Result of last edit operation:"), Text.class).get(1).getText();
		});
		assertTrue(result.matches("Lines changed to set author: [1-9]\\d*"), result);
		assertEquals("edit.mpd *", shownName(file));

		run(() -> button(tab("Item"), "Save item (overwrite)").fire());
		assertEquals("edit.mpd", shownName(file));
		String saved = Files.readString(home.resolve("edit.mpd"));
		assertTrue(saved.contains("0 Author: Tester\r\n") && !saved.contains("Sample Author"), saved);

		run(() -> {
			Parent desc = line(tab("Edit"), "Description");
			all(desc, TextField.class).get(0).setText("Changed");
			button(desc, "Set").fire();
		});
		assertEquals("Changed", ((LDIDFile) file.getValue()).getPart(gui.ctx).description);
		run(() -> button(tab("Item"), "Refresh item").fire());
		assertEquals("edit.mpd", shownName(file));
		assertEquals("Small wall", ((LDIDFile) file.getValue()).getPart(gui.ctx).description);
	}

	@Test
	void checkTabShowsResultsAndFixes() throws Exception {
		TreeItem<LDIData> file = open("check.mpd");
		Node view = get(() -> tab("Check"));
		String before = get(() -> all(view, TextArea.class).get(0).getText());
		assertTrue(before.startsWith("Checking check.mpd as part\n"), before);
		// top.ldr has no license line
		assertEquals(GuiHelper.argbToColor(LDICheckState.ERROR.argbCol), get(() -> all(view, Circle.class).get(0).getFill()));
		assertTrue(get(() -> all(view, Text.class).stream().anyMatch(t -> t.getText().equals("error"))));
		Button fix = get(() -> {
			List<Button> buttons = all(line(view, "Quick-Fix"), Button.class);
			assertTrue(all(line(view, "Quick-Help"), Button.class).size() > 0);
			return buttons.stream().filter(b -> !b.isDisable() && b.getStyle().contains("F73F3F")).findFirst().get();
		});
		Platform.runLater(fix::fire);
		assertTrue(answer(ButtonType.OK).matches("Lines changed: [1-9]\\d*"));
		assertEquals("check.mpd *", shownName(file));
		assertNotEquals(before, get(() -> all(view, TextArea.class).get(0).getText()));

		run(() -> all(view, CheckBox.class).get(0).fire());
		assertTrue(get(() -> all(view, TextArea.class).get(0).getText()).contains("error: contains colliding parts\n"));

		run(() -> {
			button(root, "New part list").fire();
			button(tab("Item"), "Add part").fire();
		});
		run(() -> tab("Check"));
		assertTrue(get(() -> all(view, TextArea.class).get(0).getText()).startsWith("Checking New part list as list\n"));
	}

	@Test
	void renderTabDrawsTheModelInSteps() throws Exception {
		open("render.mpd");
		Node view = get(() -> tab("Render"));
		List<MeshView> meshes = get(() -> all(view, MeshView.class));
		assertTrue(meshes.size() > 3);
		assertTrue(get(() -> meshes.stream().allMatch(Node::isVisible)));
		run(() -> {
			NumberTextField to = all(view, NumberTextField.class).get(1);
			to.setValue(1);
		});
		// the first of three steps holds the two red bricks
		assertTrue(get(() -> meshes.stream().anyMatch(m -> !m.getParent().isVisible())));
		assertTrue(get(() -> all(view, Text.class).stream().anyMatch(t -> t.getText().equals("of 3 steps"))));
		run(() -> {
			all(view, NumberTextField.class).get(1).setValue(9999);
			@SuppressWarnings("unchecked")
			ComboBox<Object> mode = all(view, ComboBox.class).get(1);
			mode.getSelectionModel().select(mode.getItems().get(5));
			button(view, "Auto View").fire();
			button(view, "Dismiss Cache").fire();
		});
		assertTrue(get(() -> all(view, MeshView.class).size()) > 0);
	}

	@Test
	void configureSavesTheContextAndAppliesIt() throws Exception {
		Platform.runLater(() -> button(root, "Configure").fire());
		Thread.sleep(500);
		run(() -> {
			DialogPane dp = (DialogPane) Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane)
					.findFirst().get().getScene().getRoot();
			List<TextField> fields = all(dp, TextField.class);
			fields.stream().filter(f -> "default author".equals(f.getPromptText())).findFirst().get().setText("Conf Author");
			all(dp, NumberTextField.class).get(0).setValue(2);
			@SuppressWarnings("unchecked")
			ListView<Object> sources = all(dp, ListView.class).get(0);
			sources.getSelectionModel().select(1);
			button(dp, "Remove").fire();
			fields.stream().filter(f -> "folder or zip file".equals(f.getPromptText())).findFirst().get().setText(ToolRun.UNOFFICIAL);
			@SuppressWarnings("unchecked")
			ChoiceBox<Object> origin = all(dp, ChoiceBox.class).get(0);
			origin.setValue(LDrawPartOrigin.UNOFFICIAL);
			button(dp, "Add").fire();
		});
		answer(ButtonType.OK);
		String saved = Files.readString(home.resolve(".dravetro/context.ldr"));
		assertTrue(saved.split("PART_SOURCE").length == 3 && saved.contains("DEF_AUTHOR [data=Conf Author]") && saved.contains("THREADS [max=2]")
				&& saved.contains("[origin=unofficial] [dest=" + ToolRun.UNOFFICIAL + "]\r\n"), saved);
		assertEquals("Conf Author", get(() -> {
			Parent author = line(tab("Edit"), "Author");
			button(author, "<<def").fire();
			return all(author, TextField.class).get(0).getText();
		}));
		assertEquals(2, get(() -> {
			Stage second = new Stage();
			LDIGui next = new LDIGui(second, null);
			second.close();
			return next.ctx.getMaxThreads();
		}));
	}

	@Test
	void logTabShowsMessagesFromAnyThread() throws Exception {
		new Thread(() -> gui.log("from a worker")).start();
		run(() -> gui.openFiles(List.of(new File(home.toFile(), "absent.ldr"))));
		Thread.sleep(300);
		String log = get(() -> all(tab("Log"), TextArea.class).get(0).getText());
		assertTrue(log.contains("from a worker\n") && log.contains("Opening ") && log.contains("could not read file"), log);
	}
}

package dravetro.guifx.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import dravetro.context.LDICColor;
import dravetro.context.LDICPartSource;
import dravetro.guifx.LDIGui;
import dravetro.ldraw.LDrawPart;
import dravetro.util.StringNumberComparator;

/**
 * Pane of the part search dialog: finds library parts whose name or description holds the words
 * of a description, the best matches first.
 */
public class LDIVSearch extends VBox {

	private final LDIGui main;
	private final Text lookingFor;
	private final ListView<LDrawPart> results;

	public LDIVSearch(LDIGui gui) {
		main = gui;

		setPadding(new Insets(10, 10, 10, 10));
		setSpacing(10);

		lookingFor = new Text();
		getChildren().add(lookingFor);

		results = new ListView<>();
		results.setPrefSize(500, 300);
		results.setCellFactory((given) -> new ListCell<LDrawPart>() {
			@Override
			public void updateItem(LDrawPart part, boolean empty) {
				super.updateItem(part, empty);
				setText(empty || part == null ? null : part.loadedFromFilename + "  " + part.description);
			}
		});
		VBox.setVgrow(results, Priority.ALWAYS);
		getChildren().add(results);
	}

	/**
	 * Shows what is looked for and lists the parts of all sources matching a word of
	 * <code>desc</code>, those matching most words first.
	 */
	public void initDialogPartSearch(String partNo, String desc, int colId, int amount) {
		LDICColor col = main.ctx.getColorById(colId);
		lookingFor.setText("Looking for " + amount + " x " + partNo + " " + desc + " in color " + colId
				+ (col != null ? " " + col.name : ""));

		ArrayList<LDrawPart> headers = new ArrayList<>();
		for (LDICPartSource s: main.ctx.getSources())
			s.addAllPartHeaders(headers, main);
		String[] words = desc.toLowerCase().split("\\s+");
		HashMap<LDrawPart, Integer> scores = new HashMap<>();
		for (LDrawPart p: headers) {
			// a sub-part (Name: s\x.dat) is no part, and getSelectedPart's leaf name finds none
			if (p.givenName != null && p.givenName.indexOf('\\') >= 0)
				continue;
			String text = (p.loadedFromFilename + " " + p.description).toLowerCase();
			int score = 0;
			for (String w: words)
				if (w.length() > 0 && text.contains(w))
					score++;
			if (score > 0)
				scores.put(p, score);
		}
		List<LDrawPart> found = new ArrayList<>(scores.keySet());
		found.sort((a, b) -> {
			int d = scores.get(b) - scores.get(a);
			return d != 0 ? d : StringNumberComparator.compare(a.loadedFromFilename, b.loadedFromFilename);
		});
		results.getItems().setAll(found);
	}

	/**
	 * The chosen part, loaded whole, or <code>null</code> when none is chosen.
	 */
	public LDrawPart getSelectedPart() {
		LDrawPart header = results.getSelectionModel().getSelectedItem();
		return header != null ? main.ctx.getPart(null, header.loadedFromFilename, null) : null;
	}
}

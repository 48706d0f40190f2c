/*
 * Static helpers that show JavaFX file, directory and message dialogs owned by the stage passed to
 * setPrimaryStage, plus a conversion from packed ARGB ints to Colors. One FileChooser and one
 * DirectoryChooser are shared by all calls, so a title or initial file name set by one call stays
 * on the chooser until another call sets it again. Each dialog method blocks until its dialog
 * closes and then, when fixPrimary is true, calls fixPrimaryStage.
 */
package dravetro.guifx;

import java.io.File;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import dravetro.util.ColorHelper;

/**
 * helper class for common gui functinoality
 */
public class GuiHelper {
	/**
	 * Shared button types for yesNo and yesNoCancel; results are compared against these exact
	 * instances with ==, so callers must use them too.
	 */
	public final static ButtonType BT_YES = new ButtonType("Yes");
	public final static ButtonType BT_NO = new ButtonType("No");
	public final static ButtonType BT_CANCEL = new ButtonType("Cancel");
	
	private final static FileChooser fileChooser = new FileChooser();
	private final static DirectoryChooser dirChooser = new DirectoryChooser();

	/**
	 * Owner of every dialog; until setPrimaryStage is called it is null and the dialogs open
	 * without an owner.
	 */
	private static Stage primaryStage;
	
	public static void setPrimaryStage(Stage nps) {
		primaryStage = nps;
	}
	
	public static void fixPrimaryStage() {
	}
	
	public static File showFileOpenDialog(String title, boolean fixPrimary) {
		fileChooser.setTitle(title);
		// Returns null when the user cancels.
		File f = fileChooser.showOpenDialog(primaryStage);
		if (fixPrimary) {fixPrimaryStage();}
		return f;
	}
	
	public static List<File> showFileMultiOpenDialog(String title, boolean fixPrimary) {
		fileChooser.setTitle(title);
		// Returns null, not an empty list, when nothing is chosen.
		List<File> fs = fileChooser.showOpenMultipleDialog(primaryStage);
		if (fixPrimary) {fixPrimaryStage();}
		return fs;
	}
	
	public static File showFileSaveDialog(String title, String initialFilename, boolean fixPrimary) {
		fileChooser.setTitle(title);
		fileChooser.setInitialFileName(initialFilename);
		File f = fileChooser.showSaveDialog(primaryStage);
		if (fixPrimary) {fixPrimaryStage();}
		return f;
	}
	
	public static File showDirOpenDialog(String title, boolean fixPrimary) {
		dirChooser.setTitle(title);
		File f = dirChooser.showDialog(primaryStage);
		if (fixPrimary) {fixPrimaryStage();}
		return f;
	}
	
	/**
	 * Color(red, green, blue, opacity) takes each value in the 0..1 range, so the ColorHelper
	 * getters must return that range or the constructor throws.
	 */
	public static Color argbToColor(int argb) {
		return new Color(ColorHelper.getR(argb), ColorHelper.getG(argb), ColorHelper.getB(argb), ColorHelper.getA(argb));
	}
	
	public static boolean yesNo(AlertType type, String title, String header, String content, boolean defaultToYes, boolean fixPrimary) {
		Alert alert = new Alert(type);
		alert.setResizable(true);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		alert.getButtonTypes().clear();
		alert.getButtonTypes().addAll(BT_NO, BT_YES);

		// lookupButton only finds buttons already in the button types, so this must follow the
		// addAll above; exactly one of the two becomes the default, the one Enter triggers.
		Button button = (Button)alert.getDialogPane().lookupButton(BT_YES);
		button.setDefaultButton(defaultToYes);
		button = (Button)alert.getDialogPane().lookupButton(BT_NO);
		button.setDefaultButton(!defaultToYes);
		
		// True only when Yes was chosen.
		boolean res = alert.showAndWait().get() == BT_YES;
		if (fixPrimary) {fixPrimaryStage();}
		return res;
	}
	
	public static ButtonType yesNoCancel(AlertType type, String title, String header, String content, boolean fixPrimary) {
		Alert alert = new Alert(type);
		alert.setResizable(true);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		alert.getButtonTypes().clear();
		alert.getButtonTypes().addAll(BT_CANCEL, BT_NO, BT_YES);

		// Cancel is the default, so pressing Enter neither confirms nor rejects.
		Button button = (Button)alert.getDialogPane().lookupButton(BT_CANCEL);
		button.setDefaultButton(true);
		button = (Button)alert.getDialogPane().lookupButton(BT_NO);
		button.setDefaultButton(false);
		button = (Button)alert.getDialogPane().lookupButton(BT_YES);
		button.setDefaultButton(false);
		
		ButtonType res = alert.showAndWait().get();
		if (fixPrimary) {fixPrimaryStage();}
		return res;
	}
	
	public static void alert(AlertType type, String title, String header, String content, boolean fixPrimary) {
		Alert alert = new Alert(type);
		alert.setResizable(true);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		
		// Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the pane's minimum height follows
		// its preferred height and long content text is not cut off.
		alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY); 
		alert.showAndWait();
		if (fixPrimary) {fixPrimaryStage();}
	}
	
	public static void alertLargeContent(AlertType type, String title, String header, String content, boolean fixPrimary) {
		Alert alert = new Alert(type);
		alert.setResizable(true);
		alert.setTitle(title);
		alert.setHeaderText(header);
		
		// The content goes into a read-only TextArea instead of the content text so it can be
		// scrolled and selected; the 550 minimum height leaves room for it.
		TextArea ta = new TextArea(content);
		ta.setEditable(false);
		alert.getDialogPane().setContent(ta);
		alert.getDialogPane().setMinHeight(550);
		
		alert.showAndWait();
		if (fixPrimary) {fixPrimaryStage();}
	}
	
}

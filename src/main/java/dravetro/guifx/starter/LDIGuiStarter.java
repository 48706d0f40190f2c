package dravetro.guifx.starter;

import javafx.application.Application;
import javafx.stage.Stage;

import dravetro.guifx.LDIGui;

/**
 * JavaFX starter class
 */
public class LDIGuiStarter extends Application {

    public static void main(String[] args) {
    	startGui();
    }
    
    public static void startGui() {
	    // Prism reads these properties when the toolkit starts, so they must be set before launch.
	    System.setProperty("prism.lcdtext", "false");		//disable LCD text rendering
	    System.setProperty("prism.forceGPU", "true");		//try to force gpu hardware rendering
	    
	    // Blocks until the application exits. The command-line args are not passed on.
	    launch(new String[]{});
    }

	@Override
	public void start(Stage primaryStage) throws Exception {
    	new LDIGui(primaryStage, getHostServices());
	}

}

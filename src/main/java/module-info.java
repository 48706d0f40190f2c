/**
 * Exports only the GUI starter package and passes JavaFX graphics and controls on to its readers.
 */
module LDInspector {
	exports dravetro.guifx.starter;
	
	requires transitive javafx.graphics;
	requires transitive javafx.controls;
	requires org.json;
}

/*
 * A text field accepting up to maxDigits decimal digits that keeps the public value property and
 * its text in step in both directions; Up and Down step the value between 0 and maxVal.
 */
package dravetro.guifx;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class NumberTextField extends TextField {
	public final SimpleIntegerProperty value = new SimpleIntegerProperty();
	private int maxVal;
	
	public NumberTextField(int initValue, int maxDigits) {
		// Nine digits is the most that always fits an int.
		if (maxDigits < 1 || maxDigits > 9) {
			maxDigits = 9;
		}
		
		String regex = "\\d{0," + maxDigits + "}";
		
		value.set(initValue);
		// maxVal becomes maxDigits nines, e.g. 3 gives 999.
		for (int i = 0; i < maxDigits; ++i) {
			maxVal = 10*maxVal + 9;
		}
		
		setText(Integer.toString(initValue));

		value.addListener((obs, oldVal, newVal) -> setValue(newVal.intValue()));
		
		textProperty().addListener((obs, oldVal, newVal) -> {
			// Edits with non-digits or too many digits are undone; empty text passes the regex but
			// fails parseInt, leaving value unchanged.
			if (!newVal.matches(regex)) {
				setText(oldVal);
				return;
			}

			try {
				int nvi = Integer.parseInt(newVal);
				if (nvi < 0) {
					return;
				}
				if (nvi == value.intValue()) {
					return;
				}
				value.set(nvi);
			} catch (NumberFormatException e) {}
		});
		
		addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				int cv = value.intValue();

				if (keyEvent.getCode() == KeyCode.DOWN) {
					if (cv > 0) {
						setValue(value.intValue()-1);
					}
					keyEvent.consume();
				}

				if (keyEvent.getCode() == KeyCode.UP) {
					if (cv < maxVal) {
						setValue(value.intValue()+1);
					}
					keyEvent.consume();
				}
			}
		});
	}

	/**
	 * The text listener may already have stored newValue, so the check skips a repeated set.
	 */
	public void setValue(int newValue) {
		setText(Integer.toString(newValue));
		if (value.intValue() == newValue) {return;}
		value.set(newValue);
	}

}

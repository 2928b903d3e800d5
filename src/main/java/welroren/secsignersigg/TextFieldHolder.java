/*
 * Form field subclass that keeps a text value passed through setText.
 */
package welroren.secsignersigg;

import welroren.secsignerext.FormField;

public class TextFieldHolder extends FormField {

	private String text;
	
	public void setText(String t) {
		text = t;
	}

}

package welroren.secsignerext;

/**
 * A form element.
 */
public class FormElement extends TextFieldWidget {
}

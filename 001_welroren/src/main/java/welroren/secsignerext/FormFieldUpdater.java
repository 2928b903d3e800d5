package welroren.secsignerext;

/** Updates form fields. */
public class FormFieldUpdater {
}

package welroren.secsignerext;

/** Generates forms. */
public class FormGenerator {
}

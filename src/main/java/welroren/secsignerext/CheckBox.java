package welroren.secsignerext;

/**
 * A check box form field (/FT /Btn without radio and push button flags).
 */
public class CheckBox extends FormField {

    CheckBox(PdfDocument document, PdfDictionary dictionary, String fullName) {
        super(document, dictionary, fullName);
    }

    /**
     * Sets value and appearance state to the "on" state or /Off.
     */
    public void setChecked(PdfWriter writer, boolean checked) {
        PdfName state = checked ? onState() : PdfName.OFF;
        dictionary.put(PdfName.VALUE, state);
        dictionary.put(PdfName.APPEARANCE_STATE, state);
        writer.wrapObject(dictionary);
    }
}

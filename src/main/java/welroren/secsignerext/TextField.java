/*
 * Sets a text form field's value by turning the string into a PDF text string and storing it
 * through the inherited putValue.
 */
package welroren.secsignerext;

/**
 * A text form field (/FT /Tx).
 */
public class TextField extends FormField {

    TextField(PdfDocument document, PdfDictionary dictionary, String fullName) {
        super(document, dictionary, fullName);
    }

    public void setValue(PdfWriter writer, String value) {
        putValue(writer, PdfStringObject.fromText(value));
    }
}

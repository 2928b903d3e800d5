/*
 * A choice form field whose value is written as a PDF text string through the given writer.
 */
package welroren.secsignerext;

/**
 * A choice form field (/FT /Ch).
 */
public class ComboBox extends FormField {

    ComboBox(PdfDocument document, PdfDictionary dictionary, String fullName) {
        super(document, dictionary, fullName);
    }

    public void setValue(PdfWriter writer, String value) {
        putValue(writer, PdfStringObject.fromText(value));
    }
}

package welroren.secsignerext;

import java.text.ParseException;

/**
 * One widget (option) of a radio button field; the value is kept in the parent field.
 */
public class RadioButtonOption extends FormField {

    RadioButtonOption(PdfDocument document, PdfDictionary dictionary, String fullName) {
        super(document, dictionary, fullName);
    }

    /**
     * Selects this option (the field's value becomes its "on" state) or deselects it.
     */
    public void setSelected(PdfWriter writer, boolean selected) throws ParseException {
        PdfName on = onState();
        PdfName state = selected ? on : PdfName.OFF;
        dictionary.put(PdfName.APPEARANCE_STATE, state);
        writer.wrapObject(dictionary);
        PdfDictionary parent = dictionary.getTyped(PdfName.PARENT, PdfDictionary.class);
        PdfDictionary field = parent != null && !dictionary.hasKey(PdfName.FIELD_NAME) ? parent : dictionary;
        if (selected || on.equals(field.getObject(PdfName.VALUE))) {
            field.put(PdfName.VALUE, state);
            writer.wrapObject(field);
        }
    }
}

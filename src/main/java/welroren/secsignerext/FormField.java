package welroren.secsignerext;

import java.text.ParseException;

/**
 * A terminal field of a document's interactive form, read from its field dictionary (which is
 * also its widget when the two are merged).
 */
public class FormField {

    /** Field flag bit 1 of /Ff */
    private static final int READ_ONLY = 1;

    protected PdfDocument document;
    protected PdfDictionary dictionary;
    private String fullName;

    public FormField() {
    }

    FormField(PdfDocument document, PdfDictionary dictionary, String fullName) {
        this.document = document;
        this.dictionary = dictionary;
        this.fullName = fullName;
    }

    /**
     * Creates the field object for the type (/FT, also inherited) and flags of the dictionary.
     */
    static FormField create(PdfDocument document, PdfDictionary dictionary, String fullName) throws ParseException {
        PdfName type = ObjectLookup.findInheritedValue(dictionary, PdfName.FIELD_TYPE, PdfName.class);
        PdfNumber ff = ObjectLookup.findInheritedValue(dictionary, PdfName.FIELD_FLAGS, PdfNumber.class);
        int flags = ff == null ? 0 : ff.intValue();
        if (PdfName.FIELD_TYPE_TEXT.equals(type))
            return new TextField(document, dictionary, fullName);
        if (PdfName.CHOICE.equals(type))
            return new ComboBox(document, dictionary, fullName);
        if (PdfName.BUTTON.equals(type) && (flags & (1 << 16)) == 0)
            return (flags & (1 << 15)) != 0 ? new RadioButtonOption(document, dictionary, fullName)
                    : new CheckBox(document, dictionary, fullName);
        return new FormField(document, dictionary, fullName);
    }

    public PdfDictionary getDictionary() {
        return dictionary;
    }

    /** The fully qualified name, parts joined by dots */
    public String getFullName() {
        return fullName;
    }

    /** The last part of the name */
    public String getFieldName() {
        return fullName.substring(fullName.lastIndexOf('.') + 1);
    }

    /**
     * @return the value (/V, also inherited) as text: names without slash, strings decoded, or
     * null
     */
    public String getValue() {
        try {
            PdfObject v = ObjectLookup.findInheritedValue(dictionary, PdfName.VALUE, PdfObject.class);
            return v instanceof PdfName ? ((PdfName) v).getName() : PdfStringObject2.fromPdfObject(v);
        } catch (ParseException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * @return the zero-based index of the page the widget is on, or -1
     */
    public int getPageNumber() {
        int index = document.indexOfPage(dictionary.getObject(PdfName.PARENT_PAGE));
        for (int i = 0; index < 0 && i < document.getPageCount(); i++) {
            PdfArray annots;
            try {
                annots = document.getPage(i).getPageDictionary().getTyped(PdfName.ANNOTS, PdfArray.class);
            } catch (ParseException e) {
                continue;
            }
            if (annots != null && dictionary.isContainedIn(document, annots))
                index = i;
        }
        return index;
    }

    /**
     * @return the widget rectangle, or null if the field has none
     */
    public FloatRectangle getRect() {
        try {
            PdfArray rect = dictionary.getTyped(PdfName.RECT, PdfArray.class);
            return rect == null ? null : FloatRectangle.fromArray(rect);
        } catch (ParseException | PdfFormatException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Sets or clears the read-only field flag and registers the changed field with the writer.
     */
    public void setReadOnly(PdfWriter writer, boolean readOnly) {
        PdfObject ff = dictionary.getObject(PdfName.FIELD_FLAGS);
        int flags = ff instanceof PdfNumber ? ((PdfNumber) ff).intValue() : 0;
        dictionary.put(PdfName.FIELD_FLAGS, PdfInteger.valueOf(readOnly ? flags | READ_ONLY : flags & ~READ_ONLY));
        writer.wrapObject(dictionary);
    }

    /**
     * Adds an annotation flag to the widget's /F entry.
     */
    public void setAdditionalAction(AnnotationFlags flag) {
        PdfObject f = dictionary.getObject(PdfName.ANNOTATION_FLAGS);
        dictionary.put(PdfName.ANNOTATION_FLAGS, PdfInteger.valueOf((f instanceof PdfNumber ? ((PdfNumber) f).intValue() : 0) | flag.getFlag()));
    }

    /**
     * Puts the value, drops the widget's appearance so viewers build a new one, and registers the
     * field.
     */
    protected void putValue(PdfWriter writer, PdfObject value) {
        dictionary.put(PdfName.VALUE, value);
        dictionary.remove(PdfName.APPEARANCE);
        writer.wrapObject(dictionary);
        PdfDictionary acroForm = writer.getAcroForm();
        if (acroForm != null) {
            acroForm.put(PdfName.NEED_APPEARANCES, PdfBoolean.TRUE);
            writer.wrapObject(acroForm);
        }
    }

    /**
     * @return the name of the widget's "on" appearance state, or "Yes"
     */
    protected PdfName onState() {
        try {
            PdfDictionary ap = dictionary.getTyped(PdfName.APPEARANCE, PdfDictionary.class);
            PdfDictionary n = ap == null ? null : ap.getTyped(PdfName.NORMAL_APPEARANCE, PdfDictionary.class);
            if (n != null)
                for (PdfName key : n.getKeys())
                    if (!PdfName.OFF.equals(key))
                        return key;
        } catch (ParseException e) {
            Logger.error(e);
        }
        return new PdfName("Yes");
    }

    @Override
    public String toString() {
        return fullName + "=" + getValue();
    }
}

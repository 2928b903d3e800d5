package welroren.secsignerext;

import java.awt.Color;
import java.awt.Rectangle;
import java.text.ParseException;
import java.util.Date;

/**
 * A form field to be written into a document: name, value, font, colours and bounds, and the
 * widget annotation it becomes.
 */
public abstract class AbstractFormField {

    private String fieldName;
    private String value;
    private String defaultValue;
    private FontFactory.FontSource font = FontFactory.FontSource.HELVETICA;
    private Color textColor = Color.BLACK;
    private Color backgroundColor = Color.WHITE;
    private Color borderColor = Color.BLACK;
    private int borderWidth = 1;
    /** Bounds on the page in page-builder units (top-left origin) */
    private Rectangle bounds = new Rectangle();

    public int getWidth() {
        return bounds.width;
    }

    public int getHeight() {
        return bounds.height;
    }

    /**
     * Checks that the field can be written.
     * @throws IllegalStateException if it cannot
     */
    public void validate() {
        if (bounds == null)
            throw new IllegalStateException("bounds cannot be null");
    }

    /**
     * Writes the field's own objects; subclasses add the field to the form afterwards.
     */
    public void writeObjects(PdfDocumentBuilder document, PdfPage2 page, PdfWriter target) throws ParseException, PdfException {
        validate();
    }

    /**
     * Creates the widget annotation and field dictionary of this field.
     * @param pageIndex zero-based index of the page
     */
    public abstract PdfDictionary createAnnotation(PdfWriter writer, int pageIndex, FloatRectangle bounds, Boolean required)
            throws ParseException;

    /**
     * @return the default appearance string: font resource, size 0 (auto) and text colour
     */
    protected String getDefaultAppearance() {
        float[] c = textColor.getRGBColorComponents(null);
        return "/" + PdfWriter.fontKey(font).getName() + " 0 Tf " + c[0] + " " + c[1] + " " + c[2] + " rg";
    }

    /**
     * Creates a widget annotation of the field type on the page, registered with the writer.
     */
    protected PdfDictionary createWidget(PdfName fieldType, PdfWriter writer, int pageIndex, FloatRectangle position)
            throws ParseException {
        return createIndexedWidget(fieldType, writer, pageIndex, position, 0);
    }

    /**
     * Creates a widget annotation of the field type with the field flags on the page, registered
     * with the writer.
     */
    protected PdfDictionary createIndexedWidget(PdfName fieldType, PdfWriter writer, int pageIndex, FloatRectangle position,
            int flags) throws ParseException {
        PdfDictionary field = new PdfDictionary(writer.getDocument());
        field.put(PdfName.TYPE, PdfName.ANNOT);
        field.put(PdfName.SUBTYPE, PdfName.WIDGET);
        field.put(PdfName.PARENT_PAGE, writer.getPageDictionary(pageIndex).getReference());
        field.put(PdfName.RECT, new PdfArray(position.toArray()));
        field.put(PdfName.FIELD_TYPE, fieldType);
        field.put(PdfName.FIELD_NAME, PdfStringObject.fromText(fieldName));
        field.put(PdfName.FIELD_FLAGS, PdfInteger.valueOf(flags));
        field.put(PdfName.ANNOTATION_FLAGS, PdfInteger.valueOf(AnnotationFlags.PRINT.getFlag()));
        field.put(PdfName.DEFAULT_APPEARANCE, PdfStringObject.fromEncryptedBytes(getDefaultAppearance().getBytes(),
                PdfString.StringForm.LITERAL));
        field.put(PdfName.DATE, new PdfDateString(new Date()));
        writer.wrapObject(field);
        return field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public FontFactory.FontSource getFont() {
        return font;
    }

    public void setFont(FontFactory.FontSource font) {
        this.font = font;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }
}

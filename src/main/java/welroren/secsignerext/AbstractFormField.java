package welroren.secsignerext;

import java.awt.Color;
import java.awt.Rectangle;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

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
    /** Whether the appearance draws the border */
    protected boolean borderVisible = true;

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
    public void writeObjects(PdfDocumentBuilder document, PdfPage2 page, PdfWriter target) throws ParseException, SignerException {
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
        createAppearance(writer, field, position);
        writer.wrapObject(field);
        return field;
    }

    /**
     * Creates the appearance streams of the widget and sets them as its AP entry.
     * @return the appearance stream dictionaries created
     */
    protected abstract List<PdfDictionary> createAppearance(PdfWriter writer, PdfDictionary field, FloatRectangle position)
            throws ParseException;

    /**
     * Creates an empty form XObject of the position's size, with the field's font in its resources.
     */
    protected PdfDictionary createBaseAppearance(PdfWriter writer, FloatRectangle position) {
        PdfDictionary appearance = new PdfDictionary(writer.getDocument());
        appearance.put(PdfName.TYPE, PdfName.XOBJECT);
        appearance.put(PdfName.BBOX, new PdfArray(new float[]{0.0F, 0.0F, position.width, position.height}));
        appearance.put(PdfName.MATRIX, new PdfArray(new int[]{1, 0, 0, 1, 0, 0}));
        appearance.put(PdfName.FORM_TYPE, PdfInteger.valueOf(1L));
        appearance.put(PdfName.SUBTYPE, PdfName.FORM);
        PdfDictionary fonts = new PdfDictionary(writer.getDocument());
        writer.addFont(fonts, font, true);
        PdfDictionary resources = new PdfDictionary(writer.getDocument());
        resources.put(PdfName.FONT, fonts);
        appearance.put(PdfName.RESOURCES, resources);
        return appearance;
    }

    /**
     * Creates the content that fills the position's area with the background colour and, when the
     * border is visible, frames it with the border colour and width.
     */
    protected StringBuilder createBackground(FloatRectangle position) {
        StringBuilder stream = new StringBuilder();
        stream.append("q\n").append(PdfColorFormatter.format(backgroundColor)).append(" rg\n")
                .append("0 0 ").append(position.width).append(' ').append(position.height).append(" re f\nQ\n");
        if (borderVisible && borderWidth > 0) {
            // outer minus inner rectangle, filled even-odd, leaves a frame borderWidth wide
            stream.append("q\n").append(PdfColorFormatter.format(borderColor)).append(" rg\n")
                    .append("0 0 ").append(position.width).append(' ').append(position.height).append(" re\n")
                    .append(borderWidth).append(' ').append(borderWidth).append(' ')
                    .append(position.width - 2 * borderWidth).append(' ').append(position.height - 2 * borderWidth)
                    .append(" re\nf*\nQ\n");
        }
        return stream;
    }

    /**
     * Creates the content that writes the text on one line in the field's font and text colour,
     * left-aligned at the padding and centred vertically; the font size fills the inner height, at
     * most 12.
     * @param clip whether the text is clipped to the area inside the padding
     */
    protected StringBuilder createTextStream(String text, FloatRectangle position, float paddingX, float paddingY, boolean clip) {
        float innerHeight = position.height - 2 * paddingY;
        float fontSize = Math.max(1.0F, Math.min(12.0F, innerHeight * 0.8F));
        TextStyle style = new TextStyle();
        style.setText(text);
        style.setFontName(PdfWriter.fontKey(font).getName());
        style.setFontSize(fontSize);
        StringBuilder stream = new StringBuilder();
        if (clip) {
            stream.append("q\n").append(paddingX).append(' ').append(paddingY).append(' ')
                    .append(position.width - 2 * paddingX).append(' ').append(innerHeight).append(" re W n\n");
        }
        // the baseline sits a fifth of the font size above the bottom of the centred line
        float y = paddingY + (innerHeight - fontSize) / 2 + fontSize * 0.2F;
        stream.append(style.toContentStream(paddingX, y, textColor.getRGBColorComponents(null)));
        if (clip) {
            stream.append("Q\n");
        }
        return stream;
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

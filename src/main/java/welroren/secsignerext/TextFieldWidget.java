/*
 * Builds a PDF text form field. validate checks that the name, font and color are set and that the
 * size is positive, createAnnotation emits the widget dictionary with any default value, and
 * createAppearance draws the normal appearance stream for it. That stream holds the background
 * and, on top of it, either comb text, when ObjectLookup.findInheritedValue finds a MaxLength, or
 * ordinary text. Both output methods register their dictionaries with the writer through
 * wrapObject.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

public class TextFieldWidget extends AbstractFormField {
    @Override
    public void validate() {
        super.validate();

        if (StringUtils.isEmpty(getFieldName())) {
            throw new IllegalStateException("fieldName cannot be null or length of 0");
        }

        if (getFont() == null) {
            throw new IllegalStateException("font cannot be null");
        }

        if (getTextColor() == null) {
            throw new IllegalStateException("fontColor cannot be null");
        }

        if (getWidth() <= 0) {
            throw new IllegalStateException("width cannot be equal or less than 0");
        }

        if (getHeight() <= 0) {
            throw new IllegalStateException("height cannot be equal or less than 0");
        }
    }

    @Override
    public PdfDictionary createAnnotation(PdfWriter writer, int parentReference, FloatRectangle bounds, Boolean pdfA) throws ParseException {
        int flags = 0;
        // When pdfA is true, bit 0x1000 is set in the flags handed to createIndexedWidget;
        // otherwise the flags stay 0.
        if (pdfA) {
            flags |= 0x1000;
        }

        PdfDictionary annotation = createIndexedWidget(PdfName.FIELD_TYPE_TEXT, writer, parentReference, bounds, flags);
        String defaultValue = this.getDefaultValue();
        // An empty or missing default value leaves VALUE out, so the field starts blank.
        if (StringUtils.isNotEmpty(defaultValue)) {
            annotation.put(PdfName.VALUE, PdfStringObject.fromText(defaultValue));
        }

        writer.wrapObject((PdfObject) annotation);
        return annotation;
    }

    @Override
    protected List<PdfDictionary> createAppearance(PdfWriter writer, PdfDictionary annotation, FloatRectangle bounds) throws ParseException {
        PdfDictionary form = this.createBaseAppearance(writer, bounds);
        annotation.put(PdfName.NEED_APPEARANCES, PdfBoolean.TRUE);
        PdfInteger maxLength = ObjectLookup.findInheritedValue(annotation, PdfName.MAX_LENGTH, PdfInteger.class);
        // a maximum length means the text is laid out in evenly spaced cells
        boolean isComb = maxLength != null;
        StringBuilder streamContent = this.createBackground(bounds);
        String defaultValue = this.getDefaultValue();
        if (StringUtils.isNotEmpty(defaultValue)) {
            if (isComb) {
                // Comb text is given the font's resource key name, the text color and the fixed
                // numeric arguments 1, 5 and 10; plain text goes through createTextStream instead.
                streamContent.append(GlyphWriter.createCombText(defaultValue, bounds, 1.0F, 5.0F, 10.0F, PdfWriter.fontKey(this.getFont()).getName(), this.getTextColor()));
            } else {
                streamContent.append(this.createTextStream(defaultValue, bounds, 1.0F, 1.0F, true));
            }
        }

        // The stream is set and the form wrapped before form.getReference() is read and stored
        // under NORMAL_APPEARANCE in a new appearance dictionary.
        form.setEncodedStream(streamContent.toString().getBytes(StandardCharsets.UTF_8));
        writer.wrapObject((PdfObject) form);
        PdfDictionary appearanceStream = new PdfDictionary(writer.getDocument());
        appearanceStream.put(PdfName.NORMAL_APPEARANCE, form.getReference());
        annotation.put(PdfName.APPEARANCE, appearanceStream);
        return Collections.singletonList(form);
    }
}

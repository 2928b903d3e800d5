/*
 * Describes a check box to be placed on a page and turns it into a CheckBoxField widget. The
 * widget takes its name, border width and bounds from the positioned field, and its default value
 * is "true" or "false".
 */
package welroren.secsignerext;

import java.awt.Rectangle;

/**
 * A check box to be written on a page, checked or not.
 */
public class PdfCheckBoxField extends PositionedFormField {

    private final boolean checked;

    public PdfCheckBoxField(String name, boolean checked, int pageNumber, FloatRectangle location) throws SignerException {
        super(name, pageNumber, location);
        this.checked = checked;
    }

    @Override
    public AbstractFormField createWidget() {
        CheckBoxField widget = new CheckBoxField();
        widget.setFieldName(getName());
        widget.setDefaultValue(String.valueOf(checked));
        widget.setBorderWidth(getBorderWidth());
        // The casts truncate the float rectangle, e.g. an origin x of 10.7 becomes 10.
        widget.setBounds(new Rectangle((int) getLocation().originX, (int) getLocation().originY, (int) getLocation().width, (int) getLocation().height));
        return widget;
    }
}

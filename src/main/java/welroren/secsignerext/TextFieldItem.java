/*
 * Holds a text field's name, page, location and value, and turns them into a widget that shows the
 * value as its default.
 */
package welroren.secsignerext;

import java.awt.Rectangle;

/**
 * A text field to be written on a page, single- or multi-line, with its value.
 */
public class TextFieldItem extends PositionedFormField {

    private final String value;
    private final boolean multiline;

    public TextFieldItem(String name, String value, int pageNumber, FloatRectangle location, boolean multiline) throws SignerException {
        super(name, pageNumber, location);
        this.value = value;
        this.multiline = multiline;
    }

    public boolean isMultiline() {
        return multiline;
    }

    @Override
    public AbstractFormField createWidget() {
        TextFieldWidget widget = new TextFieldWidget();
        widget.setFieldName(getName());
        widget.setDefaultValue(value);
        widget.setBorderWidth(getBorderWidth());
        // The float location is cast to int, which cuts each part toward zero; for example, an
        // origin x of 10.7 becomes 10 and a width of 50.9 becomes 50.
        widget.setBounds(new Rectangle((int) getLocation().originX, (int) getLocation().originY, (int) getLocation().width, (int) getLocation().height));
        return widget;
    }
}

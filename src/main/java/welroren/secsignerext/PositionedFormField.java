package welroren.secsignerext;

/**
 * A form field with its page and location, which creates the field to be written.
 */
public abstract class PositionedFormField {

    private final String name;
    /** Zero-based page index */
    private final int pageNumber;
    /** Location in PDF units (lower-left origin) */
    private final FloatRectangle location;
    private boolean required;
    private int borderWidth;
    private String label;

    protected PositionedFormField(String name, int pageNumber, FloatRectangle location) {
        this.name = name;
        this.pageNumber = pageNumber;
        this.location = location;
    }

    /**
     * @return the field to be written, carrying this field's name, value and border
     */
    public abstract AbstractFormField createWidget();

    public String getName() {
        return name;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public FloatRectangle getLocation() {
        return location;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}

package welroren.secsignerext;

/**
 * A value to be filled into the form field of the given full name.
 */
public class FormFieldDataItem {

    private final String name;
    private final Object value;

    public FormFieldDataItem(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}

package welroren.secsignerext;

import java.io.Serial;

/**
 * One setting of a workflow template as shown to the user: its type name, setting name, label
 * (a text code) and current value.
 */
public class TemplateSettingTO extends TransferObject {

    @Serial
    private static final long serialVersionUID = 20261217001L;

    private final String type;
    private final String name;
    private final String label;
    private final Object value;

    public TemplateSettingTO(String type, String name, String label, Object value) {
        this.type = type;
        this.name = name;
        this.label = label;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }
}

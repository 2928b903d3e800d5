package welroren.secsignerext;

/**
 * One entry of a check protocol: a message code with an optional parameter, or a label with a
 * value.
 */
public class ProtocolMessage {

    private final int code;

    private final Object parameter;

    private final String label;

    public ProtocolMessage(int code) {
        this(code, null);
    }

    public ProtocolMessage(int code, Object parameter) {
        this.code = code;
        this.parameter = parameter;
        this.label = null;
    }

    public ProtocolMessage(String label, String value) {
        this.code = 0;
        this.parameter = value;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public Object getParameter() {
        return parameter;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return (label != null ? label : String.valueOf(code)) + (parameter == null ? "" : ": " + parameter);
    }
}

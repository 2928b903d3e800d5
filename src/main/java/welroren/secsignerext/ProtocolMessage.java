/*
 * Holds one protocol row for ProtocolContent: either a numeric message code with an optional
 * parameter, or a label with a text value, plus mutable presentation settings. Code, parameter and
 * label are fixed at construction. Style and colours are set afterwards through setters and start
 * as false, zero or null.
 */
package welroren.secsignerext;

/**
 * One entry of a check protocol: a message code with an optional parameter, or a label with a
 * value.
 */
public class ProtocolMessage {

    private final int code;

    private final Object parameter;

    private final String label;

    private boolean title;

    private boolean bold;

    private float fontSize;

    /**
     * Counts steps of four spaces in ProtocolContent; negative values act as zero.
     */
    private int indentLevel;

    /** Colours as hex RGB ("F3F3F3"); null leaves the default. */
    private String rowBackground;

    private String labelBackground;

    private String valueBackground;

    /**
     * Hex RGB like the backgrounds; null gives black text.
     */
    private String textColor;

    public ProtocolMessage(int code) {
        this(code, null);
    }

    public ProtocolMessage(int code, Object parameter) {
        this.code = code;
        this.parameter = parameter;
        this.label = null;
    }

    /**
     * Label rows keep code 0 and store their value as the parameter, so a non-null label is what
     * marks this kind of row.
     */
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
        // Shows the label, or the code when there is none, then ": parameter" if a parameter
        // exists. Label "Status" with value "valid" gives "Status: valid", and code 42 without a
        // parameter gives "42".
        return (label != null ? label : String.valueOf(code)) + (parameter == null ? "" : ": " + parameter);
    }

    public boolean isTitle() {
        return title;
    }

    public void setTitle(boolean title) {
        this.title = title;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    /** @return the font size, or 0 for the default */
    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public int getIndentLevel() {
        return indentLevel;
    }

    public void setIndentLevel(int indentLevel) {
        this.indentLevel = indentLevel;
    }

    public String getRowBackground() {
        return rowBackground;
    }

    public void setRowBackground(String rowBackground) {
        this.rowBackground = rowBackground;
    }

    public String getLabelBackground() {
        return labelBackground;
    }

    public void setLabelBackground(String labelBackground) {
        this.labelBackground = labelBackground;
    }

    public String getValueBackground() {
        return valueBackground;
    }

    public void setValueBackground(String valueBackground) {
        this.valueBackground = valueBackground;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
}

/*
 * Holds one parsed DataLocation: its type, its text value and the element's namespace map. The
 * constructor sets only these three, so node, index, sequence and label keep their defaults of
 * null or 0.
 */
package welroren.secsignerext;

import java.util.Map;

public class DataLocation {
    private String type;
    private String value;
    private XmlElement node;
    private int index;
    private Integer sequence;
    private String label;
    private Map<String, String> attributes;

    public DataLocation(String type, String value, Map<String, String> attributes) {
        this.type = type;
        this.value = value;
        this.attributes = attributes;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public XmlElement getNode() {
        return node;
    }

    public int getIndex() {
        return index;
    }

    public Integer getSequence() {
        return sequence;
    }

    public String getLabel() {
        return label;
    }

}

package welroren.secsignerext;

import java.io.Serializable;

public class TextValue implements Serializable
{
    // SerialVersionUID for Java Serialization
    private static final long serialVersionUID = 100010L;
    /**
     * Starts null; setValue accepts null or empty text without any check.
     */
    private String value;
    
    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

}

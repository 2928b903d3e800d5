/*
 * Serializable holder for a single label string, which can only be read through the getter.
 */
package welroren.secsignerext;

import java.io.Serializable;

public class LabelHolder implements Serializable{
    private static final long serialVersionUID = 100007L;
    private String label;
    /**
     * @return the label
     */
    public String getLabel() {
	return this.label;
    }
}

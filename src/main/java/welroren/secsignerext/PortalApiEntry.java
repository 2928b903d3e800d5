/*
 * Immutable holder tying a label, description and PIN to a PortalApiGroup. The parameters are
 * annotated @NotNull, but the constructor itself does no null checks.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.pintan.bo.Pin;

public class PortalApiEntry {
    private final PortalApiGroup group;
    private final String label;
    private final String description;
    private final Pin pin;

    public PortalApiEntry(@NotNull PortalApiGroup group, @NotNull String label, @NotNull String description, @NotNull Pin pin) {
        this.group = group;
        this.label = label;
        this.description = description;
        this.pin = pin;
    }

    public String getLabel(){
        return label;
    }

    public String getDescription(){
        return description;
    }

    public Pin getPin(){
        return pin;
    }
}

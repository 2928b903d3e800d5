/*
 * Holds a named status with a free-text description on top of Entity, whose name and description
 * accessors this class overrides to store both values in its own fields.
 */
package welroren.webforms.bo;

import welroren.secsignerext.Entity;

public class WFormTmplStatus extends Entity {
    private static final long serialVersionUID = 20260230013L;
    /**
     * Only these two names are listed; the id that toString prints is the inherited field and is
     * not among them.
     */
    private static final String[] attributeNames = {"name","description"};
    private String name;
    private String description;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }@Override
    public String getDescription() {
        return description;
    }@Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public String toString() {
        return "WFormTemplateStatus{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}

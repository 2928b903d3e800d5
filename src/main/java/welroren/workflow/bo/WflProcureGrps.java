/*
 * Access association between a procurement pattern and a generic user group, keyed by the pattern
 * id and the group id. It carries both the ids, which the setters fill, and the WflProcurePttrn
 * and GenericUserGroup objects, which getAssociatedObject and getAssociatedGroup hand to the
 * AccessAssociation contract.
 */
package welroren.workflow.bo;

import welroren.bo.AccessAssociation;
import welroren.mobile.bo.GenericUserGroup;
import welroren.secsignerext.Entity;
import welroren.user.bo.GenericUserGroupMapping;

public class WflProcureGrps extends AccessAssociation 
        implements GenericUserGroupMapping {
    private static final long serialVersionUID = 20210921001L;

    private Long groupId;

    /**
     * The pattern object and wflProcurePttrnId are separate fields; setting the id neither loads
     * nor changes this object.
     */
    private WflProcurePttrn procurePttrn;

    private Long wflProcurePttrnId;

    private Long genericUserGroupId;

    /**
     * Likewise separate from genericUserGroupId; setGenericUserGroupId leaves it untouched.
     */
    private GenericUserGroup genericUserGroup;

    /**
     * Only the two key ids are published as attributes; groupId and the object fields are not.
     */
    private static final String attributeNames[] = new String[]
        { "wflProcurePttrnId", "genericUserGroupId" };

    @Override
    public String[] defAttributes() { return attributeNames; }

    @Override
    public String getIdName() { return "wflProcurePttrnId,genericUserGroupId"; }

    @Override
    public Entity getAssociatedObject() {
        // Returns the held pattern object, or null if none has been assigned.
        return getProcurePttrn();
    }

    @Override
    public Entity getAssociatedGroup() {
        return getGenericUserGroup();
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setWflProcurePttrnId(Long wflProcurePttrnId) {
        this.wflProcurePttrnId = wflProcurePttrnId;
    }

    public WflProcurePttrn getProcurePttrn() {
        return procurePttrn;
    }
    @Override
    public Long getGenericUserGroupId() {
        return genericUserGroupId;
    }
    @Override
    public void setGenericUserGroupId(Long genericUserGroupId) {
        this.genericUserGroupId = genericUserGroupId;
    }

    public GenericUserGroup getGenericUserGroup() {
        return genericUserGroup;
    }
}

/*
 * Persistent procurement pattern tied to an org id, with a short name, an optional display name
 * and an index. Validate requires the short name, which the superclass holds, and bounds both
 * names by length.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class WflProcurePttrn extends Entity {
    private static final long serialVersionUID = 20210921001L;
 
    private String displayName;

    private Long orgId;

    private Long procurePttrnIndex;


    /**
     * shortName is published as an attribute but stored by the superclass and read through
     * getShortName.
     */
    private static final String attributeNames[] = new String[]
        { "shortName", "displayName", "orgId", "procurePttrnIndex" };

    @Override
    public String[] defAttributes() { return attributeNames; }


    @Override
    public void validate() throws ValidationException {

        String shortName = getShortName();
        // The short name is required, and the null check comes first so length() is never called
        // on null.
        if (shortName == null) {
            throw new ValidationException(this, "ShortName",
                                            BoErrorType.REQUIRED);
        }
        // Up to 255 characters pass; 256 fail with TOO_LONG.
        if (shortName.length() > 255) {
            throw new ValidationException(this, "ShortName",
                                            BoErrorType.TOO_LONG, 20);
        }
        String displayName = getDisplayName();
        // A missing display name is allowed; only a present one over 4000 characters is rejected.
        if (displayName != null && displayName.length() > 4000) {
            throw new ValidationException(this, "DisplayName",
                                            BoErrorType.TOO_LONG, 255);
        }
    }
    

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public Long getOrgId() {
        return orgId;
    }
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The index has a setter but no getter in this class.
     */
    public void setProcurePttrnIndex(Long procurePttrnIndex) {
        this.procurePttrnIndex = procurePttrnIndex;
    }

}

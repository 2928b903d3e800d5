/*
 * Carries a webform's external id, name, timestamps and organization id between
 * WebformMapper.toTransferObject, which fills it from a WForm, and toMap, which reads it back out.
 * Its equals and hashCode stay consistent with each other because both use the same single field.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.Objects;

public class WebformTO extends TransferObject {

    private static final long serialVersionUID = 20260230004L;

    private String externalId;              // External ID
    private String name;                    // Webform name
    private Date dateCreated;               // Timestamp when created
    private Date dateChanged;               // Timestamp when last modified
    private Long orgId;


    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }


    public Date getDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }


    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    // Equality is based on the name only
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebformTO that = (WebformTO) o;
        // Objects.equals treats two null names as equal, and the external id, dates and orgId play
        // no part. A HashSet of these objects therefore keeps one entry per name, even for forms
        // with different external ids.
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        // The organization id is printed here, the only place this class reads it.
        return "WebformTO{" +
                "externalId='" + externalId + '\'' +
                ", name='" + name + '\'' +
                ", dateCreated=" + dateCreated +
                ", dateChanged=" + dateChanged +
                ", orgId=" + orgId +
                '}';
    }
}

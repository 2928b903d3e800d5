/*
 * Stores a creation date as its only listed attribute and requires it to be set; processId has a
 * getter but no setter here.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * Ein Bulk-Signaturvorgang mit seinem Erstellungsdatum.
 */
public class BulkSignProcess extends Entity {

  private static final long serialVersionUID = 20240708001L;

  private Long processId;
  private Date dateCreated;
  /**
   * Only dateCreated is listed; processId is left out.
   */
  private static final String[] attributeNames = new String[]{
    "dateCreated",
  };

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public void validate() throws ValidationException {
    if (getDateCreated() == null) {
      throw new ValidationException(this, "dateCreated", BoErrorType.REQUIRED);
    }
  }

  /**
   * @return the processId
   */
  public Long getProcessId() {
    return processId;
  }

  @Override
  public Date getDateCreated() {
    return this.dateCreated;
  }

  @Override
  public void setDateCreated(Date dateCreated) {
    this.dateCreated = dateCreated;
  }

}

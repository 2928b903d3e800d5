/*
 * Pairs a bulk sign process id with a step signer id. The record is valid only when both ids are
 * set, and it is neither audited nor soft-deleted.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * Verknüpft einen BulkSignProcess mit einem WflPfStepSigner.
 */
public class BlkSgnPStepSigner extends Entity {

  private static final long serialVersionUID = 20240716001L;
  private static final String[] attributeNames = new String[]{
    "bulkSignProcessId", "wflPfStepSignerId",
  };

  private Long bulkSignProcessId;
  private Long wflPfStepSignerId;


  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public void validate() throws ValidationException {

    if (getBulkSignProcessId() == null) {
      throw new ValidationException(this, "bulkSignProcessId", BoErrorType.REQUIRED);
    }
    if (getWflPfStepSignerId() == null) {
      throw new ValidationException(this, "wflPfStepSignerId", BoErrorType.REQUIRED);
    }
  }

  @Override
  public boolean isAudited() {
    return false;
  }

  @Override
  public boolean isSoftDeleted() {

    return false;
  }

  public Long getBulkSignProcessId() {
    return this.bulkSignProcessId;
  }

  public void setBulkSignProcessId(Long processId) {
    this.bulkSignProcessId = processId;
  }

  public Long getWflPfStepSignerId() {
    return this.wflPfStepSignerId;
  }

  public void setWflPfStepSignerId(Long wflPfStepSignerId) {
    this.wflPfStepSignerId = wflPfStepSignerId;
  }
}

/*
 * Keeps the reminder bookkeeping for one portfolio and workflow step pair, with a last date and a
 * running count for each of four kinds of notice: reminders, informs, expiry warnings and step
 * expiry warnings. The entity hooks give the ten attribute names in a fixed order, name
 * portfolioId and workflPfStepId together as the identity, and report no cascading delete. Counts
 * are boxed Integers, so a count that was never set is null rather than zero.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

public class WrkflPfSgnrRmdr extends Entity {

	 /**
	  * Fixed serial version, so changing it makes instances serialized under the old value
	  * unreadable.
	  */
	 private static final long serialVersionUID = 20231018001L;
	 private Long portfolioId;
	 private Long workflPfStepId;
	 private Date lastReminderDate;
	 private Integer reminderCount;
	 private Date lastInformDate;
	 private Integer informCount;
	 private Date lastExpWarnDate;
	 private Integer expWarnCount;
	 private Date lstStepExpWarnDate; 
	 private Integer stepExpWarnCount;
	 
	 /**
	  * Each entry spells one of the ten fields exactly, and defAttributes reports only the names
	  * in this list.
	  */
	 private static final String attributeNames[] = {
		      "portfolioId",
		      "workflPfStepId",
		      "lastReminderDate",
		      "reminderCount",
		      "lastInformDate",
		      "informCount",
		      "lastExpWarnDate",
		      "expWarnCount",
		      "lstStepExpWarnDate",
		      "stepExpWarnCount"
		  };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public String getIdName() {
		// Names a composite key: both field names joined by a comma with no space, so neither id
		// alone makes up the identity.
		return "portfolioId,workflPfStepId";
	}

	@Override
	public boolean isCascadeDelete() {
		// Returns false whatever the state of the object, so deletes of this entity are reported
		// as not cascading.
		return false;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}
	public Date getLastReminderDate() {
		return lastReminderDate;
	}

	public void setLastReminderDate(Date lastReminderDate) {
		this.lastReminderDate = lastReminderDate;
	}

	/**
	 * Returns null, not 0, when no count has been set, so arithmetic on the result must handle
	 * null before unboxing.
	 */
	public Integer getReminderCount() {
		return reminderCount;
	}

	public void setReminderCount(Integer reminderCount) {
		this.reminderCount = reminderCount;
	}

	public Date getLastInformDate() {
		return lastInformDate;
	}

	public void setLastInformDate(Date lastInformDate) {
		this.lastInformDate = lastInformDate;
	}

	public Integer getInformCount() {
		return informCount;
	}

	public void setInformCount(Integer informCount) {
		this.informCount = informCount;
	}

	public void setLastExpWarnDate(Date lastExpWarnDate) {
		this.lastExpWarnDate = lastExpWarnDate;
	}

	public Integer getExpWarnCount() {
		return expWarnCount;
	}

	public void setExpWarnCount(Integer expWarnCount) {
		this.expWarnCount = expWarnCount;
	}

	public void setLstStepExpWarnDate(Date lstStepExpWarnDate) {
		this.lstStepExpWarnDate = lstStepExpWarnDate;
	}

	public Integer getStepExpWarnCount() {
		return stepExpWarnCount;
	}

	public void setStepExpWarnCount(Integer stepExpWarnCount) {
		this.stepExpWarnCount = stepExpWarnCount;
	}
	
	/**
	 * Lists every field in declaration order, and StringBuilder.append writes null values as the
	 * text null and dates in Date.toString form.
	 */
	public String toString() {
		return new StringBuilder().append("WrkflSgnrRmdr [portfolioId=").append(this.portfolioId).append(", workflPfStepId=").
											append(this.workflPfStepId).append(", lastReminderDate=").append(this.lastReminderDate).
											append(", reminderCount=").append(this.reminderCount).append(", lastInformDate=").append(this.lastInformDate).
											append(", informCount=").append(this.informCount).append(", lastExpWarnDate=").append(this.lastExpWarnDate).
											append(", expWarnCount=").append(this.expWarnCount).append(", lstStepExpWarnDate=").
											append(this.lstStepExpWarnDate).append(", stepExpWarnCount=").append(this.stepExpWarnCount).append("]").toString();
	}

}

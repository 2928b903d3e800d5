/*
 * Analysis summary of an archived mail thread for one organisation: primary type, priority,
 * sentiment, and the full analysis as raw JSON bytes. Validation requires orgId and caps
 * primaryType at 50 characters and priority and sentiment at 20 each.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class ArchMailThread extends Entity {
	private static final long serialVersionUID = 20260223001L;

	private static final String[] attributeNames = { "orgId", "primaryType", "priority", "sentiment", "analysisJson" };

	private Long orgId;
	private String primaryType;
	private String priority;
	private String sentiment;
	/**
	 * Held as bytes rather than text. The setter and getter pass the same array without copying,
	 * so a later change made by either side shows in the entity.
	 */
	private byte[] analysisJson;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException {
		// Base checks run before the orgId requirement and the length caps.
		super.validate();

		checkRequired("orgId", getOrgId());
		checkMaxLength("primaryType", getPrimaryType(), 50);
		checkMaxLength("priority", getPriority(), 20);
		checkMaxLength("sentiment", getSentiment(), 20);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(final Long orgId) {
		this.orgId = orgId;
	}

	public String getPrimaryType() {
		return primaryType;
	}

	public void setPrimaryType(final String primaryType) {
		this.primaryType = primaryType;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(final String priority) {
		this.priority = priority;
	}

	public String getSentiment() {
		return sentiment;
	}

	public void setSentiment(final String sentiment) {
		this.sentiment = sentiment;
	}

	public byte[] getAnalysisJson() {
		return analysisJson;
	}

	public void setAnalysisJson(final byte[] analysisJson) {
		this.analysisJson = analysisJson;
	}
}

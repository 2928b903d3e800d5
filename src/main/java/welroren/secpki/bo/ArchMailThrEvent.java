/*
 * Event recorded on an archived mail thread, with type, title, status and severity strings.
 * Validation runs the base checks and then caps each of the four strings at 255 characters. It
 * uses the length-only helper, not the required-with-length variant used for mandatory fields
 * elsewhere.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class ArchMailThrEvent extends Entity {
	private static final long serialVersionUID = 20260223002L;

	private static final String[] attributeNames = { "archMailThreadId", "type", "title", "status", "timestamp", "severity" };

	/**
	 * archMailThreadId has a setter but no getter, and validate does not check it.
	 */
	private Long archMailThreadId;
	private String type;
	/**
	 * title has only a getter here, unlike the other three strings, which also have setters.
	 */
	private String title;
	private String status;
	private String severity;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException {
		super.validate();

		checkMaxLength("type", getType(), 255);
		checkMaxLength("title", getTitle(), 255);
		checkMaxLength("status", getStatus(), 255);
		checkMaxLength("severity", getSeverity(), 255);
	}

	public void setArchMailThreadId(final Long archMailThreadId) {
		this.archMailThreadId = archMailThreadId;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(final String severity) {
		this.severity = severity;
	}
}

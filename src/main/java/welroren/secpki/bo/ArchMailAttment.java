/*
 * Attachment of an archived mail: the mail it belongs to, the file name and the content type.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class ArchMailAttment extends Entity {
	private static final long serialVersionUID = 20260127001L;

	private static final String[] attributeNames = { "archivedMailId", "filename", "contentType", "content" };

	private Long archivedMailId;
	private String filename;
	private String contentType;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Runs the inherited checks first, so a base failure is reported ahead of any field here. It
	 * then requires archivedMailId and passes filename and contentType to the required-with-length
	 * helper, each with a limit of 255.
	 */
	@Override
	public void validate() throws ValidationException {
		super.validate();

		checkRequired("archivedMailId", getArchivedMailId());
		checkRequiredMaxLength("filename", getFilename(), 255);
		checkRequiredMaxLength("contentType", getContentType(), 255);
	}

	public Long getArchivedMailId() {
		return archivedMailId;
	}

	public void setArchivedMailId(final Long archivedMailId) {
		this.archivedMailId = archivedMailId;
	}

	public String getFilename() {
		return filename;
	}

	public String getContentType() {
		return contentType;
	}
}

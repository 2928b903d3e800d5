/*
 * Keyword attached to an archived mail thread, one record per thread and keyword pair.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class ArchMailKeyword extends Entity {
	private static final long serialVersionUID = 20260305001L;

	private static final String[] attributeNames = { "archMailThreadId", "keyword" };

	private Long archMailThreadId;
	private String keyword;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean isVersioned() {
		return false;
	}

	/**
	 * A comma-joined pair of attribute names, so the thread id and the keyword together identify a
	 * record.
	 */
	@Override
	public String getIdName() {
		return "archMailThreadId,keyword";
	}

	@Override
	public void validate() throws ValidationException {
		// Base checks run first. keyword gets only a 255-character length check, not the required
		// variant that the sibling mail classes use for their mandatory fields.
		super.validate();

		checkMaxLength("keyword", getKeyword(), 255);
	}

	public void setArchMailThreadId(final Long archMailThreadId) {
		this.archMailThreadId = archMailThreadId;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(final String keyword) {
		this.keyword = keyword;
	}
}

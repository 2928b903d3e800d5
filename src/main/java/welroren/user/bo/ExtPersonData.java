/*
 * Holds one external data entry of a person: the person id, the entry's type both as id and as
 * name, a creation date and text content, each behind a plain getter and setter, with
 * defAttributes giving the Entity base its attribute names from one shared static array.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored ext person data (table ExtPersonData).
 */
public class ExtPersonData extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "personId", "personDataTypeId", "personDataTypeName", "createdBy", "dateCreated", "content", "description" };

	private Long personId;
	private Long personDataTypeId;
	/**
	 * Held beside personDataTypeId with nothing here keeping the two in step, so setting one
	 * leaves the other unchanged.
	 */
	private String personDataTypeName;
	private Date dateCreated;
	private String content;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Long getPersonDataTypeId() {
		return personDataTypeId;
	}

	public void setPersonDataTypeId(Long personDataTypeId) {
		this.personDataTypeId = personDataTypeId;
	}

	public String getPersonDataTypeName() {
		return personDataTypeName;
	}

	public void setPersonDataTypeName(String personDataTypeName) {
		this.personDataTypeName = personDataTypeName;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

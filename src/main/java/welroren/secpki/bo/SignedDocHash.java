/*
 * Holds one document hash row of an organisation, together with the select template, select table
 * and row limit stored beside it. It names the six attributes in field order for defAttributes.
 */
package welroren.secpki.bo;

import welroren.secsignerext.Entity;

/**
 * Stored signed doc hash (table SignedDocHash).
 */
public class SignedDocHash extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Each name is spelled exactly as its field, in declaration order.
	 */
	private static final String[] attributeNames = { "objectId", "orgId", "selectTemplate", "selectTable", "docHash", "maxRows" };

	private Long objectId;
	private Long orgId;
	private String selectTemplate;
	private String selectTable;
	private String docHash;
	/**
	 * Boxed Long, so an unset limit is null rather than zero.
	 */
	private Long maxRows;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getObjectId() {
		return objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getSelectTemplate() {
		return selectTemplate;
	}

	public void setSelectTemplate(String selectTemplate) {
		this.selectTemplate = selectTemplate;
	}

	public String getSelectTable() {
		return selectTable;
	}

	public void setSelectTable(String selectTable) {
		this.selectTable = selectTable;
	}

	public String getDocHash() {
		return docHash;
	}

	public void setDocHash(String docHash) {
		this.docHash = docHash;
	}

	public Long getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Long maxRows) {
		this.maxRows = maxRows;
	}
}

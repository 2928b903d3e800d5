/*
 * Records one download of a portfolio document: the portfolio, the downloader's group, name, phone
 * and email, the download time, the file name and a numeric document kind. Every value has a
 * getter except the portfolio id, which only has a setter.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * A download of a portfolio document: who fetched which file when.
 */
public class PflDwnldHistory extends Entity {
	private static final long serialVersionUID = 20261217001L;
	private Long workflPortfolioId;
	private String groupId;
	private String userName;
	private String phone;
	private String email;
	private Date downloadDate;
	private String fileName;
	private Integer documentKind;

	/**
	 * Lists the eight attribute names in field order. defAttributes returns this static array
	 * itself, not a copy, so all instances share it.
	 */
	private static final String[] attributeNames = {
			"workflPortfolioId", "groupId", "userName", "phone", "email", "downloadDate", "fileName",
			"documentKind" };

	@Override
	public String[] defAttributes() { return attributeNames; }

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public Date getDownloadDate() {
		return downloadDate;
	}

	public String getFileName() {
		return fileName;
	}

	public Integer getDocumentKind() {
		return documentKind;
	}
}

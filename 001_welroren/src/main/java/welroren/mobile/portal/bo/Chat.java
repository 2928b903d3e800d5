package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored chat (table Chat).
 */
public class Chat extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "orgId", "members", "messages", "lastMessageDate", "lastSender", "lastMessageText", "criteria" };

	private Long orgId;
	private String members;
	private String messages;
	private Date lastMessageDate;
	private String lastSender;
	private String lastMessageText;
	private String criteria;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}

	public String getMessages() {
		return messages;
	}

	public void setMessages(String messages) {
		this.messages = messages;
	}

	public Date getLastMessageDate() {
		return lastMessageDate;
	}

	public void setLastMessageDate(Date lastMessageDate) {
		this.lastMessageDate = lastMessageDate;
	}

	public String getLastSender() {
		return lastSender;
	}

	public void setLastSender(String lastSender) {
		this.lastSender = lastSender;
	}

	public String getLastMessageText() {
		return lastMessageText;
	}

	public void setLastMessageText(String lastMessageText) {
		this.lastMessageText = lastMessageText;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}
}

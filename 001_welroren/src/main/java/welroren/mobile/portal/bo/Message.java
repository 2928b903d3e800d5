package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignerext.Entity;

/**
 * Stored message (table Message).
 */
public class Message extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "createdAt", "senderName", "text", "senderId", "columnName", "documents", "orgId", "criteria", "sender", "chatId", "content", "replyToId", "quotedContent", "senderChatbotId" };

	private Date createdAt;
	private String senderName;
	private String text;
	private Long senderId;
	private String columnName;
	private String documents;
	private Long orgId;
	private String criteria;
	private String sender;
	private Long chatId;
	private String content;
	private Long replyToId;
	private String quotedContent;
	private Long senderChatbotId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Long getSenderId() {
		return senderId;
	}

	public void setSenderId(Long senderId) {
		this.senderId = senderId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDocuments() {
		return documents;
	}

	public void setDocuments(String documents) {
		this.documents = documents;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public Long getChatId() {
		return chatId;
	}

	public void setChatId(Long chatId) {
		this.chatId = chatId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getReplyToId() {
		return replyToId;
	}

	public void setReplyToId(Long replyToId) {
		this.replyToId = replyToId;
	}

	public String getQuotedContent() {
		return quotedContent;
	}

	public void setQuotedContent(String quotedContent) {
		this.quotedContent = quotedContent;
	}

	public Long getSenderChatbotId() {
		return senderChatbotId;
	}

	public void setSenderChatbotId(Long senderChatbotId) {
		this.senderChatbotId = senderChatbotId;
	}
}

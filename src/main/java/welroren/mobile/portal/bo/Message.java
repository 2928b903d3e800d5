/*
 * Row of one chat message: creation time, sender name and ids, organisation, chat, text content,
 * an optional reply target with its quoted text, and a list of attached documents kept only in
 * memory. Nine values are named in attributeNames; documents is left out and is set and read by
 * reference.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import java.util.List;

import welroren.secsignerext.Entity;

/**
 * Stored message (table Message).
 */
public class Message extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * The sender id is listed as sender, the field's own name, although its accessors are
	 * getSenderId and setSenderId; keep this entry and the field name alike when renaming either.
	 */
	private static final String[] attributeNames = { "createdAt", "senderName", "orgId", "sender", "chatId", "content", "replyToId", "quotedContent", "senderChatbotId" };

	private Date createdAt;
	private String senderName;
	private Long orgId;
	/** The user ID id of the sender; null for a chatbot's message or once the user is deleted. */
	private Long sender;
	/** The documents attached to the message (PortalDocument rows with its id), not a column. */
	private List<PortalDocument> documents;
	private Long chatId;
	private String content;
	/**
	 * replyToId and quotedContent are independent; setting one neither fills nor clears the other,
	 * so a reply's quoted text must be set separately.
	 */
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

	public Long getSenderId() {
		return sender;
	}

	/**
	 * Writes the field named sender; null is accepted without any check.
	 */
	public void setSenderId(Long senderId) {
		this.sender = senderId;
	}

	public List<PortalDocument> getDocuments() {
		return documents;
	}

	/**
	 * Stores the caller's list itself, so later additions to that list appear in this message.
	 */
	public void setDocuments(List<PortalDocument> documents) {
		this.documents = documents;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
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

/*
 * Row of one chat that holds orgId and a summary of the latest message (its date, sender text and
 * message text), plus two in-memory lists for members and messages. Only the org id and the three
 * summary values are named in attributeNames; both lists are set and read by reference through
 * their accessors.
 */
package welroren.mobile.portal.bo;

import java.util.Date;
import java.util.List;

import welroren.secsignerext.Entity;

/**
 * Stored chat (table Chat).
 */
public class Chat extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * members and messages are left out of this list; they stay null until a caller sets them.
	 */
	private static final String[] attributeNames = { "orgId", "lastMessageDate", "lastSender", "lastMessageText" };

	private Long orgId;
	/** The members of the chat, loaded on request; not a column. */
	private List<ChatMember> members;
	/** The messages of the chat, oldest first, loaded on request; not a column. */
	private List<Message> messages;
	private Date lastMessageDate;
	private String lastSender;
	private String lastMessageText;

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

	public List<ChatMember> getMembers() {
		return members;
	}

	/**
	 * The list is stored as passed, not copied, so later changes the caller makes to it show up in
	 * this chat.
	 */
	public void setMembers(List<ChatMember> members) {
		this.members = members;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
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
}

/*
 * Links a chat, by chatId, to a userId and a chatbotId; all three are nullable Longs with plain
 * accessors, and this class sets no rule on which member id is filled.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored chat member (table ChatMember).
 */
public class ChatMember extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Shared by all instances and returned as is, in field order.
	 */
	private static final String[] attributeNames = { "userId", "chatId", "chatbotId" };

	private Long userId;
	private Long chatId;
	private Long chatbotId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getChatId() {
		return chatId;
	}

	public void setChatId(Long chatId) {
		this.chatId = chatId;
	}

	public Long getChatbotId() {
		return chatbotId;
	}

	public void setChatbotId(Long chatbotId) {
		this.chatbotId = chatbotId;
	}
}

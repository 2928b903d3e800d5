/*
 * Links one user to one chat through two nullable ids, userId and chatId; defAttributes returns
 * both names from one shared array that callers must not change.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored chat flags (table ChatFlags).
 */
public class ChatFlags extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userId", "chatId" };

	private Long userId;
	private Long chatId;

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
}

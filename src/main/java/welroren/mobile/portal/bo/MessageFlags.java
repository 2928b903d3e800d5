/*
 * Links one user to one message through two nullable ids, userId and messageId; defAttributes
 * returns both names from a single shared array that callers must not change.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored message flags (table MessageFlags).
 */
public class MessageFlags extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "userId", "messageId" };

	private Long userId;
	private Long messageId;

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

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}
}

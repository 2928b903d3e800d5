/*
 * Links a userId to a messageId and carries a qbeValues text; all three values are nullable and
 * are read and written without checks.
 */
package welroren.mobile.portal.bo;

import welroren.secsignerext.Entity;

/**
 * Stored message receiver (table MessageReceiver).
 */
public class MessageReceiver extends Entity {

	private static final long serialVersionUID = 20260101001L;

	/**
	 * Names in field order; the same array is returned to every caller, so its entries must stay
	 * unchanged.
	 */
	private static final String[] attributeNames = { "userId", "qbeValues", "messageId" };

	private Long userId;
	private String qbeValues;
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

	public String getQbeValues() {
		return qbeValues;
	}

	public void setQbeValues(String qbeValues) {
		this.qbeValues = qbeValues;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}
}

/*
 * Holds one PrmptMsgToolCall record: a promptId, two Long indexes, callId and type strings, and
 * the arguments as raw bytes. Its seven attribute names and field types match PrmptRspMsgTCall
 * exactly, so values can be copied between the two attribute by attribute.
 */
package welroren.ai.bo;

import welroren.secsignerext.Entity;

/**
 * Stored prmpt msg tool call (table PrmptMsgToolCall).
 */
public class PrmptMsgToolCall extends Entity {

	private static final long serialVersionUID = 20260101001L;

	private static final String[] attributeNames = { "promptId", "messageIndex", "toolIndex", "callId", "type", "name", "arguments" };

	private Long promptId;
	private Long messageIndex;
	private Long toolIndex;
	private String callId;
	private String type;
	/**
	 * Raw bytes with no encoding recorded alongside them; whoever reads them must know how they
	 * were written in order to decode them.
	 */
	private byte[] arguments;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getPromptId() {
		return promptId;
	}

	public void setPromptId(Long promptId) {
		this.promptId = promptId;
	}

	public Long getMessageIndex() {
		return messageIndex;
	}

	public void setMessageIndex(Long messageIndex) {
		this.messageIndex = messageIndex;
	}

	public Long getToolIndex() {
		return toolIndex;
	}

	public void setToolIndex(Long toolIndex) {
		this.toolIndex = toolIndex;
	}

	public String getCallId() {
		return callId;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public byte[] getArguments() {
		return arguments;
	}

	public void setArguments(byte[] arguments) {
		this.arguments = arguments;
	}
}

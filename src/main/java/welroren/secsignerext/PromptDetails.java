/*
 * Gathers one prompt's settings and related rows into a transfer object. The constructor copies
 * the prompt's scalar fields, then looks up its lists and its response in the given maps by the
 * prompt id. The maps can hold data for many prompts, so one set of maps can feed a PromptDetails
 * for each prompt.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.PrmptMsgToolCall;
import welroren.ai.bo.PrmptRespMessage;
import welroren.ai.bo.PrmptRspMsgTCall;
import welroren.ai.bo.Prompt;
import welroren.ai.bo.PromptMessage;
import welroren.ai.bo.PromptResponse;

/**
 * One prompt sent to an LLM with what belongs to it: its messages and their tool calls, the
 * response messages and their tool calls, and the response with its token counts. The maps passed
 * in are keyed by prompt id; a prompt without entries gets null.
 */
public class PromptDetails extends TransferObject {
	private static final long serialVersionUID = 2026_03_01_005L;

	private final Long promptId;
	private final Long llmProviderId;
	private final Integer temperature;
	private final Boolean streaming;
	private final String responseFormat;
	private final List<PromptMessage> messages;
	private final List<PrmptMsgToolCall> messageToolCalls;
	private final List<PrmptRespMessage> responseMessages;
	private final List<PrmptRspMsgTCall> responseMessageToolCalls;
	private final PromptResponse response;

	public PromptDetails(@NotNull Prompt prompt, @NotNull Map<Long, List<PromptMessage>> messages,
			@NotNull Map<Long, List<PrmptMsgToolCall>> messageToolCalls, @NotNull Map<Long, List<PrmptRespMessage>> responseMessages,
			@NotNull Map<Long, List<PrmptRspMsgTCall>> responseMessageToolCalls, @NotNull Map<Long, PromptResponse> responses) {
		// promptId is set first because every lookup below is keyed on it.
		this.promptId = prompt.getId();
		this.llmProviderId = prompt.getLlmProviderId();
		this.temperature = prompt.getTemperature();
		this.streaming = prompt.getStreaming();
		this.responseFormat = prompt.getResponseFormat();
		// Map.get returns null when the prompt id is absent, so a prompt with no rows gets null
		// here rather than an empty list, and the same holds for the other lists and the response;
		// callers must check before iterating.
		this.messages = messages.get(promptId);
		this.messageToolCalls = messageToolCalls.get(promptId);
		this.responseMessages = responseMessages.get(promptId);
		this.responseMessageToolCalls = responseMessageToolCalls.get(promptId);
		this.response = responses.get(promptId);
	}

	public Long getPromptId() {
		return promptId;
	}

	public Long getLlmProviderId() {
		return llmProviderId;
	}

	public Integer getTemperature() {
		return temperature;
	}

	public Boolean getStreaming() {
		return streaming;
	}

	public String getResponseFormat() {
		return responseFormat;
	}

	public List<PromptMessage> getMessages() {
		return messages;
	}

	public List<PrmptMsgToolCall> getMessageToolCalls() {
		return messageToolCalls;
	}

	public List<PrmptRespMessage> getResponseMessages() {
		return responseMessages;
	}

	public List<PrmptRspMsgTCall> getResponseMessageToolCalls() {
		return responseMessageToolCalls;
	}

	public PromptResponse getResponse() {
		return response;
	}
}

/*
 * Runs a chat request against a configured LLM provider and records every round in the database.
 * generateChat loads the provider, sets the tool choice, inserts a prompt row with its messages,
 * sends the request and stores the response; handleSelectedMessage then looks only at the first
 * returned message. A tool_calls finish runs the requested tools through callTools, appends their
 * results and calls generateChat again with the longer message list, so a multi-step answer is
 * stored as several prompt rows. A stop finish filters the text and returns it.
 * getPromptInformationForChatMessageId reads those rows back grouped by prompt id, and extractJson
 * pulls a JSON object out of an answer's text.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.LlmProvider;
import welroren.ai.bo.PrmptMsgToolCall;
import welroren.ai.bo.PrmptRespMessage;
import welroren.ai.bo.PrmptRspMsgTCall;
import welroren.ai.bo.Prompt;
import welroren.ai.bo.PromptMessage;
import welroren.ai.bo.PromptResponse;
import welroren.ai.bo.PromptRoleType;

/**
 * Bound per request; apart from the static pattern, its only fields are the injected repositories,
 * so it holds no request data of its own between calls.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class LlmService {

    @Injected
    private LlmProviderRepository llmProviderDao;
    @Injected
    private PromptRepository promptDao;
    @Injected
    private PromptResponseRepository promptResponseDao;
    @Injected
    private PromptMessageRepository promptMessageDao;
    @Injected
    private PrmptRespMessageRepository promptResponseMessageDao;
    @Injected
    private PromptMessageToolCallRepository toolCallDao;
    @Injected
    private PrmptRspMsgTCallRepository responseToolCallDao;

    /**
     * Matches LF and CRLF line ends; extractJson uses it to strip them, while a lone CR is left in
     * place.
     */
    private static final Pattern newlinePattern = Pattern.compile("\\r?\\n");

    /**
     * Chat-style generation
     *
     * @param orgId an org ID
     * @param userId a user ID
     * @param llmProviderId an LLM provider ID
     * @param prompt a prompt to the LLM
     * @param availableTools the tools available to the chatbot
     * @param attachments the file attachments to the LlmRequest
     * @return the generated message
     * @throws ServiceException if the LLM provider cannot be loaded, persisting fails or the LLM returns no usable message
     */
    public LlmInvocation generateChat(@NotNull Long orgId, @NotNull Long userId, @NotNull Long llmProviderId,
                                      @NotNull LlmRequest prompt, @NotNull List<ManualTool> availableTools,
                                      @NotNull List<UploadedFile> attachments)
                                                                        throws ServiceException {
        // All null checks and the prompt validation come before the provider lookup and before any
        // insert.
        Objects.requireNonNull(orgId, "generateChat: orgId must not be null");
        Objects.requireNonNull(userId, "generateChat: userIdId must not be null");
        Objects.requireNonNull(llmProviderId, "generateChat: llmProviderId must not be null");
        Objects.requireNonNull(prompt, "generateChat: prompt must not be null");
        Objects.requireNonNull(availableTools, "LlmService.generateChat: availableTools must not be null");
        Objects.requireNonNull(attachments, "LlmService.generateChat: attachments must not be null");

        PromptValidator.validate(prompt);

        LlmProvider llmProviderBO;
        try {
            // The lookup is scoped by org as well as by id; a null result means the org has no
            // provider with that id and is turned into a ServiceException below.
            llmProviderBO = llmProviderDao.findProvider(orgId, llmProviderId);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get LlmProvider with id " + llmProviderId, e);
        }

        if (llmProviderBO == null) {
            throw new ServiceException("Cannot generate chat with LLM because selected llmProviderId " + llmProviderId + " does not exist in the database");
        }

        // The rest of the method works on a transfer copy of the provider, whose tool call limit
        // drives both the tool list and the tool choice.
        LlmProviderTO llmProviderTO = TransferObject.copyBOToTO(llmProviderBO, new LlmProviderTO());

        //if the LlmProvider does not support tool calls, don't send it any available tools
        if (llmProviderTO.getToolCallLimit() == 0) availableTools = Collections.emptyList();

        LlmClient llmClient = LlmClientFactory.create(llmProviderTO);

        // Must run before the request is sent: it counts the tool results already in the message
        // list and sets AUTO, or NONE once the provider's limit is reached or is zero.
        setToolChoiceParameter(llmProviderTO, prompt);

        Prompt promptBO = new Prompt();
        promptBO.setOrgId(orgId);
        promptBO.setUserId(userId);
        promptBO.setLlmProviderId(llmProviderId);
        promptBO.setStreaming(prompt.isStreaming());
        // Temperature is stored as an integer in tenths with the fraction cut off, e.g. 0.75 gives
        // 7.5 and is stored as 7.
        promptBO.setTemperature((int) (prompt.getTemperature() * 10.0));
        // Stores the enum constant's name, or null when no response format is set.
        promptBO.setResponseFormat(prompt.getResponseFormat() != null ? prompt.getResponseFormat().name() : null);
        try {
            promptDao.insert(promptBO);
        } catch (SecSignException e) {
            throw new ServiceException("Could not generate chat with LLM because persisting the prompt into the database failed", e);
        }

        // The id read back from the inserted row becomes the prompt id that keys the messages, the
        // response rows and the log lines, so messages are written only after the prompt insert.
        prompt.setPromptId(promptBO.getId());
        // Each call writes the full message list under the new prompt id, so in a tool loop the
        // earlier messages are stored again for every round.
        writePromptMessagesIntoDatabase(prompt);

        // For a provider with a tool call limit of zero the tool list was emptied above; otherwise
        // the full list is sent even when tool choice is NONE.
        LlmResponse llmResponse = llmClient.generate(prompt.getPromptId(), prompt, availableTools);

        if (CollectionUtil.isEmpty(llmResponse.getMessages())) {
            throw new ServiceException("The LLM did not return any messages for the prompt " + prompt.getPromptId());
        }

        // Every returned message is stored, indexed by its position, although only the first one
        // is processed next.
        writePromptResponseIntoDatabase(prompt.getPromptId(), llmResponse);

        // Only the first message decides what happens; its result, possibly produced by further
        // recursive rounds, is what the caller gets.
        return handleSelectedMessage(orgId, userId, llmProviderId, prompt, availableTools,
                                     llmResponse.getMessages().get(0), attachments);
    }

    /**
     * Takes the span from the first opening brace to the last closing brace of the answer and
     * parses it as JSON, e.g. "Result: {\"a\":1}\nok" yields the object {"a":1}.
     */
    public JsonObject extractJson(@NotNull LlmInvocation generatedMessage) throws ServiceException {
        Objects.requireNonNull(generatedMessage, "LlmService.extractJson: generatedMessage must not be null");

        String content = generatedMessage.getContent();

        //take only substring starting with opening curly bracket and ending with the last curly bracket
        //and also discard line breaks
        Pattern pattern = Pattern.compile("\\{.*}", Pattern.DOTALL);
        // The greedy .* with DOTALL makes the match run from the first opening brace to the last
        // closing brace across lines, so any text between two separate objects is kept as well.
        Matcher m = pattern.matcher(content);

        if (m.find()) {
            content = m.group();
            // Removes every LF and CRLF in the span, including any that sit inside JSON string
            // values.
            m = newlinePattern.matcher(content);
            content = m.replaceAll("");
        }
        else {
            // Reached when the text has no opening brace that is followed later by a closing one.
            throw new ServiceException("No valid response could be read from the LLM");
        }

        try {
            // Parse failures, e.g. from unbalanced braces within the span, become a
            // ServiceException.
            return JsonParser.parse(content);
        } catch (JsonParseException e) {
            throw new ServiceException("Error during parsing of LLM response", e);
        }
    }

    /**
     * Process a single generated message as received from the LLM. Tool calls lead to a new chat generation
     * until the final response is returned.
     *
     * @param orgId an org ID
     * @param userId a user ID
     * @param llmProviderId an LLM provider ID
     * @param prompt the current state of the prompt
     * @param availableTools the tools available to the chatbot
     * @param selectedMessage the currently selected message to process
     * @param attachments the file attachments to the LlmRequest
     * @return the generated message that the LLM has now returned
     */
    private LlmInvocation handleSelectedMessage(@NotNull Long orgId, @NotNull Long userId, @NotNull Long llmProviderId,
                                                @NotNull LlmRequest prompt, @NotNull List<ManualTool> availableTools,
                                                @NotNull ResponseMessageTO selectedMessage,
                                                @NotNull List<UploadedFile> attachments) throws ServiceException {
        Objects.requireNonNull(orgId, "LlmService.handleSelectedMessage: orgId must not be null");
        Objects.requireNonNull(userId, "LlmService.handleSelectedMessage: userIdId must not be null");
        Objects.requireNonNull(llmProviderId, "LlmService.handleSelectedMessage: llmProviderId must not be null");
        Objects.requireNonNull(prompt, "LlmService.handleSelectedMessage: prompt must not be null");
        Objects.requireNonNull(availableTools, "LlmService.handleSelectedMessage: availableTools must not be null");
        Objects.requireNonNull(selectedMessage, "LlmService.handleSelectedMessage: selectedMessage must not be null");
        Objects.requireNonNull(attachments, "LlmService.handleSelectedMessage: attachments must not be null");

        // The finish reason is compared ignoring case; any value other than tool_calls or stop,
        // null included, ends in the ServiceException at the end of the method.
        String finishReason = selectedMessage.getFinishReason();

        if ("tool_calls".equalsIgnoreCase(finishReason)) {
            Logger.info("LlmService: PromptId " + prompt.getPromptId() + " set tool_calls as finish_reason");

            List<ToolCallDetails> toolCalls = selectedMessage.getToolCalls();
            // A tool_calls finish with a null tool call list falls through to the same
            // ServiceException as an unknown finish reason.
            if (toolCalls != null) {
                //take the previous prompt and append whatever next messages will be called
                List<PromptRequestMessage> messages = new ArrayList<>(prompt.getMessages());

                // The assistant's tool call message is appended after the existing history, so the
                // follow-up request shows the model its own calls before their results.
                messages.add(new PromptRequestMessage(selectedMessage.getToolCalls()));

                final LlmRequest followupPrompt;
                // The prompt's own message list is replaced by the longer copy, and the follow-up
                // request is built from that list with the same user, temperature and model.
                prompt.setMessages(messages);
                followupPrompt = new LlmRequest(userId, prompt.getMessages(), prompt.getTemperature());
                followupPrompt.setModel(prompt.getModel());

                try {
                    // Walk back from the message before the tool-call message just appended,
                    // skipping earlier tool rounds. So the original prompt needs at least one message.
                    List<PromptRequestMessage> history = prompt.getMessages();
                    // Index size-2 is the message just before the appended tool calls. For [user,
                    // assistant with tool calls, tool result, new tool calls] it starts at 2,
                    // skips the tool result and the earlier tool call message, and stops at 0, the
                    // user text; index 0 is never skipped.
                    int userIndex = history.size() - 2;
                    while (userIndex > 0 && (history.get(userIndex) instanceof ToolCallResult
                            || (history.get(userIndex).getToolCalls() != null && !history.get(userIndex).getToolCalls().isEmpty()))) {
                        --userIndex;
                    }
                    // callTools requires this content to be non-null, so the message found must
                    // carry text.
                    String userMsg = history.get(userIndex).getContent();
                    // The results follow the tool call message in the same order as the calls.
                    followupPrompt.getMessages().addAll(callTools(orgId, userId, prompt.getPromptId(), userMsg,
                                                                  availableTools, toolCalls, attachments));
                } catch (ExtensionException e) {
                    // Only the ExtensionException, such as an unknown tool name, is wrapped
                    // unchecked; the ServiceException for unparsable tool arguments passes through
                    // as is.
                    throw new UncheckedWrapperException(e);
                }

                // The follow-up goes through generateChat again, gets its own prompt row and a
                // tool choice based on the now larger count of tool results; attachments are only
                // passed on the first round.
                return generateChat(orgId, userId, llmProviderId, followupPrompt, availableTools, Collections.emptyList());
            }
        }
        else if ("stop".equalsIgnoreCase(finishReason)) {
            Logger.info("LlmService: PromptId " + prompt.getPromptId() + " set stop as finish_reason");

            String contentOfSelectedMessage = selectedMessage.getContent();

            Logger.debug("LlmService: PromptId " + prompt.getPromptId() + " selected message: " + contentOfSelectedMessage);

            // The model's text passes an output filter, and the filtered value, not the raw
            // content, is what goes back to the caller.
            FilterResult<String> filterResult = PromptValidator.filter(contentOfSelectedMessage);

            if (filterResult.getDecision2() == FilterDecision.REJECTED) {
                // A rejected answer is replaced by a fixed refusal text, still tagged with the
                // prompt's model.
                return new LlmInvocation("Dazu kann ich Ihnen leider nicht helfen.", prompt.getModel());
            }

            return new LlmInvocation(filterResult.getValue(), prompt.getModel());
        }

        throw new ServiceException("Did not get a valid finish reason from the LLM. Received: " + finishReason);
    }

    /**
     * Call tool implementation(s)
     *
     * @param orgId an org ID
     * @param userId a user ID
     * @param promptId a prompt ID
     * @param userMsg the user message responsible for triggering the tool call
     * @param availableTools the tools available to the chatbot
     * @param toolCalls the instructions to call the tools (comes from the LLM response)
     * @param attachments the file attachments to the original LlmRequest
     * @return the list of tool call results (including name and id information) ready to be re-inserted back into
     *         the original prompt for LLM re-querying
     */
    private List<ToolCallResult> callTools(@NotNull Long orgId, @NotNull Long userId, @NotNull Long promptId,
                                           @NotNull String userMsg, @NotNull List<ManualTool> availableTools,
                                           @NotNull List<ToolCallDetails> toolCalls,
                                           @NotNull List<UploadedFile> attachments)
                                                                                throws ExtensionException, ServiceException {
        Objects.requireNonNull(orgId, "LlmService.callTools: orgId must not be null");
        Objects.requireNonNull(userId, "LlmService.callTools: userIdId must not be null");
        Objects.requireNonNull(promptId, "LlmService.callTools: promptId must not be null");
        Objects.requireNonNull(userMsg, "LlmService.callTools: userMsg must not be null");
        Objects.requireNonNull(availableTools, "LlmService.callTools: availableTools must not be null");
        Objects.requireNonNull(toolCalls, "LlmService.callTools: toolCalls must not be null");
        Objects.requireNonNull(attachments, "LlmService.callTools: attachments must not be null");

        // Tools are looked up by exact name; Collectors.toMap throws IllegalStateException if two
        // available tools share a name.
        final Map<String, ManualTool> availableToolsByName = availableTools.stream().collect(
                Collectors.toMap(ManualTool::getName, Function.identity()));

        List<ToolCallResult> result = new ArrayList<>();

        // Tools run one after another in the LLM's order; the first unknown tool or unparsable
        // argument string stops the loop, and results of tools already run are not returned.
        for (ToolCallDetails toolCall : toolCalls) {
            Logger.info("LlmService: PromptId " + promptId + " requested tool_call: " + toolCall.getName() + " with args: " + toolCall.getArguments());

            // getOrDefault with a null default behaves like get, so a name missing from
            // availableTools yields null here.
            ManualTool tool = availableToolsByName.getOrDefault(toolCall.getName(), null);
            if (tool == null) {
                throw new ExtensionException("The LLM called the tool " + toolCall.getName() + " which does not exist");
            }

            JsonObject manualToolParams;
            try {
                // Arguments arrive as JSON text and are parsed into an object whose map form is
                // handed to the tool.
                manualToolParams = JsonParser.parse(toolCall.getArguments());
            } catch (JsonParseException e) {
                throw new ServiceException("Could not parse tool parameters", e);
            }

            // Each tool receives the org, the user, the triggering user text, its parsed arguments
            // and the attachments.
            ManualQuery manualQuery = new ManualQuery(orgId, userId, userMsg,
                    manualToolParams.toMap(), attachments);
            String toolResult = tool.getHandler().apply(manualQuery);
            Logger.debug("LlmService: PromptId " + promptId + " requested tool_call: " + toolCall.getName() + " produced: " + toolResult);

            // The call id from the LLM is kept so each result can be paired with its call in the
            // next request.
            ToolCallResult toolCallResult = new ToolCallResult(toolCall.getId(), tool.getName(), toolResult);
            result.add(toolCallResult);
        }

        return result;
    }

    private void writePromptMessagesIntoDatabase(@NotNull LlmRequest prompt) throws ServiceException {
        Objects.requireNonNull(prompt, "writePromptMessagesIntoDatabase: prompt must not be null");
        Objects.requireNonNull(prompt.getMessages(), "writePromptMessagesIntoDatabase: prompt.getMessages() must not be null");

        // An empty list writes nothing; tool calls only exist on messages, so no tool call rows
        // are skipped by this return.
        if (prompt.getMessages().isEmpty()) return;

        List<PromptMessage> promptMessages = new ArrayList<>();
        List<PrmptMsgToolCall> toolCalls = new ArrayList<>();

        for (int i = 0 ; i < prompt.getMessages().size() ; ++i) {
            PromptRequestMessage requestMessage = prompt.getMessages().get(i);

            PromptMessage promptMessageBO = new PromptMessage();
            promptMessageBO.setPromptId(prompt.getPromptId());
            // The index is the message's position in the list and keeps the stored order; tool
            // calls are keyed by this message index together with their own position j.
            promptMessageBO.setIndex((long) i);
            // Content is stored as UTF-8 bytes, or null when the message has no text, as with a
            // message that only carries tool calls.
            promptMessageBO.setContent(requestMessage.getContent() != null ? requestMessage.getContent().getBytes(StandardCharsets.UTF_8) : null);
            promptMessageBO.setRoleType(PromptRoleType.Role.fromName(requestMessage.getRole()).getId());

            // Collect the tool call data of this message
            if (requestMessage.getToolCalls() != null && !requestMessage.getToolCalls().isEmpty()) {
                for (int j = 0 ; j < requestMessage.getToolCalls().size() ; ++j) {
                    ToolCallDetails toolCall = requestMessage.getToolCalls().get(j);

                    PrmptMsgToolCall toolCallBO = new PrmptMsgToolCall();
                    toolCallBO.setPromptId(prompt.getPromptId());
                    toolCallBO.setMessageIndex((long) i);
                    toolCallBO.setToolIndex((long) j);
                    toolCallBO.setCallId(toolCall.getId());
                    toolCallBO.setType(toolCall.getType());
                    toolCallBO.setName(toolCall.getName());
                    toolCallBO.setArguments(toUtf8Bytes(toolCall.getArguments()));
                    toolCalls.add(toolCallBO);
                }
            }

            promptMessages.add(promptMessageBO);
        }

        // Messages are inserted one by one and the tool calls in one batch after them; on failure
        // this method does not undo rows already inserted and raises a ServiceException.
        try {
            for (PromptMessage promptMessageBO : promptMessages) {
                promptMessageDao.insert(promptMessageBO);
            }

            if (!toolCalls.isEmpty()) {
                toolCallDao.insertAll(toolCalls);
            }
        } catch (SecSignException e) {
            throw new ServiceException("Could not generate chat with LLM because persisting the prompt messages into the database failed", e);
        }
    }

    private void writePromptResponseIntoDatabase(@NotNull Long promptId, @NotNull LlmResponse promptResponseTO) throws ServiceException {
        Objects.requireNonNull(promptId, "writePromptResponseIntoDatabase: promptId must not be null");
        Objects.requireNonNull(promptResponseTO, "writePromptResponseIntoDatabase: promptResponseTO must not be null");

        // Fields named by LlmResponse.ignoredFields are not copied; the prompt id is set
        // afterwards so the row points at the prompt it answers.
        PromptResponse promptResponse = TransferObject.convertTOToBO(promptResponseTO, new PromptResponse(), false, LlmResponse.ignoredFields());
        promptResponse.setPromptId(promptId);

        try {
            promptResponseDao.insert(promptResponse);
        } catch (SecSignException e) {
            throw new ServiceException("Could not persist prompt response from prompt id " + promptId + " into database", e);
        }

        // Response messages are written only after the response row itself was inserted.
        writePromptResponseMessagesIntoDatabase(promptId, promptResponseTO.getMessages());
    }

    private void writePromptResponseMessagesIntoDatabase(@NotNull Long promptId, @NotNull List<ResponseMessageTO> promptResponseMessages) throws ServiceException {
        Objects.requireNonNull(promptId, "writePromptResponseMessagesIntoDatabase: promptId must not be null");
        Objects.requireNonNull(promptResponseMessages, "writePromptResponseMessagesIntoDatabase: promptResponseMessages must not be null");

        if (promptResponseMessages.isEmpty()) return;

        List<PrmptRespMessage> promptResponseMessageEntities = new ArrayList<>();
        List<PrmptRspMsgTCall> responseToolCallEntities = new ArrayList<>();

        for (int i = 0 ; i < promptResponseMessages.size() ; ++i) {
            ResponseMessageTO messageTO = promptResponseMessages.get(i);

            // Fields listed in ResponseMessageTO.ignoredFields are skipped by the copy, and the
            // prompt id, index, content and role are set by hand.
            PrmptRespMessage messageBO = TransferObject.convertTOToBO(messageTO, new PrmptRespMessage(), false, ResponseMessageTO.ignoredFields());
            messageBO.setPromptId(promptId);
            messageBO.setIndex((long) i);

            // When content is null the BO keeps whatever the copy left in it.
            if (messageTO.getContent() != null) {
                messageBO.setContent(messageTO.getContent().getBytes(StandardCharsets.UTF_8));
            }

            // Set role_type
            messageBO.setRoleType(PromptRoleType.Role.fromName(messageTO.getRole()).getId());

            // Collect the tool call data of this message
            if (messageTO.getToolCalls() != null && !messageTO.getToolCalls().isEmpty()) {
                for (int j = 0 ; j < messageTO.getToolCalls().size() ; ++j) {
                    ToolCallDetails toolCall = messageTO.getToolCalls().get(j);

                    final PrmptRspMsgTCall promptRspMsgTCall = new PrmptRspMsgTCall();
                    promptRspMsgTCall.setPromptId(promptId);
                    promptRspMsgTCall.setMessageIndex((long) i);
                    promptRspMsgTCall.setToolIndex((long) j);
                    promptRspMsgTCall.setCallId(toolCall.getId());
                    promptRspMsgTCall.setType(toolCall.getType());
                    promptRspMsgTCall.setName(toolCall.getName());
                    promptRspMsgTCall.setArguments(toUtf8Bytes(toolCall.getArguments()));
                    responseToolCallEntities.add(promptRspMsgTCall);
                }
            }

            promptResponseMessageEntities.add(messageBO);
        }

        try {
            // Unlike the prompt messages, response messages go in as one batch, followed by their
            // tool calls when there are any.
            promptResponseMessageDao.insertAll(promptResponseMessageEntities);

            if (!responseToolCallEntities.isEmpty()) {
                responseToolCallDao.insertAll(responseToolCallEntities);
            }
        } catch (SecSignException e) {
            throw new ServiceException("Could not persist prompt response messages from prompt id " + promptId + " into database", e);
        }
    }

    /**
     * UTF-8 encoding that passes null through, used for tool call arguments.
     */
    private static byte[] toUtf8Bytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     *  Set the tool choice based on whether the number of tool calls has reached the maximum tool call count
     *
     * @param llmProviderTO the LLM Provider the prompt will be sent to
     * @param prompt the current prompt which must contain all tool call and result messages so far
     */
    private static void setToolChoiceParameter(@NotNull LlmProviderTO llmProviderTO, @NotNull LlmRequest prompt) throws ServiceException {
        Objects.requireNonNull(prompt, "LlmService.enforceToolCallLimits: prompt must not be null");
        Objects.requireNonNull(llmProviderTO, "LlmService.setToolChoiceParameter: llmProvider must not be null");

        final int llmToolCallLimit = llmProviderTO.getToolCallLimit();

        // A limit of zero means tools are never offered; generateChat has already emptied the tool
        // list in this case.
        if (llmToolCallLimit == 0) {
            Logger.info("LlmService: LlmProvider " + llmProviderTO.getName() + " does not allow tool calls, so set tool_choice = none");
            prompt.setToolChoice(ToolChoice.NONE);
            return;
        }

        // Counts only messages that are ToolCallResult instances with role TOOL. With a limit of 3
        // and three such results already in the list, the next request gets NONE; with two it gets
        // AUTO.
        final long currentToolCallCount = prompt.getMessages().stream().filter(m ->
            m instanceof ToolCallResult && m.getRole().equalsIgnoreCase(PromptRoleType.Role.TOOL.name())).count();

        if (currentToolCallCount >= llmToolCallLimit) {
            Logger.warn("LlmService: Prompt " + prompt.getPromptId() + " reached tool call limit, setting tool_choice to none for next request");
            prompt.setToolChoice(ToolChoice.NONE);
        } else {
            prompt.setToolChoice(ToolChoice.AUTO);
        }
    }

    /**
     * Reads back every prompt stored for a chat message together with its messages, tool calls,
     * response messages, response tool calls and response, each grouped by prompt id.
     */
    @Nullable
    public ChatMessagePromptHistoryTO getPromptInformationForChatMessageId(@NotNull Long orgId, @NotNull Long chatMessageId) throws ServiceException {
        Objects.requireNonNull(orgId, "LlmService.getPromptInformationForChatMessageId: orgId must not be null");
        Objects.requireNonNull(chatMessageId, "LlmService.getPromptInformationForChatMessageId: chatMessageId must not be null");

        List<Prompt> promptBOs;
        try {
            promptBOs = promptDao.findByOrgAndChatMessageId(orgId, chatMessageId);
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to find Prompts for chatMessageId " + chatMessageId, e);
        }

        // No matching prompt returns null rather than an empty history.
        if (promptBOs.isEmpty()) {
            Logger.info("LlmService: Could not get prompt information for chatMessageId " + chatMessageId + " because id does not exist in database");
            return null;
        }

        Set<Long> promptIds = promptBOs.stream().map(Prompt::getId).collect(Collectors.toSet());

        final Map<Long, List<PromptMessage>> promptMessages;
        try {
            // groupingBy only creates entries for prompt ids that have rows, so a prompt without
            // messages has no key instead of an empty list; the same holds for the three maps
            // below.
            promptMessages = promptMessageDao.findByPromptIds(promptIds).stream().collect(Collectors.groupingBy(PromptMessage::getPromptId));
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get prompt messages for chatMessageId " + chatMessageId, e);
        }

        final Map<Long, List<PrmptMsgToolCall>> promptMessageToolCalls;
        try {
            promptMessageToolCalls = toolCallDao.findByPromptIds(promptIds).stream().collect(Collectors.groupingBy(PrmptMsgToolCall::getPromptId));
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get tool call messages for chatMessageId " + chatMessageId, e);
        }

        final Map<Long, List<PrmptRespMessage>> responseMessages;
        try {
            responseMessages = promptResponseMessageDao.findByPromptIds(promptIds).stream().collect(Collectors.groupingBy(PrmptRespMessage::getPromptId));
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get response messages for chatMessageId " + chatMessageId, e);
        }

        final Map<Long, List<PrmptRspMsgTCall>> responseToolCalls;
        try {
            responseToolCalls = responseToolCallDao.findByPromptIds(promptIds).stream().collect(Collectors.groupingBy(PrmptRspMsgTCall::getPromptId));
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get tool call response messages for chatMessageId " + chatMessageId, e);
        }

        final Map<Long, PromptResponse> promptResponses;
        try {
            // Expects at most one response per prompt: toMap throws IllegalStateException if two
            // responses carry the same prompt id, and a prompt without a response has no entry.
            promptResponses = promptResponseDao.findByPromptIds(promptIds).stream().collect(Collectors.toMap(PromptResponse::getPromptId, Function.identity()));
        } catch (SecSignException e) {
            throw new ServiceException("Error while trying to get prompt responses for chatMessageId " + chatMessageId, e);
        }

        return new ChatMessagePromptHistoryTO(promptBOs, promptMessages, promptMessageToolCalls, responseMessages, responseToolCalls, promptResponses);
    }
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.Chatbot;
import welroren.ai.bo.ChatbotTool;
import welroren.ai.bo.LlmProvider;
import welroren.ai.bo.LlmTool;
import welroren.ai.bo.PromptRoleType;
import welroren.mobile.portal.bo.Chat;
import welroren.mobile.portal.bo.Message;

/**
 * The ChatbotService is responsible for managing chatbots, receiving chat messages, and writing the chatbot answers as chat messages.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ChatbotService {

	@Injected
	private ChatbotRepository chatbotDao;
	@Injected
	private LlmService llmService;
	@Injected
	private LlmProviderRepository llmProviderDao;
	@Injected
	private ToolService llmToolDao;
	/**
	 * This request-scoped connection is used by the synchronous paths. Answers written after an
	 * async LLM call use a connection of their own.
	 */
	@Injected
	private Connection connection;
	@Injected
	private PromptRepository promptDao;
	@Injected
	private ChatbotToolRepository chatbotToolDao;

	/**
	 * Returns the Chatbot for a given orgId and chatbotId or null if no Chatbot could be found for the given arguments.
	 *
	 * @param orgId     The orgId. Must not be null.
	 * @param userId    The userIdId. Must not be null.
	 * @param chatbotId The chatbotId of the Chatbot to search for. Must not be null.
	 * @return The ChatbotTO or null if no Chatbot could be found for the given arguments.
	 * @throws ServiceException When loading the Chatbot fails.
	 */
	@Nullable
	public ChatbotTO getChatbotInOrg(@NotNull Long orgId, @NotNull Long userId, @NotNull Long chatbotId) throws ServiceException {
		Objects.requireNonNull(orgId, "ChatbotService.get: orgId must not be null");
		Objects.requireNonNull(userId, "ChatbotService.get: userIdId must not be null");
		Objects.requireNonNull(chatbotId, "ChatbotService.get: chatbotId must not be null");

		Chatbot chatbot = new Chatbot();
		chatbot.setOrgId(orgId);
		chatbot.setId(chatbotId);
		final Chatbot foundChatbot;
		try {
			foundChatbot = chatbotDao.findOne(chatbot);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to get Chatbot " + chatbotId + " from org " + orgId, ex);
		}
		if (foundChatbot == null) {
			return null;
		}
		ChatbotTO chatbotTo = ChatbotTO.copyBOToTO(foundChatbot, new ChatbotTO());
		chatbotTo.setTools(buildChatbotTools(orgId, chatbotId));

		return chatbotTo;
	}

	/**
	 * The result holds one entry per ChatbotTool row. Name and definition come from the org's
	 * LlmTool.
	 */
	private final List<ChatbotToolTO> buildChatbotTools(@NotNull Long orgId, @NotNull Long chatbotId) throws ServiceException {
		List<LlmTool> llmTools = llmToolDao.getByOrgId(orgId);
		// toMap throws IllegalStateException on duplicate LlmTool ids.
		Map<Long, LlmTool> llmToolsById = llmTools.stream().collect(Collectors.toMap(LlmTool::getId, Function.identity()));
		final List<ChatbotTool> chatbotTools;
		try {
			chatbotTools = chatbotToolDao.findChatbotTools(orgId, chatbotId);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to get all ChatbotTools for orgId " + orgId + " and chatbotId " + chatbotId, ex);
		}
		List<ChatbotToolTO> chatbotToolTos = new ArrayList<>();
		for (ChatbotTool tool : chatbotTools) {
			LlmTool llmTool = llmToolsById.getOrDefault(tool.getLlmToolId(), null);
			if (llmTool == null) {
				// A ChatbotTool that refers to an LlmTool outside the org fails the whole load
				// instead of being skipped.
				throw new ServiceException(("ChatbotTool " + "chatbotId=" + chatbotId + " and llmToolId=" + tool.getLlmToolId() + " used tool that is not present in LlmTool table for orgID " + orgId));
			}
			ChatbotToolTO chatTool = new ChatbotToolTO();
			chatTool.setChatbotId(chatbotId);
			chatTool.setLlmToolId(llmTool.getId());
			chatTool.setName(llmTool.getName());
			// The definition bytes are decoded with the platform default charset.
			chatTool.setDefinition(new String(llmTool.getDefinition()));
			chatTool.setSettings(tool.getSettings());
			chatbotToolTos.add(chatTool);
		}
		return chatbotToolTos;
	}

	/**
	 * Returns the Chatbot for id <code>chatbotId</code> or null if no Chatbot exists for that ID.
	 *
	 * @param chatbotId The chatbotId. Must not be null.
	 * @return The Chatbot in a TransferObject or null if no Chatbot could be found for the id.
	 * @throws ServiceException When loading the Chatbot fails.
	 */
	@Nullable
	public ChatbotTO getChatbot(@NotNull Long chatbotId) throws ServiceException {
		// Unlike getChatbotInOrg, the returned TO has no tools set.
		Objects.requireNonNull(chatbotId, "ChatbotService.get: chatbotId must not be null");
		try {
			Chatbot chatbot = chatbotDao.getById(chatbotId);
			return chatbot != null ? ChatbotTO.copyBOToTO(chatbot, new ChatbotTO()) : null;
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to get Chatbot " + chatbotId, ex);
		}
	}

	/**
	 * Returns the list of all Chatbots of org <code>orgId</code>.
	 *
	 * @param orgId The orgId. Must not be null.
	 * @return The Chatbots in a list of TransferObjects. The list is never null.
	 * @throws ServiceException When loading the Chatbots fails.
	 */
	@NotNull
	public List<ChatbotTO> getAllChatbots(@NotNull Long orgId) throws ServiceException {
		Objects.requireNonNull(orgId, "ChatbotService.getAll: orgId must not be null");
		final List<ChatbotTO> targetList;
		try {
			List<Chatbot> targetChatbots = chatbotDao.findByOrgId(orgId);
			targetList = targetChatbots.stream().map((p) -> ChatbotTO.copyBOToTO(p, new ChatbotTO())).collect(Collectors.toList());
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to get all Chatbots of org " + orgId, ex);
		}

		// Tools are loaded with one query per chatbot, after the chatbot query has finished.
		for (ChatbotTO target : targetList) {
			target.setTools(buildChatbotTools(orgId, target.getId()));
		}

		return targetList;
	}

	/**
	 * Creates the chatbots defined by <code>createChatbotRequests</code> in org <code>orgId</code>. Also creates the ChatbotTools for all existing LlmTools
	 *
	 * @param orgId            The orgId. Must not be null.
	 * @param userId           The userIdId. Must not be null.
	 * @param createChatbotRequests The list of Chatbots to create. Must not be null.
	 * @throws ServiceException When creating the Chatbot fails.
	 */
	public void createChatbots(@NotNull Long orgId, @NotNull Long userId, @NotNull List<ChatbotRequestTO> createChatbotRequests) throws ServiceException {
		Objects.requireNonNull(orgId, "ChatbotService.createChatbots: orgId must not be null");
		Objects.requireNonNull(userId, "ChatbotService.createChatbots: userIdId must not be null");
		Objects.requireNonNull(createChatbotRequests, "ChatbotService.createChatbots: chatbotTOs must not be null");

		if (createChatbotRequests.isEmpty()) {
			return;
		}

		List<Chatbot> chatbots = new ArrayList<>();
		for (ChatbotRequestTO targetTo : createChatbotRequests) {
			Objects.requireNonNull(targetTo.getName(), "createChatbots: chatbotTO.getName() must not be null");
			Objects.requireNonNull(targetTo.getLlmProviderId(), "createChatbots: chatbotTO.getLlmProviderId() must not be null");
			// A null temperature is allowed. Otherwise it must lie in 0.0 to 2.0 inclusive, so 2.0
			// passes and 2.01 fails.
			if (targetTo.getTemperature() != null && (targetTo.getTemperature() < 0.0 || targetTo.getTemperature() > 2.0)) {
				throw new IllegalArgumentException("Cannot create chatbot because temperature " + targetTo.getTemperature() + " is out of allowed range: " + 0.0 + " - " + 2.0);
			}

			Chatbot target = ChatbotTO.convertTOToBO(targetTo, new Chatbot());
			target.setOrgId(orgId);
			target.setUserId(userId);
			// New chatbots are always active and owned by userId, whatever the request says.
			target.setActive(Boolean.TRUE);
			chatbots.add(target);
		}

		try {
			chatbotDao.insertAll(chatbots);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to create new LLM provider", ex);
		}

		List<LlmTool> tools = llmToolDao.getByOrgId(orgId);
		try {
			// The same Chatbot objects passed to insertAll are used here. Every new chatbot gets a
			// ChatbotTool for every LlmTool of the org.
			chatbotToolDao.createToolsForChatbot(chatbots, tools);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to create tools for chatbots", ex);
		}
	}

	/**
	 * Creates a Chatbot if chatbotId doesn't exist, or updates an existing Chatbot otherwise. Also creates the ChatbotTools for all existing LlmTools or updates existing ChatbotTools.
	 *
	 * @param orgId             The orgId. Must not be null.
	 * @param userId            The userIdId. Must not be null.
	 * @param createOrUpdateChatbotRequests The Chatbot to create or update. Must not be null.
	 * @throws ServiceException  When creating the Chatbot fails.
	 * @throws WorkflowException When creating fails because the chatbot name is already used.
	 */
	public void createOrUpdateChatbots(@NotNull Long orgId, @NotNull Long userId, @NotNull List<ChatbotRequestTO> createOrUpdateChatbotRequests) throws ServiceException, WorkflowException {
		Objects.requireNonNull(orgId, "ChatbotService.createOrUpdateChatbots: orgId must not be null");
		Objects.requireNonNull(userId, "ChatbotService.createOrUpdateChatbots: userIdId must not be null");
		Objects.requireNonNull(createOrUpdateChatbotRequests, "ChatbotService.createOrUpdateChatbots: chatbotList must not be null");

		if (createOrUpdateChatbotRequests.isEmpty()) {
			return;
		}

		// toMap throws IllegalStateException if two existing chatbots share an id.
		final Map<Long, ChatbotRequestTO> existingOrgChatbots = getAllChatbots(orgId).stream().map(ChatbotRequestTO::new).collect(Collectors.toMap(ChatbotRequestTO::getId, Function.identity()));
		// partitioningBy always yields both TRUE and FALSE keys, so the get calls below never
		// return null. A request with a null or unknown id lands in FALSE and is created.
		Map<Boolean, List<ChatbotRequestTO>> createOrUpdateChatbots = createOrUpdateChatbotRequests.stream().collect(Collectors.partitioningBy(p -> existingOrgChatbots.containsKey(p.getId())));

		// update chatbots
		for (ChatbotRequestTO update : createOrUpdateChatbots.get(Boolean.TRUE)) {
			// Any update that fails the name check throws here. Updates earlier in the loop have
			// already been issued when that happens.
			if (isChatbotNameTaken(existingOrgChatbots, update)) {
				throw new WorkflowException("Cannot update chatbot because name " + update.getName() + " is already used by another chatbot", 409);
			}

			Chatbot keys = new Chatbot();
			keys.setOrgId(orgId);
			keys.setId(update.getId());

			// the API token is excluded from the update
			Chatbot updateChatbot = ChatbotTO.convertTOToBO(update, new Chatbot());
			updateChatbot.setApiToken(null);

			try {
				chatbotDao.update(keys, updateChatbot);
			} catch (SecSignException ex) {
				throw new ServiceException("Error while trying to update LLM provider " + update.getLlmProviderId(), ex);
			}
			updateChatbotTools(update.getId(), update.getTools());
		}

		// check names of creates
		for (ChatbotRequestTO create : createOrUpdateChatbots.get(Boolean.FALSE)) {
			// Every create is checked before any insert, so one clash stops all creates in this
			// call. Creates are compared only with chatbots that already exist.
			if (isChatbotNameTaken(existingOrgChatbots, create)) {
				throw new WorkflowException("Cannot create new chatbot with name '" + create.getName() + "' because name is already in use by another chatbot", 409);
			}
		}

		// create chatbots
		createChatbots(orgId, userId, createOrUpdateChatbots.get(Boolean.FALSE));

	}

	/**
	 * Each tool row is keyed by chatbotId and llmToolId. Every entry needs a non-null llmToolId,
	 * and an empty list updates nothing. A chatbot update request with null tools fails here with
	 * NullPointerException.
	 */
	private final void updateChatbotTools(@NotNull Long chatbotId, @NotNull List<ChatbotToolTO> chatbotTools) throws ServiceException {
		Objects.requireNonNull(chatbotId, "ChatbotService.updateChatbotTools: chatbotId must not be null");
		Objects.requireNonNull(chatbotTools, "ChatbotService.updateChatbotTools: chatbotTools must not be null");

		for (ChatbotToolTO to : chatbotTools) {
			ChatbotTool keys = new ChatbotTool();
			keys.setChatbotId(chatbotId);
			keys.setLlmToolId(Objects.requireNonNull(to.getLlmToolId(), "ChatbotService.updateChatbotTools: to.getLlmToolId() must not be null"));
			ChatbotTool updateChatbotTool = new ChatbotTool();
			updateChatbotTool.setSettings(to.getSettings());
			try {
				chatbotToolDao.update(keys, updateChatbotTool);
			} catch (SecSignException ex) {
				throw new ServiceException("Error while trying to update ChatbotTools for chatbotId " + chatbotId + " and llmToolId " + to.getLlmToolId(), ex);
			}
		}
	}

	/**
	 * Names are compared case-insensitively, for example "Helper" clashes with "helper". The
	 * chatbot with the same id is skipped, so an update may keep its own name. A create with a
	 * null id is compared against all existing chatbots.
	 */
	private static boolean isChatbotNameTaken(Map<Long, ChatbotRequestTO> existingOrgChatbots, ChatbotRequestTO testChatbot) {
		return existingOrgChatbots.values().stream()
				.filter((p) -> testChatbot.getId() == null || !p.getId().equals(testChatbot.getId()))
				.map(ChatbotRequestTO::getName)
				.anyMatch((p) -> p.equalsIgnoreCase(testChatbot.getName()));
	}

	/**
	 * Generates the welcome message for a chatbot. The result is null if the welcome message is disabled, or if it is to be generated but no welcome message text is set.
	 *
	 * @param orgId     The orgId. Must not be null.
	 * @param userId    The userIdId. Must not be null.
	 * @param chatbotId The chatbotId. Must not be null.
	 * @return The LlmAnswer or null if the welcome message is disabled, or if it is to be generated but no welcome message text is set.
	 * @throws ServiceException When getting the answer fails.
	 */
	@Nullable
	public LlmAnswer generateWelcomeMessage(@NotNull Long orgId, @NotNull Long userId, @NotNull Long chatbotId) throws ServiceException {
		Objects.requireNonNull(orgId, "ChatbotService.generateWelcomeMessage: orgId must not be null");
		Objects.requireNonNull(userId, "ChatbotService.generateWelcomeMessage: userIdId must not be null");
		Objects.requireNonNull(chatbotId, "ChatbotService.generateWelcomeMessage: chatbotId must not be null");

		// A chatbot that is not found ends in NullPointerException, not in a null return.
		ChatbotTO chatbot = Objects.requireNonNull(getChatbotInOrg(orgId, userId, chatbotId), () -> "Did not find any chatbot with id " + chatbotId + " in the database");

		if (chatbot.isDisableWelcomeMsg()) {
			Logger.debug("ChatbotService: Will not generate or get a static welcome message for Chatbot " + chatbotId + " because isDisableWelcomeMsg is set to true");
			return null;
		}
		// The static welcome text is returned with an empty prompt id set.
		// generateWelcomeMessageChat uses that empty set to skip prompt linking.
		if (!chatbot.isGenerateWelcomeMsg()) {
			Logger.debug("ChatbotService: Will not generate the welcome message for Chatbot " + chatbotId + " because isGenerateWelcomeMsg is set to false, so using static message");
			return new LlmAnswer(chatbot.getWelcomeMessage(), new HashSet<>());
		}

		List<ManualTool> tools = llmToolDao.getToolsForChatbot(chatbotId);

		List<PromptRequestMessage> messages = new ArrayList<>();
		int length = 0;
		if (StringUtils.isNotBlank(chatbot.getSystemPrompt())) {
			messages.add(new PromptRequestMessage(PromptRoleType.Role.SYSTEM, chatbot.getSystemPrompt()));
		}
		if (StringUtils.isNotBlank(chatbot.getWelcomeMessage())) {
			length = 1;
			messages.add(new PromptRequestMessage(PromptRoleType.Role.USER, chatbot.getWelcomeMessage()));
		}
		// A system prompt alone is not sent. Generation needs welcome text, which becomes the USER
		// prompt.
		if (length == 0) {
			return null;
		}
		LlmRequest llmRequest = new LlmRequest(userId, messages, chatbot.getTemperature().doubleValue());

		return new LlmAnswer(llmService.generateChat(orgId, userId, chatbot.getLlmProviderId(), llmRequest, tools, Collections.emptyList()).getContent(),
				llmRequest.getPromptIds());
	}

	/**
	 * Generates the welcome message for a chatbot and adds it to a Chat.
	 *
	 * @param chat      The Chat to add welcome message to. Must not be null.
	 * @param userId    The id of the current user. Must not be null.
	 * @param chatbotId The id of the chatbot to add to the chat. Must not be null.
	 * @throws ServiceException When adding the welcome message fails.
	 * @throws SQLException     When adding the welcome message fails.
	 */
	public void generateWelcomeMessageChat(@NotNull Chat chat, @NotNull Long userId, @NotNull Long chatbotId) throws ServiceException, SQLException {
		Objects.requireNonNull(chat, "ChatbotService.generateWelcomeMessageChat: chat must not be null");
		Objects.requireNonNull(userId, "ChatbotService.generateWelcomeMessageChat: userIdId must not be null");
		Objects.requireNonNull(chatbotId, "ChatbotService.generateWelcomeMessageChat: chatbotId must not be null");
		LlmAnswer answer = generateWelcomeMessage(chat.getOrgId(), userId, chatbotId);

		if (answer == null) {
			return;
		}

		// The chat message is written first because its id is needed to link the prompts.
		Long chatMessageId = ChatMessageWriter.writeChatMessage(chat.getId(), answer.getText(), chatbotId, null, chat.getOrgId(), connection);
		if (answer.getPromptIds().isEmpty()) {
			Logger.debug("ChatbotService: Welcome message was a static message, so no need to update Prompts");
			return;
		}
		try {
			promptDao.setChatMessageId(answer.getPromptIds(), chatMessageId);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to set chatMessageId " + chatMessageId + " to prompts", ex);
		}
	}

	/**
	 * Receives a message for a chatbot. This method is async. When the chatbot successfully receives the message, it first sends it to the LLM, then it generates and writes the new Chat message.
	 *
	 * @param orgId      The orgId. Must not be null.
	 * @param chatbotId  The chatbotId. Must not be null.
	 * @param message    The message the Chatbot is supposed to receive. Must not be null.
	 * @param attachments The attachments to be sent to the Chatbot. Must not be null.
	 */
	public void receiveChatMessage(@NotNull Long orgId, @NotNull Long chatbotId, @NotNull Message message, @NotNull List<UploadedFile> attachments) throws ServiceException, SQLException {
		Objects.requireNonNull(message.getSenderId(), "ChatbotService.receiveChatMessage: message.getSender() must not be null");
		Objects.requireNonNull(chatbotId, "ChatbotService.receiveChatMessage: chatbotId must not be null");
		Objects.requireNonNull(message, "ChatbotService.receiveChatMessage: message must not be null");
		Objects.requireNonNull(attachments, "ChatbotService.receiveChatMessage: attachments must not be null");

		ChatbotTO chatbotTo = getChatbotInOrg(orgId, message.getSenderId(), chatbotId);
		if (chatbotTo == null) {
			throw new ServiceException("Error while trying to receive message " + message.getId() + ": Chatbot " + chatbotId + " not found");
		}
		List<ManualTool> tools = llmToolDao.getToolsForChatbot(chatbotId);

		MessageDao dao = DaoFactory.getDao(MessageDao.class);
		List<Message> history = dao.listByChatId(message.getChatId(), connection);
		// The last entry of the chat history is taken to be the incoming message. Its content is
		// replaced with the quote-expanded text so the LLM sees what was replied to. An empty
		// history makes get(-1) throw IndexOutOfBoundsException.
		history.get(history.size() - 1).setContent(new String(encodeMessage(message)));

		List<PromptRequestMessage> promptMessages = buildPromptMessages(chatbotTo, history);
		LlmRequest llmRequest = new LlmRequest(message.getSenderId(), promptMessages, chatbotTo.getTemperature().doubleValue());
		llmRequest.setUserId(message.getSenderId());

		// This returns at once. The answer, or the localized error text on failure, is written
		// later by handleLlmResult on completion.
		LlmProviderThreadManager.getInstance()
				.processTask(
						orgId,
						LlmTask.create(message.getChatId(), chatbotTo.getLlmProviderId(), llmRequest, tools, attachments)
				)
				.whenComplete(handleLlmResult(orgId, chatbotId, llmRequest, message, false));
	}

	/**
	 * Receives a message for a chatbot if that Message mentions the chatbot by name.
	 * <br>
	 * <br>
	 * This method is async. When the chatbot successfully receives the message, it first sends it to the LLM, then it generates and writes the new Chat message.
	 *
	 * @param orgId     The orgId. Must not be null.
	 * @param chatbotId The chatbotId. Must not be null.
	 * @param message   The message the Chatbot is supposed to receive. Must not be null.
	 */
	public void receiveChatMessageIfAddressed(@NotNull Long orgId, @NotNull Long chatbotId, @NotNull Message message) throws ServiceException, SQLException {
		Objects.requireNonNull(message.getSenderId(), "ChatbotService.receiveChatMessageIfAddressed: message.getSender() must not be null");
		Objects.requireNonNull(chatbotId, "ChatbotService.receiveChatMessageIfAddressed: chatbotId must not be null");
		Objects.requireNonNull(message, "ChatbotService.receiveChatMessageIfAddressed: message must not be null");

		ChatbotTO chatbotTo = getChatbotInOrg(orgId, message.getSenderId(), chatbotId);
		if (chatbotTo == null) {
			throw new ServiceException("Error while trying to receive message " + message.getId() + ": Chatbot " + chatbotId + " not found");
		}
		// The mention is checked case-insensitively as a prefix. For a chatbot named "Helper",
		// "@helper what is X" passes and the LLM receives "what is X".
		String expectedMention = '@' + chatbotTo.getName();
		String content = new String(message.getContent());
		if (!content.toLowerCase().startsWith(expectedMention.toLowerCase())) {
			Logger.debug("ChatbotService: Message " + message.getId() + " does not start with " + expectedMention + " so message will not be received by chatbot " + chatbotId);
			return;
		}

		content = content.substring(expectedMention.length()).trim();
		// The reply or quote context is added after the mention is stripped.
		content = new String(addQuoteIfNeeded(message, content));
		// Only this one message is sent, with no system prompt and no chat history.
		List<PromptRequestMessage> messages = Collections.singletonList(new PromptRequestMessage(PromptRoleType.Role.USER, content));
		LlmRequest llmRequest = new LlmRequest(message.getSenderId(), messages, chatbotTo.getTemperature().doubleValue());
		llmRequest.setUserId(message.getSenderId());
		List<ManualTool> tools = llmToolDao.getToolsForChatbot(chatbotId);

		LlmProviderThreadManager.getInstance()
				.processTask(
						orgId,
						LlmTask.create(message.getChatId(), chatbotTo.getLlmProviderId(), llmRequest, tools, Collections.emptyList())
				)
				.whenComplete(handleLlmResult(orgId, chatbotId, llmRequest, message, true));
	}

	private final byte[] encodeMessage(Message message) throws SQLException, ServiceException {
		return addQuoteIfNeeded(message, null);
	}

	private final byte[] addQuoteIfNeeded(@NotNull Message message, String text) throws SQLException, ServiceException {
		Objects.requireNonNull(message, "ChatbotService.addQuoteIfNeeded: message must not be null");
		// Null or blank text falls back to the message's own content.
		text = StringUtils.isNotBlank(text) ? text : new String(message.getContent());

		// A reply-to reference takes precedence over quoted content. A reply-to id whose message
		// is missing throws ServiceException.
		if (message.getReplyToId() != null) {
			MessageDao messageDao = DaoFactory.getDao(MessageDao.class);
			Message repliedMessage = messageDao.findById(message.getReplyToId(), connection);
			if (repliedMessage == null) {
				throw new ServiceException("Message " + message.getId() + " contained a reply to message " + message.getReplyToId() + " but this message could not be found in database");
			}
			return ReplyFormatter.FORMATTER.quote(new String(repliedMessage.getContent()), text).getBytes();
		} else if (message.getQuotedContent() != null) {
			return ReplyFormatter.FORMATTER.quote(new String(message.getQuotedContent()), text).getBytes();
		}
		// Bytes are encoded with the platform default charset, matching the String decoding in
		// this class.
		return text.getBytes();
	}

	private final BiConsumer<LlmInvocation, Throwable> handleLlmResult(@NotNull Long orgId, @NotNull Long chatbotId, @NotNull LlmRequest llmRequest, @NotNull Message message, boolean quoteMessage) {
		Objects.requireNonNull(orgId, "ChatbotService.handleLlmResult: orgId must not be null");
		Objects.requireNonNull(chatbotId, "ChatbotService.handleLlmResult: chatbotId must not be null");
		Objects.requireNonNull(llmRequest, "ChatbotService.handleLlmResult: prompt must not be null");
		Objects.requireNonNull(message, "ChatbotService.handleLlmResult: message must not be null");

		return (answer, throwable) -> {
			if (throwable == null) {
				persistLlmAnswerAsChatMessage(orgId, chatbotId, llmRequest, message, quoteMessage).accept(new LlmAnswer(answer.getContent(), llmRequest.getPromptIds()));
			} else {
				// on failure a localized error text is written as the chatbot's answer
				String text = new OrgTheme(orgId).translate("96001141", "en");
				persistLlmAnswerAsChatMessage(orgId, chatbotId, llmRequest, message, quoteMessage).accept(new LlmAnswer(text, llmRequest.getPromptIds()));
			}
		};
	}

	/**
	 * Persists the answer of an LLM request into the database.
	 *
	 * @param orgId        The orgId. Must not be null.
	 * @param chatbotId    The chatbotId. Must not be null.
	 * @param llmRequest   The LlmRequest the Chatbot is supposed to process. Must not be null.
	 * @param message      The message that triggered the answer that is going to be persisted. Must not be null.
	 * @param quoteMessage Determines whether the chatMessage will quote the message or not.
	 * @return the Consumer that writes the chat message to the database when the result is ready
	 */
	private final Consumer<LlmAnswer> persistLlmAnswerAsChatMessage(@NotNull Long orgId, @NotNull Long chatbotId, @NotNull LlmRequest llmRequest, @NotNull Message message, boolean quoteMessage) {
		Objects.requireNonNull(orgId, "ChatbotService.persistLlmAnswerAsChatMessage: orgId must not be null");
		Objects.requireNonNull(chatbotId, "ChatbotService.persistLlmAnswerAsChatMessage: chatbotId must not be null");
		Objects.requireNonNull(llmRequest, "ChatbotService.persistLlmAnswerAsChatMessage: prompt must not be null");
		Objects.requireNonNull(message, "ChatbotService.persistLlmAnswerAsChatMessage: message must not be null");

		// This callback runs when the LLM task completes, outside the request that built it, so it
		// opens, commits and closes its own connection rather than using the injected one.
		return answer -> {
			Connection con = null;
			DependencyRegistry registry = null;
			try {
				con = RequestContext.getCurrent().openConnection();
				DependencyRegistration reg = DependencyRegistration.create(Connection.class, con);
				// The new connection is registered before PromptRepository is resolved below, so
				// that resolution happens while the registration is in place. The registration is
				// undone in the finally block.
				registry = ServiceLocator.getInstance().registerRequestScopedAll(reg);

				Long chatMessageId = ChatMessageWriter.writeChatMessage(message.getChatId(), answer.getText(), chatbotId, quoteMessage ? message.getId() : null, orgId, con);

				PromptRepository promptRepository = ServiceLocator.getInstance().resolve(PromptRepository.class);
				promptRepository.setChatMessageId(answer.getPromptIds(), chatMessageId);

				// Commit comes only after both the chat message and the prompt links are written,
				// so a failure in either rolls back both.
				RequestContext.getCurrent().commit(con);
			} catch (SQLException | ServiceException | SecSignException ex) {
				if (con != null) {
					RequestContext.getCurrent().rollback(con, ex);
				}
				Logger.error(ex);
				// The exception is thrown from inside the completion callback, so it does not
				// reach the caller of receiveChatMessage or receiveChatMessageIfAddressed.
				throw new ChatbotException("Error while trying to persist LLM answer as chat Message in database", ex);
			} finally {
				if (con != null) {
					RequestContext.getCurrent().closeConnection(con);
				}
				ServiceLocator.getInstance().unregisterNested(registry);
			}
		};

	}

	private final List<PromptRequestMessage> buildPromptMessages(ChatbotTO chatbotTo, List<Message> historyMessages) {
		ItemAppender entryAppender = EntryMerger.ADJACENT_ENTRY_MERGER;

		List<Message> messageHistory = new ArrayList<>(historyMessages);
		// A leading history message from this chatbot, such as a welcome message, is dropped when
		// the provider does not support history. The provider is looked up only in that case. An
		// unknown provider id there throws IllegalArgumentException.
		if (!messageHistory.isEmpty() && chatbotTo.getId().equals(messageHistory.get(0).getSenderChatbotId())) {
			LlmProvider llmProviderBo;
			try {
				llmProviderBo = llmProviderDao.findProvider(chatbotTo.getOrgId(), chatbotTo.getLlmProviderId());
			} catch (SecSignException ex) {
				throw new IllegalArgumentException("Chatbot with id " + chatbotTo.getId() + " defined unknown LlmProviderId " + chatbotTo.getLlmProviderId(), ex);
			}
			if (llmProviderBo == null) {
				throw new IllegalArgumentException("Chatbot with id " + chatbotTo.getId() + " defined unknown LlmProviderId " + chatbotTo.getLlmProviderId());
			}
			if (!llmProviderBo.isHistorySupported()) {
				messageHistory.remove(0);
			}
		}

		List<PromptRequestMessage> promptMessages = new ArrayList<>();
		if (StringUtils.isNotBlank(chatbotTo.getSystemPrompt())) {
			promptMessages.add(new PromptRequestMessage(PromptRoleType.Role.SYSTEM, chatbotTo.getSystemPrompt()));
		}
		promptMessages.addAll(messageHistory
				.stream()
				.map((p) -> {
					// Only this chatbot's own messages become ASSISTANT. Messages from users and
					// from other chatbots become USER.
					PromptRoleType.Role role = chatbotTo.getId().equals(p.getSenderChatbotId()) ? PromptRoleType.Role.ASSISTANT : PromptRoleType.Role.USER;
					// A message with null content contributes an empty string.
					String message = p.getContent() != null ? new String(p.getContent()) : "";
					return new PromptRequestMessage(role, message);
				})
				.reduce(new ArrayList<>(), entryAppender::append, (p, q) -> {
					throw new UnsupportedOperationException("Parallel stream execution not supported because order of messages need to be preserved");
				}));
		return promptMessages;
	}

	/**
	 * Looks up chatbots by the given name pattern.
	 *
	 * @param orgId  The orgId. Must not be null.
	 * @param userId The id of the current user. Must not be null.
	 * @param name   The name pattern of the chatbot to search for. Might be null or empty.
	 * @return The list of Chatbots matching the name pattern in a lookup TransferObject. The list is never null.
	 * @throws ServiceException When the search fails.
	 */
	@NotNull
	public List<ChatbotLookupTO> lookupChatbots(@NotNull Long orgId, @NotNull Long userId, @Nullable String name) throws ServiceException {
		Objects.requireNonNull(orgId, "ChatbotService.lookupChatbots: orgId must not be null");
		Objects.requireNonNull(userId, "ChatbotService.lookupChatbots: userIdId must not be null");
		// Null or empty name returns an empty list without a query.
		if (StringUtils.isEmpty(name)) {
			return Collections.emptyList();
		}

		Chatbot keys = new Chatbot();
		keys.setOrgId(orgId);
		try {
			// case-insensitive substring match on the name
			keys.setOperator("name", Entity.LOWER);
			// For example, name "Bot" becomes the pattern "%bot%".
			keys.addCondition("name", Entity.LIKE, '%' + name.toLowerCase() + '%');
		} catch (ValidationException ex) {
			throw new ServiceException("Error while trying to build pattern to search for chatbot with name '" + name, ex);
		}
		try {
			return TransferObject.convertList(chatbotDao.findMatching(keys), ChatbotLookupTO::new);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to search for chatbot with name '" + name, ex);
		}
	}

	/**
	 * Deletes Chatbots.
	 *
	 * @param orgId      The orgId. Must not be null.
	 * @param operatorId The id of the current user. Must not be null.
	 * @param chatbotIds The ids of the Chatbots to delete. Must not be null.
	 * @throws ServiceException When deleting the Chatbots fails.
	 */
	public void deleteChatbots(@NotNull Long orgId, @NotNull Long operatorId, @NotNull Collection<Long> chatbotIds) throws ServiceException {
		Objects.requireNonNull(orgId, "deleteChatbots: orgId must not be null");
		Objects.requireNonNull(operatorId, "deleteChatbots: userIdId must not be null");
		Objects.requireNonNull(chatbotIds, "deleteChatbots: chatbotIds must not be null");

		if (chatbotIds.isEmpty()) {
			return;
		}

		// The limit is checked on the input size, before ids outside the org are filtered out.
		if (chatbotIds.size() > 1000) {
			throw new IllegalArgumentException("Cannot delete more than 1000 chatbots at the same time");
		}

		final Set<Long> orgChatbotIds;
		try {
			orgChatbotIds = chatbotDao.findByOrgId(orgId).stream().map(Chatbot::getId).collect(Collectors.toSet());
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to get all Chatbots of org " + orgId, ex);
		}
		// Ids not belonging to the org are dropped without error. Duplicates in the input are
		// kept.
		List<Long> orgChatbotIdsToDelete = chatbotIds.stream().filter(orgChatbotIds::contains).collect(Collectors.toList());

		deleteChatbotsByIds(orgChatbotIdsToDelete);
	}

	/**
	 * Deletes all Chatbots that are owned by the user represented by <code>userId</code>.
	 *
	 * @param orgId     The orgId. Must not be null.
	 * @param userId The possible owner of the Chatbots. Must not be null.
	 * @throws ServiceException When deleting the Chatbots fails.
	 */
	public void deleteChatbotsOfOwner(@NotNull Long orgId, @NotNull Long userId) throws ServiceException {
		Objects.requireNonNull(orgId, "ChatbotService.deleteChatbotsOfOwner: orgId must not be null");
		Objects.requireNonNull(userId, "ChatbotService.deleteChatbotsOfOwner: userIdId must not be null");

		final List<Chatbot> ownedChatbots;
		try {
			// More than 1000 owned chatbots make deleteChatbotsByIds throw
			// IllegalArgumentException.
			ownedChatbots = chatbotDao.findOwnedChatbots(orgId, userId);
		} catch (SecSignException ex) {
			throw new ServiceException("Error while trying to get chatbots of owner userIdId " + userId, ex);
		}
		deleteChatbotsByIds(ownedChatbots.stream().map(Chatbot::getId).collect(Collectors.toList()));
	}

	private final void deleteChatbotsByIds(@NotNull Collection<Long> chatbotIds) throws ServiceException {
		Objects.requireNonNull(chatbotIds, "ChatbotService.deleteChatbot: chatbotId must not be null");
		if (chatbotIds.isEmpty()) {
			return;
		}
		if (chatbotIds.size() > 1000) {
			throw new IllegalArgumentException("Cannot delete more than 1000 chatbots at the same time");
		}

		long deleted;
		try {
			// Rows that refer to the chatbots are removed before the chatbot rows themselves. A
			// failure at any step throws and skips the remaining steps, but earlier deletions have
			// already been issued.
			deleted = DaoFactory.getDao(ChatMemberDao.class).deleteChatbotMembers(chatbotIds, connection);
			Logger.info("ChatbotService: Deleted " + deleted + " ChatMember objects from the DB");
		} catch (SQLException | ValidationException ex) {
			throw new ServiceException("Could not delete chatbots because deletion of ChatMember failed", ex);
		}
		try {
			deleted = DaoFactory.getDao(MessageReceiverDao.class).deleteChatbotReceivers(chatbotIds, connection);
			Logger.info("ChatbotService: Deleted " + deleted + " MessageReceiver objects from the DB");
		} catch (SQLException | ValidationException ex) {
			throw new ServiceException("Could not delete chatbots because deletion of MessageReceiver failed", ex);
		}
		try {
			deleted = DaoFactory.getDao(MessageDao.class).deleteByChatbotIds(chatbotIds, connection);
			Logger.info("ChatbotService: Deleted " + deleted + " Message objects from the DB");
		} catch (ValidationException | SQLException ex) {
			throw new ServiceException("Could not delete chatbots because update of Message failed", ex);
		}
		try {
			deleted = chatbotToolDao.deleteChatbotTools(chatbotIds);
			Logger.info("ChatbotService: Deleted " + deleted + " ChatbotTool objects from the DB");
		} catch (SecSignException ex) {
			throw new ServiceException("Could not delete chatbots because update of ChatbotTool failed", ex);
		}
		try {
			deleted = chatbotDao.deleteChatbots(chatbotIds);
			Logger.info("ChatbotService: Deleted " + deleted + " Chatbot objects from the DB");
		} catch (SecSignException ex) {
			throw new ServiceException("Could not delete chatbot " + chatbotIds, ex);
		}
	}

	final long deleteChatbotsForLlmProvider(@NotNull Long orgId, @NotNull Collection<Long> llmProviderIds) throws ServiceException {
		Objects.requireNonNull(orgId, "ChatbotService.deleteChatbotsForLlmProvider: orgId must not be null");
		Objects.requireNonNull(llmProviderIds, "ChatbotService.deleteChatbotsForLlmProvider: llmProviderIds must not be null");
		if (llmProviderIds.isEmpty()) {
			return 0L;
		}
		Chatbot keys = new Chatbot();
		keys.setOrgId(orgId);
		try {
			keys.addCondition("llmProviderId", Entity.IN, llmProviderIds);
		} catch (ValidationException ex) {
			throw new ServiceException("Error while building pattern to delete chatbots by llmProviderIds", ex);
		}

		final List<Chatbot> chatbots;
		try {
			chatbots = chatbotDao.findMatching(keys);
		} catch (SecSignException ex) {
			throw new ServiceException("Could not delete chatbots for llmProviderIds", ex);
		}
		if (chatbots.isEmpty()) {
			return 0L;
		}

		// The set removes duplicate ids. The returned count is the number of distinct chatbots
		// found, not the count reported by the DAO.
		Set<Long> deletedIds = chatbots.stream().map(Chatbot::getId).collect(Collectors.toSet());
		deleteChatbotsByIds(deletedIds);
		return deletedIds.size();

	}

}

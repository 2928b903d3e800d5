package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.Chatbot;
import welroren.ai.bo.ChatbotTool;
import welroren.ai.bo.LlmTool;

/**
 * Request-scoped repository for the tools the chatbots may use: one row per chatbot and LLM tool.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ChatbotToolRepository extends BaseDao<ChatbotTool> {

	private static final AbstractDao<ChatbotTool> DAO = new EntityTypeDao<>(ChatbotTool::new);

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<ChatbotTool> getDao() {
		return DAO;
	}

	@Override
	protected ChatbotTool newEntity() {
		return new ChatbotTool();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

	/** @return the tools of the chatbot; the org's tools are checked by the caller */
	@NotNull
	public List<ChatbotTool> findChatbotTools(@NotNull Long orgId, @NotNull Long chatbotId) throws SecSignException {
		ChatbotTool filter = new ChatbotTool();
		filter.setChatbotId(chatbotId);
		return findMatching(filter);
	}

	/** Gives each of the chatbots each of the tools. */
	public void createToolsForChatbot(@NotNull List<Chatbot> chatbots, @NotNull List<LlmTool> tools) throws SecSignException {
		List<ChatbotTool> rows = new ArrayList<>();
		for (Chatbot chatbot : chatbots) {
			for (LlmTool tool : tools) {
				ChatbotTool row = newTool(chatbot.getId(), tool.getId());
				row.setOrgId(chatbot.getOrgId());
				rows.add(row);
			}
		}
		insertAll(rows);
	}

	/** Gives the tool to each of the chatbots. */
	public void createToolForChatbots(@NotNull Long llmToolId, @NotNull Collection<Long> chatbotIds) throws SecSignException {
		insertAll(chatbotIds.stream().map(chatbotId -> newTool(chatbotId, llmToolId)).collect(Collectors.toList()));
	}

	/** Takes the tool from all chatbots. */
	public void deleteTool(@NotNull Long llmToolId) throws SecSignException {
		ChatbotTool filter = new ChatbotTool();
		filter.setLlmToolId(llmToolId);
		deleteMatching(filter);
	}

	/** Takes the org's tools from all chatbots. */
	public void deleteToolsByOrgId(@NotNull Long orgId, @NotNull List<LlmTool> orgTools) throws SecSignException {
		deleteIn("llmToolId", orgTools.stream().map(LlmTool::getId).collect(Collectors.toList()));
	}

	/** Takes all tools from the chatbots. @return how many rows were deleted */
	public long deleteChatbotTools(@NotNull Collection<Long> chatbotIds) throws SecSignException {
		return deleteIn("chatbotId", chatbotIds);
	}

	private static ChatbotTool newTool(Long chatbotId, Long llmToolId) {
		ChatbotTool row = new ChatbotTool();
		row.setChatbotId(chatbotId);
		row.setLlmToolId(llmToolId);
		return row;
	}

	private long deleteIn(String column, Collection<Long> ids) throws SecSignException {
		ChatbotTool filter = new ChatbotTool();
		try {
			filter.addCondition(column, Entity.IN, ids);
		} catch (ValidationException e) {
			throw new SecSignException("Error while deleting chatbot tools by " + column, e);
		}
		return deleteMatching(filter);
	}

	private long deleteMatching(ChatbotTool filter) throws SecSignException {
		try {
			return DAO.delete(filter, connection);
		} catch (SQLException | ServiceException e) {
			throw new SecSignException("Error while deleting chatbot tools: " + e.getMessage(), e);
		}
	}
}

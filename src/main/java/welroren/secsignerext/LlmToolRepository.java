package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.ChatbotTool;
import welroren.ai.bo.LlmTool;

/**
 * Request-scoped repository for the LLM tools of the orgs. All stored tools are the built-in
 * (default) tools that ToolService keeps in line with its adapters.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class LlmToolRepository extends BaseDao<LlmTool> {

	private static final AbstractDao<LlmTool> DAO = new EntityTypeDao<>(LlmTool::new);

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<LlmTool> getDao() {
		return DAO;
	}

	@Override
	protected LlmTool newEntity() {
		return new LlmTool();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

	/** @return the org's tool with the id, or null if there is none */
	@Nullable
	public LlmTool findTool(@NotNull Long orgId, @NotNull Long llmToolId) throws SecSignException {
		LlmTool filter = new LlmTool();
		filter.setId(llmToolId);
		filter.setOrgId(orgId);
		return findMatchingTool(filter);
	}

	@NotNull
	public List<LlmTool> findAllTools(@NotNull Long orgId) throws SecSignException {
		LlmTool filter = new LlmTool();
		filter.setOrgId(orgId);
		return findMatching(filter);
	}

	/** @return the tools the chatbot may use */
	@NotNull
	public List<LlmTool> findActiveToolsForChatbot(@NotNull Long chatbotId) throws SecSignException {
		LlmTool filter = new LlmTool();
		ChatbotTool chatbotTool = new ChatbotTool();
		chatbotTool.setChatbotId(chatbotId);
		try {
			filter.addJoin(chatbotTool, new String[] { filter.getIdName() }, new String[] { "llmToolId" });
		} catch (ConditionException e) {
			throw new SecSignException("Error while reading the tools of chatbot " + chatbotId, e);
		}
		return findMatching(filter);
	}

	/** @return the tools of all orgs */
	@NotNull
	public List<LlmTool> findAllDefaultTools() throws SecSignException {
		return findMatching(new LlmTool());
	}

	/** @return the first tool matching the query, or null if there is none */
	@Nullable
	public LlmTool findMatchingTool(@NotNull LlmTool query) throws SecSignException {
		return CollectionUtil.getFirst(findMatching(query));
	}

	@NotNull
	public List<LlmTool> findMatchingTools(@NotNull LlmTool query) throws SecSignException {
		return findMatching(query);
	}

	public void deleteTool(@NotNull Long llmToolId) throws SecSignException {
		LlmTool filter = new LlmTool();
		filter.setId(llmToolId);
		delete(filter);
	}

	/** @return how many tools matching the query were deleted */
	public long deleteMatchingTools(@NotNull LlmTool query) throws SecSignException {
		return deleteByExample(query);
	}

	/** Sets the description of the tools with the name, in all orgs. */
	public void updateToolDescription(@NotNull String name, String description) throws SecSignException {
		LlmTool filter = new LlmTool();
		filter.setName(name);
		LlmTool values = new LlmTool();
		values.setDescription(description);
		update(filter, values);
	}
}

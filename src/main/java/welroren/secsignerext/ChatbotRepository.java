/*
 * Request-scoped data access for Chatbot rows. One shared EntityTypeDao does the SQL, and the
 * injected per-request connection reaches BaseDao through getConnection. Finders set only the
 * wanted fields on a Chatbot filter and pass it to findMatching; deletion calls the DAO directly.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.ai.bo.Chatbot;

/**
 * Request-scoped repository for the chatbots of the orgs.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ChatbotRepository extends BaseDao<Chatbot> {

	/**
	 * Static, so one instance serves every request; the connection is passed to it per call.
	 */
	private static final AbstractDao<Chatbot> DAO = new EntityTypeDao<>(Chatbot::new);

	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<Chatbot> getDao() {
		return DAO;
	}

	@Override
	protected Chatbot newEntity() {
		return new Chatbot();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

	@NotNull
	public List<Chatbot> findByOrgId(@NotNull Long orgId) throws SecSignException {
		Chatbot filter = new Chatbot();
		filter.setOrgId(orgId);
		return findMatching(filter);
	}

	/** @return the chatbots of the org the user owns */
	@NotNull
	public List<Chatbot> findOwnedChatbots(@NotNull Long orgId, @NotNull Long userId) throws SecSignException {
		Chatbot filter = new Chatbot();
		filter.setOrgId(orgId);
		filter.setUserId(userId);
		return findMatching(filter);
	}

	/** @return how many chatbots were deleted */
	public long deleteChatbots(@NotNull Collection<Long> chatbotIds) throws SecSignException {
		Chatbot filter = new Chatbot();
		try {
			// Uses the entity's own id column name so the IN list matches ids; validation, SQL and
			// service errors are all wrapped into SecSignException.
			filter.addCondition(filter.getIdName(), Entity.IN, chatbotIds);
			return DAO.delete(filter, connection);
		} catch (ValidationException | SQLException | ServiceException e) {
			throw new SecSignException("Error while deleting chatbots " + chatbotIds + ": " + e.getMessage(), e);
		}
	}
}

/*
 * Stores and queries directional contact requests between users by example. Each method builds a
 * ContactRequest filter with of, setting only the fields that should restrict the match. It hands
 * that filter to the inherited findMatching, update, delete or deleteByExample, which use the
 * injected request connection. Queries about one user or a pair run once per direction and join
 * the two result lists. Status changes are tied to the recipient.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntReqStatusType;
import welroren.mobile.bo.ContactRequest;

/**
 * Request-scoped repository for the contact requests between two users.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class ContactRequestRepository extends BaseDao<ContactRequest> {

	/**
	 * Injected per request scope and handed to the base class through getConnection.
	 */
	@Injected
	private Connection connection;

	@Override
	protected AbstractDao<ContactRequest> getDao() {
		return DaoFactory.getDao(ContactRequestDao.class);
	}

	@Override
	protected ContactRequest newEntity() {
		return new ContactRequest();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

	public void create(@NotNull Long orgId, @NotNull Long requesterUserIdId, @NotNull Long recipientUserIdId, @NotNull Long status,
			@NotNull ContactRequestVisibility visibility) throws SecSignException {
		final ContactRequest request = of(requesterUserIdId, recipientUserIdId, status);
		// Requester and recipient get the same org, so a request made here stays within one org.
		request.setRequesterOrgId(orgId);
		request.setRecipientOrgId(orgId);
		// The flag is true only for HIDDEN_FROM_REQUESTER; any other visibility stores false.
		request.setHideFromRequester(visibility == ContactRequestVisibility.HIDDEN_FROM_REQUESTER);
		insert(request);
	}

	/** Accepts the given requests addressed to the recipient. */
	public void accept(@NotNull Long recipientUserIdId, @NotNull List<Long> requestIds) throws SecSignException {
		setStatus(recipientUserIdId, requestIds, CntReqStatusType.ACCEPTED);
	}

	/** Rejects the given requests addressed to the recipient. */
	public void reject(@NotNull Long recipientUserIdId, @NotNull List<Long> requestIds) throws SecSignException {
		setStatus(recipientUserIdId, requestIds, CntReqStatusType.REJECTED);
	}

	/** @return the requests between the two users, in either direction */
	@NotNull
	public List<ContactRequest> findBetween(@NotNull Long userIdIdA, @NotNull Long userIdIdB) throws SecSignException {
		// The first query matches A as requester, the second B as requester. With A equal to B,
		// for example findBetween(5, 5), a request from 5 to 5 matches both and is listed twice.
		final List<ContactRequest> result = new ArrayList<>(findMatching(of(userIdIdA, userIdIdB, null)));
		result.addAll(findMatching(of(userIdIdB, userIdIdA, null)));
		return result;
	}

	/** @return the requests the user sent or received */
	@NotNull
	public List<ContactRequest> findAllByUser(@NotNull Long userIdId) throws SecSignException {
		// A request whose requester and recipient are both this user matches both queries and
		// appears twice in the result.
		final List<ContactRequest> result = new ArrayList<>(findMatching(of(userIdId, null, null)));
		result.addAll(findMatching(of(null, userIdId, null)));
		return result;
	}

	@NotNull
	public List<ContactRequest> findAccepted(@NotNull Long userIdId) throws SecSignException {
		// Filters in memory over both directions; equals on the constant leaves out requests whose
		// status is null.
		return findAllByUser(userIdId).stream().filter(r -> CntReqStatusType.ACCEPTED.equals(r.getContactReqStatus())).collect(Collectors.toList());
	}

	@NotNull
	public List<ContactRequest> findPendingForRecipient(@NotNull Long userIdId) throws SecSignException {
		// Only requests addressed to the user count here, not ones the user sent.
		return findMatching(of(null, userIdId, CntReqStatusType.PENDING));
	}

	@NotNull
	public List<ContactRequest> findRejectedForRecipient(@NotNull Long userIdId) throws SecSignException {
		return findMatching(of(null, userIdId, CntReqStatusType.REJECTED));
	}

	public void delete(@NotNull Long requestId) throws SecSignException {
		// The filter sets only the id, so it matches that one request whatever its users or
		// status.
		final ContactRequest filter = newEntity();
		filter.setId(requestId);
		delete(filter);
	}

	/** @return the number of deleted requests the user sent or received */
	public long deleteAllOfUser(@NotNull Long userIdId) throws SecSignException {
		// A request the user sent to himself is removed by the first delete, so the second does
		// not count it again.
		return deleteByExample(of(userIdId, null, null)) + deleteByExample(of(null, userIdId, null));
	}

	private void setStatus(Long recipientUserIdId, List<Long> requestIds, Long status) throws SecSignException {
		// One update per id; an empty list changes nothing.
		for (Long id : requestIds) {
			// The filter pairs the id with the recipient, so an id of a request addressed to
			// someone else matches no row.
			final ContactRequest filter = of(null, recipientUserIdId, null);
			filter.setId(id);
			// The values entity sets only the status, the field to change.
			update(filter, of(null, null, status));
		}
	}

	/**
	 * A null argument leaves that field unset, so it does not narrow the filter.
	 */
	private ContactRequest of(Long requesterUserIdId, Long recipientUserIdId, Long status) {
		final ContactRequest request = newEntity();
		request.setRequesterUserIdId(requesterUserIdId);
		request.setRecipientUserIdId(recipientUserIdId);
		request.setContactReqStatus(status);
		return request;
	}
}

/*
 * Serves the REST endpoint for transaction release authentication, dispatching by HTTP method and
 * path. GET without a segment starts a session, GET with one segment reports a session's state,
 * DELETE with one segment cancels it, and any other shape is a bad request. Each handler checks
 * its own permission first and stores its result in the inherited responseData map. Starting
 * resolves exactly one SecSignID from one of four parameters and hands it to the base class's
 * startAuthentication. It then binds the inherited transaction to a new session of type 8, which
 * the state and cancel handlers look up again by ID under that same type and the caller's
 * organisation.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

public class TransactionReleaseResource extends AuthRestResource {

	// *********************************************************************************************
	// Protected methods to overwrite.
	// *********************************************************************************************

	@Override
	protected void doGet(RequestContext reqCtxt, Connection con)
			throws ServiceException, WorkflowException {
		// No segment starts a session, and one segment is read as the session ID; for example, a
		// GET ending in /4711 queries session 4711.
		if (getPathSegmentCount() < 1) {
			responseData = startSession(reqCtxt, con);
		} else if (getPathSegmentCount() == 1) {
			// A segment that is not a decimal long makes Long.parseLong throw
			// NumberFormatException instead of producing the bad-request error.
			responseData = getSessionState(Long.parseLong(getPathSegment(0)), reqCtxt, con);
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doDelete(RequestContext reqCtxt, Connection con) throws ServiceException, WorkflowException {
		if (getPathSegmentCount() == 1) {
			responseData = cancelSession(Long.parseLong(getPathSegment(0)), reqCtxt, con);
		} else {
			throw badRequest();
		}
	}

	// *********************************************************************************************
	// Private methods.
	// *********************************************************************************************

	private final Map<String, Object> startSession(final RequestContext reqCtxt, final Connection con)
			throws WorkflowException {
		// check permission
		if (!hasPermission("welroren.secsignid.rest.v2.TransactionRelease.startTransactionRelease")) {
			// The 403 status travels in the WorkflowException, so the caller gets a forbidden
			// response before any parameter is read.
			throw new WorkflowException("User '" + session.getUsername()
					+ "' is not allowed to start transaction release authentication for a secsign id.",
					403);
		}

		// get the secsignid parameter values
		String secSignId = getParameter(new String[] { "secsignid" });
		final String externUsername = getParameter(new String[] { "username" });
		final String externGuid = getParameter(new String[] { "guid" });
		final String externPersonId = getParameter(new String[] { "personid" });
		
		// check parameter values
		final int countOfStrings = (secSignId != null ? 1 : 0) 
				+ (externUsername != null ? 1 : 0)
				+ (externGuid != null ? 1 : 0)
				+ (externPersonId != null ? 1 : 0);
		// The four identity parameters are mutually exclusive. None set gives 400 here. Two or
		// more give 400 below with all four values in the message; for example, secsignid plus
		// username makes the count 2.
		if (countOfStrings == 0) {
			throw new WorkflowException("Cannot request an authentication session. None of the username parameters is set.", 400);
		}
		if (countOfStrings != 1) {
			throw new WorkflowException("Cannot request an authentication session. More than one username parameters is specified: "
					+ "secsignid=" + secSignId + ", username=" + externUsername + ", extguid=" + externGuid + ", extpersonid=" + externPersonId, 400);
		}
		
		// get the secsign id
		if (secSignId == null) {
			// Any failure inside this block is rewrapped below as a 400 WorkflowException with the
			// original message appended, including the WorkflowExceptions thrown for the lookups
			// themselves.
			try {
				final SecSignIdLookup lookup = new SecSignIdLookup(reqCtxt, getDatabase());
				final UserStatusDao2 usrStatDao = new UserStatusDao2(reqCtxt, getDatabase());

				// Each of the three branches follows the same rule. A null result is an error and
				// a single match is taken directly. Any other length, including an empty array, is
				// narrowed by selectSingle, and the request fails if that returns null.
				if (externUsername != null) {
					final SecSignID[] secsignids = lookup.findByUsername(externUsername, getOrgId(),
							con);
					if (secsignids == null) {
						throw new WorkflowException(
								"Cannot request an authentication session for transaction release. No SecSignID found for extern username '"
										+ externUsername + "'.", 400);
					}
					// Example: two matches for the username go to selectSingle, and if it returns
					// null the message reports "Found 2 SecSignID users".
					if (secsignids.length != 1) {
						final SecSignID sel = usrStatDao.selectSingle(secsignids, con);
						if (sel == null) {
							throw new WorkflowException(
									"Cannot request an authentication session for transaction release. Found "
											+ secsignids.length + " SecSignID users for extern username '"
											+ externUsername + "'.", 400);
						} else {
							secSignId = sel.getSecSignId();
						}
					} else {
						secSignId = secsignids[0].getSecSignId();
					}
				} else if (externGuid != null) {
					final SecSignID[] secsignids = lookup.findByGuid(externGuid, getOrgId(), con);
					if (secsignids == null) {
						throw new WorkflowException(
								"Cannot request an authentication session for transaction release. No SecSignID found for extern guid '"
										+ externGuid + "'.", 400);
					}
					if (secsignids.length != 1) {
						final SecSignID sel = usrStatDao.selectSingle(secsignids, con);
						if (sel == null) {
							throw new WorkflowException(
									"Cannot request an authentication session for transaction release. Found "
											+ secsignids.length + " SecSignID users for extern guid '"
											+ externGuid + "'.", 400);
						} else {
							secSignId = sel.getSecSignId();
						}
					} else {
						secSignId = secsignids[0].getSecSignId();
					}
				} else if (externPersonId != null) {
					final SecSignID[] secsignids = lookup.findByPersonId(externPersonId, getOrgId(), con);
					if (secsignids == null) {
						throw new WorkflowException(
								"Cannot request an authentication session for transaction release. No SecSignID found for extern person id '"
										+ externPersonId + "'.", 400);
					}
					if (secsignids.length != 1) {
						final SecSignID sel = usrStatDao.selectSingle(secsignids, con);
						if (sel == null) {
							throw new WorkflowException(
									"Cannot request an authentication session for transaction release. Found "
											+ secsignids.length + " SecSignID users for extern person id '"
											+ externPersonId + "'.", 400);
						} else  {
							secSignId = sel.getSecSignId();
						}
					} else {
						secSignId = secsignids[0].getSecSignId();
					}
				}
			} catch (final Exception e) {
				throw new WorkflowException("Cannot request an authentication session for transaction release: " + e.getMessage(), 400, e);
			}
		}
		// By now secSignId holds either the direct parameter or the single resolved match. The
		// base class starts the authentication and returns the map that becomes the response.
		final Map<String, Object> retval = super.startAuthentication(secSignId, reqCtxt, con);

		// Only when a transaction is present is a type-8 session created for the SecSignID, with
		// the transaction and the optional title attached to it. getSessionState and cancelSession
		// later find the session under that same type.
		if (transaction != null) {
			final AuthSession authSession = (AuthSession) createSession(null, secSignId, 8, false);
			authSession.setTransaction(transaction);

			final String transactionTitle = getParameter(new String[] { "transactiontitle" });
			addTransactionTitle(transactionTitle, authSession, reqCtxt, con);
		} else {
			// Without a transaction, a result map that already carries an "exception" entry is
			// returned unchanged, so the client sees that error. Otherwise the missing transaction
			// is reported as a 500.
			if (retval.get("exception")==null) {
				throw new WorkflowException(
					"Could not create an authentication session for transaction",
					500);
			}
		}
		return retval;
	}

	/**
	 * The session is looked up by ID together with type 8 and the caller's organisation ID, and
	 * the base class builds the state map from what the lookup returns.
	 */
	private final Map<String, Object> getSessionState(final long sessionId, final RequestContext reqCtxt, final Connection con)
			throws WorkflowException, ServiceException {
		// check permission
		if (!hasPermission("welroren.secsignid.rest.v2.TransactionRelease.getTransactionReleaseState")) {
			throw new WorkflowException("User '" + session.getUsername()
					+ "' is not allowed to get state of transaction release for a secsign id.",
					403);
		}

		// return the state of the transaction release session
		return super.fetchSessionState(sessionId, reqCtxt.getSessionStore().findSessionById(sessionId, 8, getOrgId()), reqCtxt, con);
	}

	/**
	 * Cancels the session found by the same ID, type and organisation lookup as getSessionState.
	 * The base class's cancelSessionFor produces the response map.
	 */
	private final Map<String, Object> cancelSession(final long sessionId, final RequestContext reqCtxt, final Connection con)
			throws WorkflowException, ServiceException {
		// check permission
		if (!hasPermission("welroren.secsignid.rest.v2.TransactionRelease.cancelTransactionRelease")) {
			throw new WorkflowException("User '" + session.getUsername()
					+ "' is not allowed to cancel transaction release authentication for a secsign id.",
					403);
		}

		// cancel the transaction release session
		return cancelSessionFor(sessionId, reqCtxt.getSessionStore().findSessionById(sessionId, 8, getOrgId()), reqCtxt, con);
	}
}

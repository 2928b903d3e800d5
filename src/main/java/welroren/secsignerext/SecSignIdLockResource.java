/*
 * Runs the lock-ticket workflow for SecSign IDs and also checks email confirmation tickets. The
 * first path segment picks the ticket type. A PUT to "Lock" without both an ID and a ticket mails
 * a lock ticket. The mailed link's GET checks that ticket in non-final mode and renders a
 * confirmation page. Its form then sends a PUT carrying both values, which checks the ticket in
 * final mode and then locks the ID. Dashboard settings can switch lock-by-ticket off, and an
 * "EmailConfirmation" GET goes to the email validator's confirmation check with its own page.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Ticket step for irrecoverably locking SecSign IDs and checking email confirmation tickets.
 */
public class SecSignIdLockResource extends LoginStepBase implements LoginStep {

	@Override
	protected void doGet(RequestContext requestContext, Connection conn) throws WorkflowException, ServiceException {
		// GET and PUT both read the ticket type from path segment 0, and a missing segment is a
		// bad request.
		String ticketType = getPathSegment(0);
		if (ticketType == null) {
			throw badRequest();
		}
		if (ticketType.equals("Lock")) {
			Localizer localizer = LocalizerFactory.getLocalizer(getOrgId());
			// When lock-by-ticket is disabled, GET answers with a bad request, while doPut answers
			// 404 for the same setting.
			if (localizer.getDashboardSettings().isLockByTicketDisabled()) {
				throw badRequest();
			}
			String secSignID = getParameter("SecSignId");
			String ticket = getParameter("V");
			// A blank ticket skips the check without an error, so the lock page is still rendered
			// with an empty ticket.
			if (StringUtils.isNotBlank(ticket)) {
				checkLockTicket(secSignID, ticket, requestContext, conn);
			}
		} else if (ticketType.equals("EmailConfirmation")) {
			String ticket = getParameter("V");
			if (StringUtils.isNotBlank(ticket)) {
				checkEmailConfirmation(ticket, requestContext, conn);
			}
		} else {
			throw badRequest();
		}
	}

	@Override
	protected void doPut(RequestContext requestContext, Connection conn) throws WorkflowException {
		String ticketType = getPathSegment(0);
		if (ticketType == null) {
			throw badRequest();
		}
		if (ticketType.equals("Lock")) {
			Localizer localizer = LocalizerFactory.getLocalizer(getOrgId());
			if (localizer.getDashboardSettings().isLockByTicketDisabled()) {
				// The 404 message reports the type as unknown even though "Lock" is known here.
				throw new WorkflowException("Unknown ticket type: " + ticketType, 404);
			}
			String secSignID = getParameter("SecSignId");
			String ticket = getParameter("V");
			// The final lock needs both values non-blank; otherwise a ticket is mailed, and
			// secSignID is handed on as it came, even if blank.
			if (StringUtils.isNotBlank(secSignID) && StringUtils.isNotBlank(ticket)) {
				// final lock check
				responseData = lockSecSignId(secSignID, ticket, requestContext, conn);
			} else {
				// send mail
				responseData = sendLockTicket(secSignID, requestContext, conn);
			}
		}
	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection conn) throws WorkflowException {
		// Every DELETE is rejected.
		throw methodNotAllowed();
	}

	/**
	 * Checks the email confirmation ticket
	 */
	private final void checkEmailConfirmation(String ticket, RequestContext requestContext, Connection conn)
			throws ServiceException, WorkflowException {
		try {
			// A MailException becomes a 500, while a ServiceException passes up unchanged.
			getEmailValidator().checkConfirmation(ticket, getUserId(), getOrgId(), getLanguage(), null, conn);
		} catch (MailException e) {
			throw new WorkflowException("Could not check email confirmation ticket: " + e.getMessage(), 500, e);
		}

	}

	/**
	 * Irrecoverably locks a SecsignID after checking the received ticket.
	 */
	private final Map<String, Object> lockSecSignId(String secSignID, String ticket, RequestContext requestContext, Connection conn)
			throws WorkflowException {
		EmailValidator emailValidator = getEmailValidator();
		try {
			// final ticket check
			emailValidator.checkTicket(secSignID, getUserId(), ticket, true);
		} catch (MailException e) {
			Logger.error(e, "Final lock ticket check failed for SecSignID '" + secSignID + "'");
			// A MailException with error code 6 maps to 6000002 and any other code to 6000001; for
			// example, code 3 gives 6000001.
			int errorCode = e.getErrorCode() == 6 ? 6000002 : 6000001;
			throw new WorkflowException(e.getMessage(), errorCode, e);
		} catch (Exception e) {
			Logger.error("Final lock ticket check failed for SecSignID '" + secSignID + "'");
			// Failures other than MailException share code 6000001.
			throw new WorkflowException(e.getMessage(), 6000001, e);
		}
		try {
			// real lock
			EmailValidation ev = emailValidator.loadTicket(secSignID, getUserId(), true, conn);
			emailValidator.lock(ev, null, null, null, null, getOrgId(), getLanguage(), conn);
			addMessage(Messages.getMessage(getLanguage(), 50006000, secSignID));
			Logger.info("SecSign ID '" + secSignID + "' has been locked irrecoverably!");
			// This map replaces responseData in doPut, so a successful lock answers {"locked":
			// true}.
			return Collections.singletonMap("locked", (Object) Boolean.TRUE);
		} catch (Exception e) {
			Logger.error("Could not lock SecSignID '" + secSignID + "'");
			throw new WorkflowException(e.getMessage(), e);
		}
	}

	/**
	 * Checks the intermediate ticket received by the user for locking the SecSignID
	 */
	private final void checkLockTicket(String secSignID, String ticket, RequestContext requestContext, Connection conn) throws WorkflowException {
		try {
			EmailValidator emailValidator = getEmailValidator();
			// Passing false marks this as the intermediate check; lockSecSignId makes the final
			// check with true.
			emailValidator.checkTicket(secSignID, getUserId(), ticket, false);
		} catch (MailException e) {
			Logger.error(e, "Lock ticket check failed for SecSignID '" + secSignID + "'");
			int errorCode = e.getErrorCode() == 6 ? 6000002 : 6000001;
			throw new WorkflowException(e.getMessage(), errorCode, e);
		} catch (Exception e) {
			Logger.error("Lock ticket check failed for SecSignID '" + secSignID + "'");
			throw new WorkflowException(e.getMessage(), 6000001, e);
		}
	}

	/**
	 * Sends the ticket for locking a SecSignID to the user's email address
	 */
	private final Map<String, Object> sendLockTicket(String secSignID, RequestContext requestContext, Connection conn) throws WorkflowException {
		EmailValidator emailValidator = getEmailValidator();
		try {
			emailValidator.sendTicket(secSignID, getUserId(), getOrgId(), getLanguage(), conn);
		} catch (MailException ex) {
			// Mail error codes map to workflow codes: 2 to 2000000, 16 to 2000008, 17 to 6500000,
			// and anything else to 500.
			switch (ex.getErrorCode()) {
			case 2:
				throw new WorkflowException("Cannot send mail with lock ticket to lock SecSign ID: " + ex.getMessage(), 2000000,
						ex);
			case 16:
				throw new WorkflowException("Cannot send mail with lock ticket to lock SecSign ID: " + ex.getMessage(), 2000008,
						ex);
			case 17:
				throw new WorkflowException("Cannot send mail with lock ticket to lock SecSign ID: " + ex.getMessage(), 6500000,
						ex);
			default:
				throw new WorkflowException("Cannot send mail with lock ticket to lock SecSign ID: " + ex.getMessage(),
						500, ex);
			}
		} catch (ServiceException e) {
			throw new WorkflowException("Cannot send mail with lock ticket to lock SecSign ID: " + e.getMessage(), 500,
					e);
		}
		// Returns the current responseData, so doPut reassigns the field to itself.
		return this.responseData;
	}

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return LOGIN_SESSION_TYPES;
	}

	/**
	 * The page of the mailed lock link: asks to confirm the lock, which its form sends as PUT with
	 * the link's SecSign ID and ticket.
	 */
	@Override
	public StringBuilder render() {
		// Only the "Lock" type has a page of its own here; other types return null.
		if (!"Lock".equals(getPathSegment(0))) {
			return null;
		}
		Map<String, String> values = new HashMap<>();
		values.put("%secsignid%", getParameter("SecSignId"));
		values.put("%ticket%", getParameter("V"));
		// Both placeholders come straight from the request parameters, so the form sends back
		// exactly the ID and ticket of the link.
		return StringUtils.replaceTokens(loadPattern("pattern/pattern_secsignid_lock.html"), values, true);
	}

	@Override
	public PatternPage createPage(Connection conn) {
		// An "EmailConfirmation" request gets ConfirmEmailPage, and every other type gets the
		// inherited page.
		if ("EmailConfirmation".equals(getPathSegment(0))) {
			return new ConfirmEmailPage(this);
		} else {
			return super.createPage(conn);
		}
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import welroren.bo.Schedule;
import welroren.secpki.bo.Email;

/**
 * Signs a single e-mail in its own database transaction.
 */
public class SignEmailTask implements Callable<Void> {
	
	/**
	 * The caller reads this shared list to learn about failures, because call itself always
	 * returns null and never throws for signing errors.
	 */
	private LinkedList<String> errors;
	private SignatureService signatureService;
	private Email email;
	private Schedule schedule;

	/**
	 * @param errors the list the failures of the e-mail are added to
	 * @param signatureService signs the e-mail and gives the database of its own transaction
	 * @param email the queued e-mail
	 * @param schedule the schedule that signs it, or null
	 */
	public SignEmailTask(LinkedList<String> errors, SignatureService signatureService, Email email, Schedule schedule) {
		this.errors = errors;
		this.signatureService = signatureService;
		this.email = email;
		this.schedule = schedule;
	}

	@Override
	public Void call() {
		Connection connection = null;
		DependencyRegistry registry = null;
		try {
			connection = signatureService.getDatabase().getPooledConnection();
			ServiceLocator.getInstance().ensureRequestScope();
			// The connection is registered in request scope so that services called during
			// signEmail can use the same connection and transaction.
			registry = ServiceLocator.getInstance().registerRequestScopedAll(
				DependencyRegistration.create(Connection.class, connection)
					);
			signatureService.signEmail(email, schedule, connection);
			// The commit runs only after signEmail finishes without an exception. Any exception
			// leads to the rollback below.
			connection.commit();
		}
		catch (Exception e) {
			try {
				// The fallbacks keep message building from failing when email is null. A null
				// exception message appears as "null".
				String mailSubject =  email == null ? "<unknown>" : email.getSubject(); 
				String mailFrom = email == null ? "<unknown>" : email.getSender(); 
				Long emailId = email == null ? null :email.getId();
				String msg = "Rollback signEmails for an e-mail from \"" + mailFrom + "\" regarding \"" + mailSubject + 
						"\" with database ID " + emailId + " due to: " + e.getMessage();
				errors.add(msg);
				Logger.error(e, msg);
				signatureService.getDatabase().rollback(connection, e);
			} catch (SQLException sqlException) {
				Logger.error(sqlException, "Rollback signEmails for an e-mail failed");
			}
			if (email != null) {
				String errMessage = "Your e-mail could not be signed: " + e;
				// The error reply uses the same connection after the rollback, and it is sent even
				// if the rollback itself failed.
				signatureService.replyWithError(email, errMessage, connection, schedule);

			}
		} finally {
			try {
				// Always unregisters the request-scoped connection, whether signing succeeded or not.
				ServiceLocator.getInstance().unregisterNested(registry);
			} finally {
				if (null != connection) {
					try {
						// The connection is closed only after the registry has been asked to stop handing
						// it out. A close failure is logged, not thrown.
						signatureService.getDatabase().releaseConnection(connection);
					} catch (Exception e) {
						Logger.error(e, "Cannot close DB connection after e-mail signature.");
					}
				}
			}
		}
		return null;
	}
}

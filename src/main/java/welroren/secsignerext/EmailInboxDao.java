/*
 * Finds the one EmailInbox stored for an email address. Lookup failures and wrong match counts are
 * reported as a ServiceException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import welroren.secpki.bo.EmailInbox;

public class EmailInboxDao extends AbstractDao<EmailInbox> {


	public EmailInboxDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EmailInbox newEntity() {
		return new EmailInbox();
	}



	public EmailInbox findInboxByAddress(String emailAddressStr, Connection con) throws ServiceException 	{

		// A null address is rejected before any query runs.
		if (null == emailAddressStr) {
			throw new ServiceException("The email address has to be set in order to find the inbox.");
		}
		List<EmailInbox> inboxes;
		try 	{
			EmailInbox myEntity = new EmailInbox();
			myEntity.setEmailAddress(emailAddressStr);
			inboxes = this.findByExample(myEntity, con);
		} catch(Exception e) 	{
			throw new ServiceException("Could not look up the email inbox of the email address " 
					+ emailAddressStr + " from the database.", e);
		}

		final int count = inboxes.size();

		// No match and duplicate matches are both errors. For example, two rows give "There are 2
		// email inboxes instead of 1".
		if (count != 1) {
			throw new ServiceException("There are " + count 
					+ " email inboxes instead of 1 for the email address " 
					+ emailAddressStr + " in the database.");
		}

		return inboxes.get(0);
	}


}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.EmailEncrCon;

/**
 * Data access for EmailEncrCon rows; works on the request's connection.
 */
public class EmailEncrConDao extends AbstractDao<EmailEncrCon> {

	@Injected
	private Connection connection;

	/** @return the rows matching the example, read on the request's connection */
	public List<EmailEncrCon> find(EmailEncrCon filter) throws SecSignException {
		try {
			return findByExample(filter, connection);
		} catch (SQLException e) {
			throw new SecSignException("Error while reading EmailEncrCon: " + e.getMessage(), e);
		}
	}

	/** Sets the values' non-null fields on the rows matching the filter. */
	public long update(EmailEncrCon filter, EmailEncrCon values) throws SecSignException {
		try {
			return update(values, filter, connection);
		} catch (ValidationException | SQLException | ServiceException e) {
			throw new SecSignException("Error while updating EmailEncrCon: " + e.getMessage(), e);
		}
	}

	/** Inserts the entities on the request's connection. */
	public void saveAll(List<EmailEncrCon> entities) throws SecSignException {
		try {
			insertAll(entities, connection);
		} catch (ValidationException | SQLException | ServiceException e) {
			throw new SecSignException("Error while inserting EmailEncrCon: " + e.getMessage(), e);
		}
	}

	/** @return the number of rows matching the filter that were deleted */
	public long delete(EmailEncrCon filter) throws SecSignException {
		try {
			return delete(filter, connection);
		} catch (SQLException | ServiceException e) {
			throw new SecSignException("Error while deleting EmailEncrCon: " + e.getMessage(), e);
		}
	}

	public EmailEncrConDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EmailEncrCon newEntity() {
		return new EmailEncrCon();
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.EmailEncrConHist;

/**
 * Data access for EmailEncrConHist rows; works on the request's connection.
 */
public class EmailEncrConHistDao extends AbstractDao<EmailEncrConHist> {

	@Injected
	private Connection connection;

	/** Inserts the entity on the request's connection. */
	public void save(EmailEncrConHist entity) throws SecSignException {
		saveAll(List.of(entity));
	}

	/** Inserts the entities on the request's connection. */
	public void saveAll(List<EmailEncrConHist> entities) throws SecSignException {
		try {
			insertAll(entities, connection);
		} catch (ValidationException | SQLException | ServiceException e) {
			throw new SecSignException("Error while inserting EmailEncrConHist: " + e.getMessage(), e);
		}
	}

	/** @return the number of rows matching the filter that were deleted */
	public long delete(EmailEncrConHist filter) throws SecSignException {
		try {
			return delete(filter, connection);
		} catch (SQLException | ServiceException e) {
			throw new SecSignException("Error while deleting EmailEncrConHist: " + e.getMessage(), e);
		}
	}

	public EmailEncrConHistDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected EmailEncrConHist newEntity() {
		return new EmailEncrConHist();
	}

}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.ExtPersonData;

/**
 * Data access for ExtPersonData rows (external person data).
 */
public class ExtPersonDataDao extends AbstractDao<ExtPersonData> {

	public ExtPersonDataDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtPersonData newEntity() {
		return new ExtPersonData();
	}

	/** @return the external data of the person */
	public List<ExtPersonData> findByPersonId(Long personId, Connection con) throws SQLException {
		ExtPersonData filter = new ExtPersonData();
		filter.setPersonId(personId);
		return findByExample(filter, con);
	}
}

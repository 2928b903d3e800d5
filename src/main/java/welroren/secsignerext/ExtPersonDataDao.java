package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

	/** @return the external data of the person of one person data type */
	@NotNull
	public List<ExtPersonData> findByPersonAndType(@NotNull Long personId, int personDataTypeId, @NotNull Connection con) throws SQLException {
		ExtPersonData filter = new ExtPersonData();
		filter.setPersonId(personId);
		filter.setPersonDataTypeId((long) personDataTypeId);
		return findByExample(filter, con);
	}

	/** Adds one row of the type per value to the person's external data; @return the first row added, or null for no values */
	@Nullable
	public ExtPersonData create(@NotNull Long personId, @NotNull Long personDataTypeId, @NotNull String[] values, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		List<ExtPersonData> created = new ArrayList<>();
		for (String value : values) {
			ExtPersonData data = new ExtPersonData();
			data.setPersonId(personId);
			data.setPersonDataTypeId(personDataTypeId);
			data.setContent(value);
			data.setDateCreated(new Date());
			insert(data, con);
			created.add(data);
		}
		return created.isEmpty() ? null : created.get(0);
	}

	/** Replaces the person's external data of the type by one row per value. */
	public void store(@NotNull Long personId, @NotNull Long personDataTypeId, @NotNull String[] values, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		ExtPersonData filter = new ExtPersonData();
		filter.setPersonId(personId);
		filter.setPersonDataTypeId(personDataTypeId);
		delete(filter, con);
		create(personId, personDataTypeId, values, con);
	}

	/** @return the person data of the type of the person; a 500 WorkflowException if it cannot be read */
	@NotNull
	public List<ExtPersonData> getByType(@NotNull Long personId, int personDataTypeId, @NotNull Connection con) throws WorkflowException {
		try {
			return findByPersonAndType(personId, personDataTypeId, con);
		} catch (SQLException e) {
			throw new WorkflowException("Cannot read the person data of type " + personDataTypeId + ": " + e.getMessage(), 500, e);
		}
	}
}

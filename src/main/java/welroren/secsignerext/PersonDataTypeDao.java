package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.PersonDataType;

/**
 * Data access for the person data types: the kinds of extended person data a user profile holds.
 */
public class PersonDataTypeDao extends AbstractDao<PersonDataType> {

	/** The ids of the service-claim types, which the generic ext field update handles. */
	private static final Set<Long> SERVICE_CLAIM_IDS = Set.of(11L, 12L, 14L, 15L, 16L, 17L);

	public PersonDataTypeDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected PersonDataType newEntity() {
		return new PersonDataType();
	}

	/** @return true for the ids 11, 12 and 14 to 17 */
	public static boolean isServiceClaim(@Nullable Long personDataTypeId) {
		return personDataTypeId != null && SERVICE_CLAIM_IDS.contains(personDataTypeId);
	}

	/** @return a response holding all person data types */
	@NotNull
	public PersonDataTypeResponse getPersonDataTypes(@NotNull Connection con) throws SQLException {
		PersonDataTypeResponse response = new PersonDataTypeResponse();
		response.setDataTypes(findByExample(new PersonDataType(), con).toArray(new PersonDataType[0]));
		return response;
	}

	@NotNull
	public List<PersonDataType> findMatching(@NotNull PersonDataType filter, @NotNull Connection con) throws SQLException {
		return findByExample(filter, con);
	}

	@Nullable
	public PersonDataType loadById(@NotNull Long personDataTypeId, @NotNull Connection con) throws SQLException, ServiceException {
		return findById(personDataTypeId, con);
	}

	/** @return the first type with the name, or null if there is none */
	@Nullable
	public PersonDataType findByName(@NotNull String name, @NotNull Connection con) throws SQLException {
		PersonDataType filter = new PersonDataType();
		filter.setName(name);
		return CollectionUtil.getFirst(findByExample(filter, con));
	}

	/** @return the id of the first type with the name, or null if there is none */
	@Nullable
	public Long getIdByName(@NotNull Connection con, @NotNull String name) throws SQLException {
		PersonDataType type = findByName(name, con);
		return type == null ? null : type.getId();
	}

	/** @return the id of the first type with the description, or null if there is none */
	@Nullable
	public Long findIdByDescription(@NotNull Connection con, @NotNull String description) throws SQLException {
		PersonDataType filter = new PersonDataType();
		filter.setDescription(description);
		PersonDataType type = CollectionUtil.getFirst(findByExample(filter, con));
		return type == null ? null : type.getId();
	}

	/** Stores the type for the org; the type receives its new id. */
	public void insert(@NotNull PersonDataType type, @NotNull Long orgId, @NotNull Connection con)
			throws ValidationException, SQLException, ServiceException {
		type.setOrgId(orgId);
		insert(type, con);
	}

	/**
	 * @return the id of the org's type with the name; if the org has none, a type is created when
	 *         {@code create} is set and null is returned otherwise
	 */
	@Nullable
	public Long getOrCreateId(@NotNull Connection con, @NotNull String name, @NotNull Long orgId, boolean create)
			throws ValidationException, SQLException, ServiceException {
		PersonDataType filter = new PersonDataType();
		filter.setName(name);
		filter.setOrgId(orgId);
		PersonDataType type = CollectionUtil.getFirst(findByExample(filter, con));
		if (type == null && create) {
			type = filter;
			insert(type, con);
		}
		return type == null ? null : type.getId();
	}
}

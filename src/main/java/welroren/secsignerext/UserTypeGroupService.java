package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntUserGroup;

/** Service for groups of user types: the user groups a user type gives its users (table CntngntUserGroup). */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserTypeGroupService {

	@Injected
	private Connection connection;

	/** @return the number of user groups of the user type */
	public long countByUserType(@NotNull Long userTypeId) throws SecSignException {
		Objects.requireNonNull(userTypeId, "Can't count user groups because userTypeId is null");
		CntngntUserGroup filter = new CntngntUserGroup();
		filter.setCntngntUserTypeId(userTypeId);
		try {
			return new EntityTypeDao<>(CntngntUserGroup::new).count(filter, connection);
		} catch (SQLException e) {
			throw new SecSignException("Can't count the user groups of user type " + userTypeId, e);
		}
	}

	/** @return the names of the user type's groups; {@code sorted} true gives them in alphabetical order (removal), false in table order */
	public List<String> findGroupNames(@NotNull Long userTypeId, boolean sorted) throws SecSignException {
		Objects.requireNonNull(userTypeId, "Can't find user group names because userTypeId is null");
		CntngntUserGroup filter = new CntngntUserGroup();
		filter.setCntngntUserTypeId(userTypeId);
		try {
			List<String> names = new EntityTypeDao<>(CntngntUserGroup::new).findByExample(filter, connection).stream()
					.map(CntngntUserGroup::getGroupName).collect(java.util.stream.Collectors.toList());
			if (sorted) {
				names.sort(null);
			}
			return names;
		} catch (SQLException e) {
			throw new SecSignException("Can't find the user groups of user type " + userTypeId, e);
		}
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.CntngntUserGroup;
import welroren.mobile.bo.CntngntUserType;

/** Service for user types: the kinds of account an org sells (table CntngntUserType) and their user groups. */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class UserTypeService {

	/** Orders user types by orderby (none first), then by id. */
	private static final Comparator<CntngntUserType> RANK = Comparator.comparing(CntngntUserType::getOrderby,
			Comparator.nullsFirst(Comparator.<Long>naturalOrder())).thenComparing(CntngntUserType::getId);

	@Injected
	private Connection connection;

	/** @return the user type with the id, null if there is none */
	@Nullable
	public ContingentUserType getUserType(@NotNull Long userTypeId) throws SecSignException {
		Objects.requireNonNull(userTypeId, "Can't get user type because userTypeId is null");
		CntngntUserType filter = new CntngntUserType();
		filter.setId(userTypeId);
		return first(find(filter));
	}

	/** @return the user types of the org */
	@NotNull
	public List<ContingentUserType> findByOrgId(@NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(orgId, "Can't get user types because orgId is null");
		CntngntUserType filter = new CntngntUserType();
		filter.setOrgId(orgId);
		return find(filter);
	}

	/** @return the user type of the org with the name, null if there is none */
	@Nullable
	public ContingentUserType findByName(@NotNull String name, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(name, "Can't get user type because name is null");
		CntngntUserType filter = new CntngntUserType();
		filter.setName(name);
		filter.setOrgId(orgId);
		return first(find(filter));
	}

	/** @return the user type of the org's template with the name, null if there is no such template or it has no user type */
	@Nullable
	public ContingentUserType findByTemplateName(@NotNull String templateName, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(templateName, "Can't get user type because templateName is null");
		CntngntTemplate template = ServiceLocator.getInstance().getContingentTemplateService().findByName(templateName, orgId);
		return template == null || template.getCntngntUserTypeId() == null ? null : getUserType(template.getCntngntUserTypeId());
	}

	/** @return whether the user type gives its users the tenant admin group */
	public boolean isTenantAdmin(@NotNull Long userTypeId) throws SecSignException {
		Objects.requireNonNull(userTypeId, "Can't check user type because userTypeId is null");
		CntngntUserGroup filter = new CntngntUserGroup();
		filter.setCntngntUserTypeId(userTypeId);
		try {
			return new EntityTypeDao<>(CntngntUserGroup::new).findByExample(filter, connection).stream()
				.anyMatch(g -> DefaultUserGroupName.GROUP_TENANT_ADMIN.getGroupName().equals(g.getGroupName()));
		} catch (SQLException e) {
			throw new SecSignException("Can't read the user groups of user type " + userTypeId, e);
		}
	}

	/** @return the one user type a holder of all the given ones gets: the one with the largest orderby (then the largest id) */
	@NotNull
	public Long resolveUserTypeId(@NotNull List<Long> userTypeIds) throws SecSignException {
		Objects.requireNonNull(userTypeIds, "Can't resolve user type because userTypeIds is null");
		CntngntUserType best = null;
		try {
			for (Long id : userTypeIds) {
				CntngntUserType type = new EntityTypeDao<>(CntngntUserType::new).findById(id, connection);
				if (type != null && (best == null || RANK.compare(type, best) > 0)) {
					best = type;
				}
			}
		} catch (SQLException | ServiceException e) {
			throw new SecSignException("Can't read user types " + userTypeIds, e);
		}
		if (best == null) {
			throw new SecSignException("None of the user types " + userTypeIds + " exists");
		}
		return best.getId();
	}

	/**
	 * Stores the user type of the org with the name: updates it if it exists, inserts it otherwise,
	 * and makes the group names its user groups.
	 */
	public void save(@NotNull String name, String titleGerman, String titleEnglish, Long orderby, Boolean usesStarterCntgngt, Boolean isApiUser,
			@NotNull List<String> userGroupNames, @NotNull Long orgId) throws SecSignException {
		Objects.requireNonNull(name, "Can't save user type because name is null");
		Objects.requireNonNull(orgId, "Can't save user type because orgId is null");
		CntngntUserType values = new CntngntUserType();
		values.setName(name);
		values.setOrgId(orgId);
		values.setTitleGerman(titleGerman);
		values.setTitleEnglish(titleEnglish);
		values.setOrderby(orderby);
		values.setUsesStarterCntgngt(usesStarterCntgngt);
		values.setIsApiUser(isApiUser);
		EntityTypeDao<CntngntUserType> types = new EntityTypeDao<>(CntngntUserType::new);
		EntityTypeDao<CntngntUserGroup> groups = new EntityTypeDao<>(CntngntUserGroup::new);
		try {
			ContingentUserType existing = findByName(name, orgId);
			if (existing == null) {
				types.insert(values, connection);
			} else {
				values.setId(existing.getContingentId());
				types.update(values, values, connection);
			}
			CntngntUserGroup groupFilter = new CntngntUserGroup();
			groupFilter.setCntngntUserTypeId(values.getId());
			groups.delete(groupFilter, connection);
			for (String groupName : userGroupNames) {
				CntngntUserGroup group = new CntngntUserGroup();
				group.setCntngntUserTypeId(values.getId());
				group.setGroupName(groupName);
				groups.insert(group, connection);
			}
		} catch (SQLException | ServiceException | ValidationException e) {
			throw new SecSignException("Can't save the user type " + name, e);
		}
	}

	/** Deletes the user type of the org with the name and its user groups. */
	public void deleteByName(@NotNull String name, @NotNull Long orgId) throws SecSignException {
		ContingentUserType userType = findByName(name, orgId);
		if (userType == null) {
			return;
		}
		CntngntUserGroup groupFilter = new CntngntUserGroup();
		groupFilter.setCntngntUserTypeId(userType.getContingentId());
		CntngntUserType typeFilter = new CntngntUserType();
		typeFilter.setId(userType.getContingentId());
		try {
			new EntityTypeDao<>(CntngntUserGroup::new).delete(groupFilter, connection);
			new EntityTypeDao<>(CntngntUserType::new).delete(typeFilter, connection);
		} catch (SQLException | ServiceException e) {
			throw new SecSignException("Can't delete the user type " + name, e);
		}
	}

	/** Deletes the user types of the org and their user groups. @return how many user types were deleted */
	public long deleteByOrgId(@NotNull Long orgId) throws SQLException, ServiceException {
		Objects.requireNonNull(orgId, "Can't delete user types because orgId is null");
		CntngntUserType typeFilter = new CntngntUserType();
		typeFilter.setOrgId(orgId);
		List<ContingentUserType> userTypes;
		try {
			userTypes = find(typeFilter);
		} catch (SecSignException e) {
			throw new ServiceException("Can't load the user types of org " + orgId, e);
		}
		for (ContingentUserType userType : userTypes) {
			CntngntUserGroup groupFilter = new CntngntUserGroup();
			groupFilter.setCntngntUserTypeId(userType.getContingentId());
			new EntityTypeDao<>(CntngntUserGroup::new).delete(groupFilter, connection);
		}
		return new EntityTypeDao<>(CntngntUserType::new).delete(typeFilter, connection);
	}

	/**
	 * @param german whether the German titles are taken, else the English ones
	 * @param withApiUsers whether the user types of API users are included
	 * @return the titles of the org's user types by user type id
	 */
	@NotNull
	public Map<Long, String> getTitles(@NotNull Long orgId, boolean german, boolean withApiUsers) throws SecSignException {
		Map<Long, String> titles = new LinkedHashMap<>();
		for (ContingentUserType userType : findByOrgId(orgId)) {
			if (withApiUsers || !Boolean.TRUE.equals(userType.getApiUser())) {
				titles.put(userType.getId(), german ? userType.getTitleGerman() : userType.getTitleEnglish());
			}
		}
		return titles;
	}

	@NotNull
	private List<ContingentUserType> find(@NotNull CntngntUserType filter) throws SecSignException {
		try {
			return new EntityTypeDao<>(CntngntUserType::new).findByExample(filter, connection).stream()
				.map(ContingentUserType::new)
				.collect(Collectors.toList());
		} catch (SQLException e) {
			throw new SecSignException("Can't read user types", e);
		}
	}

	@Nullable
	private static ContingentUserType first(@NotNull List<ContingentUserType> userTypes) {
		return userTypes.isEmpty() ? null : userTypes.get(0);
	}
}

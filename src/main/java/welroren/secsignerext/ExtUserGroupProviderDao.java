package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.OidcIdentityProv;

/**
 * Data access for ExtUserGroup rows; all behaviour comes from AbstractDao.
 */
public class ExtUserGroupProviderDao extends AbstractDao<ExtUserGroup> {

	public ExtUserGroupProviderDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtUserGroup newEntity() {
		return new ExtUserGroup();
	}

	/**
	 * @return the external group of the provider with the name in the org, inserted first if there
	 *         is none
	 */
	@NotNull
	public ExtUserGroup findOrCreate(@NotNull Long providerType, @NotNull Long providerId, @NotNull String name, @NotNull Long orgId, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		ExtUserGroup filter = new ExtUserGroup();
		filter.setProviderType(providerType.intValue());
		filter.setProviderId(providerId);
		filter.setName(name);
		filter.setOrgId(orgId);
		ExtUserGroup group = CollectionUtil.getFirst(findByExample(filter, con));
		if (group == null) {
			group = filter;
			insert(group, con);
		}
		return group;
	}

	/** @return the external groups of the org */
	@NotNull
	public java.util.List<ExtUserGroup> findByOrgId(@NotNull Long orgId, @NotNull Connection con) throws SQLException {
		ExtUserGroup filter = new ExtUserGroup();
		filter.setOrgId(orgId);
		return findByExample(filter, con);
	}

	/** @return the external group of the org with this name, or null if there is none */
	@Nullable
	public ExtUserGroup findByName(@NotNull String name, @NotNull Long orgId, @NotNull Connection con) throws SQLException {
		ExtUserGroup filter = new ExtUserGroup();
		filter.setName(name);
		filter.setOrgId(orgId);
		return CollectionUtil.getFirst(findByExample(filter, con));
	}

	/** @return the org's external group of the provider with this name, inserted first if there is none */
	@NotNull
	public ExtUserGroup getOrCreateExtUserGroup(@NotNull Integer providerType, @NotNull Long providerId, @NotNull String name, @NotNull Long orgId, @NotNull Connection con)
			throws SQLException, ServiceException, ValidationException {
		ExtUserGroup filter = new ExtUserGroup();
		filter.setProviderType(providerType);
		filter.setProviderId(providerId);
		filter.setName(name);
		filter.setOrgId(orgId);
		ExtUserGroup group = CollectionUtil.getFirst(findByExample(filter, con));
		if (group == null) {
			group = filter;
			insert(group, con);
		}
		return group;
	}

	/**
	 * @return the label of the group's provider: the name of its OIDC identity provider (provider
	 *         type 2) or the display name of its LDAP directory (other types); null if it has none
	 */
	@Nullable
	public Labeled2 getProviderLabel(@NotNull ExtUserGroup group, @NotNull Connection con) throws SQLException, ServiceException {
		if (group.getProviderId() == null) {
			return null;
		}
		final String label;
		if (Integer.valueOf(2).equals(group.getProviderType())) {
			OidcIdentityProv provider = new OidcIdentityProvDao(requestContext, dbSessionConfig).findById(group.getProviderId(), con);
			label = provider == null ? null : provider.getOpName();
		} else {
			ExtLdapDir directory = new ExtLdapDirSqlDao(requestContext, dbSessionConfig).findById(group.getProviderId(), con);
			label = directory == null ? null : directory.getDisplayName();
		}
		return label == null ? null : () -> label;
	}
}

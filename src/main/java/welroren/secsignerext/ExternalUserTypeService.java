package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.ExtUserTGroup;

/**
 * Data access for ExtUserTGroup rows: the groups of external identity providers that map to user types.
 */
public class ExternalUserTypeService extends AbstractDao<ExtUserTGroup> {

	public ExternalUserTypeService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected ExtUserTGroup newEntity() {
		return new ExtUserTGroup();
	}

	/** @return the org's external user type group of the provider type with this name, inserted first if there is none */
	public ExtUserTGroup getOrCreateExtUserTypeGroup(Integer providerType, Long providerId, String name, Long orgId, Connection con)
			throws SQLException, ServiceException, ValidationException {
		ExtUserTGroup filter = new ExtUserTGroup();
		filter.setProviderType(providerType);
		filter.setProviderId(providerId);
		filter.setName(name);
		filter.setOrgId(orgId);
		ExtUserTGroup group = CollectionUtil.getFirst(findByExample(filter, con));
		if (group == null) {
			group = filter;
			insert(group, con);
			Logger.debug("Created external user type group '" + name + "' of identity provider " + providerId + ".");
		}
		return group;
	}

	/** @return the external user type groups of the identity provider */
	public java.util.List<ExtUserTGroup> findGroups(Long providerId, Connection con) throws SQLException {
		ExtUserTGroup filter = new ExtUserTGroup();
		filter.setProviderId(providerId);
		return findByExample(filter, con);
	}
}

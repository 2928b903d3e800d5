/*
 * Searches people and groups to add as workflow participants by name. The first path segment lists
 * resource kinds joined by EntityKind.SEPARATOR. Each recognised kind checks its own portfolio
 * right, runs its search and merges the hits into one ordered map, and at least one kind must be
 * recognised. When user contingents are on for a non-tenant organisation, external groups and
 * external users are not searched, though stored external e-mail addresses still can be. Results
 * are ranked against the phrase unless a sort column is given.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowConf;

public class SPSearchRequest extends AbstractWorkflowPortfolioPreparer {

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return PORTAL_SESSION_TYPES;
	}

	@Override
	protected void doGet(final RequestContext request, Connection conn) throws SQLException, ServiceException, WorkflowException {
		final String resources = getPathSegment(0);
		if (resources == null) {
			throw unknownEndpoint();
		}

		String[] resourcesArray = StringUtils.split(resources, EntityKind.SEPARATOR);
		String searchPhrase = getParameter("name");
		// Without a name, the request returns without setting response data and before any right
		// is checked.
		if(StringUtils.isEmpty(searchPhrase)) {
			return;
		}

		Long portfolioId = getLongParameter("portfolioid");
		Long workflowStepId = getLongParameter("workflowstepid");
		Integer searchResultLimit = getIntParameter("action");		
		String sortByColumn = getParameter("sortByColumn");

		boolean noSortColumn = StringUtils.isEmpty(sortByColumn);

		// Insertion order is kept, so hits come grouped by kind in the order searched, and a later
		// kind's entry replaces an earlier one with the same key.
		Map profiles = new LinkedHashMap<>();
		WorkflowConf workflowConf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
		boolean dontSearchExternalUsers;

		/*
		 * resolve scopes and user contingent
		 */
		Set<EntityType> scopes = ServiceLocator.getInstance()
				.getContactSourceProvider()
				.getAvailableSources(getOrgId(), getUserId().getId());
		// Contingents count only outside tenants. When they apply, the external group and external
		// user searches below are skipped.
		boolean hasContingent = ServiceLocator.getInstance().getContactDirectoryChecker().areContingentsEnabled(getOrgId())
				&& !OrgManager.isTenant(getOrgId(), conn);
		dontSearchExternalUsers = hasContingent;
		if(hasContingent) {
			Logger.warn("User contingents are enabled. "
					+ "Workflow participant search will use the following scopes: " + scopes);
		}

		boolean knownResource = false;
		
		/*
		 * All internal SecSign ID users
		 */
		if (containsIgnoreCase(resourcesArray, "SecSignId")) {
			ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile");

			knownResource = true;
			Map secSignIdProfiles = 
					ServiceLocator.getInstance().getUserSearchService().searchUsers(searchPhrase, sortByColumn, scopes);
			profiles.putAll(secSignIdProfiles);
		}

		/*
		 * Internal SecSign ID user groups
		 */
		if (containsIgnoreCase(resourcesArray, "UserGroup")) {
			ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups");

			knownResource = true;
			Map matchingGroups = 
					ServiceLocator.getInstance().getUserSearchService().searchAllGroups(searchPhrase, sortByColumn, scopes);
			// Groups the organisation may not see are left out.
			Map matchingProfiles = ServiceLocator.getInstance()
					.getUserGroupVisibilityService().filterVisibleGroupMap(matchingGroups, getOrgId());
			profiles.putAll(matchingProfiles);
		}

		/*
		 * External groups and users are only searched if user contingents are not enabled.
		 */
		if(!dontSearchExternalUsers) {
			/**
			 * External user groups.
			 */
			if (containsIgnoreCase(resourcesArray, "ExternUserGroup")) {
				ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups");

				knownResource = true;
				// External groups are searched only when the configuration allows permalinks.
				// Otherwise the kind is still recognised but adds nothing.
				if (workflowConf.getAllowPermalink()) {
					Map matchingGroups = ServiceLocator.getInstance()
							.getUserSearchService().searchExternalGroups(searchPhrase, sortByColumn);
					profiles.putAll(matchingGroups);
				}
			}

			/**
			 * External users.
			 */
			if (containsIgnoreCase(resourcesArray, "Extern")) {
				ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile");

				knownResource = true;
				Map matchingProfiles = ServiceLocator.getInstance()
						.getUserSearchService().searchLdapUsersByPrefix(searchPhrase, sortByColumn);
				profiles.putAll(matchingProfiles);
			}
		}
		/**
		 * Existing e-mail addresses of external users.
		 */
		if (containsIgnoreCase(resourcesArray, "ExternMailAddress")) {
			ServiceLocator.getInstance().getWorkflowAccessChecker().checkPortfolioRight(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress");

			knownResource = true;
			// The e-mail search needs both the allow_search_external_user setting and allowed
			// placeholders.
			boolean searchExternalUsers = workflowConf.getSettingBoolean("allow_search_external_user");
			boolean createTSP = searchExternalUsers && workflowConf.getAllowPlaceHolder();
			if (searchExternalUsers && createTSP) {
				/**
				 * Anonymized external users are only returned if the
				 * address book scope is available.
				 */
				boolean knownExternalUsers = !workflowConf.checkAnonymizeExternalUser();
				knownExternalUsers = knownExternalUsers || scopes.contains(EntityType.ADDRESSBOOK);
				if (knownExternalUsers) {
					Map emailAddresses = ServiceLocator.getInstance()
							.getUserSearchService().searchExternalUsers(searchPhrase, sortByColumn, scopes);
					profiles.putAll(emailAddresses);
				}
			}
		}

		// A request naming only unknown kinds, or only external kinds while contingents apply,
		// ends as an unknown endpoint, and all searches already run are discarded.
		if(!knownResource) {
			throw unknownEndpoint();
		}
		
		// sort result map
		try {
			// Without a sort column, the service orders the hits against the phrase. With one, a
			// copy of the merged map in its insertion order is returned.
			if(noSortColumn) {
				this.responseData = ServiceLocator.getInstance().getUserSearchService().orderResults(searchPhrase, profiles);
			}
			else {
				this.responseData = new LinkedHashMap<>(profiles);		
			}
		} catch(Exception e) {
			throw newException("Cannot sort the result map in request SPSearch: " + e.getMessage(), e);
		}
	}

	@Override
	protected void doPost(final RequestContext request, Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(final RequestContext request, Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}
	
	/**
	 * Matching is case-insensitive but exact per token, so Extern does not match ExternUserGroup.
	 * A null array or null elements never match.
	 */
	private static boolean containsIgnoreCase(String[] array, String value) {
		if (array == null) {
			return false;
		} else {
			for (String s : array) {
				if (s != null && s.equalsIgnoreCase(value)) {
					return true;
				}
			}

			return false;
		}
	}
}

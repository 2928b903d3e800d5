package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowConf;

/**
 * Searches workflow participants across the resource kinds named in the first argument. The kinds
 * are split on EntityKind.SEPARATOR and matched case-insensitively.
 */
public class SPSearchRequest extends AbstractWorkflowRequest {

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readOnlyMethods;
	}

	@Override
	protected void resolveAction(final RequestContext request, Connection conn) throws SQLException, ServiceException, WorkflowException {
		final String resources = getArg(0);
		if (resources == null) {
			missingArgument(SecSignIdMethodCatalog.searchMethod);
		}

		String[] resourcesArray = StringUtils.split(resources, EntityKind.SEPARATOR);
		String searchPhrase = getStringParam("name");
		// An empty search phrase returns without setting a result.
		if(StringUtils.isEmpty(searchPhrase)) {
			return;
		}

		Long portfolioId = getLongParam("portfolioid");
		Long workflowStepId = getLongParam("workflowstepid");
		Integer searchResultLimit = getIntParam("action");		
		String sortByColumn = getStringParam("sortByColumn");

		boolean noSortColumn = StringUtils.isEmpty(sortByColumn);

		// Results from all resources merge into one map, and a later resource overwrites entries
		// with the same key.
		Map profiles = new LinkedHashMap<>();
		WorkflowConf workflowConf = loadWorkflowConf(getOrgId(), request, conn);
		boolean dontSearchExternalUsers;

		/*
		 * resolve scopes and user contingent
		 */
		Set<EntityType> scopes = ServiceLocator.getInstance()
				.getSearchScopeService()
				.resolveScopes(getOrgId(), getUserId());
		// Contingents apply only to non-tenant organisations. When they are active, external users
		// and groups are left out of the search.
		boolean hasContingent = ServiceLocator.getInstance().getContingentService().isEnabled(getOrgId())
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
			// Each resource kind checks its own permission before searching.
			checkWorkflowAccess(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile");

			knownResource = true;
			Map secSignIdProfiles = 
					ServiceLocator.getInstance().getSearchService().searchProfiles(searchPhrase, searchResultLimit, sortByColumn, scopes);
			profiles.putAll(secSignIdProfiles);
		}

		/*
		 * Internal SecSign ID user groups
		 */
		if (containsIgnoreCase(resourcesArray, "UserGroup")) {
			checkWorkflowAccess(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups");

			knownResource = true;
			Map matchingGroups = 
					ServiceLocator.getInstance().getSearchService().searchGroups(searchPhrase, searchResultLimit, sortByColumn, scopes);
			// Matching groups are replaced by their members, so only profiles enter the result.
			Map matchingProfiles = ServiceLocator.getInstance()
					.getGroupResolver().resolveGroupMembers(matchingGroups, getOrgId());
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
				checkWorkflowAccess(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups");

				knownResource = true;
				if (workflowConf.getShowDownloadBtn()) {
					Map matchingGroups = ServiceLocator.getInstance()
							.getSearchService().searchExternalGroups(searchPhrase, searchResultLimit, sortByColumn);
					profiles.putAll(matchingGroups);
				}
			}

			/**
			 * External users.
			 */
			if (containsIgnoreCase(resourcesArray, "Extern")) {
				checkWorkflowAccess(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile");

				knownResource = true;
				Map matchingProfiles = ServiceLocator.getInstance()
						.getSearchService().searchExternalProfiles(searchPhrase, searchResultLimit, sortByColumn);
				profiles.putAll(matchingProfiles);
			}
		}
		/**
		 * Existing e-mail addresses of external users.
		 */
		if (containsIgnoreCase(resourcesArray, "ExternMailAddress")) {
			checkWorkflowAccess(portfolioId, workflowStepId, "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress");

			knownResource = true;
			boolean searchExternalUsers = workflowConf.getSettingBoolean("allow_search_external_user");
			boolean createTSP = searchExternalUsers && workflowConf.getCreateTsp();
			// E-mail addresses are searched only when external user search and TSP creation are
			// both enabled.
			if (searchExternalUsers && createTSP) {
				/**
				 * Anonymized external users are only returned if the
				 * address book scope is available.
				 */
				boolean knownExternalUsers = !workflowConf.checkAnonymizeExternalUser();
				knownExternalUsers = knownExternalUsers || scopes.contains(EntityType.ADDRESSBOOK);
				if (knownExternalUsers) {
					Map emailAddresses = ServiceLocator.getInstance()
							.getSearchService().searchExternalEmails(searchPhrase, sortByColumn, scopes);
					profiles.putAll(emailAddresses);
				}
			}
		}

		if(!knownResource) {
			missingArgument(SecSignIdMethodCatalog.searchMethod);
		}
		
		// sort result map
		try {
			// Without a sort column, the search service sorts using the search phrase. With one,
			// the insertion order of the searches is kept.
			if(noSortColumn) {
				this.result = ServiceLocator.getInstance().getSearchService().sortResults(searchPhrase, profiles);
			}
			else {
				this.result = new LinkedHashMap<>(profiles);		
			}
		} catch(Exception e) {
			throw wrapError("Cannot sort the result map in request SPSearch: " + e.getMessage(), e);
		}
	}

	@Override
	protected void executeAction(final RequestContext request, Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}

	@Override
	protected void cancelAction(final RequestContext request, Connection conn) throws WorkflowException {
		throw methodNotAllowed();
	}
	
	/**
	 * A null array or null entries never match.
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

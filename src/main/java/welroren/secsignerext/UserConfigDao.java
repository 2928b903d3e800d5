package welroren.secsignerext;

import java.util.List;

import welroren.user.bo.UserConfig;

/**
 * UserConfig repository.
 */
public interface UserConfigDao extends EntityRepository<UserConfig> {



	/** @return the user configuration of the organisation; the defaults below for the org if it has none */
	default UserConfig loadUserConfig(Long orgId) throws WorkflowException {
		UserConfig filter = new UserConfig();
		filter.setOrgId(orgId);
		try {
			List<UserConfig> found = findMatching(filter);
			if (found.isEmpty()) {
				// an org without a stored configuration has the user contingents off and the
				// deletion settings DeletionSettingsEndpoint stores when none are given
				filter.setEnableUserContngnt(Boolean.FALSE);
				filter.setSecSignIdDelTypeId(2L);
				filter.setDelBlckSecSMobDevs(Boolean.FALSE);
				filter.setDelBlckSecSFidoCrd(Boolean.FALSE);
				filter.setDelBlckSecSSmartCd(Boolean.FALSE);
				filter.setDelBlckSecSProfile(Boolean.FALSE);
				filter.setDelBlckSecSHistory(Boolean.FALSE);
				filter.setDelBlckSecSRemSigA(Boolean.FALSE);
				filter.setDelBlckSecSWrkflow(Boolean.FALSE);
				filter.setDelBlckSecSSoftkey(Boolean.FALSE);
				filter.setDelBlckSecSCerts(Boolean.FALSE);
				filter.setDelBlckSecSPlugReg(Boolean.FALSE);
				filter.setDelBlckSecSDisRest(Boolean.FALSE);
				filter.setDelBlckSecSRemUsGr(Boolean.FALSE);
				filter.setDelBlckSecSDelPass(Boolean.FALSE);
				filter.setDelBlckSecSResTOTP(Boolean.FALSE);
				return filter;
			}
			return found.get(0);
		} catch (SecSignException e) {
			throw new WorkflowException("The user configuration of org " + orgId + " could not be read: " + e.getMessage(), 500, e);
		}
	}

	/** Deletes the user configurations of the organisation; returns how many were deleted */
	default long deleteByOrgId(Long orgId) throws WorkflowException {
		UserConfig filter = new UserConfig();
		filter.setOrgId(orgId);
		try {
			List<UserConfig> found = findMatching(filter);
			for (UserConfig config : found) {
				delete(config);
			}
			return found.size();
		} catch (SecSignException e) {
			throw new WorkflowException("The user configurations of org " + orgId + " could not be deleted: " + e.getMessage(), 500, e);
		}
	}
}

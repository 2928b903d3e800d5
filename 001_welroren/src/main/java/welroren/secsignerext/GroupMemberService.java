package welroren.secsignerext;

import welroren.mobile.bo.UsrGrpExtGrpMap;

/**
 * Data access for UsrGrpExtGrpMap rows; all behaviour comes from AbstractDao.
 */
public class GroupMemberService extends AbstractDao<UsrGrpExtGrpMap> {

	public GroupMemberService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UsrGrpExtGrpMap newEntity() {
		return new UsrGrpExtGrpMap();
	}
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Resolves the generic user groups mapped to a registration authority through the RegAuthForUsrGrp
 * mapping table.
 */
public class RegAuthUserGroupService
    extends AbstractDao<RegAuthForUsrGrp>{

    /**
     * Creates a new RegAuthUserGroupService.
     *
     * @param requestContext Request context.
     * @param dbSessionConfig Database session configuration.
     */
    public RegAuthUserGroupService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected RegAuthForUsrGrp newEntity() {
        return new RegAuthForUsrGrp();
    }

    /**
     * Gets all generic user groups that are mapped to the specified registration authority.
     * @param registAuthId Registration authority ID
     * @param orgId Organization ID
     * @param connection Database connection.
     * @return List of generic user group business objects.
     * @throws ServiceException Thrown if any parameters are missing or the query cannot be built.
     */
    public List<GenericUserGroup> findGenericUserGroups(
            Long registAuthId,
            Long orgId,
            Connection connection)
            throws ServiceException, SQLException {

        // orgId is validated before registAuthId. Both raise a ServiceException rather than a
        // NullPointerException.
        if (orgId == null)
            throw new ServiceException("Cannot get generic mapped user groups since orgId is null.");

        if (registAuthId == null)
            throw new ServiceException("Cannot get generic mapped user groups since registAuthId is null.");

        RegAuthForUsrGrp regAuthForUsrGrp = new RegAuthForUsrGrp();
        regAuthForUsrGrp.setGenericUserGroupId(1L); // generic user group ID

        // Mapping rows are filtered by registration authority and return only generic user group
        // IDs. The outer query adds the org restriction.
        RegAuthForUsrGrp subType = new RegAuthForUsrGrp();
        subType.setRegistAuthId(registAuthId); // registration authority ID
        subType.setTableName("RegAuthForUsrGrp");
        subType.setSelectListPattern(regAuthForUsrGrp);

        GenericUserGroup userGroup = new GenericUserGroup();
        userGroup.setOrgId(orgId);
        try {
            userGroup.addCondition("genericUserGroupId", Entity.IN, subType);
        } catch (ValidationException ex) {
            throw new ServiceException("Cannot get mapped generic user groups for registration authority id '"
                + registAuthId + "' in org with ID '" + orgId
                + "': " + ex.getMessage(), ex);
        }

        GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(this.requestContext, this.dbSessionConfig);
        return genericUserGroupDao.findByExample(userGroup, connection);
    }

}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.mobile.bo.ExtLdapDir;

/**
 * Resolves the external LDAP directories mapped to a registration authority through the
 * RegAuthExtLdapDr mapping table.
 */
public class RegAuthExtLdapDirService
        extends AbstractDao<RegAuthExtLdapDr>{

    /**
     * Creates a new RegAuthExtLdapDirService.
     *
     * @param requestContext Request context.
     * @param dbSessionConfig Database session configuration.
     */
    public RegAuthExtLdapDirService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected RegAuthExtLdapDr newEntity() {
        return new RegAuthExtLdapDr();
    }


    /**
     * Gets all external LDAP directories that are mapped to the specified registration authority.
     * @param registAuthId Registration authority ID.
     * @param orgId Organization ID.
     * @param connection Database connection.
     * @return List of ExtLdapDir business objects.
     * @throws ServiceException Thrown if any parameters are missing or the query cannot be built.
     */
    public List<ExtLdapDir> findExtLdapDirs(
            Long registAuthId,
            Long orgId,
            Connection connection)
            throws ServiceException, SQLException {

        // orgId is validated before registAuthId, and both missing values are reported as a
        // ServiceException.
        if (orgId == null)
            throw new ServiceException("Cannot get mapped external LDAP directories since orgId is null.");

        if (registAuthId == null) 
            throw new ServiceException("Cannot get mapped external LDAP directories since registAuthId is null.");

        RegAuthExtLdapDr regAuthExtLdapDr = new RegAuthExtLdapDr();
        regAuthExtLdapDr.setExtLdapDirId(1L); // external LDAP directory ID

        // The mapping table is filtered by registration authority and yields only external LDAP
        // directory IDs. The org restriction is placed on the outer ExtLdapDir query.
        RegAuthExtLdapDr subType = new RegAuthExtLdapDr();
        subType.setRegistAuthId(registAuthId); // registration authority ID
        subType.setTableName("RegAuthExtLdapDr");
        subType.setSelectListPattern(regAuthExtLdapDr);

        ExtLdapDir extLdapDir = new ExtLdapDir();
        extLdapDir.setOrgId(orgId);
        try {
            extLdapDir.addCondition("extLdapDirId", Entity.IN, subType);
        } catch (ValidationException ex) {
            throw new ServiceException("Cannot get mapped external LDAP directories for registration authority id '"
                + registAuthId + "' in org with ID '" + orgId
                + "': " + ex.getMessage(), ex);
        }

        ExtLdapDirSqlDao extLdapDirSqlDao = new ExtLdapDirSqlDao(this.requestContext, this.dbSessionConfig);
        return extLdapDirSqlDao.findByExample(extLdapDir, connection);
    }

}

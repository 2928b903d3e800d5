package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.ca.certmanage.bo.SmartcardProfile;

/**
 * Looks up the certificate profiles, smartcard profiles and email groups linked to a registration
 * authority through the RegAuthCrtProf and RegASmartCrdProf mapping tables. Each lookup builds an
 * IN sub-select over the mapping table instead of loading the mapping rows first.
 */
public class RegAuthCertProfileService
    extends AbstractDao<RegAuthCrtProf>{

    /**
     * Creates a new RegAuthCertProfileService.
     *
     * @param requestContext Request context.
     * @param dbSessionConfig Database session configuration.
     */
    public RegAuthCertProfileService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected RegAuthCrtProf newEntity() {
        return new RegAuthCrtProf();
    }

    /**
     * Gets all certificate profiles that are mapped to the
     * specified registration authority.
     * @param registAuthId Registration authority ID.
     * @param orgId Organization ID.
     * @param connection Database connection.
     * @return List of certificate profile business objects.
     * @throws ServiceException Thrown if parameters are missing or the query cannot be built.
     */
    public List<CertProfile> findCertProfiles(
            Long registAuthId,
            Long orgId,
            Connection connection)
            throws ServiceException, SQLException, WorkflowException {

        // orgId is checked before registAuthId, so when both are null the message names orgId. A
        // missing value is reported as a ServiceException, not a NullPointerException.
        if (orgId == null)
            throw new ServiceException("Cannot get mapped certificate profiles since orgId is null.");

        if (registAuthId == null)
            throw new ServiceException("Cannot get mapped certificate profiles since registAuthId is null.");

        // Only the certificate profile ID is set on this object, so it is the one column the
        // sub-select returns for the IN match below.
        RegAuthCrtProf regAuthCrtProf = new RegAuthCrtProf();
        regAuthCrtProf.setCertProfileId(1L);

        // The mapping rows are filtered by registration authority only. The org restriction sits
        // on the outer certificate profile query.
        RegAuthCrtProf certProfile2 = new RegAuthCrtProf();
        certProfile2.setRegistAuthId(registAuthId);
        certProfile2.setTableName("RegAuthCrtProf");
        certProfile2.setSelectListPattern(regAuthCrtProf);

        CertProfile certProfile = new CertProfile();
        certProfile.setOrgId(orgId);
        try {
            // A ValidationException from building the sub-select is rethrown with both IDs in the
            // message, so the failing mapping can be traced.
            certProfile.addCondition("certProfileId", Entity.IN, certProfile2);
        } catch (ValidationException ex) {
            throw new ServiceException("Cannot get mapped certificate profiles for registration authority id '"
                + registAuthId + "' in org with ID '" + orgId
                + "': " + ex.getMessage(), ex);
        }
        return ServiceLocator.getInstance().getCertProfileService().findCertProfiles(certProfile, orgId);
    }

    /**
     * Gets all smartcard profiles that are mapped to the
     * specified registration authority.
     * @param registAuthId Registration authority ID.
     * @param orgId Organization ID.
     * @param connection Database connection.
     * @return List of smartcard profile business objects.
     * @throws ServiceException Thrown if parameters are missing or the query cannot be built.
     */
    public List<SmartcardProfile> findSmartcardProfiles(
            Long registAuthId,
            Long orgId,
            Connection connection)
            throws ServiceException, SQLException {

        // Same checks in the same order as the certificate profile lookup. Here the smartcard
        // profiles are read through this method's connection.
        if (orgId == null)
            throw new ServiceException("Cannot get mapped smartcard profiles since orgId is null.");

        if (registAuthId == null)
            throw new ServiceException("Cannot get mapped smartcarc profiles since registAuthId is null.");

        RegASmartCrdProf regASmartCrdProf = new RegASmartCrdProf();
        regASmartCrdProf.setSmartcardProfileId(1L); // smartcard profile ID

        RegASmartCrdProf subType = new RegASmartCrdProf();
        subType.setRegistAuthId(registAuthId); // registration authority ID
        subType.setTableName("RegASmartCrdProf");
        subType.setSelectListPattern(regASmartCrdProf);

        SmartcardProfile smartCardProfile = new SmartcardProfile();
        smartCardProfile.setOrgId(orgId);
        try {
            smartCardProfile.addCondition("smartcardProfileId", Entity.IN, subType);
        } catch (ValidationException ex) {
            throw new ServiceException("Cannot get mapped smartcard profiles for registration authority id '"
                    + registAuthId + "' in org with ID '" + orgId
                    + "': " + ex.getMessage(), ex);
        }

        SmartcardProfileDao smartcardProfileDao = new SmartcardProfileDao(this.requestContext, this.dbSessionConfig);
        return smartcardProfileDao.findByExample(smartCardProfile, connection);
    }

    /**
     * Gets the ID of the email group assigned to the registration
     * authorities that may use the given certificate profile.
     * @param certProfileId Certificate profile ID.
     * @param connection Database connection.
     * @return ID of the email group.
     * {@code null} is returned if no email group is found.
     * @throws ServiceException Thrown if the email groups could not be queried.
     */
    public Long a(Long certProfileId, Connection connection) throws ServiceException {
        // certProfileId is not null-checked here. Any failure while building or running the query,
        // including SQL errors, becomes a ServiceException in the catch below.
        RegistAuth registAuth = new RegistAuth();
        RegistAuth registAuthFields = new RegistAuth();
        registAuthFields.setId(1L); // registration authority ID
        registAuth.setSelectListPattern(registAuthFields);

        RegAuthCrtProf regAuthCrtProf = new RegAuthCrtProf();
        regAuthCrtProf.setCertProfileId(certProfileId); // certificate profile ID

        // The sub-select filters mapping rows by certificate profile and returns their
        // registration authority IDs. The outer query matches those IDs against registAuthId.
        RegAuthCrtProf subType = new RegAuthCrtProf();
        subType.setRegistAuthId(1L); // registration authority ID
        regAuthCrtProf.setSelectListPattern(subType);
        regAuthCrtProf.setTableName("RegAuthCrtProf");

        RegistAuthDao registAuthDao = new RegistAuthDao(requestContext, dbSessionConfig);
        List<RegistAuth> list;
        try {
            registAuth.addCondition("registAuthId", Entity.IN, regAuthCrtProf);
            registAuth.setResultColumns(new String[] {"emailgroupid"}); // select foreign field emailgroupid
            list  = registAuthDao.findByExample(registAuth, connection);
        } catch (Exception ex) {
            throw new ServiceException("Could not query the email groups assigned to the registration authorities that may use the certificate profile"
                + " with ID " + certProfileId + "." , ex);
        }
        // Several matching registration authorities are not an error. The first row wins and a
        // warning names the chosen group. Which row comes first depends on the order the query
        // returns.
        if (list.size() > 1) {
            RegistAuth entry = list.get(0);
            Logger.warn(
                    "There are several email groups assigned to registration authorities that may use the certificate profile with ID "
                            + certProfileId + ". Will use email group ID " + entry.getEmailGroupId()
                            + " (" + entry.getEmailGroupName() + ").");
        }
        // When no registration authority matches, the result is null rather than an exception.
        return list.isEmpty() ? null : list.get(0).getEmailGroupId();
    }
}

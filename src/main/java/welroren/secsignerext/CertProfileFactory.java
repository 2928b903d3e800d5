/*
 * Data access for certificate profiles, adding a lookup of the profiles that are linked to a
 * smartcard profile and owned by a given organisation.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.SmartCrdCertProf;

@UsedBy(value = CertProfileService.class)
public class CertProfileFactory extends AbstractDao<CertProfile> {

    public CertProfileFactory(RequestContext context, DbSessionConfig sessionConfig) {
        super(context, sessionConfig);
    }

    @Override
    protected CertProfile newEntity() {
        return new CertProfile();
    }

    /** The certificate profiles of the org that are assigned to the smartcard profile. */
    public List<CertProfile> findAssignedCertProfiles(Long smartcardProfileId, Long orgId, Connection con) throws SQLException {
        SmartCrdCertProf link = new SmartCrdCertProf();
        link.setSmartcardProfileId(smartcardProfileId);
        List<CertProfile> profiles = new ArrayList<>();
        // Each link row found for the smartcard profile triggers one more query by profile id and
        // org id, so links to another org's profiles add nothing; with no link rows the list is
        // empty.
        for (SmartCrdCertProf found : findByExample(link, con)) {
            CertProfile filter = new CertProfile();
            filter.setId(found.getCertProfileId());
            filter.setOrgId(orgId);
            profiles.addAll(findByExample(filter, con));
        }
        return profiles;
    }
}

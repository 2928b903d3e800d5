/*
 * Data access for certificate-profile domain rows, adding a lookup that maps an e-mail address to
 * an organisation's certificate profile through the address's DNS domain.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.CertProfDomain;
import welroren.ca.certmanage.bo.CertProfile;

public class CertProfDomainFactory extends AbstractDao<CertProfDomain> {

    public CertProfDomainFactory(RequestContext context, DbSessionConfig sessionConfig) {
        super(context, sessionConfig);
    }

    @Override
    protected CertProfDomain newEntity() {
        return new CertProfDomain();
    }

    /**
     * @return the id of the organisation's certificate profile for the DNS domain of the e-mail
     *         address, the first one if several match, or null
     */
    @Nullable
    public Long findCertProfileId(@NotNull Long orgId, @Nullable String emailAddress, @NotNull Connection con)
            throws SQLException, ValidationException {
        // A null address or one without '@' returns null before any query is built or run.
        if (emailAddress == null || emailAddress.indexOf('@') < 0) {
            return null;
        }
        CertProfile orgProfiles = new CertProfile();
        orgProfiles.setOrgId(orgId);
        CertProfDomain filter = new CertProfDomain();
        filter.setDnsDomain(emailAddress.substring(emailAddress.lastIndexOf('@') + 1).toLowerCase());
        // The CertProfile example carries only the org id and serves as the IN operand for
        // certProfileId.
        filter.addCondition("certProfileId", CertProfDomain.IN, orgProfiles);
        List<CertProfDomain> domains = findByExample(filter, con);
        return domains.isEmpty() ? null : domains.get(0).getCertProfileId();
    }
}

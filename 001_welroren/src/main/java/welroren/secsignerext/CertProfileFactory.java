package welroren.secsignerext;

import welroren.ca.certmanage.bo.CertProfile;

/**
 * Bound as the CertProfileService implementation. newEntity supplies a fresh, empty CertProfile to
 * the base DAO.
 */
@UsedBy(value = CertProfileService.class)
public class CertProfileFactory extends AbstractDao<CertProfile> {

    public CertProfileFactory(RequestContext context, DbSessionConfig sessionConfig) {
        super(context, sessionConfig);
    }

    @Override
    protected CertProfile newEntity() {
        return new CertProfile();
    }
}

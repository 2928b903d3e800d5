package welroren.secsignerext;

import welroren.ca.certmanage.bo.CertProfDomain;

/**
 * Data access object for CertProfDomain. newEntity supplies a fresh, empty instance to the base
 * class.
 */
public class CertProfDomainFactory extends AbstractDao<CertProfDomain> {

    public CertProfDomainFactory(RequestContext context, DbSessionConfig sessionConfig) {
        super(context, sessionConfig);
    }

    @Override
    protected CertProfDomain newEntity() {
        return new CertProfDomain();
    }

}

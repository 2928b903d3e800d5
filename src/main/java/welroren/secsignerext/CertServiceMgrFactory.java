package welroren.secsignerext;

import welroren.secpki.bo.CertServiceMgr;

/**
 * Data access for the certificate service managers (CertServiceMgr rows); all behaviour comes from
 * AbstractDao.
 */
public class CertServiceMgrFactory extends AbstractDao<CertServiceMgr> {

    public CertServiceMgrFactory(RequestContext context, DbSessionConfig sessionConfig) {
        super(context, sessionConfig);
    }

    @Override
    protected CertServiceMgr newEntity() {
        return new CertServiceMgr();
    }
}

/*
 * Supplies fresh CertProfSignMode instances to AbstractDao, whose inherited methods do the data
 * access.
 */
package welroren.secsignerext;

import welroren.ca.certmanage.bo.CertProfSignMode;

public class CertProfSignModeFactory extends AbstractDao<CertProfSignMode> {

    public CertProfSignModeFactory(RequestContext context, DbSessionConfig sessionConfig) {
        super(context, sessionConfig);
    }

    @Override
    protected CertProfSignMode newEntity() {
        return new CertProfSignMode();
    }

}

/*
 * Supplies fresh CertProfAttrSel instances to AbstractDao, whose inherited methods do the data
 * access.
 */
package welroren.secsignerext;

import welroren.ca.certmanage.bo.CertProfAttrSel;

public class CertProfAttrSelFactory extends AbstractDao<CertProfAttrSel> {

    public CertProfAttrSelFactory(RequestContext context, DbSessionConfig sessionConfig) {
        super(context, sessionConfig);
    }

    @Override
    protected CertProfAttrSel newEntity() {
        return new CertProfAttrSel();
    }
}

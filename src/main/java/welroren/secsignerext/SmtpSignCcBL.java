/*
 * Plain AbstractDao binding for SmtpSignCc; newEntity returns a fresh instance and everything else
 * is inherited.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SmtpSignCc;

public class SmtpSignCcBL extends AbstractDao<SmtpSignCc> {

    public SmtpSignCcBL(RequestContext context, DbSessionConfig dbSessionConfig) {
        super(context, dbSessionConfig);
    }

    @Override
    protected SmtpSignCc newEntity() {
        return new SmtpSignCc();
    }
}

/*
 * Plain AbstractDao binding for SmtpInboxClient; newEntity supplies a fresh instance and all other
 * behavior is inherited.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxClient;

public class SmtpInboxClientBL extends AbstractDao<SmtpInboxClient> {

    public SmtpInboxClientBL(RequestContext context, DbSessionConfig dbSessionConfig) {
        super(context, dbSessionConfig);
    }

    @Override
    protected SmtpInboxClient newEntity() {
        return new SmtpInboxClient();
    }
}

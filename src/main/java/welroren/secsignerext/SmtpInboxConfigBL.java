/*
 * Plain AbstractDao binding for SmtpInboxConfig; newEntity supplies a fresh instance and all other
 * behavior is inherited.
 */
package welroren.secsignerext;

import welroren.secpki.bo.SmtpInboxConfig;

public class SmtpInboxConfigBL extends AbstractDao<SmtpInboxConfig> {

    public SmtpInboxConfigBL(RequestContext context, DbSessionConfig dbSessionConfig) {
        super(context, dbSessionConfig);
    }

    @Override
    protected SmtpInboxConfig newEntity() {
        return new SmtpInboxConfig();
    }
}

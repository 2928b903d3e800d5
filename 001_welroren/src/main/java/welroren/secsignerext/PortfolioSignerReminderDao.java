package welroren.secsignerext;

import welroren.workflow.bo.WrkflPfSgnrRmdr;

/**
 * Data access for the signer reminders of portfolios.
 */
public class PortfolioSignerReminderDao extends AbstractDao<WrkflPfSgnrRmdr> {

    public PortfolioSignerReminderDao(RequestContext ctx, DbSessionConfig session) {
        super(ctx, session);
    }

    @Override
    protected WrkflPfSgnrRmdr newEntity() {
        return new WrkflPfSgnrRmdr();
    }
}

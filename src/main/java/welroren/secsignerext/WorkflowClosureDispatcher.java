/*
 * For each finished portfolio, loads its closure definitions when the workflow configuration
 * enables them, sends closure mails for any found, then sends status mails unless the portfolio's
 * signer-ordered flag is set. The configuration, looked up by the context's port value, and the
 * ClosureDeleter are fetched once and reused for every portfolio. Exceptions propagate, so a
 * failure stops the remaining portfolios.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowClosureDispatcher {

   @Injected @NotNull private Connection connection;
   @Injected @NotNull private ServerConfig userContext;

   @Injected @NotNull private WorkflowConfigService2 configService;
   @Injected @NotNull private WorkflowMailer notifier;

   public void dispatchClosures(@NotNull List<FinishedPortfolio> finishedPortfolios) throws SQLException, ServiceException, WorkflowException {
      final WorkflowConf settings = this.configService.getWorkflowConf(this.userContext.getPort());
      final ClosureDeleter closureDeleter = DaoFactory.getDao(ClosureDeleter.class);
      for (FinishedPortfolio finishedPortfolio : finishedPortfolios) {
         final WorkflPortfolio portfolio = finishedPortfolio.getPortfolio();
         final WorkflPfStep step = finishedPortfolio.getStep();
         final HistoryEntry meta = finishedPortfolio.getMetaData();
         final int status = meta.getStatusCode();

         // Stays null when closures are disabled in the configuration.
         List closures = null;
         if (BooleanUtil.isTrue(settings.getVerifyStepsInCheck())) {
            Boolean erased = Boolean.FALSE;
            Boolean rejected = Boolean.FALSE;
            // The status picks the closure filter: 5, 8, 9, 25 and 41 mark the portfolio as
            // erased, 4, 33 and 19 as rejected, and any other code leaves both false; e.g. status
            // 19 loads closures with erased false and rejected true.
            if (status == 5 || status == 8 || status == 9 || status == 25 || status == 41) {
               erased = Boolean.TRUE;
            } else if (status == 4 || status == 33 || status == 19) {
               rejected = Boolean.TRUE;
            }

            Logger.info("Call closures for portfolio with ID \'" + portfolio.getId() + "\' for workflow portfolio status \'" + PortfolioStateUtil.getName(status) + "\'.");
            closures = closureDeleter.loadClosures(portfolio.getId(), erased, rejected, this.connection);
            // An empty result is only logged at debug level; the mails further down still run.
            if (closures.isEmpty()) {
               Logger.debug("No closures defined for for portfolio with ID \'" + portfolio.getId() + "\' for workflow portfolio status \'" + PortfolioStateUtil.getName(status) + "\'.");
            }
         } else {
            Logger.info("Closures have been disable in the workflow configuration. No closures will be called for workflow portfolio status \'" + PortfolioStateUtil.getName(status) + "\'.");
         }

         if (CollectionUtil.isNotEmpty(closures)) {
            this.notifier.sendClosureMails(closures, meta, portfolio, step);
         }

         // Status mails are skipped when the signer-ordered flag is true and sent otherwise,
         // independent of the closure setting.
         if (BooleanUtil.isTrue(portfolio.getSignerAreOrdered())) {
            Logger.debug("Will not inform signer and workflow starter of finished/canceled workflow as it is a direct signature");
         } else {
            this.notifier.sendStatusMails(portfolio, step, meta);
         }
      }

   }
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Makes the protocol builders of the portfolio actions in the request's context and connection.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class ProtocolBuilderFactory {

  @Injected
  private RequestContext context;

  @Injected
  private Connection connection;

  /**
   * @param userId     the user acting on the portfolio
   * @param roleId     the role the user acts in
   * @param portfolio  the portfolio whose history the protocol reports
   * @param actionDate when the action takes place
   */
  public WorkflowProtocolBuilder createProtocolBuilder(Long userId, Long roleId, @NotNull WorkflPortfolio portfolio, Date actionDate)
          throws ServiceException, SQLException, WorkflowException {
    return new WorkflowProtocolBuilder(portfolio, this.context, this.connection);
  }
}

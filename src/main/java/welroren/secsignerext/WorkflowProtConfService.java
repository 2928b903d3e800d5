package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflProtConf;

/**
 * Reads an organisation's protocol configuration (the WorkflProtConf row keyed by its orgId).
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WorkflowProtConfService {

  private static final AbstractDao<WorkflProtConf> DAO = new EntityTypeDao<>(WorkflProtConf::new);

  @Injected @NotNull private Connection conn;

  /**
   * @return the organisation's protocol configuration, or, when the organisation has none, one in
   * the server's language (English if the protocols have none in it) with every option off
   */
  @NotNull
  public WorkflProtConf getProtConf(@NotNull Long orgId) throws WorkflowException {
    WorkflProtConf filter = new WorkflProtConf();
    filter.setOrgId(orgId);
    try {
      List<WorkflProtConf> found = DAO.findByExample(filter, conn);
      if (found.isEmpty()) {
        int languageId = EmailAddressUtil.getLanguageId(RequestContext.getCurrent().getLocale().getLanguage());
        filter.setLanguageId(languageId == 0 ? EmailAddressUtil.getLanguageId("en") : languageId);
        return Defaults.withOptionsOff(filter);
      }
      return found.get(0);
    } catch (SQLException e) {
      throw new WorkflowException("Cannot load protocol configuration of org " + orgId + ": " + e.getMessage(), e);
    }
  }

  /** Deletes the organisation's protocol configuration; returns the rows deleted. */
  public long deleteByOrgId(@NotNull Long orgId) throws SQLException, ServiceException {
    WorkflProtConf filter = new WorkflProtConf();
    filter.setOrgId(orgId);
    return DAO.delete(filter, conn);
  }
}

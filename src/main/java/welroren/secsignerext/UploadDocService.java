package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPfUpldDoc;

/**
 * Reads the documents requested for upload at a portfolio step and the files uploaded for them.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class UploadDocService {

  @Injected @NotNull private Connection conn;

  /** @return the step's requested upload documents, each with its uploaded files */
  @NotNull
  public List<UploadDocGroup> findUploadGroups(Long portfolioId, Long stepId) throws SQLException {
    WorkflPfUpldDoc filter = new WorkflPfUpldDoc();
    filter.setWorkflPortfolioId(portfolioId);
    filter.setWorkflPfStepId(stepId);
    List<UploadDocGroup> groups = new ArrayList<>();
    for (WorkflPfUpldDoc doc : DaoFactory.getDao(UploadDocDeleter.class).findByExample(filter, conn)) {
      WorkflPfUpDocDat datFilter = new WorkflPfUpDocDat();
      datFilter.setWorkflPfUpldDocId(doc.getId());
      groups.add(new UploadDocGroup(doc.getName(), doc.getRequired(), DaoFactory.getDao(UploadDocDatDeleter.class).findByExample(datFilter, conn)));
    }
    return groups;
  }

  /** @return all files uploaded at the step */
  @NotNull
  public List<WorkflPfUpDocDat> findUploadDocuments(Long portfolioId, Long stepId) throws SQLException {
    List<WorkflPfUpDocDat> documents = new ArrayList<>();
    for (UploadDocGroup group : findUploadGroups(portfolioId, stepId)) {
      documents.addAll(group.getDocuments());
    }
    return documents;
  }
}

package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflPfUpDocDat;

/**
 * A document requested for upload at a portfolio step with the files uploaded for it.
 */
public class UploadDocGroup {

  private final String name;
  private final Boolean required;
  @NotNull private final List<WorkflPfUpDocDat> documents;

  public UploadDocGroup(String name, Boolean required, @NotNull List<WorkflPfUpDocDat> documents) {
    this.name = name;
    this.required = required;
    this.documents = documents;
  }

  public String getName() {
    return name;
  }

  public Boolean isRequired() {
    return required;
  }

  @NotNull
  public List<WorkflPfUpDocDat> getDocuments() {
    return documents;
  }

  /** @return the first uploaded file, or null while nothing is uploaded */
  @Nullable
  public WorkflPfUpDocDat getDocument() {
    return documents.isEmpty() ? null : documents.get(0);
  }
}

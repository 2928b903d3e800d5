package welroren.secsignerext;

import welroren.archive.bo.ArchDocument;
import welroren.workflow.bo.WorkflDocument;

/**
 * A document of a running or archived portfolio as shown in the portfolio data: its workflow
 * document ID and file name.
 */
public class PortfolioDocument {

    private final Long documentId;
    private final String name;

    public PortfolioDocument(Long documentId, String name) {
        this.documentId = documentId;
        this.name = name;
    }

    public static PortfolioDocument of(WorkflDocument document) {
        return new PortfolioDocument(document.getId(), document.getFileName());
    }

    public static PortfolioDocument of(ArchDocument document) {
        return new PortfolioDocument(document.getWorkflowDocumentId(), document.getFileName());
    }

    public Long getDocumentId() {
        return documentId;
    }

    public String getName() {
        return name;
    }
}

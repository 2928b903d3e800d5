/*
 * Bundles a workflow document with its portfolio and portfolio id, all fixed at construction, plus
 * a list of annotation data items that can be attached or replaced later. Portfolio and id may be
 * null, so callers must not assume a portfolio exists. The annotation list stays null until it is
 * set.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioDocumentContext {
    private final WorkflPortfolio portfolio;
    private final Long portfolioId;
    private final WorkflDocument document;

    private List<PDFAnnotationDataItem> annotationItems;

    public PortfolioDocumentContext(@Nullable WorkflPortfolio portfolio, @Nullable Long portfolioId, WorkflDocument document) {
        this.portfolio = portfolio;
        this.portfolioId = portfolioId;
        this.document = document;
    }

    public WorkflPortfolio getPortfolio() {
        return portfolio;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public WorkflDocument getDocument() {
        return document;
    }

    public List<PDFAnnotationDataItem> getAnnotationItems() {
        return annotationItems;
    }

    public void setAnnotationItems(List<PDFAnnotationDataItem> annotationItems) {
        this.annotationItems = annotationItems;
    }
}

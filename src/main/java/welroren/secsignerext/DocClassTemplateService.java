/*
 * Declares the operations on document class templates: listing them for a step signer or a
 * portfolio, reading one per step signer, saving a new one, updating one by id, and deleting a set
 * of ids. Every operation can throw WorkflowException, and both list methods are declared
 * non-null.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTemplate;

public interface DocClassTemplateService {
    @NotNull
    List<DocClassTemplate> findDocClassTemplates(@NotNull Long stepSignerId) throws WorkflowException;

    @NotNull
    List<DocClassTemplate> findDocClassTemplatesByGroup(@NotNull Long portfolioId) throws WorkflowException;

    DocClassTemplate getDocClassTemplate(@NotNull Long stepSignerId) throws WorkflowException;

    DocClassTemplate saveDocClassTemplate(@NotNull DocClassTemplate classTemplateInput) throws WorkflowException;

    DocClassTemplate updateDocClassTemplate(@NotNull Long classTemplateId, @NotNull DocClassTemplate classTemplateInput) throws WorkflowException;

    void deleteDocClassTemplates(@NotNull Set<Long> docClassTemplateIds) throws WorkflowException;
}

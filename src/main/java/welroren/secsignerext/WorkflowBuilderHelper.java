package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Helpers for the files built from a workflow portfolio: file names and the documents a signer
 * sees.
 */
public final class WorkflowBuilderHelper {

    private WorkflowBuilderHelper() {
    }

    /** @return the name with the characters file systems do not allow in names replaced by '_' */
    @NotNull
    public static String toFileName(@NotNull String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * @return the ids of the portfolio's documents the signer's step may read: those whose access
     *         entry for the step does not forbid reading
     */
    @NotNull
    public static Set<Long> getVisibleDocumentIds(@NotNull WorkflPortfolio portfolio, @NotNull WflPfStepSigner signer, RequestContext context,
            @NotNull Connection connection) throws SQLException {
        WorkflPfDocAccess filter = new WorkflPfDocAccess();
        filter.setWorkflPortfolioId(portfolio.getId());
        filter.setWorkflPfStepId(signer.getWorkflPfStepId());
        return DaoFactory.getDao(DocAccessDeleter.class).findByExample(filter, connection).stream()
                .filter(access -> !Boolean.FALSE.equals(access.getReadAllowed())).map(WorkflPfDocAccess::getWorkflDocumentId)
                .collect(Collectors.toSet());
    }
}

package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * Tells how the signer and the approver of a portfolio step authenticated. Implementers with no
 * record of it keep the defaults, so callers must handle null.
 */
public interface SignerAuthLookup {

    /** @return the reference of the signer's authentication for the step, or null */
    @Nullable
    default String findSignerRef(Long portfolioId, Long stepId) {
        return null;
    }

    @Nullable
    default AuthInfo findSignerAuth(Long portfolioId, Long stepId) {
        return null;
    }

    /** @return the reference of the approver's authentication for the step, or null */
    @Nullable
    default String findApproverRef(Long portfolioId, Long stepId) {
        return null;
    }

    @Nullable
    default AuthInfo findApproverAuth(Long portfolioId, Long stepId) {
        return null;
    }
}

package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * The key under which a session keeps a transfer object: the module and the portfolio and
 * step it belongs to.
 */
public record AttributeKey(@Nullable String module, @Nullable Long portfolioId, @Nullable Long stepId) {
}

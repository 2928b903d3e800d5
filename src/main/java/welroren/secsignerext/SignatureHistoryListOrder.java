/*
 * Holds the column order and the aggregation order for the signature history, each in a translated
 * and an untranslated form. The constructor stores the four given list references directly, so
 * later changes a caller makes to those lists show through the getters. Three of the four lists
 * must be non-null.
 */
package welroren.secsignerext;

import java.io.Serial;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Immuteable class, containing the order of aggregation for the signature history
 */
public class SignatureHistoryListOrder extends TransferObject {

    @Serial
    private static final long serialVersionUID = 202511271L;

    private List<String> translatedColumnOrder;

    private List<String> translatedAggregationOrder;

    private List<String> untranslatedColumnOrder;

    private List<String> untranslatedAggregationOrder;

    public SignatureHistoryListOrder(@NotNull List<String> translatedColumnOrder,
                                     @NotNull List<String> translatedAggregationOrder,
                                     List<String> untranslatedColumnOrder,
                                     @NotNull List<String> untranslatedAggregationOrder) {


        // Each check throws NullPointerException with its message. untranslatedColumnOrder is not
        // checked and may be stored as null.
        Objects.requireNonNull(translatedColumnOrder, "Cannot create SignatureHistoryListOrderTO. Given translatedColumnOrder must not be null.");
        Objects.requireNonNull(translatedAggregationOrder, "Cannot create SignatureHistoryListOrderTO. Given translatedAggregationOrder must not be null.");
        Objects.requireNonNull(untranslatedAggregationOrder, "Cannot create SignatureHistoryListOrderTO. Given untranslatedAggregationOrder must not be null.");

        this.translatedColumnOrder = translatedColumnOrder;
        this.translatedAggregationOrder = translatedAggregationOrder;
        this.untranslatedColumnOrder = untranslatedColumnOrder;
        this.untranslatedAggregationOrder = untranslatedAggregationOrder;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made through it change this object's
     * state.
     */
    @NotNull
    public List<String> getTranslatedAggregationOrder() {
        return translatedAggregationOrder;
    }

    @NotNull
    public List<String> getTranslatedColumnOrder() {
        return translatedColumnOrder;
    }

    @NotNull
    public List<String> getUntranslatedAggregationOrder() {
        return untranslatedAggregationOrder;
    }
}

/*
 * An ArrayList of signable documents that is filled once from a given collection; of builds the
 * same list from a List.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DocumentList extends ArrayList<SignableDocument> {
    private static final long serialVersionUID = 4193605883085516720L;

    public DocumentList(Collection<? extends SignableDocument> documents) {
        // The elements are copied in, so later changes to the source collection do not show here.
        this.addAll(documents);
    }

    @NotNull
    public static DocumentList of(List<? extends SignableDocument> documents) {
        return new DocumentList(documents);
    }
}

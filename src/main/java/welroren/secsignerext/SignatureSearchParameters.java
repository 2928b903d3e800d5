package welroren.secsignerext;

import java.io.Serial;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class SignatureSearchParameters extends TransferObject {

    @Serial
    private static final long serialVersionUID = 20250925001L;

    @NotNull
    private final List<DocumentRef> docs;

    @NotNull
    private final String searchPhrase;

    @NotNull
    private final String xAlignment;

    @NotNull
    private final String yAlignment;

    public SignatureSearchParameters(@NotNull List<DocumentRef> docs, @NotNull String searchPhrase, @NotNull String xAlignment, @NotNull String yAlignment) {
        // requireNonNull returns its argument, so each field is checked and assigned in one step.
        // The docs list is kept by reference, not copied.
        this.docs = Objects.requireNonNull(docs, "docs must not be null");
        this.searchPhrase = Objects.requireNonNull(searchPhrase, "searchPhrase must not be null");
        this.xAlignment = Objects.requireNonNull(xAlignment, "xAlignment must not be null");
        this.yAlignment = Objects.requireNonNull(yAlignment, "yAlignment must not be null");
    }

    public static SignatureSearchParameters fromDocumentMaps(@NotNull List<Map<String, Object>> documentMaps, @NotNull String searchPhrase, @NotNull String xAlignment, @NotNull String yAlignment) {
        // converts each given map into a DocumentRef
        final var docs = documentMaps.stream().map(SignatureSearchParameters::toDocument).collect(Collectors.toList());
        return new SignatureSearchParameters(docs, searchPhrase, xAlignment, yAlignment);
    }

    /**
     * Builds a DocumentRef from the given map.
     */
    private static DocumentRef toDocument(Map<String, Object> map) {
        // docId and isTemplate are read through MapUtil and passed to the constructor. fillFromMap
        // is then applied to the new DocumentRef with the same map, and its return value, not doc
        // itself, becomes the result.
        final var doc = new DocumentRef(
                MapUtil.getLong(map, "docId"),
                MapUtil.getBoolean(map, "isTemplate")
                );
        return fillFromMap(map, doc);
    }

    @NotNull
    public List<DocumentRef> getDocs() {
        return docs;
    }

    @NotNull
    public String getSearchPhrase() {
        return searchPhrase;
    }

    @NotNull
    public String getXAlignment() {
        return xAlignment;
    }

    @NotNull
    public String getYAlignment() {
        return yAlignment;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SignatureSearchParametersTO{");
        sb.append("docs=").append(docs);
        sb.append(", searchPhrase='").append(searchPhrase).append('\'');
        sb.append(", xAlignment='").append(xAlignment).append('\'');
        sb.append(", yAlignment='").append(yAlignment).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

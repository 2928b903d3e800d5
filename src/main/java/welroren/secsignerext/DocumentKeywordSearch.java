package welroren.secsignerext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Provides functionality for searching for a keyword in documents.
 * This class is stateless and uses a functional interface to allow for different implementations
 * of document retrieval.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.STATELESS, singleton = true)
public class DocumentKeywordSearch {

    /**
     * Functional interface for supplying document data as bytes.
     */
    @FunctionalInterface
    public interface DocumentBytesSupplier {
        byte[] getDocumentBytes(@NotNull Long id) throws WorkflowException, SQLException, ServiceException;
    }

    /**
     * Finds the occurrences of a keyword within the document.
     * @param documentIdString The ID of the document.
     * @param searchKeyword The keyword to search for in the document.
     * @param documentBytesSupplier Supplier for retrieving the document data.
     * @return A Map containing the keyword occurrences.
     * @throws WorkflowException If an input is blank, the document ID cannot be parsed or the document retrieval fails.
     */
    public @NotNull Map<String, Object> findKeywordOccurrences(@NotNull String documentIdString,
                                                               @NotNull String searchKeyword,
                                                               @NotNull DocumentBytesSupplier documentBytesSupplier)
            throws WorkflowException, SQLException, ServiceException {
        Objects.requireNonNull(documentBytesSupplier, "documentBytesSupplier must not be null.");

        // Validate input parameters
        if(StringUtils.isBlank(documentIdString.trim())) throw new WorkflowException("Cannot get document id. Given " +
                "document id is blank.", 400);
        if(StringUtils.isBlank(searchKeyword.trim())) throw new WorkflowException("Cannot get search keyword. Given " +
                "search keyword is null or blank.", 400);

        // Initialize a map to store the results of the keyword search
        Map<String, Object> response = new HashMap<>();

        Long documentId;
        try {
            documentId = Long.valueOf(documentIdString.trim());
        } catch (NumberFormatException e) {
            throw new WorkflowException("Cannot parse document id. Given document id is not a valid long.", 400, e);
        }

        byte[] documentBytes = documentBytesSupplier.getDocumentBytes(documentId);

        // Perform the search for keyword occurrences and add the results to the response map
        List<Map<String, Object>> keywordOccurrences = AutoSigPosResolver.findKeywordOccurrences(documentBytes, searchKeyword);
        response.put("keywordOccurrences", keywordOccurrences);

        return response;
    }
}

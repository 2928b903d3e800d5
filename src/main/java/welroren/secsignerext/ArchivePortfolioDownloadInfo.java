/*
 * Carries the data shown for one archived portfolio in a list: its id, name, download URL, three
 * dates, a severity and status message, a step count and the names of its documents. Every field
 * is final and is set once by the constructor, and each getter returns its field unchanged.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * Transfer object describing one archived portfolio for the archive list: its download link,
 * dates, state and the names of its documents.
 */
public class ArchivePortfolioDownloadInfo extends TransferObject {

    /**
     * Java serialization compares this value when it reads an instance back, and rejects the
     * stream if the values differ.
     */
    private static final long serialVersionUID = 20260101001L;

    private final Long id;
    private final String name;
    private final String downloadUrl;
    /**
     * The dates are kept as strings that are already formatted, and this class neither parses nor
     * checks them.
     */
    private final String createdDate;
    private final String expiryDate;
    private final String lastChangeDate;
    private final String severity;
    private final String statusMessage;
    /**
     * Boxed, so a portfolio with no step count can hold null.
     */
    private final Integer maxNumberOfSteps;
    private final List<String> documents;

    public ArchivePortfolioDownloadInfo(Long id, String name, String downloadUrl, String createdDate, String expiryDate,
                                        String lastChangeDate, String severity, String statusMessage,
                                        Integer maxNumberOfSteps, List<String> documents) {
        this.id = id;
        this.name = name;
        this.downloadUrl = downloadUrl;
        this.createdDate = createdDate;
        this.expiryDate = expiryDate;
        this.lastChangeDate = lastChangeDate;
        this.severity = severity;
        this.statusMessage = statusMessage;
        this.maxNumberOfSteps = maxNumberOfSteps;
        // The caller's list is stored as given, and getDocuments hands back that same list, so a
        // change made through either reference shows in the other.
        this.documents = documents;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getLastChangeDate() {
        return lastChangeDate;
    }

    public String getSeverity() {
        return severity;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Integer getMaxNumberOfSteps() {
        return maxNumberOfSteps;
    }

    public List<String> getDocuments() {
        return documents;
    }
}

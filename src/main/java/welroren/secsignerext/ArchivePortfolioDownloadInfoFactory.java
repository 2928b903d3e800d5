package welroren.secsignerext;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchMetadata;
import welroren.archive.bo.ArchPortfolio;

/**
 * Factory class for creating {@link ArchivePortfolioDownloadInfo} instances.
 * <p>
 * This class provides a static method to build a download info object based on the given archived portfolio,
 * its metadata, organizational theme, and locale.
 * </p>
 *
 */
public class ArchivePortfolioDownloadInfoFactory {

    /**
     * Builds an {@link ArchivePortfolioDownloadInfo} object based on the provided archived portfolio,
     * metadata list, organizational theme, and locale.
     *
     * @param archPortfolio   the archived portfolio entity to be used; must not be {@code null}
     * @param archMetadataList the list of metadata associated with the archived portfolio; must not be {@code null}
     * @param orgTheme        the organizational theme for translating messages; must not be {@code null}
     * @param locale          the locale for message translation; must not be {@code null}
     * @return an instance of {@link ArchivePortfolioDownloadInfo} built with the given details
     * @throws NullPointerException if any of the parameters are {@code null}
     */
    public static ArchivePortfolioDownloadInfo buildDownloadInfo(
            @NotNull ArchPortfolio archPortfolio,
            @NotNull List<ArchMetadata> archMetadataList,
            @NotNull OrgTheme orgTheme,
            @NotNull Locale locale) {
        // All four arguments are checked up front. A null one throws NullPointerException naming
        // it, before any formatting happens.
        Objects.requireNonNull(archPortfolio, "archPortfolio must not be null");
        Objects.requireNonNull(archMetadataList, "archMetadataList must not be null");
        Objects.requireNonNull(orgTheme, "orgTheme must not be null");
        Objects.requireNonNull(locale, "locale must not be null");

        // The portfolio ID fills the %s; for example, ID 42 gives
        // /rest/signatureportal/v2/SPArchivePortfolio/Download/42.
        String downloadPortfolioRestUrl = String.format("/rest/signatureportal/v2/SPArchivePortfolio/Download/%s", archPortfolio.getId());
        String createdDate = DateUtils.formatIsoMillis(archPortfolio.getCreatedDate());
        String expiryDate = DateUtils.formatIsoMillis(archPortfolio.getExpiryDate());
        String lastChangeDate = DateUtils.formatIsoMillis(archPortfolio.getLastChangeDate());
        // intValue throws NullPointerException when the portfolio has no state ID.
        PortfolioState downloadPortfolioState = PortfolioState.fromStateId(archPortfolio.getState().intValue());
        String severity = downloadPortfolioState.getSeverity().name();
        String statusMessage = orgTheme.translate(downloadPortfolioState.getBodyCode(), locale);
        Integer maxNumberOfSteps = null;
        // Only the first WORKFLOW_STEP_COUNT entry counts; any later ones are ignored. Comparing
        // from the constant side means a null type never matches.
        Optional<ArchMetadata> maxNumStepsMetaData = archMetadataList.stream()
                .filter(metadata -> MetadataType.WORKFLOW_STEP_COUNT.getValue().equals(metadata.getMetadataType()))
                .findFirst();
        if (maxNumStepsMetaData.isPresent()) {
            try {
                // A value that is null or not a plain integer leaves maxNumberOfSteps null instead
                // of failing. For example, 5 gives 5 and five gives null.
                maxNumberOfSteps = Integer.valueOf(maxNumStepsMetaData.get().getValue());
            } catch (NumberFormatException ignored) {
            }
        }
        // Document names keep the order of archMetadataList, duplicates included. With no
        // DOCUMENT_NAME entries the list is empty, not null.
        List<String> downloadedDocumentsList = archMetadataList.stream()
                .filter(metadata -> MetadataType.DOCUMENT_NAME.getValue().equals(metadata.getMetadataType()))
                .map(ArchMetadata::getValue)
                .collect(Collectors.toList());

        return new ArchivePortfolioDownloadInfo(
                archPortfolio.getId(),
                archPortfolio.getName(),
                downloadPortfolioRestUrl,
                createdDate,
                expiryDate,
                lastChangeDate,
                severity,
                statusMessage,
                maxNumberOfSteps,
                downloadedDocumentsList);
    }
}

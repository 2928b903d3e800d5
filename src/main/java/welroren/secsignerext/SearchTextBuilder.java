/*
 * Collects searchable text for a portfolio: normalized signer descriptions, document titles, text
 * extracted from PDF document contents, and a formatted portfolio title. The add and set methods
 * return this, so calls can be chained in any order. build does not clear any state, so repeated
 * builds reflect everything added so far. In the result, metadata segments come first and are
 * split at '|'; each document's text follows and is split separately at spaces.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WflPfStepSigner;

public class SearchTextBuilder {
    /**
     * These lists grow with each add call and are never cleared.
     */
    private final List<String> signerTexts = new ArrayList<>();
    private final List<String> documentTitles = new ArrayList<>();
    private final List<String> documentTexts = new ArrayList<>();
    /**
     * Holds only the last value set; a later setPortfolio call replaces it.
     */
    private String portfolioText;

    public SearchTextBuilder addStepSigners(@NotNull List<WflPfStepSigner> stepSigners) {
        Objects.requireNonNull(stepSigners, "stepSigners cannot be null");
       // One formatted entry per signer, in list order.
       stepSigners.stream()
                .map(this::formatSigner)
                .forEach(signerTexts::add);
        return this;
    }

    public SearchTextBuilder addDocuments(@NotNull List<ArchDocument> archDocuments) {
        Objects.requireNonNull(archDocuments, "archDocuments cannot be null");
        // Null documents are skipped; a document may add a title, a text, both or neither.
        archDocuments.stream()
                .filter(Objects::nonNull)
                .forEach(doc -> {
                    final String title = doc.getTitle();
                    if (title != null) {
                        documentTitles.add(TextNormalizer.normalize(title));
                    }

                    final byte[] content = doc.getContent();
                    if (content != null) {
                        // Any failure while extracting one document is logged, and only that
                        // document's text is skipped; its title, already added, stays, and later
                        // documents are still processed.
                        try {
                            final String extractedText = extractText(PdfTextExtractor.extractPages(content));
                            if (extractedText != null) {
                                documentTexts.add(extractedText);
                            }
                        } catch (Exception e) {
                            Logger.error(e, "Failed to process document: " + e.getMessage());
                        }
                    }
                });
        return this;
    }

    public SearchTextBuilder setPortfolio(@NotNull ArchPortfolio archPortfolio) {
        Objects.requireNonNull(archPortfolio, "archPortfolio cannot be null");
        // The title is passed as the format and an array holding the name as its argument, and the
        // result is normalized.
        portfolioText = TextNormalizer.normalize(
                StringUtils.format(archPortfolio.getTitle(), new String[]{ archPortfolio.getName() }));
        return this;
    }

    /**
     * Build with default maximum length (250).
     * @return list of text segments containing all search text
     */
    public List<String> build() {
        return buildWithMaxLength(250);
    }

    /**
     * Build with custom maximum length.
     * @param maxLength maximum length for each text segment
     * @return list of text segments containing all search text
     */
    public List<String> buildWithMaxLength(@NotNull Integer maxLength) {
        Objects.requireNonNull(maxLength, "maxLength cannot be null");

        // Collect non-document texts (metadata: signers, titles, portfolio)
        final List<String> metadataParts = new ArrayList<>();

        // Each group is joined with " | ", e.g. signers "a" and "b" give "a | b", so the later
        // split on '|' can break between entries.
        if (!signerTexts.isEmpty()) {
            metadataParts.add(String.join(" | ", signerTexts));
        }

        if (!documentTitles.isEmpty()) {
            metadataParts.add(String.join(" | ", documentTitles));
        }

        // A blank or unset portfolio text adds no part.
        if (StringUtils.isNotBlank(portfolioText)) {
            metadataParts.add(portfolioText);
        }

        // Split metadata on "|" delimiter
        final List<String> splitParts = StringUtils.split(String.join(" | ", metadataParts), maxLength, '|');

        // Split each document separately on spaces
        final List<String> splitDocuments = documentTexts.stream()
                .flatMap(doc -> StringUtils.split(doc, maxLength, ' ').stream())
                .collect(Collectors.toList());

        // All metadata parts are first joined by " | " into one string, e.g. "a | b | t | p", and
        // that string is split with '|'; document texts are split one by one with ' ', so a
        // segment never spans two documents. Metadata segments come before document segments, and
        // documents keep the order in which they were added.
        return Stream.concat(splitParts.stream(), splitDocuments.stream())
                .collect(Collectors.toList());
    }

    /**
     * Joins the SecSign id name, the email address and the signer name in that order, skipping
     * blank ones; e.g. a signer with only an email address and a name gives the normalized email,
     * one space, then the normalized name.
     */
    private final String formatSigner(@NotNull WflPfStepSigner stepSigner) {
        return this.appendIfPresent(
                this.appendIfPresent(
                        this.appendIfPresent("", stepSigner.getSecSignIdName()),
                        stepSigner.getEmailAddress()),
                stepSigner.getSignerName()).trim();
    }

    /**
     * Adds a leading space before each present value, so the outermost trim in formatSigner
     * removes the space in front of the first value.
     */
    private final String appendIfPresent(@NotNull String currentText, String value) {
        return StringUtils.isNotBlank(value) ? currentText + ' ' + TextNormalizer.normalize(value) : currentText;
    }

    private final String extractText(@NotNull Iterable<PageTextIndex> iterable) {
        final StringBuilder sb = new StringBuilder();

        // Pages are visited in the order the extractor yields them, and words within each page in
        // their own order.
        for (PageTextIndex page : iterable) {
            for (TextWord paragraph : page) {
                final String text = paragraph.getText();
                // Blank word texts are skipped, so they add no extra spaces.
                if (text != null && !text.trim().isEmpty()) {
                    sb.append(text).append(' ');
                }
            }
        }

        // The trailing space after the last word is passed to normalize along with the rest.
        return TextNormalizer.normalize(sb.toString());
    }
}

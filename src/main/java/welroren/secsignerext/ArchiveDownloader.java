package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchPortfolio;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Document downloads of the signature portal.
 */
public final class ArchiveDownloader {

    /**
     * A kind of document download. Each kind is allowed for invalidated documents by the setting
     * "invalidateDownloadDocuments_" followed by its name in lower case.
     */
    public enum ArchiveType {
    }

    private ArchiveDownloader() {
    }

    /**
     * The archived documents of the portfolio as one ZIP file named after the portfolio. With
     * {@code replaceUnsafeChars}, characters other than letters, digits, '.', '-', '_' and blanks
     * in the names become '_'.
     */
    @NotNull
    public static UploadedFile createDownload(@NotNull ArchPortfolio archPortfolio, boolean replaceUnsafeChars,
            @Nullable RequestContext context, @NotNull Connection con) throws SQLException, WorkflowException {
        ArchDocument filter = new ArchDocument();
        filter.setArchPortfolioId(archPortfolio.getId());
        List<ArchDocument> documents = new ArchDocumentTable(context, null).findByExample(filter, con);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            Set<String> namesInZip = new java.util.HashSet<>();
            for (ArchDocument document : documents) {
                addEntry(zip, safeName(document.getFileName(), replaceUnsafeChars), document.getContent(), null, namesInZip, false);
            }
        } catch (IOException e) {
            throw new WorkflowException("Cannot pack the archive of portfolio " + archPortfolio.getId(), e);
        }
        String name = archPortfolio.getName() != null ? archPortfolio.getName() : "archive_" + archPortfolio.getId();
        return new UploadedFile(out.toByteArray(), "application/zip", safeName(name, replaceUnsafeChars) + ".zip");
    }

    /**
     * The results of a signing request as one ZIP file "signed_documents.zip": the signed PDFs and,
     * unless the settings ask for PAdES only, the signature files.
     */
    @NotNull
    public static UploadedFile buildArchive(@NotNull SigningContextHolder results, boolean replaceUnsafeChars,
            @NotNull NotificationSettings settings) throws WorkflowException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            Set<String> namesInZip = new java.util.HashSet<>();
            if (results.getRevisionInfos() != null) {
                for (PdfDocument pdf : results.getRevisionInfos()) {
                    addEntry(zip, safeName(pdf.getUri(), replaceUnsafeChars), pdf.getRawData(), null, namesInZip, false);
                }
            }
            if (settings != NotificationSettings.PADES && results.getSealConfigs() != null) {
                for (UploadedFile file : results.getSealConfigs()) {
                    addEntry(zip, safeName(file.getFileName(), replaceUnsafeChars), file.getContent(), null, namesInZip, false);
                }
            }
        } catch (IOException e) {
            throw new WorkflowException("Cannot pack the signed documents", e);
        }
        return new UploadedFile(out.toByteArray(), "application/zip", "signed_documents.zip");
    }

    @NotNull
    private static String safeName(@NotNull String name, boolean replaceUnsafeChars) {
        return replaceUnsafeChars ? name.replaceAll("[^\\p{L}\\p{N}._\\- ]", "_") : name;
    }

    /**
     * Writes one entry to the ZIP archive under a name not yet in {@code namesInZip} (a taken name
     * gets " (2)", " (3)", ... before its extension) and records that name.
     *
     * @param matchingIndex the index of an entry this one belongs to, or null for a new index
     * @param numbered whether the name starts with the index ("3_a.pdf"), so that linked entries
     *        sort together
     * @return the index of the entry: {@code matchingIndex}, or one past the entries written so far
     */
    @NotNull
    public static Integer addEntry(@NotNull ZipOutputStream zip, @NotNull String name, @NotNull byte[] bytes,
            @Nullable Integer matchingIndex, @NotNull Set<String> namesInZip, boolean numbered) throws IOException {
        Integer index = matchingIndex != null ? matchingIndex : namesInZip.size() + 1;
        String base = numbered ? index + "_" + name : name;
        int dot = base.lastIndexOf('.');
        String entryName = base;
        for (int n = 2; namesInZip.contains(entryName); n++) {
            entryName = dot > 0 ? base.substring(0, dot) + " (" + n + ")" + base.substring(dot) : base + " (" + n + ")";
        }
        namesInZip.add(entryName);
        zip.putNextEntry(new ZipEntry(entryName));
        zip.write(bytes);
        zip.closeEntry();
        return index;
    }

    /** The names of the documents, in the given order. */
    @NotNull
    public static List<String> getDocumentList(@NotNull List<WorkflDocument> documents) {
        return documents.stream().map(WorkflDocument::getDocumentName).collect(Collectors.toList());
    }

    /** The documents the step may read, as {@link #filterVisibleDocumentIds} decides, in the given order. */
    @NotNull
    public static <D extends SignableDocument> List<D> getDocumentList(@NotNull List<? extends D> documents, @NotNull WorkflPortfolio portfolio, @NotNull Long stepId,
            boolean includeDuplicates, boolean withSignatures, RequestContext context, @NotNull Connection connection) throws SQLException {
        List<Long> visible = filterVisibleDocumentIds(portfolio, stepId, documents.stream().map(D::getDocumentId).collect(Collectors.toList()),
                includeDuplicates, withSignatures, null, context, connection);
        Set<Long> seen = new java.util.HashSet<>();
        return documents.stream().filter(doc -> visible.contains(doc.getDocumentId()) && (includeDuplicates || seen.add(doc.getDocumentId())))
                .collect(Collectors.<D>toList());
    }

    /** The ids of the portfolio's documents the signer's step may read, see {@link #filterVisibleDocumentIds}. */
    @NotNull
    public static Set<Long> resolveDocumentIds(@NotNull WorkflPortfolio portfolio, @NotNull WflPfStepSigner signer, RequestContext context,
            @NotNull Connection connection) throws SQLException {
        List<Long> docIds = new ArrayList<>(DaoFactory.getDao(DocumentDao.class).loadDocumentIds(portfolio.getId(), connection));
        return new LinkedHashSet<>(filterVisibleDocumentIds(portfolio, signer.getWorkflPfStepId(), docIds, false, true, null, context, connection));
    }

    /**
     * The ids among {@code docIds} that the step may read: those with an access entry for the step
     * that does not forbid reading, in the given order; repeated ids are kept only when
     * {@code includeDuplicates} is set. {@code withSignatures} and the session do not change the
     * result: visibility is decided by the step's access entries alone.
     */
    @NotNull
    public static List<Long> filterVisibleDocumentIds(@NotNull WorkflPortfolio portfolio, @NotNull Long stepId, @NotNull List<Long> docIds,
            boolean includeDuplicates, boolean withSignatures, @Nullable BaseSession session, RequestContext context,
            @NotNull Connection connection) throws SQLException {
        WorkflPfDocAccess filter = new WorkflPfDocAccess();
        filter.setWorkflPortfolioId(portfolio.getId());
        filter.setWorkflPfStepId(stepId);
        Set<Long> readable = DaoFactory.getDao(DocAccessDeleter.class).findByExample(filter, connection).stream()
                .filter(access -> !Boolean.FALSE.equals(access.getReadAllowed())).map(WorkflPfDocAccess::getWorkflDocumentId)
                .collect(Collectors.toSet());
        List<Long> visible = new ArrayList<>();
        for (Long docId : docIds) {
            if (readable.contains(docId) && (includeDuplicates || !visible.contains(docId))) {
                visible.add(docId);
            }
        }
        return visible;
    }
}

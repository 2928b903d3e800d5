package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflRevsnDoc;
import welroren.workflow.bo.WorkflowConf;

/**
 * Document access that returns an invalidated document together with its revision document as a ZIP archive, as long as
 * all the following conditions are true: <ul> <li>The document is invalidated</li> <li>The setting
 * 'invalidateDownloadNoteWithSingleFile' is enabled</li> <li>The setting 'invalidateEntryInPdf' is disabled</li> </ul>
 * Otherwise the document itself is returned.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class InvalidatedDocumentArchiver implements WorkflowDocumentAccess {

    @Injected
    private RequestContext requestContext;
    @Injected
    private Connection connection;
    @Injected
    private SignaturePortalImageDataBuilder confProvider;
    @Injected
    private ServerConfig userContext;

    @Override
    public UploadedFile getDocumentInfo(WorkflDocument doc) throws ServiceException, SQLException, WorkflowException {
        UploadedFile file;

        // The configuration can be null. In that case the plain document is returned, not an
        // archive.
        WorkflowConf conf = confProvider.getWorkflowConf(userContext.getPort());

        // Boolean.TRUE.equals treats a null invalidated flag as not invalidated.
        if (Boolean.TRUE.equals(doc.getInvalidated())
                && conf != null
                && conf.getSettingBoolean("invalidateDownloadNoteWithSingleFile")
                && !conf.getSettingBoolean("invalidateEntryInPdf")) {
            // Keys are the entries to zip. Values are source document IDs, which zipDocuments uses
            // to link entries that share an ID.
            Map<DocumentAttachment, Long> docs = new HashMap<>();
            DocumentAttachment attachment = new DocumentAttachment(doc.getContent(), doc.getFileName(), DocumentKind.DOCUMENT);

            docs.put(attachment, doc.getId());

            RevisionDocumentDao dao = new RevisionDocumentDao(requestContext, null);
            WorkflRevsnDoc revDoc = dao.findById(doc.getId(), connection);

            // The revision document is mapped to a null ID, so it never receives a matching index
            // from the document entry.
            attachment = new DocumentAttachment(revDoc.getContentBytes(), revDoc.getDocumentName(), null);

            docs.put(attachment, null);

            byte[] content;
            try {
                // true is passed through as addRevNotesToDocs for every entry.
                content = zipDocuments(docs, true);
            } catch (IOException e) {
                throw new ServiceException("Error creating zip archive", e);
            }

            // Example: a document named "a.pdf" yields "a.pdf-invalidated-archive.zip".
            String fileName = doc.getFileName() + "-invalidated-archive.zip";
            file = new UploadedFile(content, fileName);
        } else {
            file = new UploadedFile(doc.getContent(), doc.getFileName());
        }

        return file;
    }

    /**
     * Creates a ZIP archive consisting of the passed documents.
     *
     * @param docs               The documents, each mapped to the ID of its source document or to null.
     * @param addRevNotesToDocs  Passed on to {@link ArchiveDownloader} for each entry.
     * @return A ZIP archive containing all of the given documents.
     */
    private final byte[] zipDocuments(Map<DocumentAttachment, Long> docs, boolean addRevNotesToDocs) throws ServiceException,
            IOException {
        Logger.info("Creating a zip archive containing " + docs.size() + " documents.");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zipStream = new ZipOutputStream(baos);

        final Set<String> documentNamesInZip = new HashSet<>();
        Map<Long, Integer> docIdZipIndexMap = new HashMap<>();

        // Entries are written in HashMap iteration order, not in the order they were put into the
        // map.
        for (Map.Entry<DocumentAttachment, Long> pair : docs.entrySet()) {
            Integer matchingIndex = null;
            // A matching index is passed only when an earlier entry with the same non-null ID has
            // already been recorded. Null IDs never match.
            if (pair.getValue() != null && docIdZipIndexMap.get(pair.getValue()) != null) {
                matchingIndex = docIdZipIndexMap.get(pair.getValue());
            }

            Integer docZipIndex = ArchiveDownloader.addEntry(zipStream, pair.getKey().getName(), pair.getKey().getBytes(),
                    matchingIndex, documentNamesInZip, addRevNotesToDocs);

            // Stores the index returned for this ID, so later entries with the same ID are linked
            // to it.
            if (pair.getValue() != null && !Objects.equals(docIdZipIndexMap.get(pair.getValue()), docZipIndex)) {
                docIdZipIndexMap.put(pair.getValue(), docZipIndex);
            }
        }

        zipStream.flush();
        // finish writes the ZIP central directory. It must happen before toByteArray, or the bytes
        // are not a complete archive.
        zipStream.finish();
        zipStream.close();

        byte[] zipArchive = baos.toByteArray();

        baos.close();

        return zipArchive;
    }

    @Override
    public boolean checkAccess(final ArchiveDownloader.ArchiveType type) throws WorkflowException {
        // Example: a type named FOO checks the setting "invalidateDownloadDocuments_foo".
        String updateFlag = "invalidateDownloadDocuments_" + type.name().toLowerCase();

        WorkflowConf conf = confProvider.getWorkflowConf(userContext.getPort());
        return conf != null && conf.getSettingBoolean(updateFlag);
    }
}

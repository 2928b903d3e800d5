/*
 * One shared instance holds the lists for a signing run: revision documents, PDF revision infos,
 * seal configurations, document hashes and signatures. Every caller of getInstance sees the same
 * lists, so whatever one setter stores is visible to all later readers.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflRevsnDoc;

public class SigningContextHolder {
    private static final SigningContextHolder instance = new SigningContextHolder();
    List<WorkflRevsnDoc> revisionDocs = new ArrayList<>();
    List<PdfDocument> revisionInfos;
    List<UploadedFile> sealConfigs;
    List<byte[]> documentHashes;
    List<byte[]> documentSignatures;

    static {
        // The static block replaces the initial ArrayList with immutable empty lists, so adding to
        // the revision documents or infos before a setter runs throws
        // UnsupportedOperationException. The other three lists stay null until they are set.
        instance.revisionDocs = Collections.emptyList();
        instance.revisionInfos = Collections.emptyList();
    }

    public static SigningContextHolder getInstance() {
        return instance;
    }

    public List<WorkflRevsnDoc> getRevisionDocs() {
        return revisionDocs;
    }

    public void setRevisionDocs(List<WorkflRevsnDoc> revisionDocs) {
        this.revisionDocs = revisionDocs;
    }

    public List<PdfDocument> getRevisionInfos() {
        return revisionInfos;
    }

    public void setRevisionInfos(List<PdfDocument> revisionInfos) {
        this.revisionInfos = revisionInfos;
    }

    public List<byte[]> getDocumentHashes() {
        return documentHashes;
    }

    public void setDocumentHashes(List<byte[]> documentHashes) {
        this.documentHashes = documentHashes;
    }

    public List<byte[]> getDocumentSignatures() {
        return documentSignatures;
    }

    public void setDocumentSignatures(List<byte[]> documentSignatures) {
        this.documentSignatures = documentSignatures;
    }

    public List<UploadedFile> getSealConfigs() {
        return sealConfigs;
    }

    public void setSealConfigs(List<UploadedFile> sealConfigs) {
        this.sealConfigs = sealConfigs;
    }
}

package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.DocumentSig;

public class DocumentSigRequest {
    byte[] document;
    byte[] documentHash;
    String docHashAlgName;
    String description;
    byte[] signature;

    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
        this.document = document;
    }

    public byte[] getDocumentHash() {
        return documentHash;
    }

    /**
     * Hash and algorithm name are set together so they always describe the same digest.
     */
    public void setDocumentHashAndAlgName(byte[] documentHash, @NotNull String docHashAlgName) {
        this.documentHash = documentHash;
        this.docHashAlgName = docHashAlgName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public DocumentSig toDocumentSig(@NotNull NotificationSettings notificationSettings) {
        DocumentSig ds = new DocumentSig();
        ds.setDocument(document);
        ds.setDocumentHash(documentHash);
        ds.setDocHashAlgName(docHashAlgName);
        ds.setSignature(signature);
        ds.setSignatureFormatType(notificationSettings.detectSignatureFormatType(document));
        ds.setDescription(description);
        return ds;
    }
}

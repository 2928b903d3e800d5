package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * The identity and the bytes of a document as the signature checks and the field extraction read
 * them: its id, its content and name, and its signed version (signature data and name).
 */
public interface DocumentIdExtractor {
    Long getDocumentId();

    byte[] getContentBytes();

    String getDocumentName();

    byte[] getSignatureData();

    String getSignatureName();

    /**
     * @return the file to work on: 1 and the signature data when the document has a signed
     *         version, else 0 and the content bytes
     */
    default Pair<Integer, byte[]> getFileData() {
        byte[] signed = getSignatureData();
        return signed != null ? new Pair<>(1, signed) : new Pair<>(0, getContentBytes());
    }

    static DocumentIdExtractor create(@NotNull SignableDocument document) {
        return document;
    }
}

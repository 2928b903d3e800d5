package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import welroren.workflow.bo.WorkflPfDocAccess;

public interface SignableDocument extends DocumentIdExtractor {
    Long getContextId();

    void setContextId(Long contextId);

    SignableDocument getRelatedDocument();

    void setRelatedDocument(SignableDocument document);

    Long getPatternId();

    @Override
    byte[] getContentBytes();

    void setPosition(Integer position);

    String getMimeType();

    @Override
    String getDocumentName();

    Long getDocumentSize();

    String getOriginalName();

    byte[] getOriginalBytes();

    String getOriginalMimeType();

    String getFormat();

    @Override
    byte[] getSignatureData();

    String getSignatureMimeType();

    @Override
    String getSignatureName();

    Long getSignatureSize();

    WorkflPfDocAccess getDocAccess(Long id);

    Map<Long, WorkflPfDocAccess> getDocAccessMap();

    Boolean getToBeSigned();

    Boolean getSigned();

    boolean isReadOnly();

    Long getPortfolioId();

    Long getStepId();

    void setPortfolioId(Long portfolioId);

    Long getId();

    Long getParentId();

    default boolean isTemporary() {
        return false;
    }

    String getDescription();

    /** @return whether the document must be there; a document without such a flag answers false */
    default Boolean isRequired() {
        return Boolean.FALSE;
    }

    /** @return the path of the file that stores the document, null when its content is kept elsewhere */
    default String getStoragePath() {
        return null;
    }

    /** @return the prefix of the "prefix-id" label naming the document's signer when no profile is known */
    default String getLabelPrefix() {
        return "document";
    }

    /** @return whether the document was invalidated; a document that cannot be invalidated answers false */
    default Boolean isInvalidated() {
        return Boolean.FALSE;
    }

    static Map<String, Object> toMap(SignableDocument signableDocument) {
        Map<String, Object> map = new HashMap<>();
        map.put("documentid", signableDocument.getDocumentId());
        map.put("documentname", signableDocument.getDocumentName());
        map.put("documentsize", signableDocument.getDocumentSize());
        map.put("signaturename", signableDocument.getSignatureName());
        map.put("signaturesize", signableDocument.getSignatureSize());
        map.put("tobesigned", signableDocument.getToBeSigned());
        map.put("contextid", signableDocument.getContextId());
        map.put("docpatternid", signableDocument.getPatternId());
        if (signableDocument.getDocAccessMap() != null) {
            Map<Long, WorkflPfDocAccess> access = signableDocument.getDocAccessMap();
            HashMap<String, Object> docAccessMap = new HashMap<>();
            access.forEach((id, acc) -> {
                docAccessMap.put(id.toString(), AbstractDao.toMap(acc));
            });
            map.put("workfldocaccess", docAccessMap);
        } else {
            map.put("workfldocaccess", null);
        }

        return map;
    }
}

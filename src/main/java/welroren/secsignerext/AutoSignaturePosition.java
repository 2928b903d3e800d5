/*
 * Carries one resolved signature place. The page, rectangle and score go to SigPosPreview, and the
 * alignments are fixed at construction. The other settings are copied in afterwards through
 * setters. Every field except the two alignments starts null, or false for templateKeyword, until
 * its setter runs, so callers must allow for unset values.
 */
package welroren.secsignerext;

import java.awt.Rectangle;

/**
 * A signature place resolved from an automatic signature position (AutoSigPos), by keyword or by
 * coordinates, with the data of that position that the signing step needs.
 */
public class AutoSignaturePosition extends SigPosPreview {

    /**
     * Final, unlike every other field here, so a place's alignment cannot change after
     * construction.
     */
    private final HorizontalAlignment horizontalAlignment;
    private final VerticalAlignment verticalAlignment;
    /**
     * Id of the AutoSigPos row this place was resolved from; null until set.
     */
    private Long autoSigPosId;
    private String searchPhrase;
    private Long order;
    private Boolean autoSeal;
    private Boolean autoCompletion;
    /**
     * A primitive, so unlike the Boolean flags it cannot be null and defaults to false.
     */
    private boolean templateKeyword;
    private Boolean coordinateAutoSigPos;
    private Boolean useAsDefaultPos;
    private Long workflowActionTypeId;
    private Long workflowStepId;
    private String teaserText;
    /**
     * The full signer name is kept apart from the first and last names; setting one does not
     * change the others.
     */
    private String signerName;
    private String signerFirstName;
    private String signerLastName;
    private String documentName;

    /**
     * Passes page, position and score unchanged to SigPosPreview and sets no field besides the two
     * alignments.
     */
    public AutoSignaturePosition(PageTextIndex page, Rectangle position, float score,
                                 HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment) {
        super(page, position, score);
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
    }

    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public Long getAutoSigPosId() {
        return autoSigPosId;
    }

    public void setAutoSigPosId(Long autoSigPosId) {
        this.autoSigPosId = autoSigPosId;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public void setSearchPhrase(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    /** @return the number of this place among all places found for its position, from 0 */
    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    /** @return true only if the position is flagged as seal position */
    public boolean isAutoSeal() {
        // Boolean.TRUE.equals maps both null and FALSE to false without unboxing, so an unset flag
        // cannot cause a NullPointerException here.
        return Boolean.TRUE.equals(autoSeal);
    }

    public void setAutoSeal(Boolean autoSeal) {
        this.autoSeal = autoSeal;
    }

    /**
     * Returns the stored object, so null means the flag was never set, and unboxing it without a
     * check throws.
     */
    public Boolean getAutoCompletion() {
        return autoCompletion;
    }

    public void setAutoCompletion(Boolean autoCompletion) {
        this.autoCompletion = autoCompletion;
    }

    public boolean isTemplateKeyword() {
        return templateKeyword;
    }

    public void setTemplateKeyword(boolean templateKeyword) {
        this.templateKeyword = templateKeyword;
    }

    /** @return TRUE for a place given by coordinates rather than found by keyword */
    public Boolean getCoordinateAutoSigPos() {
        return coordinateAutoSigPos;
    }

    public void setCoordinateAutoSigPos(Boolean coordinateAutoSigPos) {
        this.coordinateAutoSigPos = coordinateAutoSigPos;
    }

    /**
     * Like getAutoCompletion, may return null when the flag was never set.
     */
    public Boolean getUseAsDefaultPos() {
        return useAsDefaultPos;
    }

    public void setUseAsDefaultPos(Boolean useAsDefaultPos) {
        this.useAsDefaultPos = useAsDefaultPos;
    }

    /**
     * Null until set, as with the other identifier fields.
     */
    public Long getWorkflowActionTypeId() {
        return workflowActionTypeId;
    }

    public void setWorkflowActionTypeId(Long workflowActionTypeId) {
        this.workflowActionTypeId = workflowActionTypeId;
    }

    public Long getWorkflowStepId() {
        return workflowStepId;
    }

    public void setWorkflowStepId(Long workflowStepId) {
        this.workflowStepId = workflowStepId;
    }

    public String getTeaserText() {
        return teaserText;
    }

    public void setTeaserText(String teaserText) {
        this.teaserText = teaserText;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public String getSignerFirstName() {
        return signerFirstName;
    }

    public void setSignerFirstName(String signerFirstName) {
        this.signerFirstName = signerFirstName;
    }

    public String getSignerLastName() {
        return signerLastName;
    }

    public void setSignerLastName(String signerLastName) {
        this.signerLastName = signerLastName;
    }

    /**
     * Held alongside the position data but set separately from it.
     */
    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }
}

package welroren.secsignerext;

import java.io.Serial;

/**
 * Transfer object for one signature place found by the automatic signature position search.
 */
public class SignaturePosition extends TransferObject {

    @Serial
    private static final long serialVersionUID = 20250925001L;

    private final Long autoSigPosId;
    private final String documentName;
    private final String searchPhrase;
    private final int pageIndex;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * @param position     the place found
     * @param autoSigPosId the key the place was found under: the document id of a phrase search
     *                     or the id of an automatic signature position
     */
    public SignaturePosition(AutoSignaturePosition position, Long autoSigPosId) {
        this.autoSigPosId = autoSigPosId;
        this.documentName = position.getDocumentName();
        this.searchPhrase = position.getSearchPhrase();
        this.pageIndex = position.getPageIndex();
        this.x = position.getPosition().x;
        this.y = position.getPosition().y;
        this.width = position.getPosition().width;
        this.height = position.getPosition().height;
    }

    public Long getAutoSigPosId() {
        return autoSigPosId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

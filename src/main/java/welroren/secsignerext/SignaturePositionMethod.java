package welroren.secsignerext;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * How to place a signature at a keyword: the search phrase, the signature size and alignment, and
 * optionally an anchor, the place where the keyword stood in the template the position was
 * defined on. The finder offers every hit of the phrase; the best place becomes the result.
 */
public class SignaturePositionMethod {

    private final String searchPhrase;
    private boolean placed;
    private double width;
    private double height;
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.START;
    private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
    private boolean anchored;
    private long anchorPage;
    private long anchorTop;
    private long anchorLeft;
    private long anchorWidth;
    private long anchorHeight;
    private long templatePageWidth;
    private long templatePageHeight;
    private SigPosPreview result;

    public SignaturePositionMethod(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public String getSearchPhrase() {
        return searchPhrase;
    }

    /**
     * Sets the size of the signature and where it goes relative to the keyword. Without a
     * placement, the place is the keyword itself.
     */
    public void setPlacement(double width, double height, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment) {
        this.placed = true;
        this.width = width;
        this.height = height;
        this.horizontalAlignment = horizontalAlignment;
        this.verticalAlignment = verticalAlignment;
    }

    /**
     * Sets where the keyword stood in the template: page index, top, left, width and height on a
     * template page of the given size. With rankByAnchor, the hit nearest to that place (scaled to
     * the size of the searched page) wins; otherwise the first hit in reading order wins.
     */
    public void setAnchor(long page, long top, long left, long width, long height, long templatePageWidth,
                          long templatePageHeight, boolean rankByAnchor) {
        this.anchorPage = page;
        this.anchorTop = top;
        this.anchorLeft = left;
        this.anchorWidth = width;
        this.anchorHeight = height;
        this.templatePageWidth = templatePageWidth;
        this.templatePageHeight = templatePageHeight;
        this.anchored = rankByAnchor;
    }

    /**
     * @return the best place offered so far, or null
     */
    public SigPosPreview getResult() {
        return result;
    }

    /**
     * Builds the signature place for a keyword hit on the page. Hits come in reading order; the
     * first one scores 1, and with an anchor the score falls with the distance to it.
     *
     * @param keyword the keyword's bounds, measured from the page's top-left corner
     */
    AutoSignaturePosition place(PageTextIndex page, Rectangle2D keyword) {
        double width = placed ? this.width : keyword.getWidth();
        double height = placed ? this.height : keyword.getHeight();
        double x;
        switch (horizontalAlignment) {
            case CENTER:
                x = keyword.getCenterX() - width / 2;
                break;
            case END:
                x = keyword.getMaxX() - width;
                break;
            default:
                x = keyword.getMinX();
        }
        double y;
        switch (verticalAlignment) {
            case CENTER:
                y = keyword.getCenterY() - height / 2;
                break;
            case BOTTOM:
                y = keyword.getMaxY();
                break;
            default:
                y = placed ? keyword.getMinY() - height : keyword.getMinY();
        }
        float score = 1f;
        if (anchored) {
            // The anchor is scaled to the searched page; a hit on another page counts as one
            // page diagonal further away.
            double scaleX = templatePageWidth > 0 ? page.getPageWidth() / (double) templatePageWidth : 1d;
            double scaleY = templatePageHeight > 0 ? page.getPageHeight() / (double) templatePageHeight : 1d;
            double anchorX = (anchorLeft + anchorWidth / 2d) * scaleX;
            double anchorY = (anchorTop + anchorHeight / 2d) * scaleY;
            double distance = Math.hypot(keyword.getCenterX() - anchorX, keyword.getCenterY() - anchorY)
                    + Math.abs(page.getPageIndex() - anchorPage) * Math.hypot(page.getPageWidth(), page.getPageHeight());
            score = (float) (1d / (1d + distance));
        }
        Rectangle bounds = new Rectangle((int) Math.round(x), (int) Math.round(y), (int) Math.round(width), (int) Math.round(height));
        return new AutoSignaturePosition(page, bounds, score, horizontalAlignment, verticalAlignment);
    }

    /**
     * Keeps the place as result if it scores higher than the current one.
     */
    void offer(SigPosPreview candidate) {
        if (result == null || candidate.getScore() > result.getScore()) {
            result = candidate;
        }
    }

    @Override
    public String toString() {
        return '"' + searchPhrase + '"';
    }
}

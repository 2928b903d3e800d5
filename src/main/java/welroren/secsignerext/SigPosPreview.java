package welroren.secsignerext;

import java.awt.Rectangle;

/**
 * A place found for a signature on a page: the page, the rectangle in page units measured from
 * the top-left corner, and a score (higher is better) to choose between several places.
 */
public class SigPosPreview {

    private final int pageIndex;
    private final int pageWidth;
    private final int pageHeight;
    private final Rectangle position;
    private final float score;
    private String keyword;

    /**
     * @param page     the page model; only its index and size are kept
     * @param position the place on the page
     * @param score    the score of the place, higher is better
     */
    public SigPosPreview(PageTextIndex page, Rectangle position, float score) {
        this.pageIndex = page.getPageIndex();
        this.pageWidth = page.getPageWidth();
        this.pageHeight = page.getPageHeight();
        this.position = position;
        this.score = score;
    }

    /** @return the zero-based page index */
    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public Rectangle getPosition() {
        return position;
    }

    public float getScore() {
        return score;
    }

    /** @return the keyword the place was found for, or null */
    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}

package welroren.secsignerext;

/**
 * Where a signature annotation goes: the page, its zero-based number and the rectangle on it.
 */
public class AnnotationPlacement {

    private PdfPage page;
    private int pageNumber;
    private final FloatRectangle rect;

    public AnnotationPlacement(PdfPage page, int pageNumber, FloatRectangle rect) {
        this.page = page;
        this.pageNumber = pageNumber;
        this.rect = rect;
    }

    public PdfPage getPage() {
        return page;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPage(PdfPage page) {
        this.page = page;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public FloatRectangle getRect() {
        return rect;
    }
}

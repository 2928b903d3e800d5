package welroren.secsignerext;

import java.awt.Rectangle;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A page under construction in a {@link PdfDocumentBuilder}: its size, index and the form fields
 * placed on it, given in top-left based coordinates.
 */
public class PdfPage2 {

    private final int width;
    private final int height;
    private final int pageIndex;
    private final List<AbstractFormField> fields = new ArrayList<>();
    private PdfWriter writer;

    public PdfPage2(int width, int height, int pageIndex) {
        this.width = width;
        this.height = height;
        this.pageIndex = pageIndex;
    }

    /**
     * Adds the page to the writer's document.
     */
    public void initialize(PdfWriter writer) {
        this.writer = writer;
        writer.addPage(width, height);
    }

    public void add(AbstractFormField field) {
        fields.add(field);
    }

    /**
     * Writes the fields placed on the page.
     */
    public void writePage(PdfDocumentBuilder document) throws ParseException, SignerException {
        for (AbstractFormField field : fields)
            field.writeObjects(document, this, writer);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @return the rectangle with its y axis turned to the PDF's lower-left origin
     */
    public Rectangle toPdfRectangle(Rectangle bounds) {
        return new Rectangle(bounds.x, height - bounds.y - bounds.height, bounds.width, bounds.height);
    }
}

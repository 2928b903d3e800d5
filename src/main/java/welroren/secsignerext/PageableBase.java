package welroren.secsignerext;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

/**
 * Basic Pageable implementation, meaning just a set of a pageFormat, 
 * a page count, and all pages using the same printable, nothing special
 */
public class PageableBase implements Pageable {
    
    /**
     * Die Spaltenzahl
     */
    protected int columns;
    
    /**
     * Die Seitenzahl
     */
    protected int pageCount;
    
    /**
     * Das jeweilige Printable
     */
    protected Printable printable;
    
    /**
     * Das jeweilige PageFormat, take in care: document might be non-uniform in page size!
     */
    protected PageFormat pageFormat;

    /**
     * Register pageFormat for this document
     */
    protected void setPageFormat(PageFormat pageFormat) {
        this.pageFormat = pageFormat;
    }

    /**
     * Register printable for this document
     */    
    protected void setPrintable(Printable printable) {
        this.printable = printable;
    }

    @Override
    public int getNumberOfPages() {
        return pageCount;
    }

    /**
     * Get the page format for the current page
     */
    protected PageFormat currentPageFormat() {
        
        return pageFormat;
        
    }

    @Override
    public PageFormat getPageFormat(int pageIndex) {
        
        // An index at or beyond pageCount throws.
        if(pageIndex >= pageCount){
            throw new IndexOutOfBoundsException();
        }

        // Every page gets the same format unless a subclass overrides currentPageFormat.
        return currentPageFormat();
    }

    @Override
    public Printable getPrintable(int pageIndex) {
        
        // The index is ignored; every page uses the same printable.
        return printable;
        
    }

    /**
     * Shifts the graphics by minus origin before delegating, so the origin point is drawn at 0,0.
     */
    public static final class TranslatedPrintable implements Printable {

        private Printable delegate;

        private Point2D origin;

        @Override
        public int print(Graphics graphics, PageFormat pageFormat, int page) throws PrinterException {
            Graphics2D g2d = (Graphics2D)graphics;
            // Translates the origin to Graphics 0, 0:
            g2d.translate( -origin.getX(), -origin.getY());

            return delegate.print(g2d, pageFormat, page);
        }
    }

    
}

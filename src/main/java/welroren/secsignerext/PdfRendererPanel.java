package welroren.secsignerext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.text.ParseException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * <p>
 * PdfRendererPanel renders a PDF dokument to your java application. It's basically
 * a javax.swing.JPanel that has special functionality to handle PDF dokuments
 *
 * </p>
 * <p>
 * PDFRendererPanel also implements the java.awt.print.Pageable and java.awt.print.Printable
 * interfaces, so the PDF dokument displayed in the panel can be easily printed.
 * </p>
 */
public class PdfRendererPanel extends JPanel implements Printable, Pageable {

	private static final long serialVersionUID = -7144327572775943020L;
	
	/** Holds our reference to the dokument to be rendered */
    private PdfPageRenderer documentHolder;

    /** The volatile image used to draw one page to */
    private VolatileImage buffer;

    /** An array of BufferedImage objects which are used for cached mode */
    private BufferedImage[] pageImages;

    /** Flag indicating the whether the panel is in continuous mode */
    private boolean continuous;

    /** Flag indicating whether the panel is displaying facing pages */
    private boolean facingPages;

    /** Our caching thread */
    private CacheCleanThread cacheThread;

    /** Flag indicating whether or not caching is enabled */
    private boolean cacheEnabled = true;

    /**
     * Flag indicating that lazy loaded is turned on. When this is turned on,
     * the cache is not cleared when the page changes
     */
    private boolean lazyLoad;

    /** Flag indicating the the dokument has been layed out on the panel */
    private boolean layoutValid;

    /** Flag indicating that rendering failed, e.g. due to an OutOfMemoryError */
    private boolean renderFailed;

    /** The width of the dimension we're rendering to */
    private int pixelWidth;

    /** The height of the dimension we're rendering to */
    private int pixelHeight;

    /** The current zoom level */
    private float zoom = 1.0f;

    /** The current page number */
    private int currentPage;

	/**
     * <p>
     * Contructs a panel without a pdf to show
     *
     * </p>
     */
    public PdfRendererPanel() {
        super();
        // Installs a holder with no document, so documentHolder is never null and page queries
        // always go to the holder.
        replaceDocument(null);
    }

    /**
     * <p>
     * Contructs a panel and sets the input bytes as a PDF dokument
     *
     * </p>
     * @param data the PDF dokument represented as a byte array
     */
    public PdfRendererPanel(byte[] data) throws ParseException, SignerException {
        replaceDocument(new PdfDocument(data));
    }
    
    /**
     * Disposes the previous holder before swapping it out. Page number, zoom and layout flags are
     * left unchanged for the caller to reset, as setDocument does.
     */
    private void replaceDocument(PdfDocument doc) {
        if (documentHolder != null) {
            documentHolder.dispose();
        }
        documentHolder = new PdfPageRenderer(doc);
        setBackground(new Color(0xe0dfe3));
    }

    /**
     * <p>
     * sets the PdfDocument for the panel to render. If the panel was previously displaying
     * a PDF, that is replaced by the new dokument. The first page of the PDF is shown, and
     * the page number is reset to zero.
     *
     * </p>
     * @param doc the PdfDocument to show in the dialog
     */
    public void setDocument(PdfDocument doc) {
        this.replaceDocument(doc);
        // The page is zeroed before updateLayout runs. The showPage call inside it then sees no
        // page change, so it neither clears the cache nor repaints.
        this.currentPage = 0;
        this.layoutValid = false;
        this.updateLayout(0, 1.0f, true);
    }

    /**
     * <p>
     * Gets the document being rendered in the panel
     *
     * </p>
     * @return the current document
     */
    public PdfDocument getDocument() {
        return this.documentHolder.getDocument();
    }

    /**
     * <p>
     * updates the state of the cache thread.
     *
     * </p>
     */
    private final void updateCacheThread() {
        // The cleaner runs only while continuous mode and caching are both on. In any other mode,
        // a running cleaner is asked to stop.
        if (this.continuous && this.cacheEnabled) {
            if (this.cacheThread == null) {
                this.cacheThread = new CacheCleanThread();
                this.cacheThread.setPriority(Thread.MIN_PRIORITY);
                this.cacheThread.start();
            } else {
                // there's already a thread running
                if (!this.cacheThread.isRunning()) {
                    // make a new one since the old one appears dead
                    this.cacheThread = new CacheCleanThread();
                    this.cacheThread.setPriority(Thread.MIN_PRIORITY);
                    this.cacheThread.start();
                }
            }
        } else {
            if (this.cacheThread != null) {
                // stopRunning only clears a flag. The thread exits after its current pass and at
                // most one second of sleep.
                this.cacheThread.stopRunning();
                this.cacheThread = null;
            }
        }
    }

    /**
     * <p>
     * Releases anything which was being cached so that it can be garbage collected
     * or reloaded later.
     *
     * </p>
     */
    private final void releaseCache() {
        // clear the buffered image we're drawing
        if (this.buffer != null) {
            this.buffer.flush();
            this.buffer = null;
        }

        if (this.pageImages != null) {
            // stop the cache thread
            if (this.cacheThread != null) {
                // The cleaner is stopped before the images are dropped, because it flushes entries
                // of this same array.
                this.cacheThread.stopRunning();
                this.cacheThread = null;
            }

            // release all the images
            for (int i = 0; i < this.pageImages.length; i++) {
                if (this.pageImages[i] != null) {
                    this.pageImages[i].flush();
                    this.pageImages[i] = null;
                }
            }
            this.pageImages = null;
        }
    }

    ////////////////////////////////////////////////////////////////
    // Handle Page navigation here
    ////////////////////////////////////////////////////////////////
    /**
     * <p>
     * Gets the current page number being displayed
     *
     * </p>
     * @return the current page number
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * <p>
     * Shows the specified page in this panel.
     *
     * </p>
     * @param pagenum the page number to show
     */
    public void goToPage(int pagenum) {
        showPage(pagenum, true);
    }
    
    private final void showPage(int pagenum, boolean repaint) {
        PdfPage pdfpage;

        // Out-of-range numbers throw. When the document has no pages, every page number throws.
        int np = getNumberOfPages();
        if (pagenum < 0 || pagenum >= np) {
            throw new IndexOutOfBoundsException("page index " + pagenum
                    + " is not betweeen 0 and " + (np - 1));
        }

        if (continuous && np > 1) {
            // scroll the scrolling component to the appropriate page
            Container viewport = this.getParent();
            if (viewport != null && viewport instanceof JViewport) {
                viewport = viewport.getParent();
                if (viewport instanceof JScrollPane) {
                    // find the scroll bar
                    JScrollBar scrollBar = ((JScrollPane)viewport).getVerticalScrollBar();

                    // The offset is the sum of the truncated scaled heights of earlier pages, plus
                    // 20 * zoom padding per earlier page. This is the same spacing renderPage
                    // draws. E.g. page 2 with two 800-point pages at zoom 1.5: 1200 + 1200 + 60 =
                    // 2460.
                    int loc = 0;

                    // add up all the previous pages heights
                    for (int i = 0; i < pagenum; i++) {
                        pdfpage = this.getPage(i);
                        loc += (int)(pdfpage.getHeight() * this.zoom);
                    }

                    // and the padding
                    loc += pagenum * (20 * this.zoom);

                    // scroll to the calculated point
                    scrollBar.setValue(loc);
                }
            }
        }

        // Cache clearing and repaint happen only on an actual page change.
        if (pagenum != currentPage) {
            currentPage = pagenum;

            // when we are using lazy load, we don't want to clear the cache
            // since we want the previous page to currentPage to be in the cache
            if (! this.lazyLoad) {
                // flush the cache for this page
                this.documentHolder.clearCache();
            }
            layoutValid = false;
            if (repaint) {
                // getGraphics may return null before the panel is shown. renderPage then logs and
                // returns.
                paintComponent(this.getGraphics());
            }
        }
    }

    /**
     * <p>
     * Calculates the appropriate pixel size for the given page at the current zoom level.
     * Takes in account the panel mode when calculating this.
     *
     * </p>
     * @param pagenum the page number to use in the calculations
     * @param zoom the current zoom level
     */
    private final void updateLayout(int pagenum, float zoom, boolean doScroll) {
        this.zoom = zoom;

        // get the pdf page for the requested page number
        PdfPage pdfpage = getPage(pagenum);

        // Falls back to the first page when the requested one is missing, so sizing still has a
        // page to measure.
        if (pdfpage == null) {
            Logger.warn("Could not find pdf documents page no " + (pagenum + 1));
            pdfpage = getPage(0);
        }

        // if we want to do a scroll at the same time, then
        // call show page to get the appropriate scrolling
        if (doScroll) {
            // Scrolls and switches the page without repainting, because the layout is still being
            // computed.
            showPage(pagenum, false);
        }

        // first figure out if we are in facing pages mode
        if (facingPages && getNumberOfPages() > 1) {
            // facing pages shows two pages at a time, as wide as two pages
            PdfPage pdfpage2 = getPage(Math.min(pagenum + 1, getNumberOfPages()));

            // if there are not two pages to show, clone the one page (makes for easier code)
            if (pdfpage2 == null) {
                // The width formula below stays the same with a missing second page. E.g.
                // 595-point pages at zoom 1 give (595 + 595 + 20) = 1210 pixels.
                pdfpage2 = pdfpage;
            }

            // make one page as wide as the two, plus some padding
            pixelWidth = (int) (
                ((pdfpage.getWidth() + pdfpage2.getWidth() + 20)
                * this.zoom));

            // make one page as high as the highest
            pixelHeight = (int) (
                    (Math.max(
                        pdfpage.getHeight(),
                        pdfpage2.getHeight())
                        * this.zoom));

        } else if (continuous && getNumberOfPages() > 1) {
            // in continuous mode, make the display as wide as the widest page,
            // and as high as the sum of all the pages

            int num_pages = getNumberOfPages();

            float width = 0;
            float height = 0;

            for (int i = 0; i < num_pages; i++) {
                pdfpage = getPage(i);
                width = Math.max(pdfpage.getWidth(), width);
                // Each height is truncated after scaling, as in showPage and renderPage, so the
                // total matches their offsets. E.g. three 842-point pages at zoom 1: 2526 + 2 * 20
                // = 2566 pixels.
                height += (int) (pdfpage.getHeight() * zoom);
            }
            // account for padding
            height += (20 * (num_pages - 1)) * this.zoom;

            pixelWidth = (int) (width * this.zoom);
            pixelHeight = (int) height;
        } else {
            // just make the dimension the size of the current page.
            pixelWidth = (int) (pdfpage.getWidth() * this.zoom);
            pixelHeight = (int) (pdfpage.getHeight() * this.zoom);
        }

        // now make sure this components preferred size is set
        setSize(pixelWidth, pixelHeight);
        // The enclosing scroll pane sizes its scroll range from the preferred size.
        setPreferredSize(new Dimension(pixelWidth, pixelHeight));
    }

    /**
     * <p>
     * Returns the PDF page with the given zero-based page number.
     *
     * </p>
     * @param pagenum the 0-based page number
     * @return the specfied page
     */
    public PdfPage getPage(int pagenum) {
        return this.documentHolder.getPage(pagenum);
    }

    /**
     * <p>
     * Gets the number of total pages in the PDF document.
     *
     * </p>
     * @return the number of pages in the PDF document
     */
    @Override
	public int getNumberOfPages() {
        return this.documentHolder.getPageCount();
    }

    ////////////////////////////////////////////////////////////////
    // Printable and Pageable Implementation
    ////////////////////////////////////////////////////////////////
    /**
     * <p>
     * Returns a PageFormat object which can be
     * passed back to the print(Graphics, PageFormat, int) method.
     * A new object with A4 paper is created on each call.
     *
     * </p>
     * @param pagenum the zero index page number of the page to return
     * @return a PageFormat object
     */
    @Override
	public PageFormat getPageFormat(int pagenum) {

        PageFormat pf = new PageFormat();
        Paper format = new Paper();
        // A4 in points: 210 by 297 mm at 72 points per inch gives 595.28 by 841.89. The page
        // number is ignored, so every page gets this format.
        format.setSize(595.275590551181d, 841.8897637795275d);
        pf.setPaper(format);

        return pf;
    }

    /**
     * <p>
     * Gets the Printable object which knows how to render
     * the actual pages. Note that this class implements both
     * Printable and Pageable, so just returns "this".
     *
     * </p>
     * @param pagenum the page number
     * @return the Printable object that draws the specified page
     */
    @Override
	public Printable getPrintable(int pagenum) {
        return this;
    }

    /**
     * <p>
     * Render the specified page (which is a zero-based index) to the given graphics
     * object (which is assumed to be a printer graphics object.)
     *
     * </p>
     * @param graphics the graphics object to render to, which is assumed to be a
     * printer graphics
     * @param format the page format
     * @param pagenum the zero-based page number
     */
    @Override
	public int print(Graphics graphics, PageFormat format, int pagenum) {
        // Returning NO_SUCH_PAGE ends the print job, per the Printable contract.
        if (pagenum < 0 || pagenum >= getNumberOfPages()) {
            return NO_SUCH_PAGE;
        }

        // This also makes the printed page the panel's current page. Unless lazyLoad is set, it
        // clears the holder's cache as well.
        updateLayout(pagenum, zoom, true);

        try {
			// A parse failure is only logged. The page is still reported as existing, so the job
			// continues with whatever was drawn.
			documentHolder.renderPageTo((Graphics2D) graphics, pagenum, zoom, true, true, true);
		} catch (ParseException e) {
			Logger.error("Rendering for printing failed: " + e.getMessage());			
			Logger.error(e);
		}

        return Printable.PAGE_EXISTS;
    }

    ////////////////////////////////////////////////////////////////
    // Swing widget overrides
    ////////////////////////////////////////////////////////////////
    /**
     * <p>
     * Cleans up the PDF and throws away all the image buffers
     *
     * </p>
     */
    public void close() {
        this.documentHolder.dispose();
        releaseCache();
    }

    /**
     * <p>
     * Responds to circumstances that call for this panel to be redrawn.
     * The actual rendering is always done on the swing thread.
     *
     * </p>
     */
    @Override
    protected void paintComponent(final Graphics g) {
        // After an out-of-memory failure, only the background is painted. Nothing in this class
        // clears the flag.
        if (renderFailed) {
            super.paintComponent(g);
            return;
        }
        // if this is the swing thread, render directly
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread the page is drawn at once. Elsewhere the same work is queued,
            // using the Graphics captured by this call.
            try {
				renderPage(g);
			} catch(OutOfMemoryError e) {
				if(Logger.getInstance().getLevel() >= Logger.INFO) {
				   Logger.error(e);
				}
				renderFailed = true;
				// Relayout, repaint and the message are deferred to a later event, so they run
				// after the failed paint has unwound.
				SwingUtilities.invokeLater(new Thread(() -> {
					PdfRendererPanel.this.validate();
					PdfRendererPanel.this.getParent().repaint();
					JOptionPane.showMessageDialog(PdfRendererPanel.this.getParent(), Messages.getText(10600028));
				}));
			}
        } else {
            //create a runnable so that we can run this in the swing thread
            Runnable renderer = () -> {
                try {
                    renderPage(g);
                } catch(OutOfMemoryError e) {
                    if(Logger.getInstance().getLevel() >= Logger.INFO) {
                        Logger.error(e);
                    }
                    renderFailed = true;
                    SwingUtilities.invokeLater(new Thread(() -> {
                        PdfRendererPanel.this.validate();
                        PdfRendererPanel.this.getParent().repaint();
                        JOptionPane.showMessageDialog(PdfRendererPanel.this.getParent(), Messages.getText(10600028));
                    }));
                }
            };

            // now run the task in the swing thread
            SwingUtilities.invokeLater(renderer);
        }
    }

    /**
     * Draws the current page, or two facing pages, into the volatile buffer. It repeats until the
     * buffer keeps its contents. The buffer must be non-null on entry.
     */
    private final void renderOffscreen(int width, int height) {
        do {
            int rval = buffer.validate(getGraphicsConfiguration());
            
            // VolatileImage may not be compatible
            if (rval == VolatileImage.IMAGE_INCOMPATIBLE) {
                // recreate the image
                buffer = this.createVolatileImage(width, height);
            }
            
            // paint the page into the image buffer
            Graphics2D g2 = this.buffer.createGraphics();

            g2.setColor(Color.white);
            g2.fillRect(0, 0, width, height);
            
            // set the render state and do the paint
            try {
                if (facingPages && getNumberOfPages() > 1) {
                    // focus on two pages
                    boolean firstpass = true;
                    // currentPage steps through both pages while drawing and is restored after the
                    // loop.
                    int startPage = currentPage;
                    float width_curr = 0;
                    float height_curr = 0;
                    try {
                    for (int currpage = currentPage; currpage < startPage + 2; currpage++) {
                        currentPage = currpage;
                        // the page may be missing if it is past the last page
                        PdfPage currpdf = null;
                        if (currpage > -1 && currpage < getNumberOfPages()) {
                            currpdf = getPage(currpage);
                        }
    
                        if (currpdf != null) {
                            width_curr = currpdf.getWidth();
                            height_curr = currpdf.getHeight();
                            
                            // firstpass is true only for the left page.
                            documentHolder.renderPageTo(g2, currpage, zoom, false, firstpass, false);
    
                            // draw a div between the pages
                            g2.translate(width_curr, 0);
                            // After each page, the graphics are moved to its right edge and a
                            // 20-unit divider is filled. They are then moved past the divider, so
                            // the next page starts there.
                            g2.setColor(this.getBackground());
                            g2.fillRect(0, 0, 20, (int) height_curr);
    
                            // now translate back, but to the x position of the next image
                            g2.translate(20, 0);
                        } else {
                            // fill the area with the background colour
                            g2.setColor(this.getBackground());
                            // A missing right page is filled with background at the left page's
                            // size.
                            g2.fillRect(0, 0, (int) width_curr, (int) height_curr);
                        }
                        firstpass = false;
                    }
                    } finally {
                        currentPage = startPage;
                    }
                } else {
                    documentHolder.renderPageTo(g2, currentPage, zoom, false, true, false);
                }
              } catch (ParseException e) {
          		Logger.info(e.getMessage());
          	}
            
            // finished painting, repeat if the image contents were lost meanwhile
            g2.dispose();
        } while (buffer.contentsLost());
    }

    /**
     * <p>
     * Renders the current PDF page to the panel. Renders the page
     * in the simplest way -- straight-on.
     *
     * </p>
     * @param g the graphics object to use to render the pdf page
     */
    protected void renderPage(Graphics g) {
        
        // if we don't have a graphics, then we can't do anything.  Ever!
        if (g == null) {
        	Logger.error("PDFRendererPanel.renderInThread was called with null graphics.");
            return;
        }

        if (!hasDocument()) {
            Logger.error("PDFRendererPanel.renderInThread was called with null PDF-doc.");
            return;
        }

        // next, check to see if the layout is valid. If not, release the cached images
        // and revalidate the parent
        if (!layoutValid) {
            // An invalid layout drops all cached images and the volatile buffer, so they are
            // rebuilt at the new size or mode.
            releaseCache();
            getParent().validate();
            layoutValid = true;
        }

        super.paintComponent(g);
        removeAll();

        // set the background colour
        g.setColor(getBackground());

        // if we have no PDF file, bail out here
        if (!hasDocument()) {
            return;
        }

        // number of pages of the document
        int numPages = getNumberOfPages();

        // CONTINUOUS MODE - render CACHED or A placeholder PAGE IMAGE
        if (continuous && numPages > 1) {

            // Allocated once per page count. The cleaner touches it only while its length equals
            // the page count.
            if (pageImages == null) {
                pageImages = new BufferedImage[numPages];
            }

            updateCacheThread();

            // find the upper left corner of the clipping window
            Container port = this.getParent();
            // viewHeight and yLoc describe the visible window in panel coordinates.
            int viewHeight = (int) (port.getBounds().getHeight());

            int yLoc = 0;
            if (port instanceof JViewport) {
                port = port.getParent();
                if (port instanceof JScrollPane) {
                    yLoc = ((JScrollPane)port).getVerticalScrollBar().getValue();
                }
            }

            PdfPage pdfpage;
            int pWidth;
            int pHeight;
            int top = 0;
            int bottom = 0;
            boolean draw;

            int paddingHeight;
            int bottomOfWindow = yLoc + viewHeight;
            int indexMaxVisible = 0;

            // used in a loop
            int i = 0;
            while (i < numPages) {
                draw = false;

                // process the page
                pdfpage = getPage(i);
                pHeight = (int) (pdfpage.getHeight() * zoom);
                pWidth = (int) (pdfpage.getWidth() * zoom);

                // This compares against the previous page's bottom. indexMaxVisible therefore ends
                // as the last page starting above the middle of the view. It becomes currentPage,
                // which the cleaner centres on.
                if (yLoc + (viewHeight / 2) > bottom) {
                    indexMaxVisible = i;
                }
                // compute the bottom of the page.
                bottom = top + pHeight;

                // see if the top is in the region. This means we show the whole page
                if ((top <= yLoc) && (yLoc < bottom)) {
                    // A page is drawn when it holds the window top, lies wholly inside the window,
                    // or holds the window bottom.
                    draw = true;
                } else if ((yLoc < top) && (bottomOfWindow > bottom)) {
                    // whole page is in view
                    draw = true;
                } else if ((top < bottomOfWindow) && (bottomOfWindow < bottom)) {
                    draw = true;
                }

                if (draw) {
                    // if that page isn't cached, then cache it
                    if (pageImages[i] == null) {
                        // create image place holder
                        pageImages[i] = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB);

                        // Each page is rendered once into a cached image. The image is reused
                        // until the cleaner or releaseCache drops it.
                        Graphics2D g2 = pageImages[i].createGraphics();
                        g2.setColor(Color.white);
                        g2.fillRect(0, 0, pWidth, pHeight);

                        // render the page
                        try {
                            this.documentHolder.renderPageTo(g2, i, zoom, false, true, false);

                        } catch (Exception e) {
                            // A failed page stays cached as a white image and is not retried while
                            // it is cached.
                            Logger.error("couldn't render pdf page " + i);
                        }
                        g2.dispose();
                    }

                    // draw the image in either case
                    if (pageImages[i] != null) {
                        g.drawImage(pageImages[i], 0, top, this);
                    }
                    g.setColor(this.getBackground());
                    // Fills the padding strip below the page with background.
                    g.fillRect(0, bottom, pWidth, (int) (20 * zoom));
                }

                if (top <= yLoc && bottomOfWindow < bottom) {
                    // A page covering the whole window means no later page can be visible.
                    break;
                }

                // compute the top of the next page.
                paddingHeight = (int) (20 * zoom);
                top = top + pHeight + paddingHeight;
                i++;
            }
            this.currentPage = indexMaxVisible;
        }
        else { // OTHER MODES THAN CONTINUOUS PAGES
            // Very large sizes skip the volatile buffer and draw straight into g, avoiding an
            // off-screen image of that size.
            if (pixelWidth >= 5000 || pixelHeight >= 6000) {
                try {
                    this.documentHolder.renderPageTo((Graphics2D)g, this.currentPage, zoom, false, true, false);
                
                } catch (Exception e) {
                    Logger.error(e);
                }
                
            } else {
                do {
                    // A null buffer counts as incompatible, so the first paint creates it.
                    // IMAGE_OK draws the existing contents without rendering again. IMAGE_RESTORED
                    // renders them again.
                    int rval = buffer == null ? VolatileImage.IMAGE_INCOMPATIBLE : buffer.validate(getGraphicsConfiguration());
                    if (rval == VolatileImage.IMAGE_RESTORED) {
                        this.renderOffscreen(pixelWidth, pixelHeight);
                    } else if (rval == VolatileImage.IMAGE_INCOMPATIBLE) {
                        // recalculate the image size
                        updateLayout(currentPage, zoom, false);

                        // check to make sure we can still render
                        if (pixelWidth < 1 || pixelHeight < 1) {
                            Logger.error("Image size too small to paint.");
                            return;
                        }

                        // recreate the image
                        buffer = this.createVolatileImage(pixelWidth, pixelHeight);
                        this.renderOffscreen(pixelWidth, pixelHeight);
                    }
                    g.drawImage(buffer, 0, 0, this);
                } while (buffer.contentsLost());
            }
        }

        Component[] components = getComponents();
        if (components != null) {
            for (Component comp : components) {
                comp.update(null);
            }
        }
    }

    private final boolean hasDocument() {
        PdfDocument doc = this.documentHolder.getDocument();
        return doc != null;
    }

    ////////////////////////////////////////////////////////////////
    // simple setters
    ////////////////////////////////////////////////////////////////
    public void setZoom(float z) {
        // Zero and negative zoom values are ignored.
        if (z > 0) {
            this.zoom = z;
            this.layoutValid = false;
            this.updateLayout(this.currentPage, this.zoom, false);
        }
    }

    public float getZoom() {
        return this.zoom;
    }

    public void setFacingPages(boolean facingPages) {
        if (this.facingPages != facingPages) {
            this.facingPages = facingPages;
            // Facing pages and continuous mode exclude each other. Turning one on turns the other
            // off.
            if (this.facingPages) {
                this.continuous = false;
            }
            this.layoutValid = false;
            this.paintComponent(this.getGraphics());
        }
    }

    public void setContinuous(boolean continuous) {
        if (this.continuous != continuous) {
            this.continuous = continuous;
            if (this.continuous) {
                this.facingPages = false;
            }
            // Starts or stops the cleaner for the new mode before the repaint.
            this.updateCacheThread();
            this.layoutValid = false;
            if (hasDocument()) {
                this.updateLayout(this.currentPage, this.zoom, false);
            }
            this.paintComponent(this.getGraphics());
        }
    }

    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    ////////////////////////////////////////////////////////////////
    // Instances
    ////////////////////////////////////////////////////////////////

    /**
     * <p>
     * <code>CacheCleanThread</code>, when running, removes all the cached pdf pages
     * which are not within a set number of pages around the current page.
     *
     * </p>
     */
    private class CacheCleanThread extends Thread {

        private boolean running;
        private boolean finished;

        public CacheCleanThread() {
            this.setName("PDFRenderer-CacheCleanThread");
        }

        @Override
		public synchronized void start() {
            // A second start does nothing instead of throwing, because the first start already set
            // finished.
            if (this.finished) {
                return;
            }
            this.running = true;
            this.finished = true;
            super.start();
        }

        public void stopRunning() {
            this.running = false;
        }

        public boolean isRunning() {
            return this.running;
        }

        @Override
        public void run() {
            while (this.running) {
                if (PdfRendererPanel.this.continuous && PdfRendererPanel.this.cacheEnabled) {
                    // in case the PDF changes while we're running, save a copy
                    int pageCount = PdfRendererPanel.this.getNumberOfPages();

                    if (PdfRendererPanel.this.pageImages != null && pageCount == PdfRendererPanel.this.pageImages.length) {
                        int start = 0;

                        // figure out which pages we want to cache
                        int width = Math.min((int) (8 / PdfRendererPanel.this.zoom), 50);
                        // Keeps pages from currentPage - width up to, but not including,
                        // currentPage + width. E.g. zoom 0.5 keeps 16 pages each side, zoom 2
                        // keeps 4, and zoom 0.1 is capped at 50.
                        int startPage = Math.max(0, PdfRendererPanel.this.currentPage - width);
                        int endPage = Math.min(pageCount, PdfRendererPanel.this.currentPage + width);

                        // flush all the pages in between start and startPage
                        for (int i = start; i < startPage; i++) {
                            if (PdfRendererPanel.this.pageImages[i] != null) {
                                PdfRendererPanel.this.pageImages[i].flush();
                                PdfRendererPanel.this.pageImages[i] = null;
                            }
                        }

                        // flush all the pages between endPage and pageCount
                        for (int i = endPage; i < pageCount; i++) {

                            if (PdfRendererPanel.this.pageImages[i] != null) {
                                PdfRendererPanel.this.pageImages[i].flush();
                                PdfRendererPanel.this.pageImages[i] = null;
                            }
                        }
                    }

                    // now that we've updated the cache, sleep for a second
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        // ignored
                    }
                }
                // Checked on every pass. Leaving continuous mode or disabling caching therefore
                // ends the thread after the current sleep.
                this.running = this.running && PdfRendererPanel.this.continuous && PdfRendererPanel.this.cacheEnabled;
            }
            this.finished = true;
        }
    }
}

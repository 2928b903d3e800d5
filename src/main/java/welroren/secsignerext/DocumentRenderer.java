package welroren.secsignerext;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * Stateful across print calls: each call for a higher page adds the previous page's height to a
 * running offset. Repeating the same page number reuses that offset. A lower page number is not
 * rewound until NO_SUCH_PAGE resets the state.
 */
public class DocumentRenderer implements Printable, Pageable {


    /**
     * The JTextComponent to print.
     */
    private JTextComponent m_Component;

    /**
     * The paging format for page breaks.
     */
    private PageFormat m_PageFormat;

    /**
     * The number of pages in the text.
     */
    private int m_PageCount;

    /**
     * The current page that was completed printing.
     */
    private int m_CurrentPage;

    /**
     * The logical height of the document printed so far.
     */
    private double m_PrintedHeight;

    /**
     * The logical height of the current page.
     */
    private double m_PageHeight;

    /**
     * Constructs a print job for a JTextComponent
     * using a default page layout.
     */
    public DocumentRenderer() {
        // A4 is 210 × 297 mm. At 72 points per inch, 210 / 25.4 × 72 = 595.28 and 297 / 25.4 × 72
        // = 841.89.
        Paper paper = new Paper();
        // A4 in points
        paper.setSize(595.275590551181, 841.8897637795275);
        // The imageable area is the whole sheet, so there are no margins.
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());

        m_PageFormat = new PageFormat();
        m_PageFormat.setPaper(paper);

        m_Component = new JEditorPane();

        // The page count is only known once print reaches NO_SUCH_PAGE.
        m_PageCount = Pageable.UNKNOWN_NUMBER_OF_PAGES;

        // -1 means no page has been laid out yet. The first call for page 0 moves it to 0.
        m_CurrentPage = -1;
        m_PrintedHeight = 0;
        m_PageHeight = 0;
    }

    /**
     * Prints a page of the JTextComponent.
     *
     * @param g the graphics context
     * @param format the page layout
     * @param page the page number
     * @return 0 if the page exists, 1 otherwise
     */
    @Override
    public int print(Graphics g, PageFormat format, int page) {
        Graphics2D g2d = (Graphics2D) g;

        // resize according to page width
        m_Component.setSize((int) format.getImageableWidth(), Integer.MAX_VALUE);
        // Width is fixed to the printable width and height is unbounded, so the view lays the
        // whole document out as one long column.
        m_Component.setPreferredSize(new Dimension((int) format.getImageableWidth(), Integer.MAX_VALUE));
        // Forces layout before the root view is read below.
        m_Component.validate();
        View rootView = m_Component.getUI().getRootView(m_Component);

        // scale the graphics object so that if the components minimum width
        // doesn't fit in the printable area, it is automatically resized.
        // A JTextArea uses line wrapping instead of scaling.
        double scale = 1;
        // Only when the component cannot shrink to the printable width. Text areas are wrapped,
        // and other components are scaled down, e.g. min width 700 on 595 points gives scale 0.85.
        if (m_Component.getMinimumSize().getWidth() > format.getImageableWidth()) {
            if (isTextArea()) {
                JTextArea textArea = (JTextArea) m_Component;
                // Failures here are only logged, and printing goes on unwrapped and unscaled.
                try {
                    textArea.setEditable(false);
                    g2d.setFont(textArea.getFont());
                    g2d.setRenderingHints(createRenderingHints());
                    textArea.setLineWrap(true);
                    textArea.setWrapStyleWord(true);
                    textArea.revalidate();
                }
                catch (Exception e) {
                    Logger.debug("Cannot check line length: " + e.getMessage());
                }
            }
            else {
                // automatically resize
                scale = format.getImageableWidth() / m_Component.getMinimumSize().getWidth();
                // The clip below is set after scaling, so it is divided by scale to cover the same
                // printable area. For example, scale 0.5 turns a 595-point width into 1190 units.
                g2d.scale(scale, scale);
            }
        }
        // set imageable area using smaller font info if scaling was used
        g2d.setClip((int) (format.getImageableX() / scale),
                (int) (format.getImageableY() / scale),
                (int) (format.getImageableWidth() / scale),
                (int) (format.getImageableHeight() / scale));

        // populate virtual pages
        if (page > m_CurrentPage) {
            // keep track of current page's logical height
            m_CurrentPage++;
            // The finished page's height is added to the offset. The new page starts with the full
            // clip height, and paintView may shrink it so a cut-off element moves to the next
            // page.
            m_PrintedHeight += m_PageHeight;
            m_PageHeight = g2d.getClipBounds().getHeight();

            // render skipped pages to a dummy context to advance the page offsets
            if (page > m_CurrentPage) {
                // Skipped pages are laid out on a throwaway 100 × 100 image. This only advances
                // the offsets, and nothing is drawn to the printer.
                while (page > m_CurrentPage) {
                    // create dummy image and its graphics context.
                    BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_BINARY);
                    Graphics2D dummyG2d = image.createGraphics();
                    // Same scale and clip as the real context, so the measured page heights match.
                    dummyG2d.scale(scale, scale);
                    dummyG2d.setClip(g2d.getClip());
                    dummyG2d.translate(dummyG2d.getClipBounds().getX(), dummyG2d.getClipBounds().getY());

                    // paint to dummy graphics context
                    paintView(dummyG2d,
                            new Rectangle(0, (int) -m_PrintedHeight,
                                    getMinimumWidth(),
                                    getPreferredHeight(format)),
                            rootView);

                    // keep track of logical page height
                    m_CurrentPage++;
                    m_PrintedHeight += m_PageHeight;
                    m_PageHeight = dummyG2d.getClipBounds().getHeight();

                    // free up resources
                    dummyG2d.dispose();
                    image.flush();
                }
            }
        }
        // Moves the origin to the clip corner. The paint rectangle's y of -m_PrintedHeight then
        // pushes earlier pages above the clip.
        g2d.translate(g2d.getClipBounds().getX(), g2d.getClipBounds().getY());

        // draw only if the view intersects the clipping
        if (paintView(g2d,
                new Rectangle(0, (int) -m_PrintedHeight, getMinimumWidth(), getPreferredHeight(format)),
                rootView)) {
            // paint was successful
            return Printable.PAGE_EXISTS;
        }
        else {
            // paint failed, reset variables for next print attempt
            Logger.debug("DocumentRenderer: can't print/render page " + page);
            // Resets the state, so a later print job starts again from page 0. NO_SUCH_PAGE tells
            // the print service the document has ended.
            m_PrintedHeight = 0;
            m_PageHeight = 0;
            m_CurrentPage = -1;
            return Printable.NO_SUCH_PAGE;
        }
    }
    /**
     * Checks whether the component we are printing is a text area.
     *
     * @return true if the component is a JTextArea, false otherwise
     */
    private final boolean isTextArea() {
        return m_Component instanceof JTextArea;
    }

    /**
     * Get the minimum width of the component.
     *
     * @return the minimum width
     */
    private final int getMinimumWidth() {
        Dimension dim = m_Component.getMinimumSize();
        // A null minimum size is treated as width 0.
        if (dim == null)
            dim = new Dimension();

        return dim.width;
    }

    /**
     * Get the preferred height of the component.
     *
     * @param format the PageFormat
     * @return the preferred height
     */
    private final int getPreferredHeight(PageFormat format) {
        Dimension dim = null;
        // A NullPointerException from the component is swallowed, and the imageable size is used
        // instead.
        try {
            dim = m_Component.getPreferredSize();
        }
        catch (NullPointerException e) {
            // ignored
        }
        if (dim == null)
            dim = new Dimension((int) format.getImageableWidth(), (int) format.getImageableHeight());

        return dim.height;
    }

    /**
     * Paints a view.
     * 
     * @param g2d the graphics context
     * @param allocation the view size
     * @param view the view to paint
     * @return whether successful or not
     */
    protected boolean paintView(Graphics2D g2d, Shape allocation, View view) {
        boolean didPaint = false;
        Rectangle clip = g2d.getClipBounds();
        // Recurses into children, except "td" elements (any case). These are painted as a single
        // leaf, not child by child.
        if (view.getViewCount() > 0 && !view.getElement().getName().equalsIgnoreCase("td")) {
            for (int i = 0; i < view.getViewCount(); i++) {
                Shape childAllocation = view.getChildAllocation(i, allocation);
                // Children without an allocation are skipped.
                if (childAllocation != null) {
                    if (paintView(g2d, childAllocation, view.getView(i))) {
                        didPaint = true;
                    }
                }
            }
        }
        else {
            // A leaf counts as painted when its bottom reaches the clip top, i.e. it does not lie
            // wholly on earlier pages. This is what keeps print returning PAGE_EXISTS.
            if (allocation.getBounds().getMaxY() >= clip.getY()) {
                didPaint = true;

                // A leaf taller than the page is painted wherever it meets the clip, so it appears
                // in pieces on each page it covers.
                if (allocation.getBounds().getHeight() > clip.getHeight() && allocation.intersects(clip))
                    view.paint(g2d, allocation);
                else if (allocation.getBounds().getY() >= clip.getY()) {
                    if (allocation.getBounds().getMaxY() <= clip.getMaxY()) {
                        view.paint(g2d, allocation);
                    }
                    else {
                        // A leaf that starts on this page but runs past the bottom is not painted
                        // here. The page height only shrinks to its top, so it opens the next
                        // page.
                        if (allocation.getBounds().getY() < m_PageHeight) {
                            m_PageHeight = allocation.getBounds().getY();
                        }
                    }
                }
            }
        }

        return didPaint;
    }

    /**
     * The total number of printable pages.
     * @return the number of pages
     */
    @Override
    public int getNumberOfPages() {
        return m_PageCount;
    }

    /**
     * The page format for the specified page (0-based).
     * @return the page format 
     */
    @Override
    public PageFormat getPageFormat(int page) {
        // Every page uses the same A4 format, and the page argument is ignored.
        return m_PageFormat;
    }

    /**
     * The printable for the page.
     * @return the printable (in this case, self).
     */
    @Override
    public Printable getPrintable(int page) {
        return this;
    }

    /**
     * Creates a set of rendering hints for high-
     * quality graphics at the expense of speed.
     * @return the hints
     */
    public static RenderingHints createRenderingHints() {
        // These hints are applied only on the text-area wrapping path in print.
        RenderingHints hints = new RenderingHints(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        hints.put(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(
                RenderingHints.KEY_DITHERING,
                RenderingHints.VALUE_DITHER_ENABLE);
        hints.put(
                RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        hints.put(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return hints;
    }

}

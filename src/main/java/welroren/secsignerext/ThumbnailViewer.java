package welroren.secsignerext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.VolatileImage;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the pages of a source as a vertical column of thumbnails and selects a page when one is
 * clicked. All thumbnails are drawn into one volatile buffer, which is then copied to the screen.
 */
public class ThumbnailViewer extends JPanel implements MouseListener {
    private static final long serialVersionUID = -5576930943805601808L;
    private Color borderColor = Color.GRAY;
    private @NotNull List<BufferedImage> thumbnails = new ArrayList<BufferedImage>();
    private VolatileImage buffer;
    private int sourceHash;
    private volatile Object source;
    private int selectedIndex;

    /**
     * Create thumbnail viewer. At the same time create an internal ArrayList buffer.
     */
    public ThumbnailViewer() {
        this.addMouseListener(this);
    }

    public void setBorderColor(Color color) {
        this.borderColor = color;
    }

    /**
     * Remove all thumbnails
     */
    public final void clearThumbnails() {
        // Images are flushed before the list is emptied. selectedIndex is not reset here.
        synchronized (this) {
            this.source = null;
            this.thumbnails.forEach(Image::flush);
            this.thumbnails.clear();
        }
        this.releaseBuffer();
        this.revalidate();
    }

    /**
     * Clean up
     */
    public final void dispose() {
        this.clearThumbnails();
        // clearThumbnails also drops the buffer, so nothing is left to repaint after the listener
        // is removed.
        this.removeMouseListener(this);
    }

    /**
     * Apply PDF document
     *
     * @param doc PDF document
     */
    public final void setSource(PdfDocument doc) {
        if (doc == null) {
            this.clearThumbnails();
        } else if (sourceHash != doc.hashCode() || doc.getPageCount() != this.thumbnails.size()) {
            this.source = doc;
            this.sourceHash = doc.hashCode();
            this.startPdfLoad();
        }
    }

    private final synchronized void startPdfLoad() {
        // Rendering runs off the event thread. The thread is a daemon, so it does not keep the
        // application alive. The finished list replaces the old one in a single assignment, so
        // painting sees either the old list or the complete new one.
        Thread th = new Thread(() -> {
            try {
                // source is read when the thread runs. If it has since been set to a different
                // kind of source, this loader returns and leaves thumbnails alone.
                if (!(this.source instanceof PdfDocument)) {
                    return;
                }
                PdfDocument doc = (PdfDocument) this.source;
                PdfPageRenderer renderer = new PdfPageRenderer(doc);
                // Pages render in parallel, but collect keeps index order, so thumbnail i is
                // always page i.
                List<BufferedImage> list = IntStream.range(0, doc.getPageCount())
                        .parallel()
                        .mapToObj((final int index) -> this.renderPdfPage(renderer, index))
                        .collect(Collectors.toList());
                synchronized (this) {
                    if (this.source != doc) {
                        return;
                    }
                    this.thumbnails = list;
                }
                this.refreshView();
            } catch (Exception t) {
                Logger.error(t);
            }
        });
        th.setName("CreatePDFThumbNail-Thread");
        th.setDaemon(true);
        th.start();
    }

    /**
     * Set image list
     *
     * @param list image input list
     */
    public final void setSource(ImageSource list) {
        if (list == null) {
            this.clearThumbnails();
        } else if (sourceHash != list.hashCode() || list.getPageCount() != this.thumbnails.size()) {
            this.source = list;
            this.sourceHash = list.hashCode();
            this.startImageLoad();
        }
    }

    private final synchronized void startImageLoad() {
        Thread th = new Thread(() -> {
            try {
                if (!(this.source instanceof ImageSource)) {
                    return;
                }
                ImageSource doc = (ImageSource) this.source;
                List<BufferedImage> list = IntStream.range(0, doc.getPageCount())
                        .parallel()
                        .mapToObj((final int index) -> this.scaleImage(doc.getImage(index)))
                        .collect(Collectors.toList());
                synchronized (this) {
                    if (this.source != doc) {
                        return;
                    }
                    this.thumbnails = list;
                }
                this.refreshView();
            } catch (Exception t) {
                Logger.error(t);
            }
        });
        th.setName("CreatePDFThumbNail-Thread");
        th.setDaemon(true);
        th.start();
    }

    private final BufferedImage scaleImage(RenderedImage renderedImage) {
        return ImageResizer.scale(renderedImage, 70, true);
    }

    /**
     * Render PDF document page
     *
     * @param renderer  PDF renderer
     * @param pageIndex page index
     * @return image
     */
    private final BufferedImage renderPdfPage(PdfPageRenderer renderer, int pageIndex) {
        try {
            return renderer.renderPageByWidth(pageIndex, 70);
        } catch (ParseException ex) {
            // A page that fails to parse becomes a 1x1 image, so later thumbnails keep their page
            // index.
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        }
    }

    /**
     * Paint images
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        this.renderThumbnails(g);
    }

    /**
     * Paint image onto buffer
     */
    private final void paintBuffer() {
        // Create or restore volatile image
        do {
            // The buffer is sized by computeSize, so its height follows the current thumbnail
            // list.
            if (this.buffer == null || this.buffer.validate(getGraphicsConfiguration()) == VolatileImage.IMAGE_INCOMPATIBLE) {
                Dimension dim = this.computeSize();
                this.buffer = this.createVolatileImage(dim.width, dim.height);
            }
            Graphics2D g2 = this.buffer.createGraphics();

            // Draw background
            g2.setColor(this.getBackground());
            g2.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());

            // Draw thumbnails on image
            final int x = 20;
            int y = 20;
            final int length = this.thumbnails.size();
            // Layout: x is fixed at 20, the first top is 20, and each thumbnail moves y down by
            // its height plus 20. With two 90 px images the tops are 20 and 130. mouseClicked and
            // computeSize must use the same steps.
            for (int i = 0; i < length; i++) {
                final BufferedImage image = this.thumbnails.get(i);
                final int width = image.getWidth();
                final int height = image.getHeight();
                // Select the target image
                if (i == this.selectedIndex) {
                    // Draw the border above the thumbnail, which is larger than the non-selected border
                    g2.setColor(this.borderColor);
                    // The selected border reaches 2 px past every edge. The normal border is only
                    // 2 px wider and taller than the image, so it shows right and below.
                    g2.fillRect(x - 2, y - 2, width + 4, height + 4);
                } else {
                    // Draw the border of the thumbnail
                    g2.setColor(this.borderColor);
                    g2.fillRect(x, y, width + 2, height + 2);
                }
                // Draw the thumbnail
                g2.drawRenderedImage(image, AffineTransform.getTranslateInstance(x, y));
                // Moves the drawing position down
                y += image.getHeight();
                // 20px padding to the next thumbnail
                y += 20;
            }
            // If the contents were lost while drawing, the outer loop paints the whole buffer
            // again.
            g2.dispose();
        } while (this.buffer.contentsLost());
    }

    /**
     * Render thumbnails
     *
     * @param g Graphics instance to paint with
     */
    private final void renderThumbnails(Graphics g) {
        // Paint the individual thumbnails of the graphics context
        if (g == null) {
            Logger.info("SecThumbnailViewer.renderInThread was called with null graphics.");
            return;
        }
        // Repeat until the buffer contents survive drawing
        Dimension dim = this.computeSize();
        // The copy is repeated if the volatile contents are lost between validate and drawImage.
        do {
            // Create the buffer when missing
            if (this.buffer == null) {
                this.buffer = this.createVolatileImage(dim.width, dim.height);
                this.paintBuffer();
            }
            // The contents can be damaged depending on the graphics hardware resources, e.g. due to lack of memory.
            int returnCode = this.buffer.validate(getGraphicsConfiguration());
            if (returnCode == VolatileImage.IMAGE_RESTORED) {
                // A restored surface keeps its size but not its pixels, so it must be painted
                // again.
                this.paintBuffer();
            } else if (returnCode == VolatileImage.IMAGE_INCOMPATIBLE) {
                this.buffer.flush();
                this.buffer = this.createVolatileImage(dim.width, dim.height);
                this.paintBuffer();
            }
            // Draw the buffer at the origin of this component
            g.drawImage(this.buffer, 0, 0, this);
        } while (this.buffer == null || this.buffer.contentsLost());
    }

    /**
     * Calculate the size of the component
     *
     * @return size
     */
    private final Dimension computeSize() {
        // Width is fixed at 110. Height is 20 plus each image height plus 20. For two 90 px images
        // that is 20 + 110 + 110 = 240.
        int height = 20;
        for (final BufferedImage image : this.thumbnails) {
            height += image.getHeight();
            // 20px padding after each thumbnail
            height += 20;
        }
        final int width = 110;
        return new Dimension(width, height);
    }

    /**
     * Free up memory but keep the thumbnails
     */
    private final void releaseBuffer() {
        if (this.buffer != null) {
            this.buffer.flush();
            this.buffer = null;
        }
    }

    /**
     * Retrieve preferred size to use the panel inside scroller
     *
     * @return preferred size
     */
    @Override
    public Dimension getPreferredSize() {
        return this.computeSize();
    }

    /**
     * Retrieve index of selected page
     *
     * @return page index
     */
    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Select page
     *
     * @param selectedIndex page index to be select
     */
    public void setSelectedIndex(int selectedIndex) {
        // Only loaded thumbnails can be selected. With an empty list, every index throws.
        if (selectedIndex >= 0 && selectedIndex < this.thumbnails.size()) {
            this.selectedIndex = selectedIndex;
            this.refreshView();
        } else {
            throw new IndexOutOfBoundsException("Selected thumbnail " + selectedIndex + " is out of bounds [0, " + this.thumbnails.size() + "]");
        }
    }

    /**
     * Update UI
     */
    private final void refreshView() {
        // The buffer is dropped so the next paint rebuilds it from the new list and selection.
        // Loader threads call this method, so buffer release, layout and repaint are handed to
        // the event thread.
        SwingUtilities.invokeLater(() -> {
            this.releaseBuffer();
            if (this.getParent() != null) {
                // The parent is revalidated so an enclosing scroll pane picks up the new preferred
                // height.
                this.getParent().revalidate();
            }
            this.revalidate();
            this.repaint();
        });
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        final int iMouseY = e.getY();
        int iThumbnailTop = 20;
        int i = 0;
        for (final BufferedImage image : this.thumbnails) {
            final int iThumbnailBottom = iThumbnailTop + image.getHeight();
            // The comparisons are strict. Clicks on a thumbnail's first or last pixel row, or in
            // the 20 px gaps, select nothing.
            if (iMouseY > iThumbnailTop && iMouseY < iThumbnailBottom) {
                this.setSelectedIndex(i);
                break;
            }
            // 20px padding to the next thumbnail
            iThumbnailTop = iThumbnailBottom + 20;
            i++;
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        /* not required */
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        /* not required */
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        /* not required */
    }

    @Override
    public void mouseExited(MouseEvent e) {
        /* not required */
    }
}

package welroren.secsignerext;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import javax.swing.JEditorPane;

/*
 Zum Druck einzelner Elemente.
 */
public class PrintItem extends PageableBase implements Printable {
    
    // Elementtyp, bitte Klasse beachten, KEINE generics!
    
    /**
     * Typen für content
     */
    private int type;
    
    /**
     * Das zu druckene Element
     */
    private Object content;
    
    /**
     * Größe des Elementes
     */
    private Dimension size;
    
    private double scaleX;
    
    private double scaleY;
    
    /**
     * unset
     */
    public boolean isEmpty(){
        // type -1 marks an unset item, and so does missing content or size.
        return (null == content || null == size || type == -1);
    }
    
    @Override
    public int print(Graphics g, PageFormat pf, int page) {
        
        // An empty item draws nothing but still reports the page as existing.
        if (isEmpty()) return Printable.PAGE_EXISTS;
        
        Graphics2D g2d = (Graphics2D)g;
        
        // -currentPageNumber * imageable are the offsets:
        
        double offsetX, offsetY;
        
        // Pages form a grid columns wide, so columns must not be 0. Example: page 5 with 2 columns
        // gives column 1, row 2.
        offsetX = (double)(page % columns) * pf.getImageableWidth();
        offsetY = (double)(page / columns) * pf.getImageableHeight();
        
        // Translate offsetX, offsetY to the painting point:
        
        g2d.translate(-offsetX, -offsetY);
        
        // Content must match the type: 0 a JEditorPane, 1 a RenderedImage, 2 an ImageSource, 6 a
        // PrintItem, 7 a DocumentRenderer, 8 a PdfRendererPanel. Other types draw nothing.
        switch(type){
            case 0:
                // Text
                // Den Koordinatenursprung nach den Rändern schieben ...
                g2d.translate(pf.getImageableX(), pf.getImageableY());
                g2d.scale(scaleX, scaleY);
                // Dokument ohne Doppelpufferung zeichnen
                JEditorPane textPane = (JEditorPane)content;
                // Double buffering is switched off so the pane paints straight into the printer
                // graphics, then the previous setting is restored.
                boolean bT = textPane.isDoubleBuffered();
                textPane.setDoubleBuffered(false);
                textPane.paint(g2d);
                textPane.setDoubleBuffered(bT);
                break;
                
            case 1:
                // Druck der Bilder
                RenderedImage image = (RenderedImage)content;
                AffineTransform t = new AffineTransform();
                // Den Koordinatenursprung nach den Rändern schieben ...
                t.translate(pf.getImageableX(), pf.getImageableY());
                // Image abhängig vom Format skalieren:
                t.scale(scaleX, scaleY);
                g2d.drawRenderedImage(image, t);
                break;
                
            case 6:
                // Subjob
                PrintItem item = (PrintItem)content;
                // g is the same object as g2d, so the nested item starts from the translation
                // already applied.
                item.print(g, pf, page);
                break;
                
            case 7:
                // Pdf-Printing:
                // Den vertikalen Seitenversatz zurücknehmen
                g2d.translate(0, offsetY);
                // Druck der PDF-Seite
                DocumentRenderer renderer = (DocumentRenderer)content;
                renderer.print(g2d, pf, page);
                break;
                
            case 8:
                // The vertical offset is taken back, because the renderer handles the page index
                // itself. Only the column offset remains.
                g2d.translate(0, offsetY);
                PdfRendererPanel prp = (PdfRendererPanel)content;
                prp.print(g2d, pf, page);
                break;
                
            case 2:
                // Kopien
                RenderedImage rImg = ((ImageSource)content).getImage(page);
                // Wenn das Image zu groß ist:
                double rSx = pf.getImageableWidth() / rImg.getWidth();
                double rSy = pf.getImageableHeight() / rImg.getHeight();
                // A large image is shrunk uniformly to fit. One that fits is stretched per axis to
                // fill the area: 250x400 in 500x800 is scaled by 2 and 2.
                if ( rSx < 1.0 || rSy < 1.0 ){
                    rSx = Math.min(rSx, rSy);
                    rSy = rSx;
                }
                g2d.translate(0, offsetY);
                t = new AffineTransform();
                // Den Koordinatenursprung nach den Rändern schieben ...
                t.translate(pf.getImageableX(), pf.getImageableY());
                // Image abhängig vom Format skalieren:
                t.scale(rSx, rSy);
                g2d.drawRenderedImage(rImg, t);
                break;
        }
        
        return Printable.PAGE_EXISTS;
        
    }
    
    /**
     * Liefert die Spaltenzahl
     * @return int
     */
    public int getColumns(){
        return columns;
    }
    
    @Override
    public int getNumberOfPages() {
        
        if(isEmpty()) return 0;
        
        int pages = super.getNumberOfPages();
        
        // Type 2 content must also be a CopyCounter, and the base count is multiplied by its
        // copies. Types 7 and 8 replace the count entirely.
        if (type == 2){
            pages *= ((CopyCounter)content).getCount();
        }else if(type == 7){
            pages = ((Pageable)content).getNumberOfPages();
        }else if(type == 8){
            pages = ((PdfPageRenderer)content).getPageCount();
        }
        
        return pages;
        
    }
    
}

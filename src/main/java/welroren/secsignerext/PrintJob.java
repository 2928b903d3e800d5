package welroren.secsignerext;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

/*
 Druck ganzer Aufträge, 
 Kettet die Items zu 
 einem Document, nutzt seine 
 eigenen PageFormat-Eigenschaften
 */
public class PrintJob extends PageableBase implements Printable {
    
    /**
     * Items are consumed from the front as pages print, so printed items are gone afterwards.
     */
    private List<PrintItem> items = new ArrayList<PrintItem>();
    
    /**
     * Gültigkeitsmarker
     */
    private boolean active;
    
    /**
     * Seitenzähler
     */
    private int pageOffset;
    
    /**
     * Bereits verbrauchte Dokumente
     */
    private int documentIndex;
    
    /**
     * der Konstruktor
     */
    public PrintJob(){
        
        super();
        
        // A4 in points at 72 per inch: 210 mm / 25.4 × 72 = 595.28 and 297 mm = 841.89. The
        // imageable area is the whole sheet, with no margins.
        this.setPageFormat(defaultPageFormat());
        // The job is its own printable for every page.
        this.setPrintable(this);
        
    }
    
    /**
     * Das default DIN A4
     * @return 
     */
    public static PageFormat defaultPageFormat() {
        
        PageFormat pf = new PageFormat();
        
        Paper p = new Paper();
        
        // 210 x 297 mm bei 72 dpi
        p.setSize(595.275590551181, 841.8897637795275);
        p.setImageableArea(0, 0, p.getWidth(), p.getHeight());
        pf.setPaper(p);
        
        return pf;
    }
    
    /**
     * Entfernt ein Item und aktualisiert die Gültigkeit
     * @param index
     * @return boolean
     */
    public synchronized boolean removeItem(int index){
        
        if ( index >= 0 && index < items.size() ){
            
            Object res = items.remove(index);
            
            // Removing the last item clears active.
            if (isEmpty()){active = false;}
            
            return (null != res);
            
        }
        
        return false;
        
    }
    
    public boolean isEmpty() {
        return items.isEmpty();
    }
    
    @Override
    public int print(Graphics g, PageFormat pf, int page) {
        
        // Prüfen ob gültig:
        if ( ! isEmpty() && page != getNumberOfPages() ){
            
            // hole das erste Element
            PrintItem item = items.get(0);
            
            // Anzahl der Seiten im aktuellen Bild
            int pageCount = item.getNumberOfPages();
            
            // Wenn die derzeitige Seite auf dem nächsten Bild
            // beginnt, warten wir diese Seite ab
            while(pageOffset + pageCount <= page){
                
                // Merken wir uns gleich die 
                // bereits verwerteten Seiten
                pageOffset += pageCount;
                // Das Dokument war bereits verbraucht
                // Zeigt auf das nächste
                documentIndex += 1;
                // Das Dokument wegschmeißen
                removeItem(0);
                // überprüfen leeren des Stacks
                if ( ! isEmpty() ){
                    // Pages must be requested in increasing order. Items before the requested page
                    // are removed and cannot be printed again.
                    item = items.get(0);
                    pageCount = item.getNumberOfPages();
                } else {
                    return Printable.NO_SUCH_PAGE;
                }
                
            }
            
            // Index der Seite innerhalb dieses Dokumentes:
            int pIdx = page - pageOffset;
            
            Logger.info("Printing page " + (page+1) + "/" + getNumberOfPages() 
                    + " (document " + (documentIndex+1) + ", page " + (pIdx+1) +")");            
            // The item receives the page index relative to its own first page. The log above shows
            // 1-based numbers.
            return item.print(g, pf, pIdx);
            
        }
        return Printable.NO_SUCH_PAGE;
    }
    
}

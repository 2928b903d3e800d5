package welroren.secsignerext;

/**
 * Byte range of a stream body in the document data, for streams loaded on first access.
 */
public class PdfStreamRange {

    private long start;
    private long end;

    public PdfStreamRange() {
    }

    public PdfStreamRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getLength() {
        return (int) (end - start);
    }
}

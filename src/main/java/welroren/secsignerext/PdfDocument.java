/*
 * Wraps the inherited object and object-stream maps in synchronized views, for an empty document
 * or one parsed from a stream or bytes; single map calls are locked, but iterating still needs the
 * map's lock.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Collections;

public class PdfDocument extends PdfDocumentBase {

    public PdfDocument() {
        this.objects = Collections.synchronizedMap(this.objects);
        this.objectStreams = Collections.synchronizedMap(this.objectStreams);
    }

    public PdfDocument(final PdfInputStream parser) throws ParseException, PdfFormatException {
        super(parser);
        // Wrapping happens after super(parser) returns, so parsing fills the plain maps and only
        // later access goes through the synchronized views.
        this.objects = Collections.synchronizedMap(this.objects);
        this.objectStreams = Collections.synchronizedMap(this.objectStreams);
    }

    public PdfDocument(final byte[] source) throws ParseException, PdfFormatException {
        this(new PdfInputStream(source));
    }
}

package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Collections;

public class PdfDocument extends PdfDocumentBase {

    public PdfDocument(final PdfParser parser) {
        super(parser);
        // Replaces the base maps with synchronized views so single lookups are serialized.
        // Iterating them still needs a lock on the map itself.
        this.objects = Collections.synchronizedMap(this.objects);
        this.objectStreams = Collections.synchronizedMap(this.objectStreams);
    }

    public PdfDocument(final byte[] source) throws ParseException, PdfParseException {
        this(new PdfParser(source));
    }
}

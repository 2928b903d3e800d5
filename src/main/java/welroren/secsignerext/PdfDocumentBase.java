/*
 * Reads PDF files into an object table and writes them back as whole files or incremental updates,
 * including a signing flow. Loading finds startxref and follows the chain of xref tables and
 * streams into the shared xref map. If that fails, it rebuilds the map by scanning for object
 * headers. Objects are parsed lazily by getObject and cached in objects, and compressed objects
 * are unpacked one object stream at a time. Signing takes two calls: renderPdf writes an update
 * with a zeroed /Contents placeholder and returns the bytes to sign, then fillSignature writes the
 * CMS hex into the placeholder and reloads.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * The engine of {@link PdfDocument}: reads a file (xref tables and streams, object streams, incremental updates,
 * standard encryption), gives its objects and pages, and writes new documents and incremental
 * updates.
 */
public abstract class PdfDocumentBase {

    /**
     * A match never starts right after a digit, so group 1 is always the whole digit run of the
     * object number.
     */
    private static final Pattern OBJ_HEADER = Pattern.compile("(?<![0-9])(\\d+)\\s+(\\d+)\\s+obj\\b");

    /** The bytes of the file */
    public byte[] pdfData;
    /** The trailers of the file's revisions, newest first */
    final DocumentVersionList objectStore = new DocumentVersionList();
    /** The startxref offsets of the revisions, newest first */
    final List<Integer> xrefOffsets = new ArrayList<>();

    /** Object number to {offset, generation} or, for compressed objects, {-1 - stream number, index} */
    final Map<Integer, int[]> xref = new HashMap<>();
    /**
     * Parsed and added objects by number, filled lazily by getObject and loadObjectStream and
     * directly by addObject; an entry here wins over the xref entry of the same number.
     */
    protected Map<Integer, PdfObject> objects = new HashMap<>();
    /** Object streams already read, by object number */
    protected Map<Integer, PdfDictionary> objectStreams = new HashMap<>();
    /**
     * Trailer of the newest revision; its /Root gives the catalog for every page and form lookup.
     */
    PdfDictionary trailer;
    private PdfDictionary encryptDict;
    /**
     * Set only when the trailer has /Encrypt; getObject then asks IndirectObject.parse to decrypt
     * what it reads.
     */
    private EncryptionHandler securityHandler;
    /**
     * Flattened page list, built on first use by pages() and reset by load and clear.
     */
    private List<PdfPage> pages;
    /**
     * Lower bound for the number addObject hands out next; it only moves up, skipping numbers
     * already used.
     */
    private int nextObjectNumber = 1;
    private String uri;

    /**
     * Creates an empty document to be filled and written with {@link #toBytes()}.
     */
    protected PdfDocumentBase() {
        // Empty data marks a new document, which makes toBytes write the added objects instead of
        // returning stored data.
        pdfData = new byte[0];
    }

    /**
     * Reads a PDF file from the whole stream.
     * @throws ParseException if the data is no readable PDF
     * @throws PdfFormatException if the document is encrypted in a way that cannot be opened
     */
    protected PdfDocumentBase(PdfInputStream in) throws ParseException, PdfFormatException {
        byte[] data = new byte[(int) in.getLength()];
        // The whole stream is read into memory from offset 0, whatever its current position.
        in.seek(0);
        in.read(data, 0, data.length);
        load(data);
    }

    /**
     * Reads the file data, dropping all state of earlier data.
     */
    void load(byte[] data) throws ParseException, PdfFormatException {
        // The size check runs before any state is cleared, so rejected data leaves the previously
        // loaded document intact.
        if (data == null || data.length < 8)
            throw new ParseException("No PDF data", 0);
        // Every cache is reset because object numbers in the new data may denote different
        // objects.
        xref.clear();
        objects.clear();
        objectStreams.clear();
        xrefOffsets.clear();
        objectStore.clear();
        trailer = null;
        encryptDict = null;
        securityHandler = null;
        pages = null;
        pdfData = data;
        try {
            // Any parse or runtime failure while following the chain, such as an offset past the
            // end or a non-numeric token, switches to reconstruct, which rebuilds xref from the
            // raw object headers.
            readXrefChain(findStartXref());
        } catch (ParseException | RuntimeException e) {
            Logger.warn("Cross-reference data of PDF broken, scanning objects: " + e.getMessage());
            reconstruct();
        }
        if (trailer == null || trailer.getObject(PdfName.ROOT) == null)
            throw new ParseException("PDF has no trailer with a document catalog", 0);
        objectStore.sortByXrefOffset();
        encryptDict = trailer.getTyped(PdfName.ENCRYPTION_ENTRY, PdfDictionary.class);
        if (encryptDict != null) {
            PdfArray id = trailer.getTyped(PdfName.ID, PdfArray.class);
            // The first /ID string is passed to the encryption handler, since the standard
            // security handler derives its key from it; a missing or non-string /ID gives null.
            byte[] firstId = id != null && id.size() > 0 && id.get(0) instanceof PdfStringObject2
                    ? ((PdfStringObject2) id.get(0)).getBytes2() : null;
            securityHandler = new EncryptionHandler(encryptDict, firstId);
            // Objects parsed before the handler existed were read without decryption; dropping all
            // but the encryption dictionary makes getObject read them again with decryption.
            objects.values().removeIf(o -> o != encryptDict);
            objectStreams.clear();
        }
        // /Root must resolve to a dictionary; a /Root pointing at anything else passes the earlier
        // check but fails here.
        if (getRootCatalog() == null)
            throw new ParseException("PDF document catalog not found", 0);
    }

    private int findStartXref() throws ParseException {
        // Only the last 2048 bytes are searched, and the last "startxref" in them is used, because
        // an incremental update appends a newer one after the old.
        int from = Math.max(0, pdfData.length - 2048);
        String tail = new String(pdfData, from, pdfData.length - from, StandardCharsets.ISO_8859_1);
        int i = tail.lastIndexOf("startxref");
        if (i < 0)
            throw new ParseException("startxref not found", pdfData.length);
        // The offset is the first digit run after the nine-character keyword, e.g.
        // "startxref\n1234\n%%EOF" gives 1234.
        Matcher m = Pattern.compile("\\d+").matcher(tail.substring(i + 9));
        if (!m.find())
            throw new ParseException("startxref has no offset", from + i);
        return Integer.parseInt(m.group());
    }

    /**
     * Reads the xref sections from the newest one back along /Prev. Entries of newer sections win.
     */
    private void readXrefChain(int offset) throws ParseException {
        List<Integer> seen = new ArrayList<>();
        // The seen list stops a /Prev loop such as two sections pointing at each other; a missing
        // /Prev gives -1 and ends the walk.
        while (offset >= 0 && !seen.contains(offset)) {
            if (offset >= pdfData.length)
                throw new ParseException("xref offset " + offset + " beyond end of file", offset);
            seen.add(offset);
            // Offsets are recorded in the order the chain is followed, so the newest comes first.
            xrefOffsets.add(offset);
            PdfDictionary sectionTrailer = readXrefSection(offset);
            PdfNumber prev = sectionTrailer.getTyped(PdfName.PREV, PdfNumber.class);
            offset = prev == null ? -1 : prev.intValue();
        }
    }

    private PdfDictionary readXrefSection(int offset) throws ParseException {
        PdfInputStream in = new PdfInputStream(pdfData, offset);
        PdfTokenizer tok = new PdfTokenizer(in);
        tok.nextToken();
        PdfDictionary sectionTrailer;
        List<Integer> numbers = new ArrayList<>();
        // A section starting with the word xref is a classic table; anything else is taken as the
        // start of an xref stream object.
        if (tok.ttype == PdfTokenizer.TT_WORD && "xref".equals(tok.sval)) {
            while (true) {
                tok.nextToken();
                if (tok.ttype != PdfTokenizer.TT_WORD)
                    throw new ParseException("Broken xref table", (int) tok.offset);
                if ("trailer".equals(tok.sval))
                    break;
                // Each subsection header is a first number and a count, e.g. "0 3" covers objects
                // 0, 1 and 2, each followed by offset, generation and the keyword n or f.
                int start = Integer.parseInt(tok.sval);
                tok.nextToken();
                int count = Integer.parseInt(tok.sval);
                for (int n = start; n < start + count; n++) {
                    tok.nextToken();
                    int off = Integer.parseInt(tok.sval);
                    tok.nextToken();
                    int gen = Integer.parseInt(tok.sval);
                    tok.nextToken();
                    numbers.add(n);
                    // containsKey is used instead of get because a newer section's free entry is
                    // stored as null and must still stop older sections from reviving the number.
                    if (!xref.containsKey(n))
                        xref.put(n, "n".equals(tok.sval) ? new int[] {off, gen} : null);
                }
            }
            // After the trailer keyword the tokenizer is positioned before the trailer dictionary.
            sectionTrailer = (PdfDictionary) PdfObject.parse(tok, (PdfDocument) this, false, false, false, false);
            PdfNumber xrefStm = sectionTrailer.getTyped(new PdfName("XRefStm"), PdfNumber.class);
            // A hybrid section's /XRefStm names an xref stream that adds compressed objects;
            // numbers already holds this table's entries so the stream can tell them apart.
            if (xrefStm != null && xrefStm.intValue() < pdfData.length)
                readXrefStream(IndirectObject.parse(new PdfInputStream(pdfData, xrefStm.intValue()), (PdfDocument) this, false), numbers);
        } else {
            sectionTrailer = readXrefStream(IndirectObject.parse(new PdfInputStream(pdfData, offset), (PdfDocument) this, false), numbers);
        }
        // The first section read is the newest, so its trailer becomes the document trailer; older
        // sections only supply /Root when the newest has none.
        if (trailer == null) {
            trailer = sectionTrailer;
        } else if (trailer.getObject(PdfName.ROOT) == null) {
            trailer.put(PdfName.ROOT, sectionTrailer.getObject(PdfName.ROOT));
        }
        // The section's own offset is stored in its trailer so that revisions can later be ordered
        // by file position.
        sectionTrailer.putByName("Prop_XRefByteOffset", PdfInteger.valueOf(offset));
        DocumentRevision revision = objectStore.addVersion(sectionTrailer);
        // The revision records every number its section lists, free entries included.
        numbers.forEach(revision::addXrefEntry);
        return sectionTrailer;
    }

    private PdfDictionary readXrefStream(IndirectObject io, List<Integer> numbers) throws ParseException {
        if (!(io.getObject() instanceof PdfDictionary))
            throw new ParseException("No xref stream at object " + io.getObjectNumber(), 0);
        PdfDictionary dict = (PdfDictionary) io.getObject();
        // /W gives the byte widths of the three fields of an entry, e.g. [1 2 1] means 4-byte
        // entries: type, then offset or stream number, then generation or index.
        int[] w = dict.getTyped(PdfName.W, PdfArray.class).toIntArray();
        PdfArray index = dict.getTyped(new PdfName("Index"), PdfArray.class);
        // Without /Index the stream covers objects 0 to /Size - 1; /Index holds pairs of first
        // number and count.
        int[] ranges = index != null ? index.toIntArray()
                : new int[] {0, dict.getTyped(PdfName.SIZE, PdfNumber.class).intValue()};
        byte[] data = dict.getDecodedBytes();
        // Numbers present before this call came from the classic table of a hybrid section, and
        // their count marks where that part of the list ends.
        int tableEntries = numbers.size();
        int pos = 0;
        int entry = w[0] + w[1] + w[2];
        for (int r = 0; r + 1 < ranges.length; r += 2) {
            // The loop stops when the decoded data has no whole entry left, so a short stream
            // leaves later numbers without entries.
            for (int n = ranges[r]; n < ranges[r] + ranges[r + 1] && pos + entry <= data.length; n++) {
                // A zero-width type field means type 1, an uncompressed object, as the xref stream
                // format defines.
                int type = w[0] == 0 ? 1 : field(data, pos, w[0]);
                int f2 = field(data, pos + w[0], w[1]);
                int f3 = field(data, pos + w[0] + w[1], w[2]);
                pos += entry;
                numbers.add(n);
                // Entries of newer sections win, a free one too; a hybrid section's stream completes
                // the free entries of its own table.
                if (xref.containsKey(n) && !(xref.get(n) == null && numbers.subList(0, tableEntries).contains(n)))
                    continue;
                // Compressed entries store -1 minus the object stream number so that a negative
                // first value marks them, e.g. stream 7 is stored as -8, and getObject recovers 7
                // as -1 - (-8).
                if (type == 1)
                    xref.putIfAbsent(n, new int[] {f2, f3});
                else if (type == 2)
                    xref.putIfAbsent(n, new int[] {-1 - f2, f3});
                else
                    xref.putIfAbsent(n, null);
            }
        }
        // Removes any cached copy of the xref stream object itself from the object table.
        objects.remove(io.getObjectNumber());
        return dict;
    }

    /**
     * Reads a big-endian unsigned field of len bytes; len 0 gives 0, and bytes 01 2C with len 2
     * give 300.
     */
    private static int field(byte[] data, int pos, int len) {
        int v = 0;
        for (int i = 0; i < len; i++)
            v = (v << 8) | (data[pos + i] & 0xff);
        return v;
    }

    /**
     * Finds the objects of a file with broken cross-reference data by scanning for "n g obj"; the
     * last definition of a number wins. The trailer is the last trailer dictionary, or else the
     * catalog found by its type.
     */
    private void reconstruct() throws ParseException {
        xref.clear();
        objects.clear();
        objectStreams.clear();
        xrefOffsets.clear();
        objectStore.clear();
        trailer = null;
        String text = new String(pdfData, StandardCharsets.ISO_8859_1);
        Matcher m = OBJ_HEADER.matcher(text);
        // Later headers overwrite earlier ones, so the last definition of a number in the file
        // wins, as with appended updates; the stored offset is the start of the header.
        while (m.find())
            xref.put(Integer.parseInt(m.group(1)), new int[] {m.start(), Integer.parseInt(m.group(2))});
        if (xref.isEmpty())
            throw new ParseException("No PDF objects found", 0);
        // Only the last trailer keyword is used, and parsing starts just after its seven
        // characters.
        int t = text.lastIndexOf("trailer");
        if (t >= 0) {
            PdfTokenizer tok = new PdfTokenizer(new PdfInputStream(pdfData, t + 7));
            PdfObject o = PdfObject.parse(tok, (PdfDocument) this, false, false, false, false);
            if (o instanceof PdfDictionary)
                trailer = (PdfDictionary) o;
        }
        if (trailer == null || trailer.getObject(PdfName.ROOT) == null) {
            // Without a usable /Root, every object is parsed to find a dictionary of type
            // /Catalog; if there are several, the last one met in the iteration wins.
            for (int n : new ArrayList<>(xref.keySet())) {
                PdfObject o = getObject(n);
                if (o instanceof PdfDictionary && ((PdfDictionary) o).isType(PdfName.CATALOG)) {
                    trailer = new PdfDictionary((PdfDocument) this);
                    // The generation of the reference comes from the scanned header.
                    trailer.put(PdfName.ROOT, new PdfReference(n, xref.get(n)[1]));
                }
            }
        }
        if (trailer != null)
            objectStore.addVersion(trailer);
    }

    /**
     * @return the object with the given number, or null if the document has none
     * @throws ParseException if the object cannot be read
     */
    public PdfObject getObject(int number) throws ParseException {
        PdfObject o = objects.get(number);
        // A cached object is returned directly; a number that is neither cached nor in xref gives
        // null without any parsing.
        if (o != null || !xref.containsKey(number))
            return o;
        int[] entry = xref.get(number);
        // A null entry marks a free object.
        if (entry == null)
            return null;
        if (entry[0] < 0) {
            // Loading the stream caches all of its objects that still belong to it, so the result
            // is read from the cache.
            loadObjectStream(-1 - entry[0]);
            return objects.get(number);
        }
        // Decryption is requested only when a security handler exists.
        IndirectObject io = IndirectObject.parse(new PdfInputStream(pdfData, entry[0]), (PdfDocument) this, securityHandler != null);
        o = io.getObject();
        // A mismatch is only logged; the object is still cached under the requested number.
        if (io.getObjectNumber() != number)
            Logger.warn("xref of object " + number + " points to object " + io.getObjectNumber());
        objects.put(number, o);
        return o;
    }

    private void loadObjectStream(int streamNumber) throws ParseException {
        // Each stream is unpacked once, and objectStreams records that it was.
        if (objectStreams.containsKey(streamNumber))
            return;
        PdfDictionary stream = (PdfDictionary) getObject(streamNumber);
        if (stream == null)
            throw new ParseException("Object stream " + streamNumber + " not found", 0);
        byte[] data = stream.getDecodedBytes();
        // /N is the object count and /First is where the objects start in the decoded data; the
        // header holds N pairs of number and offset relative to /First, e.g. offset 15 with /First
        // 40 starts at byte 55.
        int n = stream.getTyped(PdfName.N, PdfNumber.class).intValue();
        int first = stream.getTyped(new PdfName("First"), PdfNumber.class).intValue();
        PdfTokenizer header = new PdfTokenizer(new PdfInputStream(data));
        for (int i = 0; i < n; i++) {
            header.nextToken();
            int num = Integer.parseInt(header.sval);
            header.nextToken();
            int off = Integer.parseInt(header.sval);
            int[] entry = xref.get(num);
            // An object is taken only if the current xref still places it in this stream and it is
            // not cached, so a newer uncompressed or freed version wins.
            if (entry == null || entry[0] != -1 - streamNumber || objects.containsKey(num))
                continue;
            PdfObject o = PdfObject.parse(new PdfTokenizer(new PdfInputStream(data, first + off)), (PdfDocument) this, false, false, false, false);
            // Objects in an object stream always have generation 0.
            o.setObjectRef(num, 0);
            objects.put(num, o);
        }
        objectStreams.put(streamNumber, stream);
    }

    /**
     * @return the object itself, or the object a reference points to
     */
    public PdfObject resolveObject(PdfObject2 object) throws ParseException {
        if (object instanceof PdfReference)
            return getObject(object.getObjectNumber());
        return (PdfObject) object;
    }

    /**
     * Gives the object the next free number and adds it to the document.
     */
    public void addObject(PdfObject object) {
        // Locking on objects makes number assignment atomic between threads that call addObject.
        synchronized (objects) {
            // Numbers used by the read file or by added objects are skipped, e.g. with objects 1
            // to 3 in xref, the first added object gets 4.
            while (xref.containsKey(nextObjectNumber) || objects.containsKey(nextObjectNumber))
                nextObjectNumber++;
            object.setObjectRef(nextObjectNumber, 0);
            objects.put(nextObjectNumber, object);
        }
    }

    /**
     * Adds the object to the document under the next free number.
     * @return a reference to it
     */
    public PdfReference addIndirectObject(PdfObject object) {
        addObject(object);
        return object.getReference();
    }

    public PdfDictionary getTrailer() {
        return trailer;
    }

    public void setTrailer(PdfDictionary trailer) {
        this.trailer = trailer;
    }

    public DocumentVersionList getObjectStore() {
        return objectStore;
    }

    @Nullable
    public PdfDictionary getRootCatalog() throws ParseException {
        return trailer == null ? null : trailer.getTyped(PdfName.ROOT, PdfDictionary.class);
    }

    public byte[] getRawData() {
        return pdfData;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    // ---- pages

    private synchronized List<PdfPage> pages() throws ParseException {
        // Built once and cached; load and clear reset the cache, so updated documents are walked
        // again.
        if (pages == null) {
            List<PdfPage> list = new ArrayList<>();
            PdfDictionary root = getRootCatalog();
            PdfObject tree = root == null ? null : root.getObject(PdfName.PAGES);
            collectPages(tree, list, 0);
            pages = list;
        }
        return pages;
    }

    private void collectPages(PdfObject node, List<PdfPage> list, int depth) throws ParseException {
        PdfObject o = resolveObject(node);
        // Depth beyond 64 ends the walk, so a cyclic page tree cannot recurse without bound.
        if (!(o instanceof PdfDictionary) || depth > 64)
            return;
        PdfDictionary dict = (PdfDictionary) o;
        PdfArray kids = dict.getTyped(PdfName.KIDS, PdfArray.class);
        // A node is an inner node if typed /Pages, or if it has /Kids and is not typed /Page; any
        // other dictionary is a page, even without /Type.
        if (dict.isType(PdfName.PAGES) || (kids != null && !dict.isType(PdfName.PAGE))) {
            if (kids != null)
                for (PdfObject kid : kids)
                    collectPages(kid, list, depth + 1);
            return;
        }
        try {
            list.add(new PdfPage((PdfDocument) this, dict.getObjectNumber(), dict.getGenerationNumber(), dict));
        } catch (PdfFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    public int getPageCount() {
        try {
            return pages().size();
        } catch (ParseException e) {
            Logger.error(e);
            return 0;
        }
    }

    /**
     * @return the page at the zero-based index, or null if there is none
     */
    @Nullable
    public PdfPage getPage(int index) {
        try {
            List<PdfPage> list = pages();
            return index >= 0 && index < list.size() ? list.get(index) : null;
        } catch (ParseException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * @return the index of the page the object (a page reference or dictionary) stands for, or -1
     */
    public int indexOfPage(PdfObject2 page) {
        if (page == null)
            return -1;
        // Only object numbers are compared, so both a reference and the page dictionary itself are
        // matched.
        for (int i = 0; i < getPageCount(); i++)
            if (getPage(i).getObjectNumber() == page.getObjectNumber())
                return i;
        return -1;
    }

    // ---- forms and signatures

    @Nullable
    public PdfDictionary getAcroForm() {
        try {
            PdfDictionary root = getRootCatalog();
            return root == null ? null : root.getTyped(PdfName.ACRO_FORM, PdfDictionary.class);
        } catch (ParseException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Walks the field tree and hands each terminal field (or widget of a terminal field) with its
     * full name to the visitor.
     */
    private void walkFields(BiConsumer<String, PdfDictionary> visitor) throws ParseException {
        PdfDictionary acroForm = getAcroForm();
        PdfArray fields = acroForm == null ? null : acroForm.getTyped(PdfName.FIELDS, PdfArray.class);
        if (fields != null)
            for (PdfObject f : fields)
                walkFields(resolveObject(f), "", visitor, 0);
    }

    private void walkFields(PdfObject node, String prefix, BiConsumer<String, PdfDictionary> visitor, int depth) throws ParseException {
        // Depth beyond 32 ends the walk through /Kids.
        if (!(node instanceof PdfDictionary) || depth > 32)
            return;
        PdfDictionary dict = (PdfDictionary) node;
        String partial = PdfStringObject2.fromPdfObject(dict.getResolved(PdfName.FIELD_NAME));
        // Full names join partial /T names with dots, e.g. parent "form" and child "name" give
        // "form.name"; a node without /T adds nothing to the prefix.
        String name = partial == null ? prefix : prefix.isEmpty() ? partial : prefix + "." + partial;
        PdfArray kids = dict.getTyped(PdfName.KIDS, PdfArray.class);
        List<PdfDictionary> widgets = new ArrayList<>();
        boolean fieldKids = false;
        if (kids != null)
            for (PdfObject kid : kids) {
                PdfObject k = resolveObject(kid);
                // A kid with its own /T is a child field, and a kid without one is a widget of
                // this field.
                if (k instanceof PdfDictionary && ((PdfDictionary) k).hasKey(PdfName.FIELD_NAME)) {
                    fieldKids = true;
                    walkFields(k, name, visitor, depth + 1);
                } else if (k instanceof PdfDictionary) {
                    widgets.add((PdfDictionary) k);
                }
            }
        // A field with child fields is not terminal, so any widget kids of its own are not
        // reported.
        if (fieldKids)
            return;
        // A terminal field with no widget kids is its own widget, a field merged with its
        // annotation.
        if (widgets.isEmpty())
            widgets.add(dict);
        for (PdfDictionary w : widgets)
            visitor.accept(name, w);
    }

    /**
     * @return the terminal fields (one for each widget) of the interactive form, in the order of
     * the field tree
     */
    public List<FormField> getFormFields() throws ParseException {
        List<String> names = new ArrayList<>();
        List<PdfDictionary> widgets = new ArrayList<>();
        // Results are collected first and turned into FormField objects afterwards, because
        // FormField.create throws ParseException, which the lambda cannot throw.
        walkFields((name, dict) -> {
            names.add(name);
            widgets.add(dict);
        });
        List<FormField> result = new ArrayList<>();
        for (int i = 0; i < names.size(); i++)
            result.add(FormField.create((PdfDocument) this, widgets.get(i), names.get(i)));
        return result;
    }

    /**
     * @return the field dictionary with the full name, or null
     */
    @Nullable
    public PdfDictionary findFormField(String fullName) throws ParseException {
        List<PdfDictionary> found = new ArrayList<>();
        walkFields((name, dict) -> {
            if (name.equals(fullName))
                found.add(dict);
        });
        // Several widgets can share a full name; the first in tree order is returned.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return true if the dictionary is a signature field (/FT /Sig)
     */
    public static boolean isSignatureType(PdfDictionary field) {
        // Only /FT on the dictionary itself is checked; signatureValues also checks the parent for
        // widgets that inherit it.
        return field != null && new PdfName("Sig").equals(field.getObject(PdfName.FIELD_TYPE));
    }

    /** Signature dictionaries of the signature fields */
    private List<PdfDictionary> signatureValues() throws ParseException {
        List<PdfDictionary> widgets = new ArrayList<>();
        walkFields((name, dict) -> widgets.add(dict));
        List<PdfDictionary> result = new ArrayList<>();
        for (PdfDictionary d : widgets) {
            PdfDictionary parent = d.getTyped(PdfName.PARENT, PdfDictionary.class);
            PdfDictionary v = d.getTyped(PdfName.VALUE, PdfDictionary.class);
            // A widget may carry /V itself or take it from its parent field.
            if (v == null && parent != null)
                v = parent.getTyped(PdfName.VALUE, PdfDictionary.class);
            if (v != null && (isSignatureType(d) || isSignatureType(parent)))
                result.add(v);
        }
        return result;
    }

    /**
     * @return the number of signature fields holding a signature (/Contents)
     */
    public int getSignatureCount() throws ParseException {
        // A signature dictionary with /Contents holds a cryptographic signature.
        return (int) signatureValues().stream().filter(v -> v.hasKey(PdfName.CONTENTS)).count();
    }

    /**
     * @return the number of signed signature fields without a cryptographic signature (simple
     * signatures)
     */
    public int getSignatureAnnotationCount() throws ParseException {
        return (int) signatureValues().stream().filter(v -> !v.hasKey(PdfName.CONTENTS)).count();
    }

    /** @return the first element of the trailer /ID, or null */
    public byte[] getPrimaryHash() {
        return idElement(0);
    }

    /** @return the second element of the trailer /ID, or null */
    public byte[] getSecondaryHash() {
        return idElement(1);
    }

    private byte[] idElement(int index) {
        try {
            PdfArray id = trailer == null ? null : trailer.getTyped(PdfName.ID, PdfArray.class);
            // Only string elements count; a missing, short or non-string /ID gives null.
            if (id != null && id.size() > index && id.get(index) instanceof PdfStringObject2)
                return ((PdfStringObject2) id.get(index)).getBytes2();
        } catch (ParseException | PdfFormatException e) {
            Logger.error(e);
        }
        return null;
    }

    /**
     * @return a new one-page document whose page has the given media box and empty contents
     */
    public static PdfDocument createBlankDocument(FloatRectangle mediaBox) throws IOException, ParseException {
        // On a new document the objects are numbered 1 to 5 in the order of the addIndirectObject
        // calls: catalog, pages, page, resources, contents.
        PdfDocument doc = new PdfDocument();
        PdfDictionary catalog = new PdfDictionary(doc);
        PdfDictionary pages = new PdfDictionary(doc);
        PdfDictionary page = new PdfDictionary(doc);
        PdfDictionary contents = new PdfDictionary(doc);
        contents.setRawStream(new byte[0]);
        doc.trailer = new PdfDictionary(doc);
        doc.trailer.put(PdfName.ROOT, doc.addIndirectObject(catalog));
        catalog.put(PdfName.TYPE, PdfName.CATALOG);
        catalog.put(PdfName.PAGES, doc.addIndirectObject(pages));
        pages.put(PdfName.TYPE, PdfName.PAGES);
        pages.put(PdfName.KIDS, new PdfArray(doc.addIndirectObject(page)));
        pages.put(PdfName.COUNT, PdfInteger.valueOf(1));
        page.put(PdfName.TYPE, PdfName.PAGE);
        // pages already has a number here, given when it was added under the catalog's /Pages.
        page.put(PdfName.PARENT, pages.getReference());
        page.put(PdfName.MEDIA_BOX, new PdfArray(mediaBox.toArray()));
        page.put(PdfName.RESOURCES, doc.addIndirectObject(new PdfDictionary(doc)));
        page.put(PdfName.CONTENTS, doc.addIndirectObject(contents));
        try {
            // The document is written and parsed again, so the result has file data and an xref
            // like any read document.
            return new PdfDocument(doc.toBytes());
        } catch (PdfFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /**
     * Frees the parsed objects and pages; the document must not be used afterwards.
     */
    public void clear() {
        objects.clear();
        objectStreams.clear();
        xref.clear();
        objectStore.clear();
        pages = null;
        trailer = null;
    }

    // ---- signing

    /** Placements computed for annotation items, so changes made to them persist */
    private final Map<PDFAnnotationDataItem, AnnotationPlacement> placements = new IdentityHashMap<>();
    /** SubFilter of the signature being prepared; null for a document timestamp */
    private String pendingSubFilter;
    /** The prepared update and the offsets of its /Contents hex digits */
    private byte[] prepared;
    private int[] contentsRange;

    /**
     * Computes where the annotation goes: an explicit position array (page, left, top; in points
     * or percent), else position codes 1 to 18: top left, centre, right, then bottom left, centre,
     * right, on the first page (1-6), the last page (7-12) or a blank page after the last (13-18).
     */
    public AnnotationPlacement computeAnnotationRect(PDFAnnotationDataItem adi) throws ParseException {
        // Placements are cached by item identity, so later calls for the same item return the same
        // placement object.
        AnnotationPlacement placement = placements.get(adi);
        if (placement != null)
            return placement;
        // Defaults are 200 by 60 points and position 6, the bottom right of the first page.
        float w = adi.getPdfSigWidth() == null ? 200 : adi.getPdfSigWidth();
        float h = adi.getPdfSigHeight() == null ? 60 : adi.getPdfSigHeight();
        int[] a = adi.getPdfSigPositionArray();
        int pos = adi.getPdfSigPosition() == null ? 6 : adi.getPdfSigPosition();
        // A position array's page is 1-based and clamped at the first page; codes above 6 use the
        // last page.
        int pageIndex = a != null && a.length >= 3 ? Math.max(a[0] - 1, 0) : pos > 6 ? getPageCount() - 1 : 0;
        // The index is clamped to the last page, so an array page past the end lands on the last
        // page.
        PdfPage page = getPage(Math.min(pageIndex, getPageCount() - 1));
        if (page == null)
            throw new ParseException("PDF has no page for the signature annotation", pageIndex);
        float pw = page.getWidth();
        float ph = page.getHeight();
        float x;
        float y;
        if (a != null && a.length >= 3) {
            boolean percent = Boolean.TRUE.equals(adi.getPdfSignaturePositionUsesPercent());
            x = percent ? a[1] * pw / 100 : a[1];
            // PDF y grows upward, so a top offset becomes the bottom edge, e.g. top 100 on an
            // 842-point page with h 60 gives y 682.
            y = ph - (percent ? a[2] * ph / 100 : a[2]) - h;
        } else {
            // Codes are clamped to 1..18, then (pos - 1) % 6 gives cells 0 to 2 on top and 3 to 5
            // at the bottom; e.g. code 8 gives cell 1, top centre.
            int cell = (Math.max(1, Math.min(pos, 18)) - 1) % 6;
            // Columns sit 20 points from the page edges; on a 595-point page with w 200, cell 1
            // gives x = 20 + (595 - 40 - 200) / 2 = 197.5.
            x = 20 + (cell % 3) * (pw - 40 - w) / 2;
            y = cell < 3 ? ph - 20 - h : 20;
        }
        // A hidden annotation keeps its page but gets a zero rectangle, which
        // createSignatureAppearance treats as having no appearance.
        FloatRectangle rect = Boolean.FALSE.equals(adi.getPdfDisplayAnnotation()) ? new FloatRectangle(0, 0, 0, 0)
                : new FloatRectangle(x, y, w, h);
        placement = new AnnotationPlacement(page, Math.min(pageIndex, getPageCount() - 1), rect);
        placements.put(adi, placement);
        return placement;
    }

    /**
     * Completes the signature dictionary (filter, a /Contents placeholder of signByte bytes and a
     * /ByteRange placeholder, unless signByte is 0) and creates the signature widget with its
     * appearance: a frame with signer, reason, location and date.
     */
    public void createSignatureAppearance(PdfWriter writer, PdfDictionary page, PdfArray annots, PdfArray fields, int sigObjNum,
            int signByte, PdfDictionary ff, PDFAnnotationDataItem adi, Date now) throws ParseException {
        PdfDictionary sig = (PdfDictionary) writer.getObject(sigObjNum);
        // pendingSubFilter, set by renderPdf, decides between a signature and a document
        // timestamp.
        sig.put(PdfName.TYPE, new PdfName(pendingSubFilter == null ? "DocTimeStamp" : "Sig"));
        sig.put(PdfName.FILTER, new PdfName("Adobe.PPKLite"));
        if (signByte > 0) {
            sig.putByName("SubFilter", new PdfName(pendingSubFilter == null ? "ETSI.RFC3161" : pendingSubFilter));
            // The zeroed /Contents reserves signByte bytes, written as 2 * signByte hex digits,
            // which renderPdf then locates in the output.
            sig.put(PdfName.CONTENTS, new HexString(new byte[signByte]));
            // The ByteRange holds fixed numbers so its text has a known width; renderPdf
            // overwrites it in place with the real ranges padded to the same length.
            sig.putByName("ByteRange", new PdfArray(new int[] {0, 1000000000, 1000000000, 1000000000}));
        }
        FloatRectangle r = computeAnnotationRect(adi).getRect();
        // An existing field dictionary is reused as the widget; only a new one is linked into
        // /Fields and the page's /Annots.
        PdfDictionary widget = ff;
        if (widget == null) {
            widget = new PdfDictionary((PdfDocument) this);
            widget.put(PdfName.TYPE, PdfName.ANNOT);
            widget.put(PdfName.SUBTYPE, PdfName.WIDGET);
            widget.put(PdfName.FIELD_TYPE, new PdfName("Sig"));
            widget.put(PdfName.FIELD_NAME, PdfStringObject.fromText("Signature" + sigObjNum));
            widget.put(PdfName.ANNOTATION_FLAGS, PdfInteger.valueOf(AnnotationFlags.PRINT.getFlag() | AnnotationFlags.LOCKED.getFlag()));
            widget.put(PdfName.VALUE, sig.getReference());
            writer.wrapObject(widget);
            fields.add(widget.getReference());
            // An /Annots array of its own object is written as that object; a direct one (or a
            // new one) is written with the page dictionary that holds it.
            if (annots != null && page.getObject(PdfName.ANNOTS) instanceof PdfReference) {
                writer.wrapObject(annots);
            } else {
                if (annots == null) {
                    annots = new PdfArray();
                    page.put(PdfName.ANNOTS, annots);
                }
                writer.wrapObject(page);
            }
            annots.add(widget.getReference());
        }
        widget.put(PdfName.PARENT_PAGE, page.getReference());
        widget.put(PdfName.RECT, new PdfArray(r.toArray()));
        // A zero-sized rectangle leaves the widget without appearance stream.
        if (r.width <= 0 || r.height <= 0)
            return;
        int fs = adi.getPdfSigFontSize() == null ? 8 : adi.getPdfSigFontSize();
        // The appearance draws a half-point frame inset by 0.25 and starts the text at x 4, one
        // font size plus 2 below the top.
        StringBuilder text = new StringBuilder("q 0.5 w 0 0 0 RG 0.25 0.25 ").append(r.width - 0.5f).append(' ')
                .append(r.height - 0.5f).append(" re S Q\nBT /F1 ").append(fs).append(" Tf 0 g 4 ").append(r.height - fs - 2).append(" Td\n");
        String[] lines = {adi.getPdfSigContactInfo(), adi.getPdfSigReason(), adi.getPdfSigLocation(),
                now == null || Boolean.FALSE.equals(adi.getPdfSigShowDate()) ? null
                        : DateUtils.formatShortDateTime(now, adi.getLanguageCode() == null ? Locale.getDefault() : Locale.forLanguageTag(adi.getLanguageCode()))};
        // Empty lines are skipped, and each line moves down by the font size plus 2, e.g. 10
        // points with the default size 8.
        for (String line : lines)
            if (line != null && !line.isEmpty())
                text.append('(').append(new String(EncryptionHandler.escape(line.getBytes(new PdfCharset())), StandardCharsets.ISO_8859_1))
                        .append(") Tj 0 ").append(-(fs + 2)).append(" Td\n");
        text.append("ET\n");
        PdfDictionary font = FontFactory.createRegularFont("F1", (PdfDocument) this);
        PdfDictionary fonts = new PdfDictionary((PdfDocument) this);
        fonts.putByName("F1", font);
        PdfDictionary resources = new PdfDictionary((PdfDocument) this);
        resources.put(PdfName.FONT, fonts);
        PdfDictionary form = new PdfDictionary((PdfDocument) this);
        form.put(PdfName.TYPE, PdfName.XOBJECT);
        form.put(PdfName.SUBTYPE, PdfName.FORM);
        form.put(PdfName.BBOX, new PdfArray(new float[] {0, 0, r.width, r.height}));
        form.put(PdfName.RESOURCES, resources);
        form.setEncodedStream(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        writer.wrapObject(form);
        PdfDictionary ap = new PdfDictionary((PdfDocument) this);
        ap.put(PdfName.NORMAL_APPEARANCE, form.getReference());
        widget.put(PdfName.APPEARANCE, ap);
    }

    /**
     * Prepares a signature: writes an incremental update with form values, signature field,
     * appearance and a /Contents placeholder of signByte bytes.
     * @param subFilter the signature's SubFilter, or null for a document timestamp
     * @return the bytes the signature covers (the update without the placeholder); with signByte 0
     * the whole updated document, which then is this document's data
     */
    public byte[] renderPdf(int signByte, Date date, PDFAnnotationDataItem[] annotations, String subFilter,
            FormFieldDataItem[] formFields, boolean readOnly) throws ParseException, IOException, SignerException {
        // Without annotations, a default item with display turned off is used, so the signature
        // field is still written but invisible.
        PDFAnnotationDataItem adi = annotations != null && annotations.length > 0 ? annotations[0] : new PDFAnnotationDataItem();
        if (annotations == null || annotations.length == 0)
            adi.setPdfDisplayAnnotation(false);
        pendingSubFilter = subFilter;
        PdfWriter writer = new PdfWriter((PdfDocument) this);
        SignatureAnnotationWriter saw = new SignatureAnnotationWriter((PdfDocument) this, writer);
        saw.updateFields(formFields, readOnly);
        saw.addItem(adi);
        saw.updateAcroForm(adi);
        // The form field is configured only for a real signature, not for a timestamp,
        // endorsement, initials or annotation-only item.
        if (subFilter != null && !adi.getIsEndorsement() && !adi.getIsInitials() && !adi.getIsAnnotationOnly())
            saw.configureFormField(adi);
        if (date != null) {
            saw.setSigningDate(date);
            saw.setSignTime(date);
        }
        saw.setSignatureMetadata(adi);
        saw.addSignatureInfo(adi);
        saw.writeSignature(adi, date, signByte, true);
        saw.addFieldsToAcroForm(adi);
        saw.markModifiedBy("Acme PdfSeal", readOnly);
        byte[] bytes = writer.encodeIncremental();
        // Placements belong to one render; the next render computes them again for the updated
        // document.
        placements.clear();
        // With signByte 0 there is no placeholder, and the update becomes the document data
        // directly.
        if (signByte <= 0) {
            load(bytes);
            return bytes;
        }
        // The placeholder is the hex string of signByte zero bytes, e.g. signByte 2 gives <0000>.
        byte[] placeholder = ("<" + "00".repeat(signByte) + ">").getBytes(StandardCharsets.US_ASCII);
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int a = text.lastIndexOf(new String(placeholder, StandardCharsets.ISO_8859_1));
        String range = "[0 1000000000 1000000000 1000000000]";
        int rangePos = text.lastIndexOf(range);
        // Both matches must lie in the appended update, past the old data; a match earlier in the
        // file belongs to an older revision.
        if (a < pdfData.length || rangePos < pdfData.length)
            throw new ParseException("Signature placeholder not found in prepared PDF", 0);
        int b = a + placeholder.length;
        // The ranges cover everything but the placeholder with its brackets, e.g. a 100, a
        // placeholder of 10 bytes and a 200-byte file give [0 100 110 90].
        String actual = "[0 " + a + " " + b + " " + (bytes.length - b) + "]";
        // Spaces before the closing bracket keep the array exactly as long as the placeholder
        // array, so no offset after it moves.
        actual = actual.substring(0, actual.length() - 1) + " ".repeat(range.length() - actual.length()) + "]";
        System.arraycopy(actual.getBytes(StandardCharsets.US_ASCII), 0, bytes, rangePos, range.length());
        prepared = bytes;
        // contentsRange spans only the hex digits between the angle brackets.
        contentsRange = new int[] {a + 1, b - 1};
        // The bytes to sign are the file with the placeholder cut out, exactly what the byte range
        // describes.
        byte[] covered = new byte[bytes.length - placeholder.length];
        System.arraycopy(bytes, 0, covered, 0, a);
        System.arraycopy(bytes, b, covered, a, bytes.length - b);
        return covered;
    }

    /**
     * Prepares a CAdES signature, see {@link #renderPdf}.
     */
    public byte[] signDocument(int signByte, Date date, PDFAnnotationDataItem[] annotations, FormFieldDataItem[] formFields,
            boolean readOnly) throws ParseException, IOException, SignerException {
        return renderPdf(signByte, date, annotations, "ETSI.CAdES.detached", formFields, readOnly);
    }

    /**
     * Simple signing: adds the signature annotations and form values without a cryptographic
     * signature.
     * @return the updated document
     */
    public byte[] sign(Date date, PDFAnnotationDataItem[] annotations, FormFieldDataItem[] formFields, boolean flatten)
            throws ParseException, IOException, SignerException {
        // A signByte of 0 makes renderPdf return the whole updated document without placeholder;
        // flatten is passed on as the read-only flag.
        return renderPdf(0, date, annotations, "ETSI.CAdES.detached", formFields, flatten);
    }

    /**
     * Puts the CMS signature (or timestamp token) into the placeholder of the prepared update;
     * the result becomes this document's data.
     * @throws ParseException if nothing is prepared or the signature does not fit
     */
    public void fillSignature(byte[] cms) throws ParseException {
        if (prepared == null)
            throw new ParseException("No prepared signature to fill", 0);
        byte[] hex = HexUtil.toHex(cms).getBytes(StandardCharsets.US_ASCII);
        // Each CMS byte takes two hex digits, e.g. a 4000-byte CMS uses 8000 of the reserved
        // digits, and the rest stay zero.
        if (hex.length > contentsRange[1] - contentsRange[0])
            throw new ParseException("Signature of " + cms.length + " bytes does not fit the reserved space", 0);
        // The prepared bytes are copied and prepared is cleared only after load succeeds, so a
        // failed load leaves the preparation in place.
        byte[] signed = prepared.clone();
        System.arraycopy(hex, 0, signed, contentsRange[0], hex.length);
        try {
            load(signed);
        } catch (PdfFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
        prepared = null;
    }

    // ---- merging and form filling

    /**
     * Inserts the pages of another PDF before the page at index (at the end for the page count),
     * as an incremental update of this document.
     */
    public void insertPdfBytes(byte[] otherPdf, int index) throws ParseException, IOException, SignerException {
        PdfDocument other = new PdfDocument(otherPdf);
        PdfWriter writer = new PdfWriter((PdfDocument) this);
        // Imported objects get numbers above every number this document uses and at least its
        // /Size; the sort below maps a new number back by subtracting offset.
        int offset = Math.max(nextFreeNumber(), trailer.getObject(PdfName.SIZE) instanceof PdfNumber
                ? ((PdfNumber) trailer.getObject(PdfName.SIZE)).intValue() : 0);
        for (int i = 0; i < other.getPageCount(); i++) {
            PdfDictionary page = other.getPage(i).getPageDictionary();
            // Inheritable entries are copied onto each page because the page gets a new parent and
            // would lose values inherited from its old tree.
            for (PdfName key : new PdfName[] {PdfName.RESOURCES, PdfName.MEDIA_BOX, PdfName.CROP_BOX, PdfName.ROTATE})
                if (!page.hasKey(key) && ObjectLookup.findInheritedValue(page, key, PdfObject.class) != null)
                    page.put(key, ObjectLookup.findInheritedValue(page, key, PdfObject.class));
        }
        List<PdfReference> newPages = new ArrayList<>();
        for (int n : new ArrayList<>(other.xref.keySet())) {
            PdfObject o = other.getObject(n);
            // Xref and object streams are skipped; the objects inside them are imported one by one
            // instead.
            if (o == null || o instanceof PdfDictionary && ((PdfDictionary) o).isTypeOneOf(new PdfName("XRef"), new PdfName("ObjStm")))
                continue;
            int num = writer.insertObject(o, offset);
            if (o instanceof PdfDictionary && ((PdfDictionary) o).isType(PdfName.PAGE))
                newPages.add(new PdfReference(num, 0));
        }
        // New pages are ordered by their index in the other document, found by mapping each new
        // number back through offset.
        newPages.sort((x, y) -> Integer.compare(other.indexOfPage(new PdfReference(x.getObjectNumber() - offset, 0)),
                other.indexOfPage(new PdfReference(y.getObjectNumber() - offset, 0))));
        // Copies of /Pages and its /Kids are changed and written, leaving the read objects
        // unchanged.
        PdfDictionary pages = writer.resolveValue(writer.getCatalog(), PdfName.PAGES, PdfDictionary.class).copy();
        PdfArray kids = writer.resolveValue(pages, PdfName.KIDS, PdfArray.class).copy();
        // The insertion point is clamped to 0..kids.size(), and pages are inserted in order from
        // there.
        int at = Math.max(0, Math.min(index, kids.size()));
        for (PdfReference ref : newPages) {
            ((PdfDictionary) writer.getObject(ref.getObjectNumber())).put(PdfName.PARENT, pages.getReference());
            kids.getItems().add(at++, ref);
        }
        pages.put(PdfName.KIDS, kids);
        PdfObject count = pages.getObject(PdfName.COUNT);
        // /Count grows by the number of imported pages; a missing /Count is taken as 0.
        pages.put(PdfName.COUNT, PdfInteger.valueOf((count instanceof PdfNumber ? ((PdfNumber) count).intValue() : 0) + newPages.size()));
        writer.wrapObject(pages);
        // Reloading makes the update this document's data and resets the page list and caches.
        load(writer.encodeIncremental());
    }

    /**
     * Appends the pages of another PDF, see {@link #insertPdfBytes}.
     */
    public void append(byte[] otherPdf) throws ParseException, IOException, SignerException {
        insertPdfBytes(otherPdf, getPageCount());
    }

    /**
     * Fills form fields by full name.
     * @return the document, updated incrementally if any value changed
     */
    public static ResolvedObject fillForm(byte[] pdf, FormFieldDataItem[] items) throws ParseException, IOException, SignerException {
        PdfDocument doc = new PdfDocument(pdf);
        boolean modified = false;
        for (FormField field : doc.getFormFields())
            for (FormFieldDataItem item : items)
                if (item.getName().equals(field.getFullName()) && !String.valueOf(item.getValue()).equals(field.getValue()))
                    modified = true;
        // An unchanged form is returned as read, without any update.
        if (modified) {
            PdfWriter writer = new PdfWriter(doc);
            new SignatureAnnotationWriter(doc, writer).updateFields(items, false);
            doc.load(writer.encodeIncremental());
        }
        return new ResolvedObject(doc, modified);
    }

    private int nextFreeNumber() {
        // Gives one more than the highest number in xref or objects, or 1 when both are empty.
        int max = 0;
        for (int n : xref.keySet())
            max = Math.max(max, n);
        for (int n : objects.keySet())
            max = Math.max(max, n);
        return max + 1;
    }

    // ---- encryption

    public boolean isEncrypted() {
        return securityHandler != null;
    }

    public boolean hasEncryptDict() {
        return encryptDict != null;
    }

    public EncryptionHandler getSecurityHandler() {
        return securityHandler;
    }

    public byte[] decryptBytes(byte[] bytes, int objectNumber, int generation) throws ParseException, PdfFormatException {
        // Without a security handler the bytes are returned unchanged.
        return securityHandler == null ? bytes : securityHandler.decrypt(bytes, objectNumber, generation, false);
    }

    /**
     * @return true if the first object of the file is a linearization dictionary
     */
    public boolean isLinearized() {
        // Only the first object header within the first 1024 bytes is checked.
        Matcher m = OBJ_HEADER.matcher(new String(pdfData, 0, Math.min(pdfData.length, 1024), StandardCharsets.ISO_8859_1));
        if (!m.find())
            return false;
        try {
            PdfObject first = getObject(Integer.parseInt(m.group(1)));
            return first instanceof PdfDictionary && ((PdfDictionary) first).getByName("Linearized") != null;
        } catch (ParseException e) {
            return false;
        }
    }

    // ---- writing

    /**
     * @return the bytes of a read (or signed) document; for a new document, the document written
     * from the objects added to it and the trailer
     */
    public byte[] toBytes() throws IOException {
        // A read document returns its stored data unchanged; objects added later are not part of
        // it.
        if (pdfData.length > 0)
            return pdfData;
        PdfDictionary trail = trailer;
        // Without a trailer, an added dictionary with /Root serves as one, the last found in map
        // iteration winning.
        if (trail == null)
            for (PdfObject o : objects.values())
                if (o instanceof PdfDictionary && ((PdfDictionary) o).getObject(PdfName.ROOT) != null)
                    trail = (PdfDictionary) o;
        if (trail == null)
            throw new IOException("PDF document has no trailer");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.7\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
        Map<Integer, IndirectObject> body = new TreeMap<>();
        // The TreeMap orders objects by number, and the trailer dictionary itself is left out of
        // the body.
        for (Map.Entry<Integer, PdfObject> e : objects.entrySet())
            if (e.getValue() != trail)
                body.put(e.getKey(), new IndirectObject(e.getValue(), e.getKey(), 0));
        // /Root must be a reference here for the cast to succeed.
        PdfReference root = (PdfReference) trail.getObject(PdfName.ROOT);
        out.writeBytes(writeXrefAndTrailer(body, trail, root, out.size(), null));
        return out.toByteArray();
    }

    /**
     * Writes objects, an xref table and a trailer, to be placed at filePosition of the file.
     * @param prevXref offset of the previous xref section, or null for a new file
     */
    public byte[] writeXrefAndTrailer(Map<Integer, IndirectObject> objs, PdfDictionary trailerData, PdfReference root,
            int filePosition, Integer prevXref) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // When appending to data that does not end in an end-of-line, a newline comes first so the
        // first object starts on its own line; that byte is counted in the offsets.
        if (filePosition > 0 && pdfData.length > 0 && pdfData[pdfData.length - 1] != '\n' && pdfData[pdfData.length - 1] != '\r')
            out.write('\n');
        TreeMap<Integer, Integer> offsets = new TreeMap<>();
        for (IndirectObject io : objs.values()) {
            // Offsets are absolute file positions: filePosition plus what is already written.
            offsets.put(io.getObjectNumber(), filePosition + out.size());
            io.writeTo(out, securityHandler);
        }
        int xrefPos = filePosition + out.size();
        // Object 0 is always listed as the head of the free list with generation 65535.
        StringBuilder sb = new StringBuilder("xref\n0 1\n0000000000 65535 f \n");
        List<Integer> nums = new ArrayList<>(offsets.keySet());
        for (int i = 0; i < nums.size(); ) {
            int j = i;
            // Consecutive numbers form one subsection, e.g. objects 1, 2, 3 and 7 give subsections
            // "1 3" and "7 1".
            while (j + 1 < nums.size() && nums.get(j + 1) == nums.get(j) + 1)
                j++;
            sb.append(nums.get(i)).append(' ').append(j - i + 1).append('\n');
            for (int k = i; k <= j; k++)
                sb.append(String.format("%010d %05d n \n", offsets.get(nums.get(k)), objs.get(nums.get(k)) == null ? 0 : objs.get(nums.get(k)).getGenerationNumber()));
            i = j + 1;
        }
        out.writeBytes(sb.toString().getBytes(StandardCharsets.US_ASCII));
        PdfDictionary t = new PdfDictionary();
        // Only these entries of the given trailer are carried over; /Size, /Root and /Prev are set
        // below.
        for (String key : new String[] {"Root", "Info", "ID", "Encrypt"}) {
            PdfObject v = trailerData.getByName(key);
            if (v != null)
                t.putByName(key, v);
        }
        // /Size is one past the highest written number, raised to the old /Size so an update never
        // shrinks it.
        int size = nums.isEmpty() ? 1 : nums.get(nums.size() - 1) + 1;
        if (trailerData.getObject(PdfName.SIZE) instanceof PdfNumber)
            size = Math.max(size, ((PdfNumber) trailerData.getObject(PdfName.SIZE)).intValue());
        t.put(PdfName.SIZE, PdfInteger.valueOf(size));
        t.put(PdfName.ROOT, root);
        if (prevXref != null)
            t.put(PdfName.PREV, PdfInteger.valueOf(prevXref));
        out.writeBytes("trailer\n".getBytes(StandardCharsets.US_ASCII));
        // The trailer is written without the handler, as PDF encryption does not apply to trailer
        // strings such as /ID.
        t.writeTo(out, null);
        out.writeBytes(("\nstartxref\n" + xrefPos + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }
}

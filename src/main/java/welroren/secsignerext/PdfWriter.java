package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * The Class PdfWriter.
 */
public class PdfWriter {
    private PdfDocument document;
    private PdfDictionary trailer;
    private PdfDictionary catalog;
    private List<PdfDictionary> newPages;
    private Map<Integer, PdfPage> pageCache = new HashMap<>();
    private Map<PdfName, PdfDictionary> fonts = new HashMap<>();
    private final Map<Integer, IndirectObject> indirectObjects = new LinkedHashMap<>();
    private Set<String> fieldNames;

    private final boolean isNew;

    /**
     * Instantiates a new pdf writer.
     *
     * @param document the document
     * @throws ParseException
     */
    public PdfWriter(PdfDocument document) throws ParseException {
        this.document = document;
        trailer = document.objectStore.getFirstDictionary().copy();
        catalog = trailer.getTyped(PdfName.ROOT, PdfDictionary.class).copy();
        isNew = false;
        // The catalog is part of the update set from the start.
        registerCatalog();
    }

    /**
     * Instantiates a new pdf writer.
     */
    public PdfWriter() {
        isNew = true;
        // Init internal structures for a new document
        initNewDocument();
    }

    public int insertObject(PdfObject newObj, int offs) {
        // Every number in the inserted object is moved by the same offset. With offs 100, object 5
        // becomes 105 and a reference "7 0 R" inside it becomes "107 0 R", so references between
        // inserted objects stay consistent.
        int objNum = newObj.getObjectNumber() + offs;
        boolean isPage = newObj.getClass() == PdfDictionary.class && ((PdfDictionary) newObj).isType(PdfName.PAGE);
        IndirectObject i = new IndirectObject(newObj, objNum, 0);
        indirectObjects.put(i.getObjectNumber(), i);
        // The check is on the exact class, so subclasses of PdfArray or PdfDictionary are stored
        // but their references are not shifted.
        if (newObj.getClass() == PdfArray.class)
            shiftReferences((PdfArray) newObj, offs, isPage);
        else if (newObj.getClass() == PdfDictionary.class)
            shiftReferences((PdfDictionary) newObj, offs, isPage);
        return objNum;
    }

    private final void shiftReferences(PdfDictionary dict, int offs, boolean isPage) {
        // We have to change indirect references accordingly
        for (PdfName key : dict.getEntries().keySet()) {
            PdfObject obj = dict.getObject(key);
            if (obj == null) continue;
            if (obj.getClass() == PdfReference.class) {
                // Direct references
                PdfReference ref = (PdfReference) obj;
                ref.setObjectNumber(ref.getObjectNumber() + offs);
            } else if (obj.getClass() == PdfDictionary.class) {
                shiftReferences((PdfDictionary) obj, offs, isPage);
            } else if (obj.getClass() == PdfArray.class) {
                shiftReferences((PdfArray) obj, offs, isPage);
            }
        }
    }

    private final void shiftReferences(PdfArray arr, int offs, boolean isPage) {
        for (PdfObject2 item : arr) {
            if (item == null) continue;
            if (item.getClass() == PdfReference.class) {
                PdfReference ref = (PdfReference) item;
                ref.setObjectNumber(ref.getObjectNumber() + offs);
            } else if (item.getClass() == PdfDictionary.class) {
                shiftReferences((PdfDictionary) item, offs, isPage);
            } else if (item.getClass() == PdfArray.class) {
                shiftReferences((PdfArray) item, offs, isPage);
            }
        }
    }

    /**
     * Wraps the pdf object with an IndirectObject and registers it at the PDFDocument and PDFWriter
     *
     * @param pdfObject the object to wrap
     * @return the wrapping IndirectObject
     */
    public IndirectObject wrapObject(PdfObject pdfObject) {
        return wrapObject(pdfObject, false);
    }

    /**
     * Wraps the pdf object with an IndirectObject and registers it at the PDFDocument and PDFWriter
     *
     * @param pdfObject the object to wrap
     * @param override  if true the object is added to the document even if it already has an object number
     * @return the wrapping IndirectObject
     */
    public IndirectObject wrapObject(PdfObject pdfObject, boolean override) {
        IndirectObject wrapped = new IndirectObject(pdfObject);
        registerObject(wrapped, override);
        return wrapped;
    }

    /**
     * Registers the IndirectObject at the PDFDocument and PDFWriter
     *
     * @param indirectObject the object to register
     */
    public void registerObject(IndirectObject indirectObject) {
        registerObject(indirectObject, false);
    }

    /**
     * Registers the IndirectObject at the PDFDocument and PDFWriter
     *
     * @param indirectObject the object to register
     * @param override       if true the object is added to the document even if it already has an object number
     */
    public void registerObject(IndirectObject indirectObject, boolean override) {
        PdfObject obj = indirectObject.getObject();
        // In a new document an object without a number gets one from the document, but this branch
        // never puts it into indirectObjects, so it is written only through the document's own
        // output.
        if (isNew && indirectObject.getObjectNumber() == 0) {
            // We do not have an object number yet if it is not registered at the PDFDocument
            PdfReference ref = document.addIndirectObject(obj);
            indirectObject.objectNumber = ref.getObjectNumber();
            indirectObject.generationNumber = ref.getGenerationNumber();
        } else {
            // An object that already has a number is only recorded as changed. With override it is
            // added to the document again and takes whatever number the document then gives it.
            if (obj.getObjectNumber() == 0 || override) {
                document.addObject(obj);
                indirectObject.objectNumber = indirectObject.getObject().getObjectNumber();
                indirectObject.generationNumber = indirectObject.getObject().getGenerationNumber();
            }
            // Keyed by object number, so registering the same object again replaces its entry
            // rather than adding one. The LinkedHashMap keeps the position of the first
            // registration, and each number is written once in the update.
            indirectObjects.put(obj.getObjectNumber(), indirectObject);
        }
    }

    /**
     * Registers the catalog at the PDFDocument and PDFWriter
     */
    public void registerCatalog() {
        wrapObject(getCatalog());
    }

    /**
     * Adds the font to the given resource dictionary and returns the key(name)
     * of the created font description.
     *
     * @param resources the resources dictionary
     * @param source    the font source
     * @return the dictionary key of the created font description
     */
    public PdfName addFont(PdfDictionary resources, FontFactory.FontSource source) {
        return addFont(resources, source, false);
    }


    /**
     * Adds the font to the given resource dictionary and returns the key(name)
     * of the created font description.
     *
     * @param resources the resources dictionary
     * @param source    the font source
     * @param register  If true then register (wrap) the created font dictionary.
     * @return the dictionary key of the created font description
     */
    public PdfName addFont(PdfDictionary resources, FontFactory.FontSource source, boolean register) {
        PdfDictionary fontDict = null;
        PdfName key = fontKey(source);
        // When the resources already hold this key nothing is added. The key is returned even if
        // creation failed below and no entry exists for it.
        if (!resources.hasKey(key)) {
            try {
                // Font dictionaries are cached by key, so one font source shares one dictionary
                // across resource dictionaries.
                if (fonts.containsKey(key)) {
                    fontDict = fonts.get(key);
                    // A dictionary put directly carries its container's number, not its own
                    if (register && resolveObject(fontDict.getObjectNumber()) != fontDict) {
                        wrapObject(fontDict, true);
                    }
                } else {
                    fontDict = FontFactory.createFontDictionary(source, key, document);
                    if (register) {
                        wrapObject(fontDict);
                    }
                    fonts.put(key, fontDict);
                }
                if (register) {
                    resources.put(key, fontDict.getReference());
                } else {
                    resources.put(key, fontDict);
                }
            } catch (ParseException e) {
                Logger.warn("Cannot add font '" + source.getName() + "' to dictionary!");
            }
        }
        return key;
    }


    /**
     * Returns a font key name (the pdf name string) for the given font source.
     *
     * @param source the font source
     * @return the font key
     */
    public static PdfName fontKey(FontFactory.FontSource source) {
        // The same source always yields the same key, which makes repeated addFont calls for it
        // idempotent.
        return new PdfName(source.getName() + '-' + source.hashCode());
    }

    /**
     * Creates the document id bytes.
     *
     * @return the byte[]
     */
    public static final byte[] createDocumentId() {
        // The time and free-memory string is encrypted under a fresh random 16-byte key, so two
        // calls in the same millisecond still give different bytes.
        long tv = System.currentTimeMillis();
        long fm = Runtime.getRuntime().freeMemory();
        String idStrBase = tv + "+" + fm;
        byte[] key = new byte[16];
        new Random().nextBytes(key);
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKey(key);
        return cipher.encrypt(idStrBase.getBytes());
    }


    /**
     * Adds the page and returns its dictionary.
     *
     * @param width  the width
     * @param height the height
     * @return the pdf dictionary
     */
    public PdfDictionary addPage(int width, int height) {
        if (newPages == null) {
            newPages = new ArrayList<>();
        }
        // Create mediabox
        PdfArray mb = new PdfArray();
        mb.add(PdfInteger.valueOf(0));
        mb.add(PdfInteger.valueOf(0));
        mb.add(PdfInteger.valueOf(width));
        mb.add(PdfInteger.valueOf(height));

        // Create resources and empty subdictionaries
        PdfDictionary resources = new PdfDictionary(document);
        resources.put(PdfName.FONT, wrapObject(new PdfDictionary(document)).getReference());
        resources.put(PdfName.XOBJECT, wrapObject(new PdfDictionary(document)).getReference());

        // Create page dictionary
        PdfDictionary pageDict = new PdfDictionary(document);
        // Registered before it is filled; later puts go into the same dictionary object the
        // wrapper holds.
        wrapObject(pageDict);
        pageDict.put(PdfName.TYPE, PdfName.PAGE);
        pageDict.put(PdfName.PARENT, catalog.getObject(PdfName.PAGES));
        pageDict.put(PdfName.MEDIA_BOX, mb);
        pageDict.put(PdfName.RESOURCES, wrapObject(resources).getReference());
        // Create new content stream
        PdfDictionary dict = new PdfDictionary(document);
        // The content stream is registered like the other new objects of the page.
        pageDict.put(PdfName.CONTENTS, wrapObject(dict).getReference());

        // Add page to pages dict
        try {
            PdfDictionary pagesDict = resolveValue(catalog, PdfName.PAGES, PdfDictionary.class);
            if (pagesDict == null) {
                Logger.warn("Did not find a Pages dictionery in the document trailer.");
            } else {
                PdfArray kids = resolveValue(pagesDict, PdfName.KIDS, PdfArray.class);
                // A Pages dictionary without Kids gets a new array. Count is then set from the
                // array size, so it counts only direct kids.
                if (kids == null) {
                    kids = new PdfArray();
                    pagesDict.put(PdfName.KIDS, kids);
                }
                kids.add(pageDict.getReference());
                pagesDict.put(PdfName.COUNT, PdfInteger.valueOf(kids.size()));
                // Re-registered so the changed Pages dictionary is included in the output.
                wrapObject(pagesDict);
            }
        } catch (ParseException e) {
            Logger.error(e);
        }

        // Pages created here are indexed from 0 in newPages, in the order they were added.
        newPages.add(pageDict);
        return pageDict;
    }

    public void addFormField(PositionedFormField formField) throws ParseException, SignerException {
        if (formField == null)
            return;
        addFormField(formField.createWidget(), formField.getPageNumber(), formField.getLocation(), formField.isRequired());
    }

    public void addFormField(AbstractFormField formField, int pageNumber, FloatRectangle fieldRect) throws ParseException, SignerException {
        addFormField(formField, pageNumber, fieldRect, false);
    }

    /**
     * add form field to acroform
     *
     * @param formField  the formfield object with the fieldname and font
     * @param pageNumber the pagenumber the field is to be added
     * @param fieldRect  the position rectangle on the page
     * @param required   true if the field is required to be filled
     */
    public void addFormField(AbstractFormField formField, int pageNumber, FloatRectangle fieldRect, Boolean required) throws ParseException, SignerException {
        if (formField == null)
            return;

        // add field name to set
        // (might throw an exception if name already exists)
        Set<String> fieldNames = getFieldNames();
        // Checked before anything is modified, so a duplicate name leaves the document unchanged.
        // The set covers both existing fields and names added through this writer.
        if (fieldNames.contains(formField.getFieldName()))
            throw new SignerException("A formfield with name '" + formField.getFieldName() + "' already exist in PDF document or was already added.");

        boolean newAcroForm = false;

        PdfDictionary pageDict = getPageDictionary(pageNumber);

        // create AcroForm object if it doesn't already exist
        PdfDictionary acroForm = resolveValue(getCatalog(), PdfName.ACRO_FORM, PdfDictionary.class);
        if (acroForm == null) {
            acroForm = new PdfDictionary(getDocument());
            wrapObject(acroForm);
            getCatalog().put(PdfName.ACRO_FORM, acroForm.getReference());
            newAcroForm = true;
        }


        // get DR dictionary
        // create if necessary
        PdfDictionary DR = resolveValue(acroForm, PdfName.DR, PdfDictionary.class);
        if (DR == null) {
            DR = new PdfDictionary(getDocument());
            wrapObject(DR);
            acroForm.put(PdfName.DR, DR.getReference());
        } else if (acroForm.getObject(PdfName.DR) instanceof PdfReference) {
            wrapObject(DR);
        }

        // get Font dictionary
        // create if necessary
        PdfDictionary FONT = resolveValue(DR, PdfName.FONT, PdfDictionary.class);
        if (FONT == null) {
            FONT = new PdfDictionary(getDocument());
            wrapObject(FONT);
            DR.put(PdfName.FONT, FONT.getReference());
        } else if (DR.getObject(PdfName.FONT) instanceof PdfReference) {
            wrapObject(FONT);
        }

        // add font to DR dictionary
        addFont(FONT, formField.getFont(), true);

        // get Fields array
        PdfArray fieldsArray = resolveValue(acroForm, PdfName.FIELDS, PdfArray.class);
        if (fieldsArray == null) {
            fieldsArray = new PdfArray();
        }
        // A newly created AcroForm is already registered; an existing one is re-registered
        // because its Fields entry changes.
        if (!newAcroForm) {
            wrapObject(acroForm);
        }
        acroForm.put(PdfName.FIELDS, fieldsArray);

        // get Annots array
        boolean annotssIndirect = (pageDict.getObject(PdfName.ANNOTS) instanceof PdfReference);
        PdfArray annots = resolveValue(pageDict, PdfName.ANNOTS, PdfArray.class);
        if (annots == null) {
            annots = new PdfArray();
            pageDict.put(PdfName.ANNOTS, annots);
            wrapObject(pageDict);
        } else if (annotssIndirect) {
            wrapObject(annots);
        } else {
            wrapObject(pageDict);
        }

        // create widget annotation
        PdfDictionary inputDict = formField.createAnnotation(this, pageNumber, fieldRect, required);

        fieldsArray.add(inputDict.getReference());
        annots.add(inputDict.getReference());

        // add field name to set
        fieldNames.add(formField.getFieldName());
    }

    /**
     * Returns a complete list of all field names of the document including not yet written widget field names.
     *
     * @return the complete field list
     */
    private final Set<String> getFieldNames() throws ParseException, PdfFormatException {
        if (fieldNames == null) {
            // Built once and then cached; later additions go into the same set.
            fieldNames = document.getFormFields()
                    .stream()
                    .map(FormField::getFullName)
                    .collect(Collectors.toSet());
        }
        return fieldNames;
    }

    /**
     * To document.
     *
     * @return the pdf document
     * @throws ParseException
     * @throws IOException
     */
    public PdfDocument toDocument() throws ParseException, IOException, SignerException {
        if (isNew) {
            // Check if document contains at least one page, add one if not
            PdfDictionary pages = resolveValue(getCatalog(), PdfName.PAGES, PdfDictionary.class);
            PdfArray kids = resolveValue(pages, PdfName.KIDS, PdfArray.class);
            if (kids == null || kids.size() == 0) {
                // A new document must have at least one page; 595 x 842 is A4 portrait in PDF
                // points.
                addPage(595, 842);
            }
            return new PdfDocument(document.toBytes());
        } else {
            // Return a rewritten PDF document
            byte[] result = encodeIncremental();
            PdfDocument pdfDoc = new PdfDocument(result);
            // Keeps the source URI on the reparsed result.
            pdfDoc.setUri(document.getUri());
            return pdfDoc;
        }
    }

    /**
     * Appends an incremental update to the bytes of the source document.
     *
     * @return the bytes of the updated document
     * @throws IOException the i/o exception
     * @throws ParseException
     */
    public byte[] encodeIncremental() throws IOException, ParseException {

        // Copy all bytes from source document
        int sourceSize = document.pdfData.length;

        // Write modified objects and trailer
        byte[] writerBytes = encodeNewObjects(sourceSize);
        byte[] docBytes = new byte[sourceSize + writerBytes.length];

        // The source bytes are kept unchanged and the update is appended after them. Passing
        // sourceSize as the file position makes the new xref offsets absolute within the combined
        // file.
        System.arraycopy(document.pdfData, 0, docBytes, 0, sourceSize);
        System.arraycopy(writerBytes, 0, docBytes, sourceSize, writerBytes.length);
        return docBytes;
    }

    /**
     * Encodes the modifications made to the document.
     *
     * @param filePosition position at which the encoded bytes are appended
     * @return the encoded bytes
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws ParseException
     */
    public byte[] encodeNewObjects(int filePosition) throws IOException, ParseException {
        Logger.info("Encoding new objects for new PDF document version.");
        long start = System.currentTimeMillis();

        PdfDictionary catalog = getCatalog();
        PdfDictionary trailData = getTrailer();

        // Make sure the root catalog goes into the xref and trailer table
        wrapObject(catalog);

        // Write xref table and trailer
        final Integer prevXref = document.xrefOffsets.stream().filter(i -> i >= 0).findFirst().get();
        byte[] buffer = document.writeXrefAndTrailer(indirectObjects, trailData, catalog.getReference(), filePosition, prevXref);

        Logger.info("Encoding of new objects for new PDF document version took " + (System.currentTimeMillis() - start) + "ms.");

        return buffer;
    }


    /**
     * Initializes the trailer dictionary, creates an id and reserves a indirect reference for the catalog.
     */
    private final void initNewDocument() {
        // Create new PDF document
        document = new PdfDocument();
        trailer = new PdfDictionary(document);

        PdfDictionary catalog = new PdfDictionary(document);
        PdfDictionary info = new PdfDictionary(document);
        PdfDictionary pages = new PdfDictionary(document);
        pages.put(PdfName.TYPE, PdfName.PAGES);
        pages.put(PdfName.KIDS, new PdfArray());

        // Init trailer with catalog and id
        PdfStringObject idString = PdfStringObject.fromBytes(createDocumentId(), PdfString.StringForm.HEX);
        // Catalog and Info only get reserved references here and are filled in afterwards.
        trailer.put(PdfName.ROOT, document.addIndirectObject(catalog));
        trailer.put(PdfName.INFO, document.addIndirectObject(info));
        // A new document uses the same string for both ID entries.
        trailer.put(PdfName.ID, new PdfArray(idString, idString));

        catalog.put(PdfName.TYPE, PdfName.CATALOG);
        catalog.put(PdfName.PAGES, document.addIndirectObject(pages));
        this.catalog = catalog;

        // Set producer, creator and dates
        info.put(PdfName.PRODUCER, PdfStringObject.fromText("Acme Document Writer"));
        info.put(PdfName.CREATOR, PdfStringObject.fromText("Acme Document Writer"));
        // One date object serves as both creation and modification date.
        PdfDateString creationDate = new PdfDateString();
        info.put(PdfName.MODIFICATION_DATE, creationDate);
        info.put(PdfName.CREATION_DATE, creationDate);

        // Register the trailer at the document
        document.addIndirectObject(trailer);
    }

    /**
     * Gets the document.
     *
     * @return the document
     */
    public PdfDocument getDocument() {
        return this.document;
    }

    /**
     * Gets the document trailer.
     *
     * @return the trailer
     */
    public PdfDictionary getTrailer() {
        return this.trailer;
    }

    /**
     * Gets the dictionary root element of the document.
     *
     * @return the catalog
     */
    public PdfDictionary getCatalog() {
        return this.catalog;
    }

    /**
     * Gets the acro form.
     *
     * @return the acro form
     */
    public PdfDictionary getAcroForm() {
        try {
            return resolveValue(getCatalog(), PdfName.ACRO_FORM, PdfDictionary.class);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Gets the page wrapper for the given page dictionary.
     *
     * @param pageDict the page dictionary
     * @return the page
     */
    public PdfPage getPage(PdfDictionary pageDict) throws ParseException, PdfFormatException {
        Integer pgNum = pageDict.getObjectNumber();
        // Cached by object number, so each page dictionary gets one wrapper instance.
        PdfPage page = pageCache.get(pgNum);
        if (page == null) {
            page = new PdfPage(this.getDocument(), pageDict);
            pageCache.put(pgNum, page);
        }
        return page;
    }


    /**
     * Gets the object with the given number.
     *
     * @param num the num
     * @return the object
     */
    public PdfObject getObject(int num) {
        IndirectObject obj = this.indirectObjects.get(Integer.valueOf(num));
        return obj == null ? null : obj.getObject();
    }

    /**
     * Gets the object with the given number.
     *
     * @param num the num
     * @return the object
     * @throws ParseException
     */
    public PdfObject resolveObject(int num) throws ParseException {
        // Objects registered with the writer win over the document's, so modified versions are
        // what callers see.
        PdfObject obj = this.getObject(num);
        return obj == null ? this.document.getObject(num) : obj;
    }

    /**
     * Gets the object referenced by the given key in the dictionary and resolves references.
     *
     * @param dict the dict
     * @param key  the key
     * @return the value
     * @throws ParseException
     */
    public PdfObject2 resolveValue(PdfDictionary dict, PdfName key) throws ParseException {
        PdfObject2 value = dict.getObject(key);
        if (value != null && value.getClass() == PdfReference.class) {
            return resolveObject(value.getObjectNumber());
        }
        return value;
    }

    /**
     * Gets the object referenced by the given key in the dictionary, resolves references and checks data type.
     *
     * @param dict the dict
     * @param key  the key
     * @return the value
     * @throws ParseException
     */
    @Nullable
    public <T extends PdfObject2> T resolveValue(PdfDictionary dict, PdfName key, Class<T> cls) throws ParseException {
        // Returns null both when the key is missing and when the value has another type; callers
        // cannot tell the two apart.
        PdfObject2 value = resolveValue(dict, key);
        return cls.isInstance(value) ? cls.cast(value) : null;
    }


    /**
     * Sets the document id.
     *
     * @param annotation the annotation data holding the document id version
     */
    final void setDocumentId(PDFAnnotationDataItem annotation) {

        PdfDictionary trailer = this.getTrailer();
        // Linearized documents keep their ID. The second ID entry is replaced only when it is a
        // hex string inside a two-element array; any other shape leaves the trailer untouched.
        if (trailer.hasKey(PdfName.ID) && !document.isLinearized()) {

            PdfObject idObj = trailer.getObject(PdfName.ID);

            if (!(idObj instanceof PdfArray)
                    || ((PdfArray) idObj).size() != 2
                    || !(((PdfArray) idObj).get(1) instanceof HexString)) {
                return;
            }

            // A version already stored in the annotation is reused, so repeating this step for the
            // same annotation gives the same ID. Otherwise a fresh ID is created and stored back
            // into the annotation.
            if (annotation != null && annotation.getDocumentIdVersion() != null) {
                ((PdfArray) idObj).set(1, PdfStringObject.fromBytes(annotation.getDocumentIdVersion(), PdfString.StringForm.HEX));
            } else {
                byte[] bytes = createDocumentId();
                ((PdfArray) idObj).set(1, PdfStringObject.fromBytes(bytes, PdfString.StringForm.HEX));
                if (annotation != null)
                    annotation.setDocumentIdVersion(bytes);
            }

            // Re-wrapping puts the changed trailer into the update set.
            wrapObject(trailer);
        }
    }


    /**
     * Returns a PDFPage object for a given page number.
     *
     * @param pageNumber the page number
     * @return the PDFPage object for the given page number
     */
    public PdfPage getPageObject(int pageNumber) throws ParseException {
        PdfPage page = getDocument().getPage(pageNumber);
        if (page == null) {
            throw new ParseException("Cannot find page dictionary. PDF page object is null" +
                    " or number of pages is smaller than requested index.",
                    pageNumber);
        }
        return page;
    }


    /**
     * Returns a PdfDictionary for a given page number.
     *
     * @param pageNumber the page number
     * @return the PdfDictionary for the given page number
     */
    public PdfDictionary getPageDictionary(int pageNumber) throws ParseException {
        return getPageDictionary(pageNumber, false);
    }

    /**
     * Returns a PdfDictionary for a given page number.
     *
     * @param pageNumber the page number
     * @param resolve    if true the dictionary is resolved through the writer's objects
     * @return PdfDictionary
     * @throws ParseException
     */
    public PdfDictionary getPageDictionary(int pageNumber, boolean resolve) throws ParseException {
        if (this.isNew) {
            if (newPages == null || newPages.size() <= pageNumber) {
                throw new ParseException("Cannot find page dictionary. New pages list is null" +
                        " or smaller than requested index.",
                        pageNumber);
            }
            // Zero-based index into pages created by this writer.
            return newPages.get(pageNumber);
        } else {
            PdfPage page = getDocument().getPage(pageNumber);
            if (page == null) {
                throw new ParseException("Cannot find page dictionary. PDF page object is null" +
                        " or number of pages is smaller than requested index.",
                        pageNumber);
            }
            // With resolve, a version modified through this writer is returned instead of the
            // parsed page dictionary.
            return resolve ? (PdfDictionary) resolveObject(page.getObjectNumber()) : page.getPageDictionary();
        }
    }


    /**
     * Returns a List of all the FormFields in the document.
     *
     * @return List of all the FormFields in the document.
     * @throws ParseException
     * @throws PdfFormatException
     */
    public List<FormField> getFormFields() throws ParseException, PdfFormatException {
        return document.getFormFields();
    }


    /**
     * Appends a carriage return '\r' if the input does not end with '\n' or '\r'.
     *
     * @param input the input
     * @return the byte[]
     */
    static byte[] appendCarriageReturn(byte[] input) {
        int len = input.length;
        // The input must be non-empty; an empty array throws ArrayIndexOutOfBoundsException. "abc"
        // becomes "abc\r", while "abc\n" is returned as is.
        if (input[len - 1] != '\n'
                && input[len - 1] != '\r') {
            byte[] fixed = new byte[len + 1];
            System.arraycopy(input, 0, fixed, 0, len);
            fixed[fixed.length - 1] = '\r';
            input = fixed;
        }
        return input;
    }

}

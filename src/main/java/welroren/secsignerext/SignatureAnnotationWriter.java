/*
 * Assembles the PDF objects for an incremental signature update and hands each to the PdfWriter
 * through wrapObject. It starts with a signature dictionary created in the constructor, then edits
 * the trailer's Info dictionary, the catalog's AcroForm, page annotation arrays and signature
 * fields. Existing objects are read from the PdfDocument, and many are copied before editing.
 * Lazily built caches (Info dictionary, AcroForm dictionary, fields by name, page dictionaries by
 * page number) are shared between methods, so the first call fixes what later calls receive.
 * writeSignature with flattening fills pendingFields, which addFieldsToAcroForm then appends to
 * the AcroForm Fields array, so that order matters.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import welroren.pdf.PDFAnnotationDataItem;

public class SignatureAnnotationWriter {

    private final PdfDocument pdfDocument;
    private final PdfWriter writer;
    /**
     * Wrapped at construction, so its object number and reference already exist when
     * configureFormField and writeSignature refer to it.
     */
    private final PdfDictionary signatureDict;

    /**
     * The trailer's Info dictionary, cached by getOrCreateFieldsRootDict; null until the first
     * call.
     */
    private PdfDictionary fieldsRootDict;
    /**
     * The catalog's AcroForm dictionary, cached by getOrCreateAcroFormDict.
     */
    private PdfDictionary acroFormDict;
    /**
     * Filled only when writeSignature runs with useFlatten; addFieldsToAcroForm appends the
     * entries not yet present to the AcroForm Fields array.
     */
    private PdfArray pendingFields = new PdfArray();

    /**
     * Holds only successful lookups from findFormField, so a name that was not found is looked up
     * in the document again on each call.
     */
    private LinkedHashMap<String, PdfDictionary> fieldsByName = new LinkedHashMap<>();
    /**
     * Page dictionaries being edited, keyed by page number; when a blank page was inserted, its
     * dictionary is stored under both the original and the new number.
     */
    private LinkedHashMap<Integer, PdfDictionary> annotationsByPage = new LinkedHashMap<>();
    /**
     * Page objects keyed by the original page number, holding the blank page when one was
     * inserted.
     */
    private Map<Integer, PdfPage> pagesByNumber = new LinkedHashMap<>();


    public SignatureAnnotationWriter(final PdfDocument pdfDocument, final PdfWriter writer) {
        this.pdfDocument = pdfDocument;
        this.writer = writer;

        signatureDict = new PdfDictionary(this.pdfDocument);
        writer.wrapObject(signatureDict, true);
    }


    public PdfDictionary getSignatureDict() {
        return signatureDict;
    }

    /**
     * Only forwards the item to the writer's setDocumentId; no state of this class changes.
     */
    public void addItem(PDFAnnotationDataItem item) {
        writer.setDocumentId(item);
    }

    // ####### FORM DATA

    public void updateFields(FormFieldDataItem[] items, boolean flatten) throws ParseException, SignerException {
        // Items are keyed by name, and on duplicate names the merge keeps the first item: two
        // items named a with values x then y set a to x. With no items, value updates are skipped
        // but flattening below still runs.
        if (ByteArrays.isNotEmpty(items)) {
            // Prepare form field values by name.
            Map<String, FormFieldDataItem> formFieldDataMap = Arrays.stream(items)
                    .collect(Collectors.toMap(FormFieldDataItem::getName, Function.identity(), (o, o2) -> o));

            // Fields are matched by full name, so document fields without an item keep their value
            // and items naming no field are ignored.
            List<FormField> formFields = this.pdfDocument.getFormFields();
            for (FormField formField : formFields) {
                final FormFieldDataItem dataItem = formFieldDataMap.get(formField.getFullName());
                if (dataItem == null) {
                    continue;
                }

                final Object dataValue = dataItem.getValue();
                // A field whose value already equals the item's value is not rewritten through the
                // writer.
                if (Objects.equals(dataValue, formField.getValue())) {
                    continue;
                }
                // Check boxes and radio options parse the value with Boolean.parseBoolean, so only
                // a case-insensitive true selects and a null value counts as false; fields of any
                // other type are left unchanged.
                if (formField instanceof TextField) {
                    // text field
                    final String str = Objects.toString(dataValue, "");
                    ((TextField) formField).setValue(writer, str);
                } else if (formField instanceof CheckBox) {
                    // check box
                    final boolean selected = Boolean.parseBoolean(Objects.toString(dataValue, "false"));
                    ((CheckBox) formField).setChecked(writer, selected);
                } else if (formField instanceof RadioButtonOption) {
                    // radio button
                    final boolean selected = Boolean.parseBoolean(Objects.toString(dataValue, "false"));
                    ((RadioButtonOption) formField).setSelected(writer, selected);
                } else if (formField instanceof ComboBox) {
                    // Combo box
                    final String value = Objects.toString(dataValue, "");
                    ((ComboBox) formField).setValue(writer, value);
                }
            }
        }

        // Flattening sets every document form field read-only, whether or not any item matched it.
        if (flatten) {
            // Lock all form fields
            for (FormField formField : this.pdfDocument.getFormFields()) {
                formField.setReadOnly(writer, true);
            }

        }
    }

    /**
     * Two values ORed into the AcroForm SigFlags entry; together they give 3.
     */
    private static class SignatureFlags {
        static int firstFlag = 1;
        static int secondFlag = 2;
    }

    /**
     * Returns the trailer's Info dictionary, creating a new wrapped one referenced from the
     * trailer when it is absent. An existing dictionary is copied and wrapped only if forceWrap is
     * true. Because the result is cached, only the first call's forceWrap has effect: if
     * markModifiedBy(..., false) runs first, a later setSigningDate edits that same unwrapped
     * copy.
     */
    private final PdfDictionary getOrCreateFieldsRootDict(final boolean forceWrap) throws ParseException {
        if (fieldsRootDict == null) {
            PdfDictionary tmp = writer.getTrailer().getTyped(PdfName.INFO, PdfDictionary.class);
            if (tmp == null) {
                fieldsRootDict = new PdfDictionary(pdfDocument);
                writer.wrapObject(fieldsRootDict, true);
                writer.getTrailer().put(PdfName.INFO, fieldsRootDict.getReference());
            } else {
                fieldsRootDict = tmp.copy();
                if (forceWrap) {
                    writer.wrapObject(fieldsRootDict);
                }
            }
        }

        return fieldsRootDict;
    }

    /**
     * Returns the catalog's AcroForm dictionary, creating it with SigFlags 3 and an empty Fields
     * array when the catalog has none. An existing dictionary is not copied: its SigFlags is
     * overwritten with 3 and the catalog's own object is wrapped. The result is cached after the
     * first call.
     */
    private final PdfDictionary getOrCreateAcroFormDict() throws ParseException {
        if (acroFormDict == null) {
            final PdfDictionary pdfTrailer = writer.getCatalog();

            int annotsNumber = -1;
            PdfDictionary acroFormTemp = pdfTrailer.getTyped(PdfName.ACRO_FORM, PdfDictionary.class);
            if (acroFormTemp != null) {
                acroFormDict = acroFormTemp;
            }

            if (acroFormDict == null) {
                acroFormDict = new PdfDictionary(pdfDocument);
                acroFormDict.put(PdfName.SIG_FLAGS, PdfInteger.valueOf(SignatureFlags.firstFlag | SignatureFlags.secondFlag));
                acroFormDict.put(PdfName.FIELDS, new PdfArray());
                if (annotsNumber > -1) {
                    acroFormDict.setObjectRef(annotsNumber, 0);
                    writer.wrapObject(acroFormDict, false);
                } else {
                    writer.wrapObject(acroFormDict, true);
                }
                pdfTrailer.put(PdfName.ACRO_FORM, acroFormDict);
            } else {
                acroFormDict.put(PdfName.SIG_FLAGS, PdfInteger.valueOf(SignatureFlags.firstFlag | SignatureFlags.secondFlag));
                writer.wrapObject(acroFormDict);
            }
        }

        return acroFormDict;
    }

    /**
     * Returns the array that AcroForm fields are appended to. A missing Fields entry gets a new
     * array stored directly in the AcroForm. A referenced array is resolved from the document,
     * copied and wrapped, and that copy is returned while the AcroForm keeps its reference. A
     * direct array is returned as is, so additions land in the AcroForm itself.
     */
    @NotNull
    private final PdfArray getOrCreateFieldsArray() throws ParseException {
        PdfDictionary acroFormDict = getOrCreateAcroFormDict();
        PdfObject2 fields = acroFormDict.getObject(PdfName.FIELDS);

        if (fields == null) {
            PdfArray newFieldsArray = new PdfArray();
            acroFormDict.put(PdfName.FIELDS, newFieldsArray);
            writer.wrapObject(acroFormDict);
            return newFieldsArray;
        }

        if (fields instanceof PdfReference) {
            fields = pdfDocument.getObject(fields.getObjectNumber()).copy();
            writer.wrapObject((PdfObject) fields);
            return (PdfArray) fields;
        }

        // Any other object type, such as a dictionary, raises ParseException with error offset -1.
        if (!(fields instanceof PdfArray)) {
            throw new ParseException("The Fields object in AcroForm is  ot of type array. (" + fields.getClass() + ")", -1);
        }

        return (PdfArray) fields;
    }

    /**
     * Returns null without any lookup for a null or empty field name and for items flagged as
     * virtual form fields. Returns null as well when the document has no field of that name.
     */
    private final PdfDictionary findFormField(final PDFAnnotationDataItem adi) throws ParseException, PdfFormatException {
        String fieldName = adi.getFormFieldName();
        if (fieldName == null || fieldName.isEmpty() || adi.getIsVirtualFormField()) {
            return null;
        }

        PdfDictionary fieldDict = fieldsByName.get(fieldName);
        if (fieldDict == null) {
            fieldDict = pdfDocument.findFormField(fieldName);
            if (fieldDict == null) {
                return null;
            }
            fieldsByName.put(fieldName, fieldDict);
        }

        return fieldDict;
    }

    /**
     * Uses the cached page dictionary when present; otherwise getOrCreateAnnotation builds one,
     * and that may insert a blank page.
     */
    private final PdfDictionary findAnnotationDict(final PDFAnnotationDataItem adi) throws ParseException {
        final Integer pageNum = pdfDocument.computeAnnotationRect(adi).getPageNumber();
        PdfDictionary annotsDict = annotationsByPage.get(pageNum);
        if (annotsDict == null) {
            return getOrCreateAnnotation(adi);
        }
        return annotsDict;
    }


    /**
     * True only when an annotation is displayed, neither a form field name nor an outline position
     * name is set, and the position lies in 13..18 inclusive; position 12 or 19 gives false.
     */
    private static boolean needsBlankPage(PDFAnnotationDataItem adi) {
        int position = adi.getPdfSigPosition();
        return adi.getPdfDisplayAnnotation()
                && StringUtils.isEmpty(adi.getFormFieldName())
                && StringUtils.isEmpty(adi.getPdfSigPositionInOutlineName())
                && position >= 13
                && position <= 18;
    }


    /**
     * Forces a wrap of the Info dictionary if this is the first access to it.
     */
    final void setSigningDate(final Date date) throws ParseException {
        getOrCreateFieldsRootDict(true).put(PdfName.MODIFICATION_DATE,
                new PdfDateString(date));
    }

    /**
     * Copies parallel key and value arrays into the Info dictionary. A null array counts as length
     * 0. Differing lengths, such as 2 keys and 1 value, raise ParseException before anything is
     * written. Zero pairs leave the Info dictionary untouched and uncreated.
     */
    final void addSignatureInfo(final PDFAnnotationDataItem adi) throws ParseException {
        if (adi == null) {
            return;
        }

        final String[] keys = adi.getSignatureInfoKeys();
        final String[] values = adi.getSignatureInfoValues();
        final int numKeys = null == keys ? 0 : keys.length;
        final int numValues = null == values ? 0 : values.length;

        if (numKeys != numValues) {
            throw new ParseException("PDF Sig annot item has " + numKeys + " sig info keys but " + numValues + " sig infos values.", 0);
        }

        if (numKeys < 1) {
            return;
        }

        PdfDictionary sigRoot = getOrCreateFieldsRootDict(true);

        for (int i = 0; i < numKeys; ++i) {
            sigRoot.putByName(keys[i], PdfStringObject.fromText(values[i]));
        }
    }

    /**
     * Marks the Info dictionary's Producer entry. A string Producer such as Tool, with
     * additionalText X, becomes Tool; modified using X, and a second call sees the suffix and
     * changes nothing. A missing or non-string Producer is replaced by additionalText alone.
     * readOnly is passed on as forceWrap.
     */
    public void markModifiedBy(final String additionalText, boolean readOnly) throws ParseException {
        PdfDictionary fieldsRoot = getOrCreateFieldsRootDict(readOnly);
        PdfObject fts = fieldsRoot.getObject(PdfName.PRODUCER);

        if (fts instanceof PdfStringObject2) {
            final String suffix = "modified using " + additionalText;
            PdfStringObject2 ft = (PdfStringObject2) fts;
            if (!ft.getString().endsWith(suffix)) {
                fieldsRoot.put(PdfName.PRODUCER, PdfStringObject.fromText(((PdfStringObject2) fts).getString() + "; " + suffix));
            }
        } else {
            fieldsRoot.put(PdfName.PRODUCER, PdfStringObject.fromText(additionalText));
        }
    }

    /**
     * Returns the page dictionary that will receive the signature annotation, cached per page
     * number and wrapped before it is returned. The page dictionary is copied. When needsBlankPage
     * holds, a blank page with the same media box is appended to the page's parent node and used
     * instead, and the placement moves to the next page number.
     */
    public PdfDictionary getOrCreateAnnotation(final PDFAnnotationDataItem adi) throws ParseException {
        AnnotationPlacement airp = pdfDocument.computeAnnotationRect(adi);
        Integer pageNum = airp.getPageNumber();

        PdfDictionary page = annotationsByPage.get(pageNum);
        if (page != null) {
            return page;
        }

        final boolean addToPageTree = needsBlankPage(adi);
        PdfPage oldPage = airp.getPage();
        page = oldPage.getPageDictionary().copy();

        if (addToPageTree) {
            Logger.info("Add new blank page to set signature annotation.");
            PdfObject oldParent = page.getObject(PdfName.PARENT);

            PdfPage blankPage;
            try {
                // The blank page comes from a temporary one-page document; an IOException is
                // logged and rethrown as ParseException with offset -1.
                PdfDocument tmp = PdfDocument.createBlankDocument(oldPage.getMediaBox());
                blankPage = tmp.getPage(0);
            } catch (IOException e) {
                Logger.error(e);
                throw new ParseException("Cannot create blank page for signature insertion: " + e.getMessage(), -1);
            }

            PdfDictionary newPageDict = blankPage.getPageDictionary();
            newPageDict = newPageDict.copy();
            PdfDictionary resourceDict = blankPage.getResources();
            PdfDictionary contentsDict = blankPage.getContents();

            // These three are wrapped first so that their references exist for the entries set
            // just below.
            writer.wrapObject(newPageDict, true);
            writer.wrapObject(resourceDict, true);
            writer.wrapObject(contentsDict, true);

            // The new page hangs under the same parent node as the original page and is appended
            // after that node's existing kids.
            newPageDict.put(PdfName.PARENT, oldParent);
            newPageDict.put(PdfName.CONTENTS, contentsDict.getReference());
            newPageDict.put(PdfName.RESOURCES, resourceDict.getReference());

            PdfDictionary pageTreeRoot = page.getTyped(PdfName.PARENT, PdfDictionary.class).copy();
            /*
             * Add the new page to /Kids of the parent node
             */
            writer.wrapObject(pageTreeRoot);

            PdfArray kids;
            // A referenced Kids array is copied, extended and wrapped as its own object, while the
            // parent keeps its Kids reference; a direct array is extended and put back into the
            // parent copy. Either way Count becomes the number of direct kids, so 4 kids plus the
            // new page give 5.
            if (pageTreeRoot.getObject(PdfName.KIDS) instanceof PdfReference) {
                kids = (PdfArray) pdfDocument.getObject(pageTreeRoot.getObject(PdfName.KIDS).getObjectNumber()).copy();
                kids.add(newPageDict.getReference());
                writer.wrapObject(kids);
                pageTreeRoot.put(PdfName.COUNT, PdfInteger.valueOf(kids.size()));
            } else {
                kids = (PdfArray) pageTreeRoot.getObject(PdfName.KIDS);
                kids.add(newPageDict.getReference());
                pageTreeRoot.put(PdfName.KIDS, kids);
                pageTreeRoot.put(PdfName.COUNT, PdfInteger.valueOf(kids.size()));
            }

            /*
             * Update /Count of the topmost /Pages node
             */

            PdfDictionary biggestKid = page.getTyped(PdfName.PARENT, PdfDictionary.class);
            // Follows Parent links while the node is of type Pages and still has a parent,
            // stopping at the top of the page tree.
            while (biggestKid.getObject(PdfName.PARENT) != null && PdfName.PAGES.equals(biggestKid.getObject(PdfName.TYPE)))
                biggestKid = biggestKid.getTyped(PdfName.PARENT, PdfDictionary.class);

            // don't do it again if it is a direct child.
            if (pageTreeRoot.getObjectNumber() != biggestKid.getObjectNumber()) {
                // When the top node is not the direct parent, its Count grows by one for the added
                // page (10 becomes 11) before the node is wrapped.
                PdfInteger count = (PdfInteger) biggestKid.getObject(PdfName.COUNT);
                biggestKid.put(PdfName.COUNT, PdfInteger.valueOf(count.intValue() + 1));
                writer.wrapObject(biggestKid);
            }

            // neue Seite anstelle der originalen
            airp.setPage(blankPage);
            // The original page 3 becomes page 4 in the placement.
            airp.setPageNumber(airp.getPageNumber() + 1);
            oldPage = blankPage;
            page = newPageDict;
        }

        // Caching under the original number lets later items for the same page reuse this
        // dictionary, so no second blank page is inserted.
        annotationsByPage.put(pageNum, page);
        // the placement now names the blank page's number, under which the page is found too
        annotationsByPage.put(airp.getPageNumber(), page);
        pagesByNumber.put(pageNum, oldPage);

        writer.wrapObject(page);
        return page;
    }


    /**
     * Prepares the Annots array and Resources of the page when the item names no existing form
     * field; with a field, the page is left unmodified here. A referenced Annots entry is resolved
     * through the writer when a blank page is needed, otherwise through the document. An array is
     * copied, and anything else becomes a new empty array.
     */
    public void updateAcroForm(final PDFAnnotationDataItem adi) throws ParseException, PdfFormatException {
        PdfDictionary ff = findFormField(adi);
        final boolean addToPageTree = needsBlankPage(adi);

        // ########## ANNOTS ############
        PdfDictionary page = findAnnotationDict(adi);

        PdfObject2 annotsObj = page.getObject(PdfName.ANNOTS);
        PdfArray annots;

        if (annotsObj instanceof PdfReference) {
            // a reference on a newly added page is resolved by the writer
            if (addToPageTree) {
                annotsObj = writer.getObject(annotsObj.getObjectNumber());
            } else {
                annotsObj = pdfDocument.getObject(annotsObj.getObjectNumber());
            }
        }

        if (annotsObj instanceof PdfArray) {
            annots = ((PdfArray) annotsObj).copy();
        } else {
            annots = new PdfArray();
        }

        if (ff == null) {
            page.put(PdfName.ANNOTS, annots);
            // Don't wrap this page object here because writer.wrapObject(page) has already been called.

            // Resources of the page, or inherited from a /Pages parent
            PdfDictionary apInRect;
            // Resources come from the page or, when the page has none, from its direct parent if
            // that parent is of type Pages; higher ancestors are not searched.
            PdfObject2 apRaw = page.getObject(PdfName.RESOURCES);

            // stays true while the resources are a direct object
            boolean memRaw = true;

            if (apRaw == null) {
                PdfDictionary kid = page.getTyped(PdfName.PARENT, PdfDictionary.class);
                if (kid != null) {
                    PdfObject typ = kid.getObject(PdfName.TYPE);
                    if (typ instanceof PdfName && PdfName.PAGES.equals(typ)) {
                        apRaw = kid.getObject(PdfName.RESOURCES);
                    }
                }
            }

            // A referenced resource dictionary is resolved, copied and wrapped, and the page then
            // stores a reference to the copy; a direct one is copied and stored directly.
            if (apRaw instanceof PdfReference) {
                if (addToPageTree) {
                    apRaw = writer.getObject(apRaw.getObjectNumber());
                } else {
                    apRaw = pdfDocument.getObject(apRaw.getObjectNumber());
                }
                memRaw = false;
            }


            if (apRaw instanceof PdfDictionary) {
                apInRect = ((PdfDictionary) apRaw).copy();
                if (!memRaw) {
                    writer.wrapObject(apInRect);
                }
            } else {
                // Without a resource dictionary an empty one is created and wrapped; when the page
                // had no Resources entry, it is still stored directly in the page.
                apInRect = new PdfDictionary(pdfDocument);
                writer.wrapObject(apInRect, true);
            }

            if (memRaw) {
                page.put(PdfName.RESOURCES, apInRect);
            } else {
                page.put(PdfName.RESOURCES, apInRect.getReference());
            }
        }
    }

    /**
     * Endorsements, initials and annotation-only items raise ParseException with offset -2. With a
     * form field, NeedAppearances is set to false only if it is already present, and SigFlags gets
     * the values 1 and 2 ORed in, so 4 becomes 7. The Producer is then marked with forceWrap
     * false. Without a field, only the Fields array is ensured.
     */
    private final void updateAcroFormFlags(final PDFAnnotationDataItem adi) throws ParseException, PdfFormatException {
        if (adi.getIsEndorsement() || adi.getIsInitials() || adi.getIsAnnotationOnly()) {
            throw new ParseException("Cannot update AcroForm dictionary with a simple signature annotation or an endorsement annotation.", -2);
        }

        PdfDictionary ff = findFormField(adi);

        PdfDictionary acroForm = getOrCreateAcroFormDict();
        if (ff != null) {
            if (acroForm.hasKey(PdfName.NEED_APPEARANCES)) {
                acroForm.put(PdfName.NEED_APPEARANCES, PdfBoolean.FALSE);
            }

            if (acroForm.hasKey(PdfName.SIG_FLAGS)) {
                PdfInteger sigFlags = (PdfInteger) acroForm.getObject(PdfName.SIG_FLAGS);
                acroForm.put(PdfName.SIG_FLAGS, PdfInteger.valueOf(sigFlags.intValue() | SignatureFlags.firstFlag | SignatureFlags.secondFlag));
            } else {
                acroForm.put(PdfName.SIG_FLAGS, PdfInteger.valueOf(SignatureFlags.firstFlag | SignatureFlags.secondFlag));
            }

            String version = "Acme PdfSeal";
            markModifiedBy(version, false);

        } else {
            // No existing form field: only make sure the Fields array exists
            getOrCreateFieldsArray();
        }
    }


    /**
     * Each pending field is appended only if contains does not find it, so repeated calls add no
     * duplicates. The guard matches the one in updateAcroFormFlags, so that method's exception is
     * never raised from here.
     */
    final void addFieldsToAcroForm(final PDFAnnotationDataItem adi) throws ParseException, PdfFormatException {
        // no AcroForm flags for endorsements, initials or annotation-only items
        if (!adi.getIsEndorsement() && !adi.getIsInitials() && !adi.getIsAnnotationOnly()) {
            updateAcroFormFlags(adi);
        }

        // add stored fields to the AcroForm
        PdfArray acroFormFields = getOrCreateFieldsArray();

        for (int i = 0; i < pendingFields.size(); ++i) {
            PdfObject field = pendingFields.get(i);
            if (!acroFormFields.contains(field)) {
                acroFormFields.add(field);
            }
        }
    }


    /**
     * Maps the lock Action keys ALL, INCLUDE and EXCLUDE to rules that select document form fields
     * by exact full name.
     */
    private enum FieldLockAction {
        ALL(PdfName.ALL) {
            @Override
            final void apply(PdfDocument pd, PdfWriter w, List<String> fieldNameList) throws ParseException, PdfFormatException {
                lockFields(pd, w, field -> true);
            }
        }, INCLUDE(PdfName.INCLUDE) {
            @Override
            final void apply(PdfDocument pd, PdfWriter w, List<String> fieldNameList) throws ParseException, PdfFormatException {
                lockFields(pd, w, field -> fieldNameList.contains(field.getFullName()));
            }
        }, EXCLUDE(PdfName.EXCLUDE) {
            @Override
            final void apply(PdfDocument pd, PdfWriter w, List<String> fieldNameList) throws ParseException, PdfFormatException {
                lockFields(pd, w, field -> !fieldNameList.contains(field.getFullName()));
            }
        };

        private static final Map<PdfName, FieldLockAction> keyToAction;

        // Reverse map to lookup FieldLockAction by key
        static {
            // toMap throws on a duplicate key, so each constant must keep its own key.
            keyToAction = Stream.of(FieldLockAction.values())
                    .collect(Collectors.toMap(FieldLockAction::getKey, UnaryOperator.identity()));
        }

        private final PdfName key;

        final PdfName getKey() {
            return key;
        }

        /**
         * Each selected field gets the LOCKED additional action and is set read-only through the
         * writer.
         */
        private static void lockFields(final PdfDocument pdfDocument,
                                       final PdfWriter writer,
                                       final Predicate<FormField> predicate) throws ParseException, PdfFormatException {
            List<FormField> formFields = pdfDocument.getFormFields();

            formFields.stream().filter(predicate).forEach(formField -> {
                formField.setAdditionalAction(AnnotationFlags.LOCKED);
                formField.setReadOnly(writer, true);
            });
        }

        FieldLockAction(PdfName key) {
            this.key = key;
        }

        /**
         * Returns null for a name that matches no constant, and applyFieldLock reports that as an
         * illegal value.
         */
        static FieldLockAction fromKey(final PdfName name) {
            return keyToAction.get(name);
        }

        abstract void apply(final PdfDocument pd,
                            final PdfWriter w,
                            final List<String> fieldNameList) throws ParseException, PdfFormatException;
    }

    /**
     * A missing Action, INCLUDE or EXCLUDE without a Fields array, or an unknown Action is logged
     * as a warning and locks nothing. Fields entries are cast to PdfString and decoded as text, so
     * a non-string entry raises ClassCastException. An absent Fields becomes an empty list, which
     * ALL ignores anyway.
     */
    private final void applyFieldLock(final PdfDictionary sigFieldLockDict) throws ParseException, PdfFormatException {
        final PdfName action = sigFieldLockDict.getTyped(PdfName.ACTION, PdfName.class);

        if (action == null) {
            Logger.warn("'SigFieldLock' dictionary does not contain value for 'Action'");
            return;
        }

        final PdfArray fields = sigFieldLockDict.getTyped(PdfName.FIELDS, PdfArray.class);

        if ((FieldLockAction.INCLUDE.getKey().equals(action) || FieldLockAction.EXCLUDE.getKey().equals(action)) && fields == null) {
            Logger.warn("'SigFieldLock' dictionary does not contain required value for 'Fields'");
            return;
        }

        FieldLockAction fieldLockAction = FieldLockAction.fromKey(action);

        if (fieldLockAction == null) {
            Logger.warn("Encountered illegal value '" + action + "' for Action in SigFieldLock");
            return;
        }

        List<String> fieldsList;
        if (fields != null) {
            fieldsList = fields.getItems().stream()
                    .map(pdfObject -> StringEncoding.TEXT.decode(((PdfString)pdfObject).getData()))
                    .collect(Collectors.toList());
        } else {
            fieldsList = Collections.emptyList();
        }

        fieldLockAction.apply(pdfDocument, writer, fieldsList);
    }

    /**
     * Endorsements, initials and annotation-only items raise ParseException with offset -2. Only a
     * field of signature type is changed; any other field is left as it is.
     */
    final void configureFormField(PDFAnnotationDataItem adi) throws ParseException, PdfFormatException {
        if (adi.getIsEndorsement() || adi.getIsInitials() || adi.getIsAnnotationOnly()) {
            throw new ParseException("Cannot update form field dictionary for V entry with a simple signature annotation or an endorsement annotation.", -2);
        }

        // ########## FORM FIELD ############

        PdfDictionary ff = findFormField(adi);

        // The field is wrapped before it is edited; a Lock dictionary both locks the fields it
        // names and gives the signature dictionary a FieldMDP Reference entry.
        if (PdfDocument.isSignatureType(ff)) {
            writer.wrapObject(ff);
            if (ff.hasKey(PdfName.LOCK)) {
                final PdfDictionary sigFieldLockDict = ff.getTyped(PdfName.LOCK, PdfDictionary.class);
                if (null != sigFieldLockDict) {
                    applyFieldLock(sigFieldLockDict);
                    signatureDict.put(PdfName.REFERENCE, buildSigDictArray(sigFieldLockDict));
                }
            }

            // V points at the signature dictionary wrapped in the constructor.
            ff.put(PdfName.VALUE, signatureDict.getReference());

            // Set the read-only bit in the field flags
            PdfInteger flagsObj = ObjectLookup.findInheritedValue(ff, PdfName.FIELD_FLAGS, PdfInteger.class);

            // Field flags are looked up with inheritance from parents but written on this field:
            // an inherited 4 becomes 5, and an absent value becomes 1.
            if (flagsObj != null) {
                ff.put(PdfName.FIELD_FLAGS, PdfInteger.valueOf(flagsObj.intValue() | 1));
            } else {
                ff.put(PdfName.FIELD_FLAGS, PdfInteger.valueOf(1L));
            }

            // Existing annotation flags keep their bits and gain LOCKED; absent flags become PRINT
            // plus LOCKED.
            if (ff.hasKey(PdfName.ANNOTATION_FLAGS)) {
                PdfInteger annotFlags = (PdfInteger) ff.getObject(PdfName.ANNOTATION_FLAGS);
                ff.put(PdfName.ANNOTATION_FLAGS, BitFlags.withFlag(AnnotationFlags.class, annotFlags, AnnotationFlags.LOCKED));
            } else {
                ff.put(PdfName.ANNOTATION_FLAGS, BitFlags.toFlags(EnumSet.of(AnnotationFlags.PRINT, AnnotationFlags.LOCKED)));
            }

            Logger.info("Found PDF form field '" + adi.getFormFieldName()
                    + "' with type /Sig. Will use this field as signature annotation");
        }
    }

    /**
     * Builds the one-element Reference array: a SigRef dictionary with transform method FieldMDP
     * and Data pointing at the root catalog. Its TransformParams is a separately wrapped
     * dictionary that copies the lock's Action and, if present, its Fields.
     */
    private final PdfArray buildSigDictArray(final PdfDictionary sigFieldLockDict) throws ParseException {
        final PdfArray sigDictArray = new PdfArray();

        PdfDictionary sigDict = new PdfDictionary(pdfDocument);
        sigDictArray.add(sigDict);

        sigDict.put(PdfName.TYPE, PdfName.SIG_REF);
        sigDict.put(PdfName.TRANSFORM_METHOD, PdfName.FIELD_MDP);

        sigDict.put(PdfName.DATA, pdfDocument.getRootCatalog().getReference());


        PdfDictionary sigValueDict = new PdfDictionary(pdfDocument);
        // Wrapping first yields the reference stored below as TransformParams; the entries are
        // added to the same dictionary afterwards.
        PdfReference sigValueRef = writer.wrapObject(sigValueDict).getReference();

        sigValueDict.put(PdfName.TYPE, PdfName.TRANSFORM_PARAMS);
        sigValueDict.put(PdfName.VALUE, PdfName.TRANSFORM_VERSION);
        sigValueDict.put(PdfName.ACTION, sigFieldLockDict.getObject(PdfName.ACTION));

        if (sigFieldLockDict.hasKey(PdfName.FIELDS)) {
            sigValueDict.put(PdfName.FIELDS, sigFieldLockDict.getObject(PdfName.FIELDS));
        }
        sigDict.put(PdfName.TRANSFORM_PARAMS, sigValueRef);

        return sigDictArray;
    }

    /**
     * A null date leaves any existing Date entry unchanged.
     */
    public void setSignTime(final Date now) {
        if (now != null) {
            signatureDict.put(PdfName.DATE, new PdfDateString(now));
        }
    }

    /**
     * Copies the optional descriptive values into the signature dictionary, skipping null or empty
     * ones.
     */
    public void setSignatureMetadata(final PDFAnnotationDataItem adi) {
        if (adi == null) {
            // nothing to add
            return;
        }

        final String contact = adi.getPdfSigContactInfo();
        final String desc = adi.getPdfSigDescription();
        final String location = adi.getPdfSigLocation();
        String reason = adi.getPdfSigReason();

        // The reason's %FILENAME% placeholder is replaced by the document URI when both exist, so
        // Approved %FILENAME% with URI a.pdf becomes Approved a.pdf.
        if (reason != null && pdfDocument.getUri() != null) {
            reason = StringUtils.replace(reason, "%FILENAME%", pdfDocument.getUri());
        }

        if (!StringUtils.isEmpty(desc)) {
            signatureDict.put(PdfName.DESCRIPTION, PdfStringObject.fromText(desc));
        }

        // The contact text fills both ContactInfo and Name.
        if (!StringUtils.isEmpty(contact)) {
            signatureDict.put(PdfName.CONTACT_INFO, PdfStringObject.fromText(contact));
            signatureDict.put(PdfName.NAME, PdfStringObject.fromText(contact));
        }

        if (!StringUtils.isEmpty(reason)) {
            signatureDict.put(PdfName.REASON, PdfStringObject.fromText(reason));
        }

        if (!StringUtils.isEmpty(location)) {
            signatureDict.put(PdfName.LOCATION, PdfStringObject.fromText(location));
        }
    }


    /**
     * The page comes from findAnnotationDict, so a blank page may be inserted here if none exists
     * yet. Annots is resolved through the writer. With useFlatten, the fields array passed on is
     * pendingFields, so entries added to it reach addFieldsToAcroForm; otherwise a fresh array is
     * passed and dropped afterwards.
     */
    public void writeSignature(final PDFAnnotationDataItem adi, final Date now, final int signByte, final boolean useFlatten) throws ParseException, PdfFormatException {
        PdfDictionary ff = findFormField(adi);
        PdfDictionary page = findAnnotationDict(adi);

        PdfArray annots = writer.resolveValue(page, PdfName.ANNOTS, PdfArray.class);
        PdfArray fields = useFlatten ? pendingFields : new PdfArray();

        this.pdfDocument.createSignatureAppearance(writer, page, annots, fields, signatureDict.getObjectNumber(), signByte, ff, adi, now);
    }
}

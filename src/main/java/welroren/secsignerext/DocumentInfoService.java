package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the form fields of a signature portal document and parses PDFs for the position search.
 * The documents it parses are kept until {@link #release()}.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class DocumentInfoService {

    private final List<PdfDocument> parsed = new ArrayList<>();

    /**
     * @return the document id ("docid"), the given index ("documentindex") and text height
     *         ("textheight"), the page count ("pagecount") and the form fields ("fields"), each with
     *         name, page, rect (x1, y1, x2, y2 measured from the top left), type (/FT), value and
     *         "hasvalue"; a document whose file data is no PDF has no page count and no fields
     */
    @NotNull
    public Map<String, Object> extractFields(@NotNull DocumentIdExtractor extractor, @Nullable Number documentIndex, @Nullable Float textHeight)
            throws WorkflowException {
        Map<String, Object> map = new HashMap<>();
        map.put("docid", extractor.getDocumentId());
        map.put("documentindex", documentIndex);
        map.put("textheight", textHeight);
        byte[] data = extractor.getFileData().getSecond();
        if (!StringUtils.isPdf(data)) {
            return map;
        }
        List<Map<String, Object>> fields = new ArrayList<>();
        try {
            PdfDocument document = parsePdf(data);
            map.put("pagecount", document.getPageCount());
            for (FormField field : document.getFormFields()) {
                Map<String, Object> fm = new HashMap<>();
                int page = field.getPageNumber();
                FloatRectangle rect = field.getRect();
                PdfName type = ObjectLookup.findInheritedValue(field.getDictionary(), PdfName.FIELD_TYPE, PdfName.class);
                fm.put("name", field.getFullName());
                fm.put("page", page);
                if (rect != null && page >= 0) {
                    float height = document.getPage(page).getCropHeight();
                    fm.put("rect", new double[]{rect.originX, height - rect.originY - rect.height, rect.originX + rect.width, height - rect.originY});
                }
                fm.put("type", type != null ? type.getName() : null);
                fm.put("value", field.getValue());
                fm.put("hasvalue", field.getValue() != null);
                fm.put("setvalue", Boolean.FALSE);
                fm.put("virtual", Boolean.FALSE);
                fields.add(fm);
            }
        } catch (ParseException | SignerException e) {
            throw new WorkflowException("Cannot read the form fields of document " + extractor.getDocumentId() + ": " + e.getMessage(), e);
        }
        map.put("fields", fields);
        return map;
    }

    /** Parses the PDF and keeps it until {@link #release()}. */
    @NotNull
    public PdfDocument parsePdf(@NotNull byte[] pdf) throws ParseException, SignerException {
        PdfDocument document = new PdfDocument(pdf);
        parsed.add(document);
        return document;
    }

    /** Frees the documents parsed so far. */
    public void release() {
        parsed.forEach(PdfDocument::clear);
        parsed.clear();
    }
}

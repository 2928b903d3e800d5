package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds signature places in a PDF document by searching the text of its pages. Each page is
 * rendered once into a text model (PdfPageRenderer.renderPageModel), which later searches reuse.
 */
public class PdfSigPosFinder {

    private static final Comparator<Map<String, Object>> OCCURRENCE_ORDER = Comparator
            .comparing((Map<String, Object> occurrence) -> MapUtil.getInteger(occurrence, "page"))
            .thenComparing(occurrence -> MapUtil.getInteger(occurrence, "y"))
            .thenComparing(occurrence -> MapUtil.getInteger(occurrence, "x"));

    private final PdfPageRenderer renderer;
    private final Map<Integer, PageTextIndex> pageModels = new HashMap<>();
    private boolean cached;

    public PdfSigPosFinder(PdfDocument document) {
        this.renderer = new PdfPageRenderer(document);
    }

    public PdfPageRenderer getRenderer() {
        return renderer;
    }

    public int getPageCount() {
        return renderer.getPageCount();
    }

    /**
     * A cached finder keeps its page models when finished, so it can serve further searches.
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Searches the method's phrase on one page and offers the hits to the method.
     *
     * @param pageIndex the zero-based page index; a page the document does not have is skipped
     */
    public void addMethodForPage(int pageIndex, SignaturePositionMethod method) throws ParseException {
        for (SigPosPreview position : search(pageIndex, method, false)) {
            method.offer(position);
        }
    }

    /**
     * Searches the method's phrase on each of the given zero-based pages.
     */
    public void addMethodForPages(List<Number> pageIndexes, SignaturePositionMethod method) throws ParseException {
        for (Number pageIndex : pageIndexes) {
            addMethodForPage(pageIndex.intValue(), method);
        }
    }

    /**
     * Searches each method's phrase on all pages, so that each method's result is its best place in
     * the document. A page that cannot be rendered is logged and skipped.
     */
    public void setMethods(Set<SignaturePositionMethod> methods) {
        for (int pageIndex = 0; pageIndex < getPageCount(); pageIndex++) {
            for (SignaturePositionMethod method : methods) {
                try {
                    addMethodForPage(pageIndex, method);
                } catch (ParseException e) {
                    Logger.warn(e, "[AUTO-SIG-POS] Could not search page " + (pageIndex + 1) + " for " + method);
                }
            }
        }
    }

    /**
     * @return every place of the method's phrase, page by page in reading order
     */
    public List<SigPosPreview> findPositions(SignaturePositionMethod method) throws ParseException {
        List<SigPosPreview> positions = new ArrayList<>();
        for (int pageIndex = 0; pageIndex < getPageCount(); pageIndex++) {
            positions.addAll(search(pageIndex, method, false));
        }
        return positions;
    }

    /**
     * Finds every place of the methods' phrases on all pages. A page that cannot be rendered is
     * logged and skipped.
     *
     * @param isUseRawResults if true, a phrase of several words gives one hit per word
     */
    public List<SigPosPreview> findMatches(Collection<SignaturePositionMethod> methods, boolean isUseRawResults) {
        List<SigPosPreview> matches = new ArrayList<>();
        for (SignaturePositionMethod method : methods) {
            for (int pageIndex = 0; pageIndex < getPageCount(); pageIndex++) {
                try {
                    matches.addAll(search(pageIndex, method, isUseRawResults));
                } catch (ParseException e) {
                    Logger.warn(e, "[AUTO-SIG-POS] Could not search page " + (pageIndex + 1) + " for " + method);
                }
            }
        }
        return matches;
    }

    /**
     * Releases the page models, unless the finder is cached.
     */
    public void finish() {
        if (cached) {
            return;
        }
        pageModels.values().forEach(PageTextIndex::finish);
        pageModels.clear();
        renderer.clearCache();
    }

    private List<SigPosPreview> search(int pageIndex, SignaturePositionMethod method, boolean isUseRawResults) throws ParseException {
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            return List.of();
        }
        PageTextIndex page = getPageModel(pageIndex);
        List<SigPosPreview> positions = new ArrayList<>();
        for (SearchHit hit : page.search(method.getSearchPhrase(), isUseRawResults)) {
            // Glyph heights are negative in device space, so the bounds are normalised first.
            Rectangle2D bounds = hit.getBounds();
            double top = Math.min(bounds.getY(), bounds.getY() + bounds.getHeight());
            double left = Math.min(bounds.getX(), bounds.getX() + bounds.getWidth());
            positions.add(method.place(page, new Rectangle2D.Double(left, top, Math.abs(bounds.getWidth()), Math.abs(bounds.getHeight()))));
        }
        return positions;
    }

    private synchronized PageTextIndex getPageModel(int pageIndex) throws ParseException {
        PageTextIndex page = pageModels.get(pageIndex);
        if (page == null) {
            page = renderer.renderPageModel(pageIndex);
            pageModels.put(pageIndex, page);
        }
        return page;
    }

    /**
     * @return one search method for the keyword, mapped to its parameters
     */
    public static Map<SignaturePositionMethod, Map<String, Object>> buildMethodMap(String keyword) {
        Map<String, Object> params = new HashMap<>();
        params.put("searchphrase", keyword);
        Map<SignaturePositionMethod, Map<String, Object>> methods = new LinkedHashMap<>();
        methods.put(new SignaturePositionMethod(keyword), params);
        return methods;
    }

    /**
     * Marks each match with the keyword it was found for.
     */
    public static void annotateMatches(String keyword, List<SigPosPreview> matches) {
        matches.forEach(match -> match.setKeyword(keyword));
    }

    /**
     * @return the match as map: keyword, page (zero-based), x, y, width and height measured from the
     *         page's top-left corner, pagewidth and pageheight
     */
    public static Map<String, Object> toOccurrence(SigPosPreview match) {
        Map<String, Object> occurrence = new HashMap<>();
        occurrence.put("keyword", match.getKeyword());
        occurrence.put("page", match.getPageIndex());
        occurrence.put("x", match.getPosition().x);
        occurrence.put("y", match.getPosition().y);
        occurrence.put("width", match.getPosition().width);
        occurrence.put("height", match.getPosition().height);
        occurrence.put("pagewidth", match.getPageWidth());
        occurrence.put("pageheight", match.getPageHeight());
        return occurrence;
    }

    /**
     * Orders occurrences by page, then from top to bottom, then from left to right.
     */
    public static int compareOccurrences(Map<String, Object> first, Map<String, Object> second) {
        return OCCURRENCE_ORDER.compare(first, second);
    }
}

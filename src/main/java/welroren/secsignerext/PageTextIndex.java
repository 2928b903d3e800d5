/*
 * Collects the glyphs and other shapes drawn on one page in drawing order and answers phrase
 * searches over them. Callers add a run with addRun before its glyphs, then call addGlyph or
 * addElement. The first getWords call that finds glyphs groups them into lines with LineAssigner,
 * splits each line into TextWord objects and caches them. search matches phrases against text
 * built from the runs' glyph strings and falls back to the cached words; finish releases what was
 * collected.
 */
package welroren.secsignerext;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PageTextIndex implements Iterable<TextWord> {

    private final List<PageElement> elements = new ArrayList<>(4096);
    private final List<TextWord> words = new ArrayList<>(796);
    private final List<TextRun> runs = new ArrayList<>(512);
    private final int pageIndex;
    private final int pageWidth;
    private final int pageHeight;
    /**
     * Glyphs and other elements share this counter, so order numbers follow the drawing sequence
     * across both.
     */
    private int nextOrder;

    public PageTextIndex(int pageIndex, int pageWidth, int pageHeight) {
        this.pageIndex = pageIndex;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    public void addGlyph(Graphics2D g, Shape shape, CharCode charCode) {
        TextGlyph glyph = new TextGlyph(boundsOf(g, shape), nextOrder++, charCode);
        elements.add(glyph);

        // Add glyph to the most recent TextRun
        charCode.setRunNumber(runs.size());
        runs.get(charCode.getRunNumber() - 1).addGlyph(glyph);
    }

    public void addElement(Graphics2D g, Shape shape) {
        PageElement element = new PageElement(boundsOf(g, shape), nextOrder++);
        elements.add(element);
    }

    /** Iterates over the words of the page, see {@link #getWords()}. */
    @Override
    public java.util.Iterator<TextWord> iterator() {
        return getWords().iterator();
    }

    public List<TextWord> getWords() {
        // Cached words are returned as they are; while none exist, the grouping below runs again
        // on every call.
        if (!words.isEmpty()) return words;

        Map<Integer, List<TextGlyph>> lines = new HashMap<>();
        LineAssigner assigner = new LineAssigner();

        for (PageElement e : elements) {
            // only glyph elements
            if (e.kind != 2) continue;

            var glyph = (TextGlyph) e;
            // Each glyph keeps the key it got on arrival, even though LineAssigner may widen that
            // band for later glyphs.
            var lineIndex = assigner.assignLine(e.getBounds());
            if (lineIndex < 0) continue;

            lines.computeIfAbsent(lineIndex, integer -> new ArrayList<>()).add(glyph);
            e.setLine(lineIndex);
        }

        // Lines are emitted in the map's iteration order, and that order sets the order of the
        // words list.
        lines.forEach(this::emitLine);

        // Words are appended to elements only on the call that builds them, so getElements lists
        // them after the glyphs and shapes.
        elements.addAll(words);

        return words;
    }

    private final void emitLine(Integer lineIndex, List<TextGlyph> glyphs) {
        LinkedList<TextGlyph> placed = new LinkedList<>();

        // A glyph that horizontally overlaps an already placed glyph gets that glyph's index plus
        // one, so overprinted glyphs fall into separate groups. Spaces, and glyphs with no
        // overlap, take the index of the last placed glyph. Overlap uses right edges shortened by
        // a fifth of the width.
        for (var glyph : glyphs) {
            TextGlyph prev = glyph.findOverlap(placed);
            if (glyph.isSpace() || prev == null) {
                if (!placed.isEmpty()) {
                    glyph.setWordIndex(placed.getLast().getWordIndex());
                }
            } else {
                glyph.setWordIndex(prev.getWordIndex() + 1);
            }
            placed.add(glyph);
        }

        // Within each group, glyphs run left to right by their center.
        glyphs.sort(Comparator.comparingInt(TextGlyph::getWordIndex)
                .thenComparingDouble(PageElement::getCenterX));

        int line = lineIndex, lastIndex = 0, n = glyphs.size();
        StringBuilder runText = new StringBuilder();

        // Trace for a, b, space, c in one group: the space flushes "ab" with glyphs 0..2, the
        // space included, and lastIndex becomes 3; the last glyph, c, then flushes "c" with glyph
        // 3.
        for (int i = 0; i < n; i++) {
            var glyph = glyphs.get(i);

            if (glyph.isSpace()) {
                lastIndex = flushWords(runText, line, lastIndex, i, glyphs);
                continue;
            }

            runText.append(glyph.getCharacter());

            TextGlyph nextGlyph = (i == n - 1) ? null : glyphs.get(i + 1);
            TextGlyph finalGlyph = glyph;

            if (nextGlyph == null
                    || isDifferentLine(finalGlyph, nextGlyph)
                    || isGapBetween(finalGlyph, nextGlyph)) {
                lastIndex = flushWords(runText, line, lastIndex, i, glyphs);
            }
        }
    }

    private final boolean isGapBetween(TextGlyph glyph, TextGlyph nextGlyph) {
        if (glyph == null || nextGlyph == null) return true;
        // A following space never counts as a gap, because the space flushes the word itself when
        // it is reached.
        if(nextGlyph.isSpace()) return false;

        // A gap means the next glyph starts more than three widths past this glyph's left edge.
        // With width 5 at left 100, a glyph at 116 splits the word and one at 114 does not.
        return (glyph.left + glyph.width * 3) < nextGlyph.left;
    }

    private final boolean isDifferentLine(TextGlyph glyph, TextGlyph nextGlyph) {
        if (glyph == null || nextGlyph == null) return false;
        // Despite the name, this compares group indices, so any change of group ends the current
        // word.
        return glyph.getWordIndex() != nextGlyph.getWordIndex();
    }

    private final int flushWords(StringBuilder runstring, int line, int lastIndex, int i, List<TextGlyph> glyphs) {
        String runText = runstring.toString().trim();
        // Blank text creates no word, but the returned start index still moves past i.
        if (StringUtils.isBlank(runText)) return i + 1;

        // The glyph span runs from lastIndex to i inclusive, so a space that triggers the flush
        // becomes part of its word's glyphs.
        TextWord word = new TextWord(runText, line, glyphs.subList(lastIndex, i + 1));
        words.add(word);

        runstring.setLength(0);
        return i + 1;
    }

    /**
     * Searches for a phrase on this page and returns all occurrences.
     * Performs case-insensitive matching.
     *
     * @param phrase          The phrase to search for
     * @param isUseRawResults If true, hits of a multi-word phrase are returned without merging them into rows
     * @return A list of {@link SearchHit} objects representing the occurrences of the phrase.
     * The list is empty if the phrase is not found or the search fails.
     */
    public List<SearchHit> search(String phrase, boolean isUseRawResults) {
        // Single-word phrases use text search, then fall back to word containment. Longer phrases
        // use text search, merged into rows unless raw results are asked for, then consecutive-word
        // matching. Runtime errors are logged and give an empty list.
        if (StringUtils.isBlank(phrase)) {
            return Collections.emptyList();
        }

        String lowerPhrase = phrase.toLowerCase();
        // The phrase is split on single spaces, and removeEmpty drops the empty pieces that
        // repeated spaces leave.
        String[] words = StringUtils.removeEmpty(lowerPhrase.split(" "));
        if (words == null || words.length == 0) {
            return Collections.emptyList();
        } else try {
            if (words.length == 1) {
                return searchPhrase(lowerPhrase, words);
            }

            List<SearchHit> results = searchText(lowerPhrase, words);
            if (CollectionUtil.isEmpty(results)) {
                // Word-matching hits already span the whole phrase, so they are not merged into rows.
                return searchLines(lowerPhrase, words);
            }

            if (isUseRawResults) return results;

            return mergeRows(results, words);

        } catch (RuntimeException e) {
            Logger.error(e, "[AUTO-SIG-POS] Error during search of phrase \"" + lowerPhrase + "\" on page " + (pageIndex + 1));
            return Collections.emptyList();
        }
    }

    /**
     * Combines each group of per-word hits into one hit if all its words lie within the average word height
     * of the first word's Y value; otherwise the group's first hit is kept.
     */
    private final List<SearchHit> mergeRows(List<SearchHit> results, String[] words) {
        List<SearchHit> finalResults = new ArrayList<>();

        // The loop steps by the phrase's word count because searchText adds one hit per search
        // word for each match.
        for (int i = 0; i < results.size(); i = i + words.length) {
            double i_height = 0;
            double i_y = 0;
            double i_width = 0;

            for (int j = i; j < i + words.length && j < results.size(); j++) {
                Rectangle2D r = results.get(j).getBounds();
                i_height += r.getHeight();
                i_y += r.getY();
                i_width += r.getWidth();
            }

            i_height = i_height / words.length;
            i_y = i_y / words.length;
            double compY = results.get(i).getBounds().getY();
            boolean isDelta = true;

            for (int j = i; j < i + words.length && j < results.size(); j++) {
                if (Math.abs(results.get(j).getBounds().getY() - compY) > i_height) {
                    isDelta = false;
                    break;
                }
            }

            if (isDelta) {
                SearchHit ht = new SearchHit(results.get(i).getText());
                Rectangle2D bounds1 = results.get(i).getBounds();

                // Example: hits at y 100 and 102, heights 10 and 12, widths 30 and 40, and first x
                // 50 give an average height of 11. The y difference of 2 is within that, so they
                // become one hit at (50, 101, 70, 11).
                ht.setBounds(new Rectangle2D.Double(
                        bounds1.getX(),
                        i_y,
                        i_width,
                        i_height
                ));

                finalResults.add(ht);
            } else {
                finalResults.add(results.get(i));
            }
        }

        return finalResults;
    }

    @NotNull
    private final List<SearchHit> searchPhrase(String phrase, String[] words) {
        List<SearchHit> result = searchText(phrase, words);
        if (!CollectionUtil.isEmpty(result)) {
            return result;
        }

        result = searchWord(phrase, words);
        return result;
    }

    @NotNull
    private final List<SearchHit> searchWord(String phrase, String[] words) {
        List<SearchHit> result = new LinkedList<>();
        List<TextWord> wordList = getWords();

        String one = words[0];
        for (TextWord word : wordList) {
            if (word == null || word.getText() == null) {
                continue;
            }
            // Any word whose lowercased text contains the search word matches, giving one hit per
            // word.
            if (word.getText().toLowerCase().contains(one)) {
                result.add(new SearchHit(phrase, word));
            }
        }
        return result;
    }

    /**
     * Searches the page text for the phrase; if nothing is found, consecutive words that
     * contain the search words are matched instead.
     *
     * @param phrase The phrase to search for
     * @return A list of {@link SearchHit} objects; empty if the phrase is not found.
     */
    @NotNull
    private List<SearchHit> searchPhraseInText(String phrase, String[] words) {
        List<SearchHit> ret = searchText(phrase, words);
        if (!CollectionUtil.isEmpty(ret)) {
            return ret;
        }

        ret = searchLines(phrase, words);

        return ret;
    }

    @NotNull
    private List<SearchHit> searchText(String phrase, String[] words) {
        if (words.length == 0) return Collections.emptyList();
        if (StringUtils.isBlank(words[0])) return Collections.emptyList();

        // The needle joins the words with single spaces, so the page text needs exactly one space
        // glyph between the matched words.
        String search = String.join(" ", words);

        TextSnapshot snapshot = buildText();

        String haystack = snapshot.text.toLowerCase(Locale.ROOT);
        String needle = search.toLowerCase(Locale.ROOT);

        List<SearchHit> ret = new ArrayList<>();
        int index = haystack.indexOf(needle);

        while (index >= 0) {
            for (TextWord word : splitMatches(snapshot.positions, words, index)) {
                ret.add(new SearchHit(phrase, word));
            }
            // Searching again from index + 1 lets matches overlap.
            index = haystack.indexOf(needle, index + 1);
        }

        return ret;
    }

    private TextSnapshot buildText() {
        StringBuilder sb = new StringBuilder();
        List<CharPosition> positions = new ArrayList<>();

        // Run texts are joined with no separator, so only space glyphs separate words.
        for (int runIdx = 0; runIdx < runs.size(); runIdx++) {
            TextRun run = runs.get(runIdx);

            // A glyph whose text has several characters (a ligature such as "fi") gives each of
            // them a position on that glyph, so positions line up with the characters.
            for (TextGlyph glyph : run.getGlyphs()) {
                String glyphText = glyph.toString();
                for (int i = 0; i < glyphText.length(); i++) {
                    sb.append(glyphText.charAt(i));
                    // The run index is stored as lineIndex, so words built from matches carry run
                    // numbers as their line.
                    positions.add(new CharPosition(runIdx, glyph));
                }
            }
        }

        return new TextSnapshot(sb.toString(), positions);
    }

    /**
     * Each search character takes one position, and one position is skipped between words. "pay
     * here" matched at 0 gives pay from positions 0..2 and here from 4..7.
     */
    private List<TextWord> splitMatches(List<CharPosition> positions, String[] searchWords, int startIndex) {
        List<TextWord> result = new ArrayList<>(searchWords.length);
        int pointer = startIndex;

        for (int wordIdx = 0; wordIdx < searchWords.length; wordIdx++) {
            String targetWord = searchWords[wordIdx];

            List<TextGlyph> wordGlyphs = new ArrayList<>(targetWord.length());
            int lineIndex = positions.get(pointer).lineIndex;

            for (int charIdx = 0; charIdx < targetWord.length(); charIdx++) {
                wordGlyphs.add(positions.get(pointer).glyph);
                pointer++;
            }

            result.add(new TextWord(targetWord, lineIndex, wordGlyphs));

            if (wordIdx < searchWords.length - 1) {
                pointer++; // Skip whitespace between words
            }
        }

        return result;
    }

    @NotNull
    private List<SearchHit> searchLines(String phrase, String[] words) {
        List<SearchHit> ret = new ArrayList<>();

        List<TextWord> searchText = getWords();
        int index = 0;
        // A window slides over the cached words, and the word at index + w must contain search
        // word w. After a hit the window jumps past it, so hits never overlap.
        while (index < searchText.size()) {
            boolean found = true;

            for (int w = 0; w < words.length; w++) {
                int searchIndex = index + w;

                if (searchIndex > searchText.size() - 1) {
                    found = false;
                    break;
                }

                final TextWord word = searchText.get(searchIndex);
                if (word == null || !word.getText().toLowerCase().contains(words[w])) {
                    found = false;
                    break;
                }
            }

            if (found) {
                List<TextWord> subSearchText = searchText.subList(index, index + words.length);
                ret.add(new SearchHit(phrase, subSearchText));

                index = index + words.length;
            } else {
                index++;
            }
        }

        return ret;
    }

    public List<PageElement> getElements() {
        return elements;
    }

    /**
     * Position comes only from the transform's translation, and size from the shape scaled by
     * scaleX and scaleY. A 10 by 12 shape under translation (200, 300) and scale 2 gives (200,
     * 300, 20, 24).
     */
    private static Rectangle2D boundsOf(Graphics2D g, Shape shape) {
        Rectangle2D shapeBounds = shape.getBounds2D();
        AffineTransform transform = g.getTransform();
        return new Rectangle2D.Double(
                transform.getTranslateX(),
                transform.getTranslateY(),
                shapeBounds.getWidth() * transform.getScaleX(),
                shapeBounds.getHeight() * transform.getScaleY());
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    public void finish() {
        // clearChildren and TextRun::release are passed to CollectionUtil as the per-item release
        // steps, and the words are disposed in between.
        CollectionUtil.releaseEach(elements, PageElement::clearChildren);
        CollectionUtil.dispose(words);
        CollectionUtil.releaseEach(runs, TextRun::release);
    }

    public void addRun(@NotNull PdfFont font) {
        // Glyphs added later attach to this run, because addGlyph always uses the latest run.
        Objects.requireNonNull(font, "Cannot add new rendered text. PDFFont is null.");
        runs.add(new TextRun(font));
    }

    public List<TextRun> getRuns() {
        return runs;
    }

    private static final class CharPosition {
        private final int lineIndex;
        private final TextGlyph glyph;

        private CharPosition(int lineIndex, TextGlyph glyph) {
            this.lineIndex = lineIndex;
            this.glyph = glyph;
        }
    }

    private static final class TextSnapshot {
        private final String text;
        private final List<CharPosition> positions;

        private TextSnapshot(String text, List<CharPosition> positions) {
            this.text = text;
            this.positions = positions;
        }
    }
}

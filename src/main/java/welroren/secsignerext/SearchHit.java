/*
 * Represents search results as page elements of kind 4, whose bounds, order and children come from
 * the matched TextWord objects.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

public class SearchHit extends PageElement {
    private final String text;

    public SearchHit(String text) {
        this.text = text;
        this.kind = 4;  // Mark as search result type
    }

    public SearchHit(String text, TextWord word) {
        this.text = text;
        this.kind = 4;
        setBounds(word.getBounds());
        setOrder(word.getOrder());
        setChildren(Collections.singletonList(word));
    }

    public SearchHit(String text, List<TextWord> words) {
        this.text = text;
        this.kind = 4;
        // An empty list leaves the bounds null and the order at -1. getBounds returns a fresh
        // copy, so the in-place union grows r without touching the first word's bounds; the order
        // ends as the largest word order.
        Rectangle2D r = null;
        int order = -1;
        for (var word : words) {
            if (r == null) r = word.getBounds();
            if (word.getOrder() > order) order = word.getOrder();

            Rectangle2D.union(r, word.getBounds(), r);
        }
        setBounds(r);
        setOrder(order);
        setChildren(words);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}

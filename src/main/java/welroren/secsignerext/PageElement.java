package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base for glyphs, words and search hits. kind is 1 here, 2 for glyphs and 4 for hits.
 */
public class PageElement {
    private Rectangle2D bounds;
    private int order;               // Position in text reading order (lower numbers come first)
    protected int line;
    private List<PageElement> children;
    public int kind = 1;

    /**
     * Derived in setBounds. right is shortened by a fifth of the width: x 100 and width 50 give
     * right 140.
     */
    double right, left, width;

    /**
     * Creates a new page element without bounds or reading order.
     */
    protected PageElement() {
        // Bounds stay null and the order is -1 until set.
        this(null, -1);
    }

    /**
     * Creates a new page element with specified bounds and reading order.
     *
     * @param bounds The rectangular bounds of this element on the page
     * @param order  The position in text reading order (lower numbers come first)
     */
    public PageElement(Rectangle2D bounds, int order) {
        this(bounds, order, Collections.emptyList());
    }

    /**
     * Creates a new page element with specified bounds, reading order, and child elements.
     *
     * @param bounds   The rectangular bounds of this element on the page
     * @param order    The position in text reading order (lower numbers come first)
     * @param children The list of child elements contained within this element
     */
    public PageElement(Rectangle2D bounds, int order, List<? extends PageElement> children) {
        setBounds(bounds);
        setOrder(order);
        this.children = new ArrayList<>(children);
    }

    /**
     * Compares by identity, depth-first through all children.
     */
    public boolean hasDescendant(PageElement model) {
        for (var l : getChildren()) {
            if (l == model) return true;
            if (l.hasDescendant(model)) return true;
        }
        return false;
    }

    /**
     * Null bounds zero the derived edges, so such elements overlap only elements spanning 0.
     */
    protected void setBounds(Rectangle2D bounds) {
        this.bounds = bounds;
        if (bounds == null) {
            right = 0;
            width = 0;
            left = 0;
        } else {
            left = bounds.getX();
            width = bounds.getWidth();
            right = left + width - (width / 5);
        }
    }

    protected void setOrder(int order) {
        this.order = order;
    }

    protected void setChildren(List<? extends PageElement> children) {
        this.children = new ArrayList<>(children);
    }

    /**
     * Returns the rectangular bounds of this element on the page.
     *
     * @return The element's bounds in page coordinates
     */
    public Rectangle2D getBounds() {
        // Returns a copy, so callers may modify it. Requires non-null bounds.
        return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    public double getCenterX() {
        return bounds.getCenterX();
    }

    @SuppressWarnings("unchecked")
    public <RO extends PageElement> RO findOverlap(List<RO> elements) {
        for (PageElement element : elements) {
            if (overlaps(element)) return (RO) element;
        }
        return null;
    }

    /**
     * Only horizontal spans are compared, using the shortened right edges. Touching edges count as
     * overlap.
     */
    public boolean overlaps(PageElement other) {
        return !(right < other.left || left > other.right);
    }

    /**
     * Returns the position of this element in the text reading order.
     * Lower numbers indicate elements that appear earlier in the document.
     *
     * @return The reading order index of this element
     */
    public int getOrder() {
        return order;
    }

    final void setLine(int line) {
        this.line = line;
    }

    /**
     * Returns the list of child elements contained within this element.
     * The returned list is unmodifiable to prevent external modifications.
     *
     * @return An unmodifiable list of child elements
     */
    public List<PageElement> getChildren() {
        // A read-only view, not a copy.
        return Collections.unmodifiableList(children);
    }

    @Override
    public String toString() {
        return String.valueOf(bounds);
    }

    /**
     * After this the list is null, so getChildren and hasDescendant throw.
     */
    public void clearChildren() {
        children.clear();
        children = null;
    }
}

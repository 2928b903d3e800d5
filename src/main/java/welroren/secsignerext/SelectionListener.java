/*
 * Callbacks reporting a selected page, a removed page, or a changed page range.
 */
package welroren.secsignerext;

public interface SelectionListener {

    void onPageSelected(int pageIndex);

    void onPageRemoved(int pageIndex);

    void onRangeChanged(int rangeStart, int rangeEnd);
}

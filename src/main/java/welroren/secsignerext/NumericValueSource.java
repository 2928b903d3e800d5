/*
 * Declares boxed numeric getters, so an implementation can report any of them as absent with null.
 */
package welroren.secsignerext;

public interface NumericValueSource {

    Long getLowerBound();

    Long getUpperBound();

    Integer getFlags();

    Integer getCount();

    Long getSize();

    Integer getOffset();

    Integer getLimit();

    Integer getLength();
}

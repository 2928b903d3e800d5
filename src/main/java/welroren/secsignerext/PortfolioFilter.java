package welroren.secsignerext;

/**
 * One filter option of a portfolio query: the filter's label (see FilterType) and its value.
 *
 * @param <T> the type of the value
 */
public class PortfolioFilter<T> {

    private final String name;
    private final T value;

    public PortfolioFilter(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}

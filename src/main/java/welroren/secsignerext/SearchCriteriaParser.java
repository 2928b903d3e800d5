/*
 * Turns a map of URL-encoded request parameters into a PortfolioQuery. Keys of the form
 * filters[i].value, .type or .operator are gathered into one FilterDto per index. Other known keys
 * set the free text, the date range and the sort. After the loop, each filter must have a type and
 * an operator that suits that type, and the dates and sort values must be present.
 */
package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class SearchCriteriaParser {

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by all calls, so every
     * parse below synchronizes on it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static PortfolioQuery parse(Map<String, Object> params) throws UnsupportedEncodingException, ParseException {
        Map<Integer, FilterDto> filters = new HashMap<>();
        Optional<String> freeText = Optional.empty();
        Date startDate = null;
        Date endDate = null;
        String sortField = null;
        Boolean sortAsc = null;

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            final String key = URLDecoder.decode(entry.getKey(), "UTF-8");
            // Values of any type go through String.valueOf first, so a null value becomes the text
            // "null" rather than null.
            final String value = URLDecoder.decode(String.valueOf(entry.getValue()), "UTF-8");

            if (key.startsWith("filters[")) {
                // The index is the text between the first '[' and the first ']', e.g.
                // "filters[3].type" gives 3; non-numeric text throws NumberFormatException.
                int index = Integer.parseInt(key.substring(key.indexOf('[') + 1, key.indexOf(']')));
                // The first key seen for an index gets a fresh FilterDto; the put below stores it,
                // so later keys with that index update the same object.
                FilterDto filter = filters.getOrDefault(index, new FilterDto());

                // A filters[...] key that matches none of these suffixes still registers an empty
                // filter, and that filter then fails the type and operator check.
                if (key.contains(".value")) {
                    filter.setValue(value);
                } else if (key.contains(".type")) {
                    // URLDecoder has already turned '+' into spaces, so this replace only changes
                    // pluses that arrived encoded as %2B.
                    filter.setType(FilterType.fromLabel(value.replace("+", " ")));
                } else if (key.contains(".operator")) {
                    filter.setOperator(Operator.fromSymbol(value));
                }

                filters.put(index, filter);

            } else {
                // Keys not listed here are ignored.
                switch (key) {
                    case "freetext":
                        freeText = Optional.ofNullable(value).map(String::toLowerCase);
                        break;
                    case "startDate":
                        // Both dates use the yyyy-MM-dd pattern; text it cannot parse makes parse
                        // throw ParseException.
                        synchronized (dateFormat) {
                            startDate = dateFormat.parse(value);
                        }
                        break;
                    case "endDate":
                        synchronized (dateFormat) {
                            endDate = dateFormat.parse(value);
                        }
                        break;
                    case "sortField":
                        sortField = value.replace("+", " ");
                        break;
                    case "sortAsc":
                        sortAsc = Boolean.parseBoolean(value);
                        break;
                }
            }
        }

        // Runs after all parameters are read, because a filter's type and operator may arrive in
        // separate entries in any order.
        for (FilterDto filter : filters.values()) {
            if (filter.getType() == null || filter.getOperator() == null) {
                throw new IllegalArgumentException("Filter missing type or operator: " + filter);
            }
            if (filter.getType().isInvalidOperator(filter.getOperator())) {
                throw new IllegalArgumentException("Invalid operator for filter type: " + filter);
            }
        }

        // These four are mandatory; a missing one fails with NullPointerException carrying the
        // given message, while freetext stays optional.
        Objects.requireNonNull(startDate, "startDateParam cannot be null.");
        Objects.requireNonNull(endDate, "endDate cannot be null.");
        Objects.requireNonNull(sortField, "sortField cannot be null.");
        Objects.requireNonNull(sortAsc, "sortAsc cannot be null.");

        // Filters are passed as a set of their DTOs; the index only served to group keys.
        return new PortfolioQuery(freeText, startDate, endDate, sortField, sortAsc, new HashSet<>(filters.values()));
    }
}

package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One term of an archive free-text search: a word, or a phrase given in double quotes.
 */
public record QueryTerm(String term) {

    private static final Pattern TERM = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * Splits the text at white space; text in double quotes stays one term. For example,
     * {@code contract "Jane Doe"} gives "contract" and "Jane Doe". Empty quotes give no term.
     */
    public static List<QueryTerm> parse(String text) {
        List<QueryTerm> terms = new ArrayList<>();
        Matcher matcher = TERM.matcher(text);
        while (matcher.find()) {
            String term = matcher.group(1) != null ? matcher.group(1).trim() : matcher.group(2);
            if (!term.isEmpty()) {
                terms.add(new QueryTerm(term));
            }
        }
        return terms;
    }
}

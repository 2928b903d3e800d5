/*
 * Rejects any string containing one of a fixed list of keywords, ignoring case, and accepts every
 * other string; the mode argument does not affect the result.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secsignerext.FilterResult;

/**
 * String-Filter welcher bestimmte, vordefinierte Strings blockiert.
 */
public class BlacklistStringFilter implements Filter<String> {

    /**
     * Keywords are upper-cased once when the filter is created, so apply can compare them directly
     * against the upper-cased input.
     */
    private List<String> blacklist = Arrays.stream(new String[]{
            "Geheim",
            "Diagnose",
            "Arztbrief",
            "arzt brief",
            "Gehalt",
            "Gehalt von",
            "IBAN",
            "Kontonummer",
            "Confidential",
            "Secret",
            "Diagnosis",
            "Doctors letter",
            "Salary",
            "Salary of",
            "IBAN",
            "Account number",
            "Docusign",
            "docu sign",
            "adobesign",
            "Adobe Sign",
            "YouSign",
            "you sign"
    }).map(String::toUpperCase).collect(Collectors.toList());

    @Override
    public FilterResult<String> apply(@NotNull FilterMode mode, @NotNull String input) {
        Objects.requireNonNull(mode, "BlacklistStringFilter.apply: mode must not be null");
        Objects.requireNonNull(input, "BlacklistStringFilter.apply: input must not be null");
        // Matches by substring in list order and stops at the first hit: for example Gehalt von
        // Mai contains both Gehalt and Gehalt von, and the rejection names Gehalt because it comes
        // first.
        return this.blacklist.stream().filter(e -> input.toUpperCase().contains(e)).findFirst().map(e -> FilterResult.reject(input, "String " + input + " contains blacklisted keyword: " + e)).orElseGet(() -> FilterResult.accept(input));
    }
}

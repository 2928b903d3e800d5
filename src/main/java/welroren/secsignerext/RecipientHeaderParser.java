package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecipientHeaderParser implements HeaderParser<List<String>> {

    /**
     * Captures the first run of non-space, bracket-free text around an @ inside angle brackets,
     * allowing spaces just inside the brackets.
     */
    private static final Pattern angleAddressPattern = Pattern.compile("<\\s*([^<>\\s]+@[^<>\\s]+)\\s*>");
    private static final Pattern bareAddressPattern = Pattern.compile("^[^\\s<>,;]+@[^\\s<>,;]+$");

    @Override
    @NotNull
    public List<String> parse(@NotNull String recipientHeaderLine) {
        Objects.requireNonNull(recipientHeaderLine, "RecipientHeaderParser.parse: recipientHeaderLine must not be null");
        // An empty header gives an immutable empty list; any other input gives a new ArrayList.
        if (StringUtils.isEmpty(recipientHeaderLine)) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        StringBuilder currentRecipient = new StringBuilder();
        boolean insideQuotes = false;
        for (int charIndex = 0; charIndex < recipientHeaderLine.length(); charIndex++) {
            char character = recipientHeaderLine.charAt(charIndex);
            if (character == '\"') {
                // Each double quote flips the quoting state and is kept in the piece, so the
                // display name still reaches the decoder with its quotes.
                insideQuotes = !insideQuotes;
                currentRecipient.append('\"');
                continue;
            }
            if (character == ',' && !insideQuotes) {
                addRecipient(currentRecipient.toString(), result);
                currentRecipient = new StringBuilder();
                continue;
            }
            currentRecipient.append(character);
        }
        // Flushes the last piece, which has no trailing comma. Empty pieces from a trailing or
        // doubled comma are dropped in addRecipient.
        addRecipient(currentRecipient.toString(), result);
        return result;
    }

    private static void addRecipient(@NotNull String recipient, @NotNull List<String> recipients) {
        Objects.requireNonNull(recipients, "RecipientHeaderParser.addRecipient: recipients must not be null");
        Objects.requireNonNull(recipient, "RecipientHeaderParser.addRecipient: recipient must not be null");
        String recipientNoSpaces = recipient.trim();
        if (recipientNoSpaces.isEmpty()) {
            return;
        }
        // Decoding happens after splitting, so commas produced by decoding an encoded word never
        // split a recipient.
        String decoded = MimeDecoder.decode(recipientNoSpaces).trim();
        String parsedEmail = extractAddress(decoded);
        if (parsedEmail == null) {
            return;
        }
        recipients.add(parsedEmail);
    }

    @Nullable
    private static String extractAddress(@NotNull String recipient) {
        Objects.requireNonNull(recipient, "RecipientHeaderParser.extractAddress: recipient must not be null");
        Matcher angleMatcher = angleAddressPattern.matcher(recipient);
        if (angleMatcher.find()) {
            return angleMatcher.group(1).trim().toLowerCase();
        }
        if (bareAddressPattern.matcher(recipient).matches()) {
            return recipient.toLowerCase();
        }
        return null;
    }
}

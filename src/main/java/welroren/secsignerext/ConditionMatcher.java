package welroren.secsignerext;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates the condition of an e-mail sign or encryption rule against a mail (or one MIME part
 * of it). A condition is one or more clauses joined by "&&", all of which must hold; an empty
 * condition or "*" matches every mail. A clause is "key=regex" (the regex is found in the value,
 * ignoring case) or "key!=regex" (it is not). Keys: subject, from (the envelope sender), to (any
 * envelope recipient), contenttype (e.g. "text/plain"), filename; any other key is a header of the
 * part. A missing value counts as empty.
 */
public final class ConditionMatcher {

    private ConditionMatcher() {
    }

    /** @throws IllegalArgumentException if a clause has no "=" or its regex is invalid */
    public static boolean matches(@Nullable String condition, @NotNull MimePart part, @Nullable String subject, @Nullable String sender,
            @Nullable String[] recipients) {
        if (condition == null || condition.isBlank() || condition.trim().equals("*")) {
            return true;
        }
        for (String clause : condition.split("&&")) {
            int eq = clause.indexOf('=');
            if (eq < 1) {
                throw new IllegalArgumentException("The condition clause '" + clause.trim() + "' has no '='.");
            }
            boolean negated = clause.charAt(eq - 1) == '!';
            String key = clause.substring(0, negated ? eq - 1 : eq).trim().toLowerCase();
            Pattern regex = Pattern.compile(clause.substring(eq + 1).trim(), Pattern.CASE_INSENSITIVE);
            boolean found;
            if (key.equals("to")) {
                found = false;
                for (String recipient : recipients == null ? new String[0] : recipients) {
                    found |= regex.matcher(recipient).find();
                }
            } else {
                found = regex.matcher(valueOf(key, part, subject, sender)).find();
            }
            if (found == negated) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private static String valueOf(@NotNull String key, @NotNull MimePart part, @Nullable String subject, @Nullable String sender) {
        String value;
        switch (key) {
            case "subject":
                value = subject;
                break;
            case "from":
                value = sender;
                break;
            case "contenttype":
                value = part.getContentType();
                break;
            case "filename":
                value = part.getFileName();
                break;
            default:
                value = part.getHeader(key + ":");
        }
        return value == null ? "" : value;
    }
}

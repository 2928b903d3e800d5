package welroren.secsignerext;

/**
 * The character classes of PDF syntax: whitespace, delimiters, regular characters and the
 * characters that start a number.
 */
public final class PdfCharClass {

    /** End-of-line characters, sorted for binary search */
    public static final byte[] EOL_CHARS = {'\n', '\r'};

    private PdfCharClass() {
    }

    public static boolean isWhitespace(byte c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    public static boolean isDelimiter(byte c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}'
                || c == '/' || c == '%';
    }

    public static boolean isRegular(byte c) {
        return !isWhitespace(c) && !isDelimiter(c);
    }

    /** @return true for the characters a number starts with: digits, signs and the decimal point */
    public static boolean isNumeric(byte c) {
        return c >= '0' && c <= '9' || c == '+' || c == '-' || c == '.';
    }
}

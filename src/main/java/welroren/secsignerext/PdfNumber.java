package welroren.secsignerext;

import java.util.regex.Pattern;

/**
 * Base of the PDF number objects {@link PdfInteger} and {@link PdfReal}.
 */
public abstract class PdfNumber extends PdfObject {

    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
    private static final Pattern REAL = Pattern.compile("[+-]?(\\d+\\.\\d*|\\.\\d+)");

    /**
     * Parses a number token.
     * @return a PdfInteger, a PdfReal, or null if the text is no number
     */
    public static PdfNumber parse(String text) {
        if (text == null)
            return null;
        if (INTEGER.matcher(text).matches()) {
            try {
                return PdfInteger.valueOf(Long.parseLong(text));
            } catch (NumberFormatException e) {
                return new PdfReal(Double.parseDouble(text));
            }
        }
        if (REAL.matcher(text).matches())
            return new PdfReal(Double.parseDouble(text));
        return null;
    }

    public abstract int intValue();

    public abstract double doubleValue();

    @Override
    public int hashCode() {
        return Double.hashCode(doubleValue());
    }
}

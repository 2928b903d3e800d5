package welroren.secsignerext;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

/**
 * Splits the inside of an XML tag into names, "=" and quoted values. The last token read is kept
 * in {@link #tokenType} ({@code -1} at the end) and {@link #tokenValue}.
 */
public class XmlTokenizer extends StreamTokenizer {

    public int tokenType;
    public String tokenValue;

    public XmlTokenizer(Reader reader) {
        super(reader);
    }

    @Override
    public int nextToken() throws IOException {
        tokenType = super.nextToken();
        tokenValue = sval;
        return tokenType;
    }
}

package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits PDF object syntax into tokens: words (numbers, keywords, name text) and single
 * delimiter characters. Reads no byte past the current token, so the input stream can be read
 * directly after a token (strings, stream bodies). Tokens can be pushed back several times.
 */
public class PdfTokenizer {

    public static final int TT_EOF = -1;
    public static final int TT_WORD = -3;

    /** Type of the current token: TT_WORD, TT_EOF or the delimiter character */
    public int ttype;
    /** Text of the current word token */
    public String sval;
    /** True if whitespace or a comment came before the current token */
    public boolean afterWhitespace;
    /** Position of the current token in the input */
    public long offset;

    private final PdfInputStream in;
    private final List<Object[]> history = new ArrayList<>();
    private int pushedBack;

    public PdfTokenizer(PdfInputStream in) {
        this.in = in;
    }

    public PdfInputStream getInputStream() {
        return in;
    }

    /**
     * Hands back the current token; the next call of nextToken returns it again.
     */
    public void pushBack() {
        if (pushedBack < history.size())
            pushedBack++;
    }

    public int nextToken() {
        if (pushedBack > 0) {
            Object[] t = history.get(history.size() - pushedBack--);
            ttype = (Integer) t[0];
            sval = (String) t[1];
            afterWhitespace = (Boolean) t[2];
            offset = (Long) t[3];
            return ttype;
        }
        afterWhitespace = false;
        int c;
        while (true) {
            c = in.read();
            if (c == '%') {
                while (c >= 0 && c != '\n' && c != '\r')
                    c = in.read();
            }
            if (c < 0 || !isWhitespace(c))
                break;
            afterWhitespace = true;
        }
        offset = in.getFilePointer() - 1;
        sval = null;
        if (c < 0) {
            ttype = TT_EOF;
        } else if (isDelimiter(c)) {
            ttype = c;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append((char) c);
            while (in.peek(0) >= 0 && !isWhitespace(in.peek(0)) && !isDelimiter(in.peek(0)))
                sb.append((char) in.read());
            ttype = TT_WORD;
            sval = sb.toString();
        }
        history.add(new Object[] {ttype, sval, afterWhitespace, offset});
        if (history.size() > 8)
            history.remove(0);
        return ttype;
    }

    static boolean isWhitespace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}'
                || c == '/' || c == '%';
    }
}

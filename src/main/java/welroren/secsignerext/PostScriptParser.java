package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * Reads the tokens of a PostScript program one by one, with one token of look-ahead.
 */
public class PostScriptParser {

    private final byte[] data;
    private int pos;
    private PostScriptToken next;

    public PostScriptParser(byte[] data) {
        this.data = data;
    }

    /** @return the offset of the next unread byte */
    public int getPosition() {
        return next == null ? pos : next.getPosition();
    }

    /** @return the next token without consuming it, or null at the end */
    public PostScriptToken peek() {
        if (next == null)
            next = scan();
        return next;
    }

    /**
     * Reads the next token, which must be of the kind.
     * @throws ParseException if the program ends or the token is of another kind
     */
    public PostScriptToken read(int kind) throws ParseException {
        PostScriptToken t = peek();
        if (t == null || t.getKind() != kind)
            throw new ParseException("Expected PostScript token of kind " + kind + " but found " + t, getPosition());
        next = null;
        return t;
    }

    /**
     * Reads the next token, which must be of the kind and have the text.
     * @throws ParseException if it has not
     */
    public PostScriptToken read(int kind, String text) throws ParseException {
        return read(kind, text, false);
    }

    /**
     * Reads the next token if it is of the kind and has the text; else null for an optional token
     * (which then stays unread).
     * @throws ParseException if a required token does not match
     */
    public PostScriptToken read(int kind, String text, boolean optional) throws ParseException {
        PostScriptToken t = peek();
        if (t != null && t.getKind() == kind && t.getText().equals(text)) {
            next = null;
            return t;
        }
        if (optional)
            return null;
        throw new ParseException("Expected PostScript token '" + text + "' but found " + t, getPosition());
    }

    private PostScriptToken scan() {
        while (pos < data.length) {
            int c = data[pos] & 0xff;
            if (c == '%') {
                while (pos < data.length && data[pos] != '\n' && data[pos] != '\r')
                    pos++;
            } else if (c <= ' ') {
                pos++;
            } else {
                break;
            }
        }
        if (pos >= data.length)
            return null;
        int start = pos;
        int c = data[pos++] & 0xff;
        if (c == '(') {
            int depth = 1;
            StringBuilder sb = new StringBuilder();
            while (pos < data.length && depth > 0) {
                int d = data[pos++] & 0xff;
                if (d == '\\' && pos < data.length)
                    d = data[pos++] & 0xff;
                else if (d == '(')
                    depth++;
                else if (d == ')' && --depth == 0)
                    break;
                sb.append((char) d);
            }
            return new PostScriptToken(PostScriptToken.STRING, sb.toString(), start);
        }
        if (c == '<' || c == '>') {
            if (pos < data.length && data[pos] == c) {
                pos++;
                return new PostScriptToken(PostScriptToken.DELIMITER, c == '<' ? "<<" : ">>", start);
            }
            if (c == '<') {
                while (pos < data.length && data[pos] != '>')
                    pos++;
                pos++;
                return new PostScriptToken(PostScriptToken.STRING,
                        new String(data, start + 1, Math.max(0, pos - start - 2), StandardCharsets.ISO_8859_1), start);
            }
        }
        if ("[]{}".indexOf(c) >= 0)
            return new PostScriptToken(PostScriptToken.DELIMITER, String.valueOf((char) c), start);
        boolean literal = c == '/';
        while (pos < data.length && (data[pos] & 0xff) > ' ' && "()<>[]{}/%".indexOf(data[pos]) < 0)
            pos++;
        String text = new String(data, literal ? start + 1 : start, pos - (literal ? start + 1 : start), StandardCharsets.ISO_8859_1);
        if (literal)
            return new PostScriptToken(PostScriptToken.LITERAL, text, start);
        if (text.matches("[+-]?\\d+|\\d+#[0-9A-Za-z]+"))
            return new PostScriptToken(PostScriptToken.INTEGER, text, start);
        if (text.matches("[+-]?(\\d+\\.\\d*|\\.\\d+)([eE][+-]?\\d+)?|[+-]?\\d+[eE][+-]?\\d+"))
            return new PostScriptToken(PostScriptToken.REAL, text, start);
        return new PostScriptToken(PostScriptToken.NAME, text, start);
    }
}

package welroren.secsignerext;

/**
 * A token of a PostScript program (font programs): its kind, text and position.
 */
public final class PostScriptToken {

    public static final int LITERAL = 1;
    public static final int NAME = 2;
    public static final int INTEGER = 3;
    public static final int REAL = 4;
    public static final int STRING = 5;
    /** One of the delimiters [ ] { } &lt;&lt; &gt;&gt; */
    public static final int DELIMITER = 6;

    private final int kind;
    private final String text;
    private final int position;

    public PostScriptToken(int kind, String text, int position) {
        this.kind = kind;
        this.text = text;
        this.position = position;
    }

    public int getKind() {
        return kind;
    }

    public String getText() {
        return text;
    }

    public int getPosition() {
        return position;
    }

    /**
     * @return the number value (reals truncated; radix numbers like 8#17 read)
     */
    public int intValue() {
        int hash = text.indexOf('#');
        if (hash > 0)
            return Integer.parseInt(text.substring(hash + 1), Integer.parseInt(text.substring(0, hash)));
        return kind == REAL ? (int) Double.parseDouble(text) : Integer.parseInt(text);
    }

    @Override
    public String toString() {
        return text;
    }
}

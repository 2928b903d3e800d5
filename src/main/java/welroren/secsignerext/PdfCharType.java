package welroren.secsignerext;

/**
 * The kind of token a byte of a content stream starts, as the content parser tells them apart.
 */
public enum PdfCharType {

	/** A letter or quote: the start of an operator. */
	LETTER,
	/** "&lt;&lt;": the start of a dictionary. */
	OBJECT_DELIMITER,
	/** "[": the start of an array. */
	ARRAY_DELIMITER,
	/** "%": the start of a comment. */
	COMMENT_DELIMITER,
	/** Anything else: numbers, names, strings. */
	OTHER;

	/** Classifies the byte {@code current}; {@code next} is the byte after it, or 0 at the end. */
	public static PdfCharType classify(byte current, byte next) {
		if (current == '%') return COMMENT_DELIMITER;
		if (current == '<' && next == '<') return OBJECT_DELIMITER;
		if (current == '[') return ARRAY_DELIMITER;
		if (current >= 'a' && current <= 'z' || current >= 'A' && current <= 'Z' || current == '\'' || current == '"') return LETTER;
		return OTHER;
	}

	public static boolean isWhitespace(byte c) {
		return PdfCharClass.isWhitespace(c);
	}

	/**
	 * @return whether the byte is a delimiter that starts a token ("(", "&lt;", "[", "{", "/", "%");
	 *         the closing delimiters end the token before them
	 */
	public static boolean isDelimiter(byte c) {
		return c == '(' || c == '<' || c == '[' || c == '{' || c == '/' || c == '%';
	}

	/** @return whether the byte ends an operator: whitespace or the start of the next token */
	public static boolean endsOperator(byte c) {
		return isWhitespace(c) || isDelimiter(c);
	}
}

package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secsignerext.PdfString.StringForm;

/**
 * Parser for PDF content streams.
 */
public class ContentStreamParser {

  private final byte[] data;
  @NotNull
  private final Map<PdfName, ColorSpace2> resources;

  /**
   * Every parse method appends to and returns this same list, and getOperations hands it out
   * without copying.
   */
  private List<PdfOperator> operations = new ArrayList<>();

  /**
   * Maps each opening operator to its closer, with BDC and BMC sharing EMC. EnumMap.get(null)
   * returns null, so a closer met on an empty stack never matches and goes to recovery.
   */
  private static final Map<ContentOperator, ContentOperator> PAIRED_OPERATORS = new EnumMap<>(ContentOperator.class);

  public List<PdfOperator> getOperations() {
    return operations;
  }

  static {
    PAIRED_OPERATORS.put(ContentOperator.q, ContentOperator.Q);
    PAIRED_OPERATORS.put(ContentOperator.BX, ContentOperator.EX);
    PAIRED_OPERATORS.put(ContentOperator.BDC, ContentOperator.EMC);
    PAIRED_OPERATORS.put(ContentOperator.BMC, ContentOperator.EMC);
  }

  /**
   * Shared cursor that every read helper advances. After inline image data it jumps to the index
   * returned by InlineImages.parseImageData.
   */
  private int pos; // next index in data to parse

  /**
   * Stack of the currently open paired operators.
   */
  private final Deque<ContentOperator> openOperators = new ArrayDeque<>();

  /**
   * List of current known operands (objects). Operands precede their operator, so they are kept until they are used
   * by an operation or invalidated by an invalid operation.
   */
  @NotNull
  private List<PdfObject> operands = new ArrayList<>();

  /**
   * Create a new ContentStreamParser
   *
   * @param contentStream the raw data to parse
   * @param resources     resources for color spaces and other page resources
   */
    public ContentStreamParser(byte[] contentStream, @NotNull Map<PdfName, ColorSpace2> resources) {
      data = contentStream;
      this.resources = resources;
    }

  /**
   * Parse a content stream in strict mode, while obeying content-stream level rules.
   *
   * @throws ContentStreamException in case of malformed content
   */
  /* package-private */ @NotNull
  final List<PdfOperator> parseStrict() throws ContentStreamException {
    /* indicates if we are inside a Type3 Operator sequence("d0" and "d1") */
    boolean type3OperatorSequence = false;
    PdfOperator next;
    // nextOperation returns null only when the data is exhausted with no pending operands. A
    // nested fallback into parseRemaining also consumes all data, so this loop then ends and the
    // balance check still runs.
    while (pos < data.length && (next = nextOperation()) != null) {
      ContentOperator operator = next.getOperator();

      if (ContentOperator.STANDALONE_OPS.contains(operator)) {
        trackPairedOperator(operator);
        operations.add(next);
      } else if (ContentOperator.TYPE3_OPS.contains(operator)) {
        // The flag stays set for the rest of the stream, so after any d0 or d1, m and re are
        // accepted at the top level.
        type3OperatorSequence = true;
        operations.add(next);
      } else {
        switch (operator) {
          case BT:
            operations.add(next);
            parseText();
            break;
          case m:
          case re:
            // Without a preceding d0 or d1, a path at content stream level ends strict mode.
            if (type3OperatorSequence) {
              operations.add(next);
              parsePath();
            } else {
              String warning = "Encountered prohibited operator " + operator
                  + " at content stream level. PDF breaks the PDF standard. Switching to non-strict parsing mode.";
              Logger.warn(warning);
              operations.add(next);
              // The offending operator is kept. From here on no structure or pairing is checked,
              // and the balance warning below is skipped.
              return parseRemaining();
            }
            break;
          case Do:
          case sh:
            operations.add(next);
            break;
          case BI:
            operations.add(next);
            parseInlineImage();
            break;
          // This covers operators that belong only inside a text, path or image object, such as
          // ET, l, Tj, S, W or EI.
          default:
            String warning = "Encountered prohibited operator " + operator
                + " at content stream level. PDF breaks the PDF standard. Switching to non-strict parsing mode.";
            Logger.warn(warning);
            operations.add(next);
            return parseRemaining();
        }
      }
    }
    if (!openOperators.isEmpty()) {
      Logger.warn("Stream ended with missing closing operators! Missing operators: "
          + openOperators.stream().map(Enum::toString).collect(Collectors.joining(", ")));
    }
    return operations;
  }

  /**
   * Parse a content stream in lenient mode, while allowing text objects and graphics objects on the content-stream
   * level.
   *
   * @throws ContentStreamException in case of malformed content
   */
  /* package-private */ @NotNull
  final List<PdfOperator> parseLenient() throws ContentStreamException {
    PdfOperator next;
    while (pos < data.length && (next = nextOperation()) != null) {
      ContentOperator operator = next.getOperator();

      if (ContentOperator.STANDALONE_OPS.contains(operator)) {
        trackPairedOperator(operator);
        operations.add(next);
        continue;
      }

      // Unlike parseStrict, m and re always start a path here, while d0 and d1 reach the default
      // case and switch to non-strict mode.
      switch (operator) {
        case BT:
          operations.add(next);
          parseText();
          break;
        case m:
        case re:
          operations.add(next);
          parsePath();
          break;
        case Do:
        case sh:
          operations.add(next);
          break;
        case BI:
          operations.add(next);
          parseInlineImage();
          break;
        default:
          String warning = "Encountered prohibited operator " + operator
              + " at content stream level. PDF breaks the PDF standard. Switching to non-strict parsing mode.";
          Logger.warn(warning);
          operations.add(next);
          return parseRemaining();
      }

    }
    if (!openOperators.isEmpty()) {
      Logger.warn("Stream ended with missing closing operators! Missing operators: "
          + openOperators.stream().map(Enum::toString).collect(Collectors.joining(", ")));
    }
    return operations;
  }

  /**
   * Parse the remaining content stream from current position
   *
   * @throws ContentStreamException in case of malformed content
   */
  private @NotNull List<PdfOperator> parseRemaining() throws ContentStreamException {
    PdfOperator next;
    while (pos < data.length && (next = nextOperation()) != null) {
      // BI still needs its own handling, because the image data after ID is read by
      // InlineImages.parseImageData instead of being tokenized.
      if (next.getOperator() == ContentOperator.BI) {
        operations.add(next);
        parseInlineImage();
      } else {
        operations.add(next);
      }
    }
    return operations;
  }

  /**
   * Track a paired operator.
   * <p>
   * <ul>
   * <li>When an open operator is encountered, add it to the open-operators stack.</li>
   * <li>When a close operator is encountered, check that the corresponding open operator is on the top of the open
   * operators stack. When it is, remove it. When it isn't, call {@link #recoverUnbalanced(ContentOperator)}.</li>
   * </ul>
   *
   * @param operator the operator to track
   */
  private void trackPairedOperator(ContentOperator operator) {
    if (ContentOperator.PAIR_OPEN_OPS.contains(operator)) {
      openOperators.push(operator);
    } else if (ContentOperator.PAIR_CLOSE_OPS.contains(operator)) {
      // peek returns null on an empty stack, so a closer with no opener also goes to recovery.
      // Operators in neither set are ignored.
      if (PAIRED_OPERATORS.get(openOperators.peek()) == operator) {
        openOperators.pop();
      } else {
        recoverUnbalanced(operator);
      }
    }
  }

  /**
   * Recover from a paired operator closing a non-innermost opening operator.
   * <p>
   * The open operators:
   * <ul>
   * <li>{@code q} - the graphics-state save operator</li>
   * <li>{@code BX} - the beginning compatibility section operator</li>
   * <li>{@code BDC} and {@code BMC} - the group opening operators</li>
   * </ul>
   * The corresponding closing operators:
   * <ul>
   * <li>{@code Q} - the graphics-state restore operator</li>
   * <li>{@code EX} - the end compatibility section operator</li>
   * <li>{@code EMC} - the group closing operator</li>
   * </ul>
   * The corresponding opening operator is searched in the {@code openOperators} stack and, if found, removed from it.
   * Otherwise a warning is logged.
   *
   * @param operator the encountered closing operator
   */
  private void recoverUnbalanced(ContentOperator operator) {
    boolean found = false;
    Logger.debug(
        "Found imbalanced paired operator " + operator + ". Expected '" + PAIRED_OPERATORS.get(openOperators.peek())
            + "' operator! Trying to recover...");
    switch (operator) {
      case Q:
        // Deque.remove takes the first occurrence from the head, which is the innermost q.
        // Operators opened after it stay open: with BMC, q, BX from the top, Q leaves BMC and BX.
        found = openOperators.remove(ContentOperator.q);
        break;
      case EX:
        found = openOperators.remove(ContentOperator.BX);
        break;
      case EMC:
        // Closes the innermost BMC or BDC, whichever of the two it is.
        final Optional<ContentOperator> emcOpOpt = openOperators.stream()
            .filter(op -> op == ContentOperator.BMC || op == ContentOperator.BDC).findFirst();
        if (emcOpOpt.isPresent()) {
          found = openOperators.remove(emcOpOpt.get());
        }
        break;
      default:
        throw new IllegalStateException(
            "Unexpected operator " + operator + " when trying to recover from imbalanced operator!");
    }
    if (found) {
      Logger.debug("Found paired balanced operator in stack. Recovered!");
    } else {
      Logger.warn("PDF contains Syntax error! Encountered closing operator " + operator
          + ", but no matching opening operator was found in operator stack.");
    }
  }

  /**
   * Parse an inline-image operator.
   *
   * @throws ContentStreamException in case of malformed content
   */
  private void parseInlineImage() throws ContentStreamException {
    // BI has already been read, so this dictionary has no "<<" and ends at the ID keyword.
    PdfDictionary dict = parseDictionary(true);
    dict = InlineImages.expandDictionary(dict);
    // Parsing continues at the index returned after the image data; those bytes are never
    // tokenized here.
    pos = InlineImages.parseImageData(dict, resources, data, pos, operations);

    while (pos < data.length) {
      PdfOperator next = nextOperation();
      if (next == null) {
        throw new ContentStreamException(
            "Reached end of stream while parsing inline image object. 'EI' operator missing.");
      }

      ContentOperator operator = next.getOperator();

      if (ContentOperator.EI == operator) {
        operations.add(next);
        return; // stop processing the token stream and return control to the content stream parser
      } else {
        // Any operator before EI is logged and dropped, not added to operations.
        String warning = "Encountered prohibited operator " + operator
            + " in inline image object. Ignoring command.";
        Logger.warn(warning);
        operands.clear();
      }
    }
    // Reaching the end of data without EI is fatal, even in non-strict mode.
    throw new ContentStreamException(
        "Reached end of stream while parsing inline image object.'EI' operator missing.");
  }

  /**
   * Parse a path object.
   *
   * @throws ContentStreamException in case of malformed content
   */
  private void parsePath() throws ContentStreamException {
    while (pos < data.length) {
      PdfOperator next = nextOperation();
      if (next == null) {
        throw new ContentStreamException(
            "Reached end of stream while parsing path object. Either W, W* or path printing operator missing.");
      }

      ContentOperator operator = next.getOperator();

      if (ContentOperator.PATH_OBJECT_OPS.contains(operator)) {
        operations.add(next);
      } else if (ContentOperator.CLIP_OPS.contains(operator)) {
        // A clip operator must be followed directly by a painting operator, which ends the path.
        operations.add(next);
        parseClipPath();
        return;
      } else if (ContentOperator.PATH_PAINT_OPS.contains(operator)) {
        operations.add(next);
        return;
      } else {
        String warning = "Encountered prohibited operator " + operator
            + " in path object. PDF breaks the PDF standard. Switching to non-strict parsing mode.";
        Logger.warn(warning);
        operations.add(next);
        // parseRemaining consumes the rest of the stream, so the loops of all callers end
        // afterwards.
        parseRemaining();
        return;
      }
    }
    throw new ContentStreamException(
        "Reached end of stream while parsing path object. Either W, W* or path printing operator missing.");
  }

  /**
   * Parse a clipping path object.
   *
   * @throws ContentStreamException in case of malformed content
   */
  private void parseClipPath() throws ContentStreamException {
    // Exactly one operator is read here. A second W, further path construction or anything other
    // than a painting operator switches to non-strict mode.
    if (pos < data.length) {
      PdfOperator next = nextOperation();
      if (next == null) {
        throw new ContentStreamException(
            "Reached end of stream while parsing clipping path object. Path printing operator missing.");
      }

      ContentOperator operator = next.getOperator();

      if (ContentOperator.PATH_PAINT_OPS.contains(operator)) {
        operations.add(next);
      } else {
        String warning =
            "Encountered prohibited operator " + operator
                + " in clipping path object. PDF breaks the PDF standard. Switching to non-strict parsing mode.";
        Logger.warn(warning);
        operations.add(next);
        parseRemaining();
      }
    } else {
      throw new ContentStreamException(
          "Reached end of stream while parsing clipping path object. Path printing operator missing.");
    }
  }

  /**
   * Retrieve the next operation
   *
   * @return the operation, or {@code null} if the stream ended without pending operands
   * @throws ContentStreamException in case of malformed content
   */
  @Nullable
  private PdfOperator nextOperation() throws ContentStreamException {
    while (pos < data.length) {
      // Branch order matters: "<<" must be tested before a single '<', or a dictionary would be
      // read as a hex string.
      byte next = data[pos];
      if (next == '%') {
        pos = skipComment();
      } else if (PdfCharClass.isWhitespace(next)) {
        ++pos;
      } else if (next == '/') {
        operands.add(readName());
      } else if (PdfCharClass.isNumeric(next)) {
        operands.add(parseNumber());
      } else if (next == '(') {
        operands.add(parseLiteralString());
      } else if (next == '<' && (pos + 1 < data.length && data[pos + 1] == '<')) {
        operands.add(parseDictionary(false));
      } else if (next == '<') {
        operands.add(parseHexString());
      } else if (next == '[') {
        operands.add(parseArray());
      }
      // any other regular character starts an operator token
      else if (PdfCharClass.isRegular(next)) {
        try {
          // readOperatorToken has already advanced pos when it throws, so an unknown token is
          // skipped rather than read again.
          final PdfOperator operation = OperatorFactory.create(readOperatorToken(), operands);
          // the operands are consumed, so a new operand list is started
          operands = new ArrayList<>();
          return operation;
        } catch (UnknownOperatorException e) {
          operands.clear();
          // If the token can't be matched as operator, discard the operands, log a warning and continue
          Logger.warn(e.getMessage());
        }
      }
      // any other character is skipped
      else {
        // Bytes matching no branch are skipped one at a time, so every pass of the loop advances
        // pos.
        ++pos;
      }
    }
    // Operands left without an operator at the end of data are an error, not silently dropped.
    if (operands.isEmpty()) {
      // the stream ended without pending operands
      return null;
    }
    throw new ContentStreamException("End of content stream has been reached and ends with operand.");
  }

  /**
   * Parse a text operator.
   *
   * @throws ContentStreamException in case of malformed content
   */
  private void parseText() throws ContentStreamException {
    while (pos < data.length) {
      PdfOperator next = nextOperation();
      if (next == null) {
        throw new ContentStreamException("Reached end of stream while parsing text object. ET operator missing.");
      }

      ContentOperator operator = next.getOperator();

      // Pairing is tracked inside text objects too, so a q or BMC opened here is balanced against
      // the same stack.
      if (ContentOperator.TEXT_OBJECT_OPS.contains(operator)) {
        // track operators like BMC (in MARKED_CONTENT_OPS) or BX (in COMPATIBILITY_OPS)
        trackPairedOperator(operator);
        operations.add(next);
      } else if (operator == ContentOperator.ET) {
        operations.add(next);
        return; // stop processing the token stream and return control to the content stream parser
      } else {
        // A nested BT, a path operator, cm or Do inside a text object ends up here.
        String warning = "Encountered prohibited operator " + operator
            + " in text object. PDF breaks the PDF standard. Switching to non-strict parsing mode.";
        Logger.warn(warning);
        operations.add(next);
        parseRemaining();
        return;
      }
    }
    throw new ContentStreamException("Reached end of stream while parsing text object. ET operator missing.");
  }

  /**
   * Parse an array until closing bracket encountered. Note that this needs to be a recursive function in order to allow
   * closing bracket chars as part of parseable objects (like literal strings etc.).
   *
   * @return an array
   * @throws ContentStreamException in case of malformed content
   */
  private @NotNull PdfArray parseArray() throws ContentStreamException {
    ++pos; // consume '['
    PdfArray res = new PdfArray();
    while (pos < data.length) {
      byte next = data[pos];
      if (next == '%') {
        pos = skipComment();
      } else if (PdfCharClass.isWhitespace(next)) {
        ++pos;
      } else if (next == '/') {
        res.add(readName());
      } else if (PdfCharClass.isNumeric(next)) {
        res.add(parseNumber());
      } else if (next == '(') {
        res.add(parseLiteralString());
      } else if (next == '<' && (pos + 1 < data.length && data[pos + 1] == '<')) {
        res.add(parseDictionary(false));
      } else if (next == '<') {
        res.add(parseHexString());
      } else if (next == '[') {
        // Arrays nest by recursion, and a ']' inside a string is consumed by the string parser
        // rather than taken as the end.
        res.add(parseArray());
      } else if (next == 'n') {
        res.add(parseNull());
      } else if (next == 'f' || next == 't') {
        res.add(parseBoolean());
      } else if (next == ']') {
        ++pos; // consume ']'
        return res;
      } else {
        // Any other byte, including an operator keyword, throws instead of being skipped.
        throw new ContentStreamException(
            "Encountered unexpected char " + next + " in array at index " + pos + " in a content stream.");
      }
    }
    throw new ContentStreamException("Encountered non closed array. Reached end of content stream.");
  }

  /**
   * Parse a dictionary until closing delimiting chars (&gt;&gt;) are encountered. Note that this needs to be a
   * recursive function as dictionaries might be key-value pairs with values that can be any PdfType.
   *
   * @param inlineImage if this is a dictionary for an inline image.
   *
   * @return Dictionary
   * @throws ContentStreamException in case of malformed content
   */
  private @NotNull PdfDictionary parseDictionary(boolean inlineImage) throws ContentStreamException {
    if (!inlineImage) {
      pos += 2; // consume "<<"
    }
    PdfDictionary res = new PdfDictionary();
    while (pos < data.length) {
      byte next = data[pos];
      if (next == '%') {
        pos = skipComment();
      } else if (PdfCharClass.isWhitespace(next)) {
        ++pos;
      } else if (next == '/') {
        Pair<PdfName, PdfObject> keyValue = parseDictionaryEntry();
        res.put(keyValue.getFirst(), keyValue.getSecond());
      } else if (inlineImage && next == 'I' && (pos + 1 < data.length && data[pos + 1] == 'D')) {
        // This is only tested where a key could start, so a name such as /ID goes to the '/'
        // branch. Afterwards pos lies right after ID.
        pos += 2; // consume "ID"
        return res;
      } else if (next == '>' && (pos + 1 < data.length && data[pos + 1] == '>')) {
        pos += 2; // consume ">>"
        return res;
      } else {
        throw new ContentStreamException(
            "Encountered unexpected char " + next + " in dictionary at index " + pos + " in a content stream.");
      }
    }
    throw new ContentStreamException("Encountered non closed dictionary. Reached end of content stream.");
  }

  /**
   * Parse a key-value pair from a dictionary.
   *
   * @return key-value pair
   * @throws ContentStreamException in case of malformed content
   */
  private @NotNull Pair<PdfName, PdfObject> parseDictionaryEntry() throws ContentStreamException {
    PdfName key = readName();
    while (pos < data.length) {
      final byte next = data[pos];
      if (next == '%') {
        pos = skipComment();
      } else if (PdfCharClass.isWhitespace(next)) {
        ++pos;
      } else if (next == '/') {
        // A name value also starts with '/', so "/A /B" gives key A with value B.
        return new Pair<>(key, readName());
      } else if (PdfCharClass.isNumeric(next)) {
        return new Pair<>(key, parseNumber());
      } else if (next == '(') {
        return new Pair<>(key, parseLiteralString());
      } else if (next == '<' && (pos + 1 < data.length && data[pos + 1] == '<')) {
        return new Pair<>(key, parseDictionary(false));
      } else if (next == '<') {
        return new Pair<>(key, parseHexString());
      } else if (next == '[') {
        return new Pair<>(key, parseArray());
      } else if (next == 'n') {
        return new Pair<>(key, parseNull());
      } else if (next == 'f' || next == 't') {
        return new Pair<>(key, parseBoolean());
      } else {
        // A key with no value, such as "<</A>>", throws here because '>' starts no value.
        throw new ContentStreamException(
            "Encountered unexpected char " + next + " in dictionary at index " + pos + '.');
      }
    }
    throw new ContentStreamException("Encountered non closed dictionary. Reached end of content stream.");
  }

  /**
   * Parse null object.
   *
   * @return null representation
   */
  private @NotNull PdfNull parseNull() throws ContentStreamException {
    int from = pos;
    while (pos < data.length && !PdfCharClass.isWhitespace(data[pos]) && !PdfCharClass.isDelimiter(data[pos])) {
      ++pos;
    }
    final String val = new String(Arrays.copyOfRange(data, from, pos));
    // The whole token must be exactly null, so "nul" or "nullx" throws.
    if ("null".equals(val)) {
      return PdfNull.INSTANCE;
    }
    throw new ContentStreamException("Could not parse " + val + " as null object.");
  }

  /**
   * Parse boolean object.
   *
   * @return boolean representation
   * @throws ContentStreamException in case of malformed content
   */
  private @NotNull PdfBoolean parseBoolean() throws ContentStreamException {
    int start = pos;
    // The first byte is always consumed; the caller has already checked that it is 'f' or 't'. The
    // token must be exactly true or false.
    do {
      ++pos;
    } while (pos < data.length && !PdfCharClass.isWhitespace(data[pos]) && !PdfCharClass.isDelimiter(data[pos]));
    final String val = new String(Arrays.copyOfRange(data, start, pos));
    if ("false".equals(val)) {
      return PdfBoolean.valueOf(false);
    } else if ("true".equals(val)) {
      return PdfBoolean.valueOf(true);
    }
    throw new ContentStreamException("Could not parse " + val + " as boolean.");
  }

  /**
   * Read the next token and interpret as operator.
   *
   * @return operator
   * @throws UnknownOperatorException in case an unknown operator is encountered
   */
  private ContentOperator readOperatorToken() throws UnknownOperatorException {
    int start = pos;
    // At least one byte is always consumed, so an unknown token never stalls the caller. The token
    // ends at whitespace or a delimiter.
    do {
      ++pos;
    } while (pos < data.length && !PdfCharClass.isWhitespace(data[pos]) && !PdfCharClass.isDelimiter(data[pos]));
    final String val = new String(Arrays.copyOfRange(data, start, pos));
    ContentOperator operator = ContentOperator.fromSymbol(val);
    if (operator == null) {
      throw new UnknownOperatorException(
          "Encountered unknown operator \"" + val + "\". Discarding the expression. Continue parsing.");
    }
    return operator;
  }

  /**
   * Parses a literal string, allowing for ASCII escape sequences. Nested parens need to be balanced, while other
   * balancing parens need to be escaped with escape char '\'
   *
   * @return the literal string
   * @throws ContentStreamException in case of malformed content
   */
  private ContentStreamString parseLiteralString() throws ContentStreamException {
    ++pos; // consume (
    // Counts unescaped '(' so that balanced inner parentheses stay in the value: "(a(b)c)" gives
    // a(b)c. Escaped parentheses go through parseEscape and are never counted.
    int openParens = 0;
    ByteArrayOutputStream bb = new ByteArrayOutputStream();
    while (pos < data.length) {
      byte next = data[pos];
      ++pos;
      if (next == '\\') {
        parseEscape(bb);
      } else if (next == '(') {
        ++openParens;
        bb.write('(');
      } else if (next == ')') {
        if (openParens != 0) {
          --openParens;
          bb.write(')');
        } else {
          return new ContentStreamString(bb.toByteArray(), StringForm.LITERAL);
        }
      } else if (next == 13) {
        // normalize line breaks
        if (pos < data.length && data[pos] == 10) {
          ++pos;
        }
        // CR and CR LF both become a single LF, and a lone LF is kept by the last branch.
        bb.write(10);
      } else {
        bb.write(next);
      }
    }
    throw new ContentStreamException("Encountered non closed literal string. Reached end of content stream.");
  }

  /**
   * Parses an escape sequence from the given bytes.
   *
   * @param bb fifo to which the escape sequence will be appended
   * @throws ContentStreamException in case of malformed content
   */
  private void parseEscape(ByteArrayOutputStream bb) throws ContentStreamException {
    if (pos >= data.length) {
      throw new ContentStreamException("Malformed literal string! Reached end of content stream.");
    }
    byte next = data[pos];
    if (next >= '0' && next <= '7') {
      // octal character code
      parseOctalEscape(bb);
      return;
    }
    // single character code
    ++pos;
    switch (next) {
      case 'n':
        bb.write(10);
        return;
      case 'r':
        bb.write(13);
        return;
      case 't':
        bb.write(9);
        return;
      case 'b':
        bb.write(8);
        return;
      case 'f':
        bb.write(12);
        return;
      // A backslash before CR, CR LF or LF continues the line and writes nothing.
      case 13:
        if (pos < data.length && data[pos] == 10) {
          ++pos;
        }
        return;
      case 10:
        return;
      default:
        // Any other escaped byte is written as it is, so \( gives ( and \\ gives \.
        bb.write(next);
    }
  }

  /**
   * Parses an octal escape sequence with up to three digits from the given bytes.
   *
   * @param bb fifo to which the escape sequence will be appended
   * @throws ContentStreamException in case of malformed content
   */
  private void parseOctalEscape(ByteArrayOutputStream bb) throws ContentStreamException {
    StringBuilder sb = new StringBuilder();
    sb.append((char) data[pos]);
    ++pos;
    // At most two more digits are read, three in total: "\053" gives 43, and in "\0538" the 8
    // stays as text.
    for (int i = 0; i < 2; ++i) {
      if (pos >= data.length) {
        throw new ContentStreamException("Malformed literal string! Reached end of content stream.");
      }
      char next = (char) data[pos];
      if (next < '0' || next > '7') {
        break;
      }
      sb.append(next);
      ++pos;
    }
    final int code = Integer.parseInt(sb.toString(), 8);
    // ByteArrayOutputStream.write keeps only the low eight bits, so "\777" (511) is written as
    // 255.
    bb.write(code);
  }

  /**
   * Parse two hex chars into single byte until closing delimiter '&gt;' is found.
   *
   * @return the hex string
   * @throws ContentStreamException in case of malformed content
   */
  private ContentStreamString parseHexString() throws ContentStreamException {
    ++pos; // consume '<'
    ByteArrayOutputStream bb = new ByteArrayOutputStream();
    while (pos < data.length) {
      byte next = data[pos];
      ++pos;
      if (next == '>') {
        // An odd digit count is padded, so "<ABC>" is decoded as ABC0, giving the bytes AB and C0.
        if (bb.size() % 2 == 1) {
          // add a trailing 0 if odd number of chars
          bb.write('0');
        }

        return new ContentStreamString(HexUtil.decode(bb.toString()), StringForm.HEX);
      } else if (PdfCharClass.isWhitespace(next)) {
        // ignore whitespaces inside hex strings
      } else if (!(next >= '0' && next <= '9' || next >= 'A' && next <= 'F' || next >= 'a' && next <= 'f')) {
        throw new ContentStreamException(
            "Encountered invalid hex string. String contains illegal characters.");
      } else {
        bb.write(next);
      }
    }
    throw new ContentStreamException("Encountered non closed hexadecimal string. Reached end of content stream");
  }

  /**
   * Read a PDF name object
   *
   * @return PdfName
   */
  private PdfName readName() {
    ++pos; // consume '/'
    int start = pos;
    while (pos < data.length && !PdfCharClass.isWhitespace(data[pos]) && !PdfCharClass.isDelimiter(data[pos])) {
      ++pos;
    }
    return new PdfName(Arrays.copyOfRange(data, start, pos));
  }

  /**
   * Called if '%' found in stream which skips the whole next line and changes pos accordingly.
   *
   * @return the position of the next EOL char or {@code data.length} if reached without an EOL char
   */
  private int skipComment() {
    ++pos; // consume '%'
    while (pos < data.length) {
      // binarySearch needs PdfCharClass.EOL_CHARS sorted in ascending order; an unsorted table can
      // miss EOL bytes. The EOL byte itself is left for the caller's loop.
      if (Arrays.binarySearch(PdfCharClass.EOL_CHARS, data[pos]) >= 0) {
        return pos;
      }
      ++pos;
    }
    return pos;
  }

  /**
   * Reads numbers and checks if PdfInteger or PdfReal.
   */
  private PdfNumber parseNumber() throws ContentStreamException {
    int start = pos;
    boolean isReal = false;
    while (pos < data.length) {
      byte next = data[pos];
      if (!PdfCharClass.isNumeric(next)) {
        break;
      }
      ++pos;
      // Only a '.' makes the value real: "12" gives an integer and "0.5" a real. "1.2.3" fails in
      // Double.parseDouble and "99999999999999999999" overflows long; both end in a
      // ContentStreamException.
      if (next == '.') {
        isReal = true;
      }
    }
    final String val = new String(Arrays.copyOfRange(data, start, pos));
    try {
      if (isReal) {
        return new PdfReal(Double.parseDouble(val));
      } else {
        return PdfInteger.valueOf(Long.parseLong(val));
      }
    } catch (NumberFormatException e) {
      operands.clear();
      throw new ContentStreamException("Error parsing " + val + " as a number at position " + start, e);
    }
  }

  /**
   * Skip over any whitespace and return the position of the first non-whitespace character.
   *
   * @param buf the bytes to process
   * @param pos the index to start from
   *
   * @return the new position of the parser
   */
  public static int skipWhitespace(byte[] buf, int pos) {
    // This static helper leaves the parser's own pos untouched. It returns buf.length if only
    // whitespace remains, and a start at or past the end comes back unchanged.
    for (int len = buf.length; pos < len && PdfCharClass.isWhitespace(buf[pos]); ++pos) {
    } //empty loop
    return pos;
  }
}

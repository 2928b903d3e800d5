/*
 * Splits a PDF page content stream into operator tokens, each carrying the operand bytes that came
 * before it. parseContentTokens walks the bytes once and collects operands (dictionaries, arrays,
 * strings, numbers, names) as raw byte arrays in a pending list. When it reaches a run of letters,
 * it packs them into an int id and checks that id with normalizeOperator. If the id is known, it
 * emits a ContentToken with the pending operands and clears the list. Inline images are captured
 * from BI to EI as one byte block. operatorName maps the same ids back to text, and tokensToString
 * prints one line per token.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF content parser.
 */
public class PdfContentParser {
	
	/*
	 Opening delimiters of string-like tokens and, at the same index,
	 their closing delimiters.
	*/
	private static final byte[] openDelimiters = new byte[] {
		'<',
		'('
	};
	private static final byte[] closeDelimiters = new byte[] {
		'>',
		')'
	};
	
	/**
	 * Checks an operator id against the known content stream operators.
	 * Operator ids are the operator's bytes packed into an int, the first
	 * character in the highest byte.
	 * @param operator The packed operator id.
	 * @return The operator id if known, otherwise -1.
	 */
	public static final int normalizeOperator(int operator) {
		// Each known id is returned unchanged, so the switch works as a membership test. For
		// example, Do is 'D' 68 << 8 plus 'o' 111, which is 17519.
		switch(operator) {
		case 34 : { return 34; }
		case 39 : { return 39; }
		case 66 : { return 66; }
		case 70 : { return 70; }
		case 71 : { return 71; }
		case 74 : { return 74; }
		case 75 : { return 75; }
		case 77 : { return 77; }
		case 81 : { return 81; }
		case 83 : { return 83; }
		case 87 : { return 87; }
		case 98 : { return 98; }
		case 99 : { return 99; }
		case 100 : { return 100; }
		case 102 : { return 102; }
		case 103 : { return 103; }
		case 104 : { return 104; }
		case 105 : { return 105; }
		case 106 : { return 106; }
		case 107 : { return 107; }
		case 108 : { return 108; }
		case 109 : { return 109; }
		case 110 : { return 110; }
		case 113 : { return 113; }
		case 115 : { return 115; }
		case 118 : { return 118; }
		case 119 : { return 119; }
		case 121 : { return 121; }
		case 16938 : { return 16938; }
		case 16969 : { return 16969; }
		case 16980 : { return 16980; }
		case 16984 : { return 16984; }
		case 17235 : { return 17235; }
		case 17488 : { return 17488; }
		case 17519 : { return 17519; }
		case 17737 : { return 17737; }
		case 17748 : { return 17748; }
		case 17752 : { return 17752; }
		case 18756 : { return 18756; }
		case 19792 : { return 19792; }
		case 21063 : { return 21063; }
		case 21315 : { return 21315; }
		case 21546 : { return 21546; }
		case 21572 : { return 21572; }
		case 21578 : { return 21578; }
		case 21580 : { return 21580; }
		case 21603 : { return 21603; }
		case 21604 : { return 21604; }
		case 21606 : { return 21606; }
		case 21610 : { return 21610; }
		case 21613 : { return 21613; }
		case 21618 : { return 21618; }
		case 21619 : { return 21619; }
		case 21623 : { return 21623; }
		case 21626 : { return 21626; }
		case 22314 : { return 22314; }
		case 25130 : { return 25130; }
		case 25453 : { return 25453; }
		case 25459 : { return 25459; }
		case 25648 : { return 25648; }
		case 25649 : { return 25649; }
		case 26154 : { return 26154; }
		case 26483 : { return 26483; }
		case 29285 : { return 29285; }
		case 29287 : { return 29287; }
		case 29289 : { return 29289; }
		case 29539 : { return 29539; }
		case 29544 : { return 29544; }
		case 4342851 : { return 4342851; }
		case 4345155 : { return 4345155; }
		case 4541763 : { return 4541763; }
		case 5456718 : { return 5456718; }
		case 7562094 : { return 7562094; }
		default:
			return -1;
		}
	}
	
	/**
	 * Returns a descriptive string of the instruction.
	 * @param operator Operator I.D.
	 * @return Descriptive string.
	 */
	public static final String operatorName(int operator) {
		// Ids use the packing described for normalizeOperator; the two one-byte text operators '
		// and " are named quote and DQuote.
		switch(operator) {
		case 34 : { return "DQuote"; }
		case 39 : { return "quote"; }
		case 66 : { return "B"; }
		case 70 : { return "F"; }
		case 71 : { return "G"; }
		case 74 : { return "J"; }
		case 75 : { return "K"; }
		case 77 : { return "M"; }
		case 81 : { return "Q"; }
		case 83 : { return "S"; }
		case 87 : { return "W"; }
		case 98 : { return "b"; }
		case 99 : { return "c"; }
		case 100 : { return "d"; }
		case 102 : { return "f"; }
		case 103 : { return "g"; }
		case 104 : { return "h"; }
		case 105 : { return "i"; }
		case 106 : { return "j"; }
		case 107 : { return "k"; }
		case 108 : { return "l"; }
		case 109 : { return "m"; }
		case 110 : { return "n"; }
		case 113 : { return "q"; }
		case 115 : { return "s"; }
		case 118 : { return "v"; }
		case 119 : { return "w"; }
		case 121 : { return "y"; }
		case 16938 : { return "B*"; }
		case 16969 : { return "BI"; }
		case 16980 : { return "BT"; }
		case 16984 : { return "BX"; }
		case 17235 : { return "CS"; }
		case 17488 : { return "DP"; }
		case 17519 : { return "Do"; }
		case 17737 : { return "EI"; }
		case 17748 : { return "ET"; }
		case 17752 : { return "EX"; }
		case 18756 : { return "ID"; }
		case 19792 : { return "MP"; }
		case 21063 : { return "RG"; }
		case 21315 : { return "SC"; }
		case 21546 : { return "T*"; }
		case 21572 : { return "TD"; }
		case 21578 : { return "TJ"; }
		case 21580 : { return "TL"; }
		case 21603 : { return "Tc"; }
		case 21604 : { return "Td"; }
		case 21606 : { return "Tf"; }
		case 21610 : { return "Tj"; }
		case 21613 : { return "Tm"; }
		case 21618 : { return "Tr"; }
		case 21619 : { return "Ts"; }
		case 21623 : { return "Tw"; }
		case 21626 : { return "Tz"; }
		case 22314 : { return "W*"; }
		case 25130 : { return "b*"; }
		case 25453 : { return "cm"; }
		case 25459 : { return "cs"; }
		case 25648 : { return "d0"; }
		case 25649 : { return "d1"; }
		case 26154 : { return "f*"; }
		case 26483 : { return "gs"; }
		case 29285 : { return "re"; }
		case 29287 : { return "rg"; }
		case 29289 : { return "ri"; }
		case 29539 : { return "sc"; }
		case 29544 : { return "sh"; }
		case 4342851 : { return "BDC"; }
		case 4345155 : { return "BMC"; }
		case 4541763 : { return "EMC"; }
		case 5456718 : { return "SCN"; }
		case 7562094 : { return "scn"; }
		default:
			return "unknown command";
		}
	}
	
	/**
	 * Parses a sequence of content-stream tokens.
	 * Token that need more than 3 characters for the operator id are not
	 * parsed and will not appear in the list.
	 * @param data Page content.
	 * @return Content stream tokens.
	 */
	public static List<ContentToken> parseContentTokens(byte[] data) {
		// Null or empty data yields an empty list rather than an exception.
		if(data==null || data.length==0)
			return new ArrayList<ContentToken>();
		int i = 0;
		int start = 0;
		int end = 0;
		int imageDataStart = 0;
		final int length = data.length;
		// tokens holds the operands read since the last recognized operator; inlineTokens is the
		// result list.
		List<byte[]> tokens = new ArrayList<byte[]>(6);
		List<ContentToken> inlineTokens =
				new ArrayList<ContentToken>();
		while(i<length) {
			i = ContentStreamParser.skipWhitespace(data, i);
			if(i==length)
				return inlineTokens;
			byte current = data[i];
			byte next = 0;
			if(i+1 < length)
				next = data[i+1];
			// classify also receives the following byte, which is 0 at the end of data.
			final PdfCharType kind = PdfCharType.classify(current, next);
			if(kind == PdfCharType.COMMENT_DELIMITER) {
				while(i < length && data[i] != '\n' && data[i] != '\r') i++;
				continue;
			}
			start = i;
			// A run of letters is an operator; it ends at whitespace or at a byte for which
			// endsOperator is true.
			if(kind == PdfCharType.LETTER) {
				i++;
				while(i != length) {
					final byte theByte = data[i];
					if(PdfCharType.isWhitespace(theByte))
						break;
					if(PdfCharType.endsOperator(theByte))
						break;
					++i;
				}
				end = i - 1;
				int operatorId = -1;
				// opLength is one less than the operator's length, so operators of one to three
				// letters are packed. Longer words get no id and add no token, and the pending
				// operands stay for the next operator.
				final int opLength = end - start;
				if(opLength < 3) {
					// Pack the operator bytes into an int, first character in the highest byte
					int text = 0;
					int shifts = 0;
					int index = end;
					while(index > start - 1) {
						// Each byte is shifted 8 bits more than the byte after it: cm gives 99 <<
						// 8 + 109 = 25453, and BDC gives 66 << 16 + 68 << 8 + 67 = 4342851.
						text += data[index] << shifts;
						shifts += 8;
						index--;
					}
					operatorId = normalizeOperator(text);
					if(operatorId == 16969) {
						// BI: the inline image starts after the operator
						imageDataStart = i;
					}
					else if(operatorId == 18756) {
						// ID: skip the image data up to "EI" enclosed in whitespace
						while(i < data.length) {
							if(i + 3 >= data.length
									|| !PdfCharType.isWhitespace(data[i])
									|| data[i+1] != 'E'
									|| data[i+2] != 'I'
									|| !PdfCharType.isWhitespace(data[i+3])) {
								i++;
								continue;
							}
							break;
						}
						// Stepping onto the E makes the copy span from just after BI up to, but
						// not including, the whitespace before EI. The copy therefore holds the
						// image dictionary entries, the ID operator and the raw image bytes, and
						// EI itself is read as the next operator. Without EI, i ends at
						// data.length + 1 and the copy runs to the end of data.
						i++;
						final byte[] imageData = new byte[i - imageDataStart - 1];
						System.arraycopy(data, imageDataStart, imageData, 0, imageData.length);
						inlineTokens.add(
								new ContentToken(operatorId, imageData));
						// The operands parsed between BI and ID are dropped because they are
						// already inside the copied bytes, and operatorId is reset so no second
						// token is added for ID.
						operatorId = -1;
						tokens.clear();
					}
				}
				// Known operators take every operand collected since the previous operator; the
				// list is copied, so clearing it does not empty the token's arguments.
				if(operatorId > 0) {
					inlineTokens.add(
							new ContentToken(
								operatorId, new ArrayList<byte[]>(tokens)));
					tokens.clear();
				}
				continue;
			}
			boolean matched = false;
			if(kind == PdfCharType.OBJECT_DELIMITER
					|| kind == PdfCharType.ARRAY_DELIMITER) {
				// Dictionary or Array
				matched = true;
				int level = 0;
				// last starts as a space, so the first byte is never treated as escaped or as half
				// of a pair.
				byte last = 32;
				while(true) {
					if(last == '\\' && current == '\\') {
						// An escaped backslash does not escape the next byte
						last = 'x';
					}
					else {
						last = current;
					}
					i++;
					if(i >= length)
						break;
					current = data[i];
					// Line breaks count as spaces, so they never form a pair with a neighbouring
					// byte.
					if(current == '\n'
							|| current == '\r') {
						current = 32;
					}
					if(kind == PdfCharType.OBJECT_DELIMITER) {
						// Nested dictionaries raise the level; only the outermost ">>" ends it
						if(last == '<'
								&& current == '<') {
							// The opening << itself raises level to 1, so level counts open
							// dictionaries, and blanking current stops the second < from pairing
							// with a following <. In << /A << /B 1 >> >>, level reaches 2 at the
							// inner <<, drops to 1 at the first >>, and the scan stops at the
							// second >>.
							level++;
							current = 32;
						}
						else if(last == '>'
								&& current == '>') {
							if(level <= 1) {
								break;
							}
							level--;
							current = 32;
						}
					}
					else {
						if(kind != PdfCharType.ARRAY_DELIMITER)
							continue;
						// A ']' inside a string of the array does not end the array
						if(current == '('
								&& last != '\\') {
							// Here level is a flag, 1 inside a parenthesized string and 0 outside,
							// not a depth.
							level = 1;
						}
						else if(current == ')' && last != '\\') {
							level = 0;
						}
						if(level == 0 && current == ']'
								&& last != '\\') {
							break;
						}
					}
				}
				if(kind == PdfCharType.OBJECT_DELIMITER) {
					// Strip the opening "<<"
					start = start + 2;
				}
				if(kind == PdfCharType.ARRAY_DELIMITER) {
					start += 1;
				}
				// end is the index where the scan stopped, either the closing byte or data.length;
				// that byte is not copied.
				end = i;
			}
			if(!matched) {
				byte last = 32;
				int level = 0;
				// Only < and ( open strings. For each, nested unescaped openers raise level and a
				// closer is skipped while level is above 0, so (a(b)c) is read as a single token.
				for(int x = 0; x < openDelimiters.length; x++) {
					if(current == openDelimiters[x]) {
						matched = true;
						start = i;
						while(true) {
							if(last == '\\' && current == '\\') {
								last = 'x';
							}
							else {
								last = current;
							}
							i++;
							if(i < length) {
								current = data[i];
								if(current == '\n'
										|| current == '\r') {
									current = 32;
								}
								if(current == openDelimiters[x]
										&& last != '\\') {
									level++;
								}
								if(current != closeDelimiters[x]
										|| last == '\\') {
									continue;
								}
								if(level != 0) {
									--level;
									continue;
								}
							}
							// Reached at the final closer or at the end of data; setting x also
							// ends the outer for loop.
							x = openDelimiters.length;
							break;
						}
					}
				}
				// include close-delimiter
				end = i + 1;
			}
			if(!matched) {
				// The first byte is always taken before the scan, so a token that begins with a
				// delimiter, such as a name, keeps that byte and is read up to the next whitespace
				// or delimiter.
				start = i;
				i++;
				while(i != length) {
					final byte theByte = data[i];
					if(PdfCharType.isWhitespace(theByte))
						break;
					if(PdfCharType.isDelimiter(theByte))
						break;
					++i;
				}
				end = i;
			}
			int tokenLength = end - start;
			// When data ends inside a string, end is one past data.length, so the length is
			// reduced to keep the copy inside the array.
			while(tokenLength + start > data.length) {
				tokenLength--;
			}
			final byte[] token = new byte[tokenLength];
			System.arraycopy(data, start, token, 0, tokenLength);
			tokens.add(token);
			// A delimiter at i begins the next token and is not stepped over; otherwise i is on
			// whitespace and is skipped.
			if(i >= length)
				break;
			if(PdfCharType.isDelimiter(data[i])) {
				continue;
			}
			i++;
		}
		return inlineTokens;
	}
	
	/**
	 * Get this content stream's arguments and operators as a string.
	 * @param contentTokens Content tokens.
	 * @return String.
	 */
	public static String tokensToString(List<ContentToken> contentTokens) {
		// Each token becomes one line: its arguments decoded as UTF-8, each followed by a space,
		// then the operator name. A token without an argument list prints only the name.
		final StringBuilder buffer = new StringBuilder();
		for(final ContentToken t : contentTokens) {
			if(t.arguments != null) {
				for(final byte[] arg : t.arguments) {
					buffer.append(
							new String(
								arg, StandardCharsets.UTF_8)).append(" ");
				}
			}
			buffer.append(t.getOperatorName());
			buffer.append('\n');
		}
		return buffer.toString();
	}
}

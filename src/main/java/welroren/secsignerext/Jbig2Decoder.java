/*
 * Turns JBIG2 segments into page bitmaps. After setData, and optionally setGlobals, decodeDocument
 * walks the global segments and then the stream's own segments through readSegments, which parses
 * each header and hands the body to readSegment. A page information segment closes the page being
 * built and starts a new bit buffer. Generic regions are decoded by decodeGeneric with MqDecoder,
 * or by CcittFaxDecoder for MMR, and composed onto that buffer, while end-of-stripe segments grow
 * it. The fields page, pageWidth, pageHeight and defaultPixel hold the page under construction for
 * all of these steps, and finishPage moves it into pages.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Decoder for JBIG2 image data (PDF filter JBIG2Decode, embedded organisation): page information,
 * generic regions (arithmetic with templates 0 to 3 and typical prediction, or MMR), end of
 * stripe. Symbol dictionaries, pattern dictionaries and tables are skipped; a text, halftone or
 * refinement region makes {@link #decodeDocument()} throw, and the page renderer then leaves the
 * image out.
 */
final class Jbig2Decoder {

	/** Probability estimation table (T.88 Table E.1): Qe, NMPS, NLPS, SWITCH. */
	private static final int[][] QE = { { 0x5601, 1, 1, 1 }, { 0x3401, 2, 6, 0 }, { 0x1801, 3, 9, 0 }, { 0x0AC1, 4, 12, 0 },
			{ 0x0521, 5, 29, 0 }, { 0x0221, 38, 33, 0 }, { 0x5601, 7, 6, 1 }, { 0x5401, 8, 14, 0 }, { 0x4801, 9, 14, 0 },
			{ 0x3801, 10, 14, 0 }, { 0x3001, 11, 17, 0 }, { 0x2401, 12, 18, 0 }, { 0x1C01, 13, 20, 0 }, { 0x1601, 29, 21, 0 },
			{ 0x5601, 15, 14, 1 }, { 0x5401, 16, 14, 0 }, { 0x5101, 17, 15, 0 }, { 0x4801, 18, 16, 0 }, { 0x3801, 19, 17, 0 },
			{ 0x3401, 20, 18, 0 }, { 0x3001, 21, 19, 0 }, { 0x2801, 22, 19, 0 }, { 0x2401, 23, 20, 0 }, { 0x2201, 24, 21, 0 },
			{ 0x1C01, 25, 22, 0 }, { 0x1801, 26, 23, 0 }, { 0x1601, 27, 24, 0 }, { 0x1401, 28, 25, 0 }, { 0x1201, 29, 26, 0 },
			{ 0x1101, 30, 27, 0 }, { 0x0AC1, 31, 28, 0 }, { 0x09C1, 32, 29, 0 }, { 0x08A1, 33, 30, 0 }, { 0x0521, 34, 31, 0 },
			{ 0x0441, 35, 32, 0 }, { 0x02A1, 36, 33, 0 }, { 0x0221, 37, 34, 0 }, { 0x0141, 38, 35, 0 }, { 0x0111, 39, 36, 0 },
			{ 0x0085, 40, 37, 0 }, { 0x0049, 41, 38, 0 }, { 0x0025, 42, 39, 0 }, { 0x0015, 43, 40, 0 }, { 0x0009, 44, 41, 0 },
			{ 0x0005, 45, 42, 0 }, { 0x0001, 45, 43, 0 }, { 0x5601, 46, 46, 0 } };

	/** Fixed template pixels per GBTEMPLATE as {dx, dy}, least significant context bit first; null marks an AT pixel. */
	private static final int[][][] TEMPLATES = {
			{ { -1, 0 }, { -2, 0 }, { -3, 0 }, { -4, 0 }, null, { 2, -1 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -2, -1 }, null, null,
					{ 1, -2 }, { 0, -2 }, { -1, -2 }, null },
			{ { -1, 0 }, { -2, 0 }, { -3, 0 }, null, { 2, -1 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -2, -1 }, { 2, -2 }, { 1, -2 },
					{ 0, -2 }, { -1, -2 } },
			{ { -1, 0 }, { -2, 0 }, null, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -2, -1 }, { 1, -2 }, { 0, -2 }, { -1, -2 } },
			{ { -1, 0 }, { -2, 0 }, { -3, 0 }, { -4, 0 }, null, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -2, -1 }, { -3, -1 } } };

	/** Context of the typical prediction bit (SLTP) per GBTEMPLATE. */
	private static final int[] TPGD_CONTEXTS = { 0x9B25, 0x0795, 0x00E5, 0x0195 };

	/**
	 * Global segments, read before data when set; may stay null.
	 */
	private byte[] globals;
	/**
	 * Segments of the stream itself; must be set before decodeDocument, which reads its length.
	 */
	private byte[] data;

	/**
	 * Finished pages, in the order their page information segments appeared.
	 */
	private final List<Jbig2Page> pages = new ArrayList<>();
	private int pageWidth;
	private int pageHeight;
	/**
	 * Packed bits of the page being built, in rows of ((pageWidth + 7) >> 3) bytes with 1 for
	 * black; null before the first page information segment and after finishPage.
	 */
	private byte[] page;
	/**
	 * Default pixel from the page information flags; when set, new and grown pages start filled
	 * with 1 bits.
	 */
	private boolean defaultPixel;

	void setGlobals(byte[] globals) {
		this.globals = globals;
	}

	void setData(byte[] data) {
		this.data = data;
	}

	Jbig2Document decodeDocument() throws IOException {
		if (globals != null) {
			readSegments(globals);
		}
		readSegments(data);
		// The last page has no following page information segment to close it, so it is added
		// here.
		finishPage();
		if (pages.isEmpty()) {
			throw new IOException("The JBIG2 data holds no page");
		}
		return new Jbig2Document(pages);
	}

	/**
	 * Reads a big-endian 32-bit value into an int, so values from 0x80000000 up come back negative
	 * and 0xFFFFFFFF reads as -1; bytes 00 00 01 02 give 258.
	 */
	private static int u32(byte[] b, int pos) throws IOException {
		if (pos + 4 > b.length) {
			throw new IOException("JBIG2 data ends early at " + pos);
		}
		return (b[pos] & 0xFF) << 24 | (b[pos + 1] & 0xFF) << 16 | (b[pos + 2] & 0xFF) << 8 | b[pos + 3] & 0xFF;
	}

	/** Reads segment headers and data one after the other (embedded organisation). */
	private void readSegments(byte[] b) throws IOException {
		int pos = 0;
		// 11 bytes is the shortest header (4-byte number, flags, referred-to byte, 1-byte page
		// association, 4-byte length); a shorter tail is ignored.
		while (pos + 11 <= b.length) {
			int number = u32(b, pos);
			int flags = b[pos + 4] & 0xFF;
			// The low six flag bits are the segment type; bit 0x40, tested below, selects a 4-byte
			// page association.
			int type = flags & 0x3F;
			pos += 5;
			// The top three bits count the referred-to segments; 7 marks the long form.
			int refCount = (b[pos] & 0xFF) >> 5;
			if (refCount == 7) {
				// Long form: a 29-bit count, then one retain bit per referred segment plus one,
				// rounded up to bytes; a count of 10 skips 4 + 18 / 8 = 6 bytes.
				refCount = u32(b, pos) & 0x1FFFFFFF;
				pos += 4 + (refCount + 8) / 8;
			} else {
				pos++;
			}
			// Each referred segment number takes 1, 2 or 4 bytes depending on this segment's own
			// number: segment 300 referring to 3 others skips 6 bytes.
			pos += refCount * (number <= 256 ? 1 : number <= 65536 ? 2 : 4);
			pos += (flags & 0x40) != 0 ? 4 : 1;
			int length = u32(b, pos);
			pos += 4;
			// A length of 0xFFFFFFFF, read as -1, marks an unknown data length, which this walk
			// cannot step over.
			if (length == -1) {
				throw new IOException("JBIG2 segments of unknown length are not supported");
			}
			if (pos + length > b.length) {
				throw new IOException("JBIG2 segment " + number + " ends after the data");
			}
			readSegment(type, b, pos, length);
			pos += length;
			// Type 51 is end of file, so the walk stops even if bytes follow.
			if (type == 51) {
				break;
			}
		}
	}

	private void readSegment(int type, byte[] b, int pos, int length) throws IOException {
		switch (type) {
			case 48: // page information
				// The previous page is closed first, so each page in one stream gets its own
				// entry.
				finishPage();
				pageWidth = u32(b, pos);
				pageHeight = u32(b, pos + 4);
				// Byte 16, after width, height and the two resolutions, is the flags byte; bit
				// 0x04 is the default pixel.
				defaultPixel = (b[pos + 16] & 0x04) != 0;
				// A height of 0xFFFFFFFF (read as -1) is unknown until stripes arrive, so the page
				// starts with no rows.
				if (pageHeight == -1) {
					pageHeight = 0;
				}
				page = new byte[((pageWidth + 7) >> 3) * pageHeight];
				if (defaultPixel) {
					java.util.Arrays.fill(page, (byte) 0xFF);
				}
				break;
			case 50: // end of stripe: the page grows to the stripe's end row
				// The stripe segment holds the stripe's last row, so row 99 grows the page to 100
				// rows.
				growPage(u32(b, pos) + 1);
				break;
			case 38:
			case 39: // immediate generic region
				genericRegion(b, pos, length);
				break;
			case 4:
			case 6:
			case 7:
			case 20:
			case 22:
			case 23:
			case 40:
			case 42:
			case 43:
				// The text, halftone and refinement region types end decoding with this unchecked
				// exception, which passes through decodeDocument.
				throw new UnsupportedOperationException("JBIG2 region segments of type " + type + " are not supported");
			default: // dictionaries, tables, intermediate regions, end of page or file, extensions
				break;
		}
	}

	/**
	 * Adds the page under construction, if any, and clears it, so a second call in a row adds
	 * nothing.
	 */
	private void finishPage() {
		if (page != null) {
			pages.add(new Jbig2Page(pageWidth, pageHeight, page));
			page = null;
		}
	}

	/**
	 * Only grows: existing rows are copied over the filled buffer, so just the added rows keep the
	 * default pixel.
	 */
	private void growPage(int height) {
		if (page != null && height > pageHeight) {
			byte[] grown = new byte[((pageWidth + 7) >> 3) * height];
			if (defaultPixel) {
				java.util.Arrays.fill(grown, (byte) 0xFF);
			}
			System.arraycopy(page, 0, grown, 0, page.length);
			page = grown;
			pageHeight = height;
		}
	}

	/**
	 * Region information: width, height, x and y at offsets 0, 4, 8 and 12, the combination
	 * operator in the low three bits of byte 16, and the generic region flags in byte 17; coded
	 * data starts at byte 18.
	 */
	private void genericRegion(byte[] b, int pos, int length) throws IOException {
		if (page == null) {
			throw new IOException("JBIG2 region before the page information");
		}
		int width = u32(b, pos);
		int height = u32(b, pos + 4);
		int x0 = u32(b, pos + 8);
		int y0 = u32(b, pos + 12);
		int combination = b[pos + 16] & 0x07;
		int flags = b[pos + 17] & 0xFF;
		int end = pos + length;
		pos += 18;
		byte[] region;
		// Flag bit 0 selects MMR coding, decoded from a copy of the rest of the segment.
		if ((flags & 1) != 0) {
			region = new byte[((width + 7) >> 3) * height];
			new CcittFaxDecoder(width, height, 1, 4).decode(java.util.Arrays.copyOfRange(b, pos, end), region);
		} else {
			// Bits 1 and 2 are the template; bit 3 switches typical prediction on.
			int template = (flags >> 1) & 3;
			// Template 0 has four adaptive pixels, the others one, each as two signed bytes dx,
			// dy; bytes 03 FF give {3, -1}.
			int[][] at = new int[template == 0 ? 4 : 1][];
			for (int i = 0; i < at.length; i++) {
				at[i] = new int[] { b[pos++], b[pos++] };
			}
			region = decodeGeneric(new MqDecoder(b, pos, end), width, height, template, (flags & 8) != 0, at);
		}
		// A page of unknown height (0 here), or a region reaching past the bottom, grows the page
		// to the region's last row, so compose keeps the lower rows.
		if (pageHeight == 0 || y0 + height > pageHeight) {
			growPage(y0 + height);
		}
		compose(region, width, height, x0, y0, combination);
	}

	/** Decodes a generic region bitmap (T.88 6.2.5.7), 1 for black. */
	static byte[] decodeGeneric(MqDecoder mq, int width, int height, int template, boolean typicalPrediction, int[][] at) {
		int stride = (width + 7) >> 3;
		byte[] bits = new byte[stride * height];
		// Works on a copy so that filling in the adaptive pixels leaves the shared TEMPLATES
		// untouched; nulls take at[0], at[1] and so on in order.
		int[][] pixels = TEMPLATES[template].clone();
		for (int i = 0, a = 0; i < pixels.length; i++) {
			if (pixels[i] == null) {
				pixels[i] = at[a++];
			}
		}
		// One state byte per possible context: 16 template pixels give 65536 contexts, 10 give
		// 1024; all start at index 0 with MPS 0.
		byte[] contexts = new byte[1 << pixels.length];
		boolean typical = false;
		for (int y = 0; y < height; y++) {
			if (typicalPrediction) {
				// Each row begins with a decoded bit that toggles typical mode; a typical row
				// copies the row above, and a typical first row stays white.
				typical ^= mq.decode(contexts, TPGD_CONTEXTS[template]) != 0;
				if (typical) {
					if (y > 0) {
						System.arraycopy(bits, (y - 1) * stride, bits, y * stride, stride);
					}
					continue;
				}
			}
			for (int x = 0; x < width; x++) {
				int context = 0;
				for (int i = 0; i < pixels.length; i++) {
					int px = x + pixels[i][0];
					int py = y + pixels[i][1];
					// Template pixels left of, right of or above the region count as 0; pixel i
					// sets context bit i, so with only (x-1, y) black the context is 1.
					if (px >= 0 && px < width && py >= 0 && (bits[py * stride + (px >> 3)] >> (7 - (px & 7)) & 1) != 0) {
						context |= 1 << i;
					}
				}
				if (mq.decode(contexts, context) != 0) {
					bits[y * stride + (x >> 3)] |= (byte) (0x80 >> (x & 7));
				}
			}
		}
		return bits;
	}

	/** Puts the region onto the page with the combination operator (OR, AND, XOR, XNOR, REPLACE). */
	private void compose(byte[] region, int width, int height, int x0, int y0, int combination) {
		int stride = (width + 7) >> 3;
		int pageStride = (pageWidth + 7) >> 3;
		// Region rows and columns past the page's right or bottom edge are dropped.
		for (int y = 0; y < height && y0 + y < pageHeight; y++) {
			for (int x = 0; x < width && x0 + x < pageWidth; x++) {
				int src = region[y * stride + (x >> 3)] >> (7 - (x & 7)) & 1;
				int index = (y0 + y) * pageStride + ((x0 + x) >> 3);
				int mask = 0x80 >> ((x0 + x) & 7);
				int dst = (page[index] & mask) != 0 ? 1 : 0;
				// 0 is OR, 1 AND, 2 XOR, 3 XNOR, 4 REPLACE, and other values act as OR; with dst 1
				// and src 0, XNOR gives 1 - 1 = 0.
				int value = switch (combination) {
					case 1 -> dst & src;
					case 2 -> dst ^ src;
					case 3 -> 1 - (dst ^ src);
					case 4 -> src;
					default -> dst | src;
				};
				page[index] = (byte) (value != 0 ? page[index] | mask : page[index] & ~mask);
			}
		}
	}

	/** The adaptive binary arithmetic decoder of T.88 Annex E. */
	static final class MqDecoder {

		private final byte[] data;
		private final int end;
		private int pos;
		/**
		 * The code register is kept as two 16-bit halves: chigh is compared with Qe and clow feeds
		 * it bits, ct counts bits left before the next byteIn, and a is the interval, at or above
		 * 0x8000 after each decode.
		 */
		private int chigh;
		private int clow;
		private int ct;
		private int a;

		MqDecoder(byte[] data, int start, int end) {
			this.data = data;
			this.end = end;
			pos = start;
			// Initialisation: the first byte fills the high half, byteIn appends the next, and a
			// shift by 7 aligns the register; bytes past end read as 0xFF.
			chigh = start < end ? data[start] & 0xFF : 0xFF;
			byteIn();
			chigh = ((chigh << 7) & 0xFFFF) | ((clow >> 9) & 0x7F);
			clow = (clow << 7) & 0xFFFF;
			ct -= 7;
			a = 0x8000;
		}

		private int byteAt(int index) {
			return index < end ? data[index] & 0xFF : 0xFF;
		}

		private void byteIn() {
			// 0xFF followed by a byte above 0x8F is a marker: it is not consumed and 1 bits are
			// fed instead. After a plain 0xFF the next byte carries only 7 bits, hence the shift
			// by 9 and ct 7.
			if (byteAt(pos) == 0xFF) {
				if (byteAt(pos + 1) > 0x8F) {
					clow += 0xFF00;
					ct = 8;
				} else {
					pos++;
					clow += byteAt(pos) << 9;
					ct = 7;
				}
			} else {
				pos++;
				clow += byteAt(pos) << 8;
				ct = 8;
			}
			// Carries the overflow of clow into chigh.
			if (clow > 0xFFFF) {
				chigh += clow >> 16;
				clow &= 0xFFFF;
			}
		}

		/** Decodes one bit in the context; a context's state is its table index times 2 plus its MPS. */
		int decode(byte[] contexts, int cx) {
			int index = contexts[cx] >> 1;
			int mps = contexts[cx] & 1;
			int qe = QE[index][0];
			int d;
			a -= qe;
			// chigh below Qe selects the lower sub-interval of size Qe; when the upper part left
			// in a is smaller, the symbols swap and the MPS is decoded.
			if (chigh < qe) {
				if (a < qe) {
					a = qe;
					d = mps;
					index = QE[index][1];
				} else {
					a = qe;
					d = 1 - mps;
					if (QE[index][3] == 1) {
						mps = d;
					}
					index = QE[index][2];
				}
			} else {
				chigh -= qe;
				// While a keeps its top bit, no renormalisation is needed and the context state
				// stays unchanged.
				if ((a & 0x8000) != 0) {
					return mps;
				}
				if (a < qe) {
					d = 1 - mps;
					if (QE[index][3] == 1) {
						mps = d;
					}
					index = QE[index][2];
				} else {
					d = mps;
					index = QE[index][1];
				}
			}
			// Renormalises: shifts a and the register left until a's top bit is set again, reading
			// a byte whenever ct runs out.
			do {
				if (ct == 0) {
					byteIn();
				}
				a <<= 1;
				chigh = ((chigh << 1) & 0xFFFF) | ((clow >> 15) & 1);
				clow = (clow << 1) & 0xFFFF;
				ct--;
			} while ((a & 0x8000) == 0);
			contexts[cx] = (byte) (index << 1 | mps);
			return d;
		}
	}
}

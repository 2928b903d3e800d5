package welroren.secsignerext;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads CBOR data items (RFC 8949) of definite length from a stream, one item at a time.
 * {@link #readHeader()} looks at the next item without consuming it.
 */
public class CborReader {

	private final InputStream in;
	private int peeked = -1;

	public CborReader(InputStream in) {
		this.in = in;
	}

	/** @return the header of the next item, which the next read still returns */
	public CborHeader readHeader() throws IOException {
		if (peeked < 0) {
			peeked = readByte();
		}
		return new CborHeader(peeked);
	}

	/** @return the number of entries of the next item, a map, an array or a string */
	public long readLength() throws IOException {
		CborHeader header = next();
		if (header.getMajorType() < 2 || header.getMajorType() > 5) {
			throw new IOException("CBOR item is a " + CborHeader.typeName(header.getMajorType()) + ", not a map, array or string");
		}
		return argument(header);
	}

	/** @return the value of the next item, an unsigned or negative integer */
	public long readLong() throws IOException {
		CborHeader header = next();
		if (header.getMajorType() > 1) {
			throw new IOException("CBOR item is a " + CborHeader.typeName(header.getMajorType()) + ", not an integer");
		}
		long value = argument(header);
		return header.getMajorType() == 0 ? value : -1 - value;
	}

	/** @return the content of the next item, a byte string */
	public byte[] readBytes() throws IOException {
		CborHeader header = next();
		if (header.getMajorType() != 2) {
			throw new IOException("CBOR item is a " + CborHeader.typeName(header.getMajorType()) + ", not a byte string");
		}
		long length = argument(header);
		if (length > Integer.MAX_VALUE) {
			throw new IOException("CBOR byte string too long: " + length);
		}
		byte[] data = in.readNBytes((int) length);
		if (data.length != length) {
			throw new EOFException("CBOR byte string ends early");
		}
		return data;
	}

	/**
	 * Reads the next item of any type: Long, byte[], String, List, Map (keys in order), Boolean or
	 * null; a tag is skipped and its content returned.
	 */
	public Object readObject() throws IOException {
		CborHeader header = readHeader();
		switch (header.getMajorType()) {
		case 0:
		case 1:
			return readLong();
		case 2:
			return readBytes();
		case 3:
			next();
			long textLength = argument(header);
			byte[] text = in.readNBytes((int) textLength);
			if (text.length != textLength) {
				throw new EOFException("CBOR text string ends early");
			}
			return new String(text, StandardCharsets.UTF_8);
		case 4:
			long size = readLength();
			List<Object> list = new ArrayList<>();
			for (long i = 0; i < size; i++) {
				list.add(readObject());
			}
			return list;
		case 5:
			long entries = readLength();
			Map<Object, Object> map = new LinkedHashMap<>();
			for (long i = 0; i < entries; i++) {
				Object key = readObject();
				map.put(key, readObject());
			}
			return map;
		case 6:
			next();
			argument(header);
			return readObject();
		default:
			next();
			switch (header.getAdditionalInfo()) {
			case 20:
				return Boolean.FALSE;
			case 21:
				return Boolean.TRUE;
			case 22:
			case 23:
				return null;
			default:
				throw new IOException("CBOR simple value or float " + header.getAdditionalInfo() + " is not supported");
			}
		}
	}

	private CborHeader next() throws IOException {
		CborHeader header = readHeader();
		peeked = -1;
		return header;
	}

	private long argument(CborHeader header) throws IOException {
		int info = header.getAdditionalInfo();
		if (info < 24) {
			return info;
		}
		if (info > 27) {
			throw new IOException("CBOR items of indefinite or reserved length are not supported");
		}
		long value = 0;
		for (int i = 0; i < 1 << (info - 24); i++) {
			value = (value << 8) | readByte();
		}
		return value;
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException("CBOR data ends early");
		}
		return b;
	}
}

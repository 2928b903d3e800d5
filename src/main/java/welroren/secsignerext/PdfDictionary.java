package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PDF dictionary
 */
 public class PdfDictionary extends PdfObject {
    /** The entries of the dictionary */
     private Map<PdfName, PdfObject> entries=new HashMap<>();
    /** PDF stream data */
     private byte[] streamData;
    /** Decoded version of {@link PdfDictionary#streamData} */
    private byte[] decoded;
    /** True if the stream data is decrypted when it is read */
     protected boolean decrypt;
    /** True if the stream data is loaded lazily from the document data */
    private boolean lazyStream;
    /** The pdf document this dictionary is part of */
     protected PdfDocument document;
    /** PDF stream range prameters for lazy stream laoding */
    private PdfStreamRange streamRange;

    /**
     * Creates a copy of a dictionary
     * @param dict The dictionary to copy
     * @return A copy of the dictionary, given as parameter
     */
     public static PdfDictionary copyOf(PdfDictionary dict) {
        // A null argument yields a new empty dictionary not bound to any document.
        if(null == dict)
            return new PdfDictionary(null);
        else
            return dict.copy();
    }

    /**
     * Creates a empty pdf dictionary bound to a document
     * @param document The document
     */
     public PdfDictionary(PdfDocument document) {
        this.document = document;
    }

    /**
     * Creates a empty pdf dictionary not bound to a document
     */
     public PdfDictionary() {
    }

    /**
     * Creates a pdf dictionary with stream content
     * @param pdfDoc The document the dictionary belongs to
     * @param byteToParse The stream content parsed
     */
     public PdfDictionary(PdfDocument pdfDoc, byte[] byteToParse) {
        this(pdfDoc);
        setRawStream(byteToParse);
    }

    /**
     * Creates a pdf dictionary from a tokenizer at the position of the dictionary
     * @param pdfObjTokenizer The tokenizer
     * @param pdfDoc the pdf document the tokenizer has been created for
     * @param readStreamBody read the stream content, if present
     * @param decrypt Decrypt all strings and stream data
     * @throws ParseException thrown, if the tokenizer could not parse the stream body, or it was no dictionary at the tokenizers position
     */
     public PdfDictionary(PdfTokenizer pdfObjTokenizer, PdfDocument pdfDoc, boolean readStreamBody, boolean decrypt) throws ParseException {
        /* This class represents PDF dictionary, read from a PDF file or newly
         * created. This kind of PDF objects can also have a stream.
         */
        this(pdfDoc);
        this.decrypt = decrypt;
        lazyStream = false;

        // Reads key/value pairs until the first '>'. The second '>' is checked after the loop.
        for (; ; ) {
            final PdfObject key; // currently, the key must be a name object containing the name in ASCII
            pdfObjTokenizer.nextToken();  // read token, expecting either a key or >>
            int charInAsc = pdfObjTokenizer.ttype;
            if (charInAsc == '>') {
                // got token which caused end of dictionary, first part >>
                break;  // no more value-pairs
            }
            // now, we read key (should be a name) and value (could be any pdf data structure)
            pdfObjTokenizer.pushBack(); // before reading the key, unread last token
            key = PdfObject.parse(pdfObjTokenizer, pdfDoc, false, false/* important! otherwise references will be loaded! */, false, decrypt);
            if ((!(key instanceof PdfName))) {
                int eCode=0;
                if(getObject(PdfName.ENCRYPTION_ENTRY)!= null)
                        if (!(getObject(PdfName.ENCRYPTION_ENTRY) instanceof HexString))
                            eCode= 23000;
                if(key== null)
                    throw new ParseException("Name in dictionary is not of type name, but null.", eCode);
                else
                    throw new ParseException("Name in dictionary is not of type name, but " + PdfObject2.typeName(key), eCode);
            }
            // Values of /O, /OE, /U and /UE are read with keepStringSequence, so their strings
            // keep their raw, undecrypted bytes.
            PdfObject value = PdfObject.parse(pdfObjTokenizer, pdfDoc, false, false,  ((PdfName)key).getName().equals("O")||((PdfName)key).getName().equals("OE")||((PdfName)key).getName().equals("U")||((PdfName)key).getName().equals("UE"), decrypt);
            // A repeated key replaces the earlier value.
            this.entries.put((PdfName) key, value);
        }

        pdfObjTokenizer.nextToken();
        if (pdfObjTokenizer.ttype != '>')
            throw new ParseException("PDF tokenizer found type " + pdfObjTokenizer.ttype + " instead of the the second '>' in dictionary.", 0);

        // streams of this kind with a length entry are loaded lazily
        PdfName subtype = getTyped(PdfName.SUBTYPE, PdfName.class);
        // Image streams with a Length entry only record a byte range here. The bytes are copied
        // from document.pdfData on first access.
        if (PdfName.IMAGE.equals(subtype) && getObject(PdfName.LENGTH) != null) {
            lazyStream = true;
            streamRange = new PdfStreamRange();
        }
        //If readstreams, then read a stream, even if it was not present in the dictionary
        if (readStreamBody) {
            // Probes for a stream even when the dictionary declares none. parseStream rewinds if
            // no stream keyword follows.
            parseStream(pdfObjTokenizer);
        }
    }

    /**
     * Reads the body after the stream keyword and its end-of-line. The Length is used when it fits
     * in the input; otherwise the parser scans for endstream. The tokenizer is left before the
     * endstream token, which is checked afterwards.
     */
    private final void parseStream(PdfTokenizer pdfObjTokenizer) throws ParseException{
        //Detect, if there is a stream in the pdf dictionary
        PdfInputStream pdfInStream = pdfObjTokenizer.getInputStream();
        //Remember the position of the tokenizer, so we can use this dictionary, even if there was no stream, as soon the stream has been tokenized
        boolean foundStreamToken = false;
        try {
            boolean isStream=false;
            while(true) {
                // Marks before every byte, so reset() returns to the first byte that is neither a
                // space nor a control character.
                pdfInStream.mark(1);
                int c = pdfInStream.read();
                if(c=='s') {
                    isStream=true;
                    break;
                }
                else if(c < 0 || c > 32)
                    break;
            }
            if(isStream) {
                if(('t' == pdfInStream.read()) && ('r' == pdfInStream.read()) && ('e' == pdfInStream.read()) && ('a' == pdfInStream.read()) && ('m' == pdfInStream.read())) {
                    //found stream, at least first part
                    int c = pdfInStream.read();
                    // The keyword must be followed by LF or CRLF. A lone CR is accepted with a
                    // warning; anything else means no stream body.
                    if(c == '\n')
                        foundStreamToken = true;
                    else if(c == '\r') {
                        if (pdfInStream.peek(0) == '\n') {
                            // correct
                            pdfInStream.read();
                        } else {
                            Logger.warn("PDFDictionary has only a CR after stream keyword! This can cause some streams not to be parsed correctly!");
                            // incorrect but handle it anyway
                        }
                        foundStreamToken = true;
                    }
                    // The lazy range starts right after the end-of-line.
                    if(lazyStream)
                        streamRange.setStart(pdfInStream.getFilePointer());
                }
            }
        }catch (Exception ex){
            Logger.error(ex);
            throw new ParseException("Could not read the stream token after dictionary: "+ex.getMessage(), 0);
        }

		if(foundStreamToken) {
			//get Stream length
			PdfObject obj = this.entries.get(PdfName.LENGTH);
			if (null == obj)
				throw new ParseException("There is no Length entry in dictionary for streamlength.", 0);

			int len = 0;
			PdfInteger length = null;
			// An indirect Length is resolved by object number. If it resolves to null, len stays
			// 0.
			if (obj instanceof PdfReference)
				length = (PdfInteger) document.getObject((obj).getObjectNumber());
			else
				length = (PdfInteger) obj;

			if (length != null)
				len = length.intValue();

			ByteArrayOutputStream streamArrayOutputStream = new ByteArrayOutputStream();

			try {
				final byte[] streamBytes = new byte[]{(byte) 'e', (byte) 'n', (byte) 'd', (byte) 's', (byte) 't', (byte) 'r', (byte) 'e', (byte) 'a', (byte) 'm'};
				int c;
				int count = 0;
				int matchCount = 0;
				boolean foundStart = false;
				// The declared Length is not used when it is negative or reaches past the end of
				// the input. Then the body is found by scanning for endstream.
				boolean checkLen = len < 0 || pdfInStream.getLength() < (long) pdfInStream.getPosition() + len;
				// Trusted length: the body is read, or skipped for lazy streams, in one step. It
				// is then marked so the endstream scan can rewind to its first byte.
				if (!checkLen) {
					if (lazyStream) {
						pdfInStream.seek(pdfInStream.getPosition() + len);
						streamRange.setEnd(pdfInStream.getFilePointer());
					} else {
						byte buffer[] = new byte[len];
						pdfInStream.read(buffer);
						streamArrayOutputStream.write(buffer);
						count += len;
					}
					pdfInStream.mark(streamBytes.length);
				}

				boolean foundEnd = false;
				// Byte-wise search for endstream. On a broken partial match only the matched
				// prefix is written to the buffer. In the trusted-length case the trim to len
				// below removes such bytes again.
				while (!foundEnd) {
					c = pdfInStream.read();
					if (c == streamBytes[matchCount]) {
						foundStart = true;
						matchCount++;
						if (matchCount == streamBytes.length) {
							// Rewinds to just before endstream, so the tokenizer reads it as the
							// next token.
							pdfInStream.reset();
							foundEnd = true;
						}
					} else {
						if (foundStart) {
							/* reset the search to beginning */
							streamArrayOutputStream.write(streamBytes, 0, matchCount);
							foundStart = false;
						}
						pdfInStream.mark(streamBytes.length);
						matchCount = 0;
					}
					// count includes the nine keyword bytes.
					count++;
				}
				if (checkLen) {
					// E.g. body at 1000 and endstream at 1100: count is 109 and len is 100. The
					// seek below returns to 1100 - 109 + 9 = 1000.
					len = count - streamBytes.length;
					/* try getting all the bytes from stream length */
					if (!lazyStream) {
						// This mark keeps the reset() below returning to just before endstream
						// once the body has been read.
						pdfInStream.mark(0); //No read ahead
						// undo read of last bytes, as we want to reprocess them
						pdfInStream.seek(pdfInStream.getFilePointer() - count + streamBytes.length);
						byte[] tmp = new byte[len];
						pdfInStream.readFully(tmp);
						pdfInStream.reset();
						// skip possible newlines appearing after stream
						while (tmp[len - 1] == '\n' || tmp[len - 1] == '\r') len--;
						// The CR/LF loop above only lowers len; tmp is written whole and the trim
						// to len below cuts it. A body made only of CR/LF drives the index below
						// zero and ends in a ParseException.
						streamArrayOutputStream.reset();
						streamArrayOutputStream.write(tmp);
					} else
						streamRange.setEnd(pdfInStream.getFilePointer());
				}
			} catch (Exception ex) {
				Logger.error(ex);
				throw new ParseException("Could not read stream data, len=" + len + ": " + ex.getMessage(), 0);
			}
			if (!lazyStream) {
				streamData = streamArrayOutputStream.toByteArray();

				// make sure the buffer is exactly as large as the actual
				if (streamData.length > len && len > 0) {
					// Only reached for len above 0, so a Length of 0 keeps everything that
					// was read.
					byte[] temp = streamData;
					streamData = new byte[len];
					System.arraycopy(temp, 0, streamData, 0, len);
				}
			}
			//Check, if stream is closed correctly
			pdfObjTokenizer.nextToken();
			if (pdfObjTokenizer.ttype != PdfTokenizer.TT_WORD)
				throw new ParseException("endstream is of type pdfObjTokenizer.ttype", 0);
            // accepting "ndstream" as end token is switched off
            if (!pdfObjTokenizer.sval.equals("endstream"))
            	if(false==false||!pdfObjTokenizer.sval.equals("ndstream"))
					throw new ParseException("Found \"" + pdfObjTokenizer.sval + "\" instead of endstream.", 0);
		}

        // If no stream body has been read, rewind the input to the position after the dictionary
        if(streamData== null && !lazyStream)
            pdfInStream.reset();
        else if(!foundStreamToken && lazyStream) {
            //Do not use lazy loading, because start-stream token has not been found
            lazyStream = false;
            // Without the keyword the range is dropped. streamData stays null, so hasStreamData()
            // is false.
            pdfInStream.reset();
        }
    }

    /**
     * Returns a list of all of this dictionary's entries.
     * @return The entries.
     * @see #getKeys()
     */
     public Map<PdfName,PdfObject> getEntries(){
        // The live map: changes made through it skip the object number stamping done by put().
        return entries;
    }

    /**
     * Returns a certain PDF object from this dictionary. If the object
     * was a reference, the reference will not be resolved, but the reference
     * will be returned directly.
     * @param key The name of the item.
     * @return The PdfObject, which may also be a PdfReference.
     */
     public PdfObject getObject(PdfName key) {
        return this.entries.get(key);
    }

    /**
     * Returns a certain PDF object from this dictionary. If the object
     * was a reference, the reference will be resolved.
     * @param key The name of the item.
     * @return The PdfObject which has been resolved, or null if the object does not exist.
     * @throws ParseException if the reference could not be resolved
     */
     public PdfObject getResolved(PdfName key) throws ParseException {
        PdfObject obj = getObject(key);

        // Resolves one level, by object number only. The reference's generation number is not
        // used.
        if (obj instanceof PdfReference) {
            return document.getObject(obj.getObjectNumber());
        }
        return obj;
    }

    /**
     * Returns a certain PDF object from this dictionary. If the object
     * was a reference, it will be resolved. If the object is not derived from the expected type, null will be returned. 
     * @param key The name of the item.
     * @param clazz The class type the object key should be
     * @param <T> is the type of PdfObject the item should be
     * @return The PdfObject that matches class type and has been resolved, or null if the object does not exist.
     * @throws ParseException if the reference could not be resolved
     */
	@Nullable
     public <T extends PdfObject> T getTyped(PdfName key, @NotNull Class<T> clazz) throws ParseException {
        PdfObject o = getResolved(key);
        // isInstance(null) is false, so a missing key and a wrong type both give null.
        if(clazz.isInstance(o))
            return clazz.cast(o);

        return null;
    }

    /**
     * Searches for a certain given PDF object from this dictionary. If the object
     * wasn't contained in this dictionary, it is searched for in the inherited dictionaries.
     * @param key The name of the item.
     * @return The PdfObject, which may also be a PdfReference.
     */
@Nullable
    public PdfObject findObject(PdfName key) throws ParseException {
		PdfObject object;

		object = getObject(key);
		if (null != object)
			return object;
		else
			return findInherited(key);
	}

	@Nullable
     private final PdfObject findInherited(PdfName key) throws ParseException {
        // Search key in the inherited list of dictionaries
		if(!hasKey(PdfName.INHERITED))
			return null;

        // Looks only one level deep: the INHERITED entries of inherited dictionaries are not
        // followed. The first match in array order wins and is returned unresolved.
        for(PdfObject dicto : getTyped(PdfName.INHERITED, PdfArray.class)){
			if(dicto instanceof PdfReference)
				dicto = ((PdfReference)dicto).resolve(document);
			if(dicto instanceof PdfDictionary) {
				PdfObject obj = ((PdfDictionary) dicto).getObject(key);
				if (null != obj) {
					return obj;
				}
			}
		}
        return null;
    }

	@Nullable
     public <T extends PdfObject> T findInheritedTyped(String key, @NotNull Class<T> clazz) throws ParseException {
        // Search key in the inherited list of dictionaries
        if(!hasKey(PdfName.INHERITED))
            return null;

        for(PdfObject dicto : getTyped(PdfName.INHERITED, PdfArray.class)){
            if(dicto instanceof PdfReference)
                dicto = ((PdfReference)dicto).resolve(document);
            if(dicto instanceof PdfDictionary) {
             	// Unlike findInherited, the value is resolved and filtered by type.
             	T obj =  ((PdfDictionary) dicto).getTypedByName(key, clazz);
                if (null != obj) {
                    return obj;
                }
            }
        }
        return null;
    }


    /**
     * Returns a list of all of this dictionary's keys.
     * @return The keys.
     * @see #getEntries()
     */
     public List<PdfName> getKeys(){
        // A copy, so removing entries while iterating over it does not disturb the iteration.
        return new ArrayList<>(entries.keySet());
    }

    /**
     * Returns a certain PDF object from this dictionary. If the object
     * was a reference, the reference will not be resolved, but the reference
     * will be returned directly.
     * @param key The name of the item.
     * @return The PdfObject, which may also be a PdfReference.
     */
	@Deprecated
     public PdfObject getByName(String key) {
    	if(key == null)
    		return null;
        return this.entries.get(new PdfName(key));
    }

    /**
     * Returns a certain PDF object from this dictionary. If the object
     * was a reference, the reference will be resolved.
     * @param key The name of the item.
     * @return The PdfObject, which has been resolved, or null if the object does not exist.
     * @throws ParseException if the reference could not be resolved
     */
	@Deprecated
     public PdfObject getResolvedByName(String key) throws ParseException {
        return document.resolveObject((PdfObject2) getByName(key));
    }

    /**
     * Returns a certain PDF object from this dictionary. If the object
     * was a reference, it will be resolved.
     * @param key The name of the item.
     * @return The PdfObject, which has been resolved, or null if the object does not exist.
     * @throws ParseException if the reference could not be resolved
     */
	@Nullable
	@Deprecated
     public <T extends PdfObject> T getTypedByName(String key, @NotNull Class<T> clazz) throws ParseException {
        PdfObject o = getResolvedByName(key);
        if(clazz.isInstance(o))
            return clazz.cast(o);
        return null;
    }

    /**
     * Returns the size of the dictionary.
     * @return The number of entries in this dictionary
     */
     public int size(){
        return this.entries.size();
    }

    /** {@inheritDoc} */
    @Override
     public boolean equals(Object another) {
        if (another == null) {
            return false;
        }
        if (another == this) {
            return true;
        }

        if (another instanceof PdfDictionary) {
            PdfDictionary e = (PdfDictionary) another;

            // Equal means same size and every key of the other maps to an equal value. Lazy
            // streams not yet loaded compare as absent stream data.
            if (e.size()!= this.size())
                return false;

            for(PdfName key: e.getEntries().keySet()) {
                if (!e.getObject(key).equals(this.getObject(key))) {
                        return false;
                    }
                }
				return Arrays.equals(e.streamData, this.streamData);
        }
        return false;
    }

	/**
	 * Checks, if the dictionaryy does have any entries
	 * @return true, if the dictionary is empty
	 */
	 public boolean isEmpty(){
		return size()<1;
	}

    /**
     * Adds a certain PDF object to this dictionary.
     * @param key   The name of the item
     * @param value The object, which can also be a PdfReference
     * @return The object that has been put in as value
     */
	@Deprecated
     public PdfObject2 putByName(String key, PdfObject value) {
        // Same stamping rule as put(): direct values take this dictionary's numbers, references
        // keep their own.
        if (!(value instanceof PdfReference) && value != null) {
            value.setObjectRef(this.getObjectNumber(), this.getGenerationNumber());
        }
        this.entries.put(new PdfName(key), value);
        return value;
    }

    /**
     * Adds a certain PDF object to this dictionary.
     * @param key   The name of the item
     * @param value The object, which can also be a PdfReference
     * @return The object that has been put in as value
     */
     public PdfObject2 put(PdfName key, PdfObject value) {
        // Direct values take this dictionary's object and generation numbers, which writeTo passes
        // to encryption. References are left untouched because they carry their target's numbers.
        if (!(value instanceof PdfReference) && value != null) {
            value.setObjectRef(this.getObjectNumber(), this.getGenerationNumber());
        }
        this.entries.put(key, value);
        return value;
    }

    /**
     * Removes one item from this dictionary.
     * @param key The name of the item.
     */
     public void remove(PdfName key) {
        this.entries.remove(key);
    }

	/**
	 * Checks, if a dictionary has the required entry
	 * @param key The name of the entry
	 * @return true, if the dictionary has a key with the name entry, else false
	 * @see #getByName(String) to get the entry with the name stored
	 */
	@Deprecated
	 public boolean containsName(String key){
		return null != key && null != getByName(key);
	}

	/**
	 * Checks, if a dictionary has the required entry
	 * @param key The key requested
	 * @return true, if the dictionary has a key with the name entry, else false
	 * @see #getObject(PdfName) to get the entry with the name stored
	 */
	 public boolean hasKey(PdfName key){
		return null != key && null != getObject(key);
	}

	/**
	 * Checks, if the type entry of the dictionary equals the given name
	 * @param key The type requested
	 * @return true, if the type entry equals the given name, else false
	 */
	final boolean isType(PdfName key){
		// The Type entry is compared unresolved, so an indirect Type never matches.
		return null != key && key.equals(getObject(PdfName.TYPE));
	}
	/**
	 * Checks, if the type entry of the dictionary is one of the given names
	 * @param keyList The types requested
	 * @return true, if the type entry is one of the given names, else false
	 */
	final boolean isTypeOneOf(PdfName... keyList){
		PdfName key = (PdfName)getObject(PdfName.TYPE);
		if(null == key)
			return false;
		return Arrays.asList(keyList).contains(key);
	}

	/**
	 * get page value
	 * @return The page index of the P entry, or -1 if there is no P entry
	 */
	 public int getPage() {
	    return getIntValue("P");
    }

	 /**
	  * Keys are tried in order. The first key present decides, whatever indexOfPage returns for
	  * it.
	  */
	 public int getIntValue(String... entries) {
		for (String string : entries) {	//Check the keys
			PdfObject val = getByName(string);
			if (val != null)
				return document.indexOfPage(val);
		}
		return -1;
	}

	/**
	 * Returns the page number (index) of the page that includes a certain PDF
	 * object.
	 * @return The page number (index) if found otherwise -1
	 */
	 public int getPageNumber() {
		// Linear scan over all pages. Pages that come back null are skipped.
		for (int p = 0; p < document.getPageCount(); ++p) {
			PdfPage pg = document.getPage(p);
			if (pg == null)
				continue;
			PdfDictionary pageDic = pg.getPageDictionary();
			if (isContainedIn(document, pageDic))
				return p;
		}
		return -1;
	}

    /**
     * Indicates if the PDF object has a stream body.
     * @return True if the PDF object does have a stream body.
     */
     public boolean hasStreamData() {
        if(lazyStream && streamRange !=null)
            return true;
        return (streamData != null);
    }

    private final byte[] loadStreamBytes(){
        if(lazyStream && streamRange !=null) {
            // Copies the range out of document.pdfData once and drops the range. Later calls
            // return the same array, and rawLength() falls back to its length.
            streamData=new byte[streamRange.getLength()];
            System.arraycopy(document.pdfData, (int) streamRange.getStart(), streamData, 0, streamData.length);
            streamRange=null; //free some memory
        }
        return streamData;
    }

    /**
     * Returns the length of the stream
     * @return The length of the stream content
     */
     public int rawLength() {
        if(lazyStream && streamRange !=null)
            return streamRange.getLength();
        return (streamData==null ? 0 : streamData.length);
    }


    /**
     * Creates a copy of this dictionary with copies of its entries and its stream data.
     *
     * @return A pdf object
     */
     @Override
     public PdfDictionary copy(){
        // Entries are copied one by one and the lazy range is duplicated rather than shared. The
        // decoded cache is not carried over.
        PdfDictionary result = new PdfDictionary(document);

        // copy every object entry
		entries.forEach((name, pdfObject) -> result.entries.put(name, pdfObject.copy()));

        // copy data
		if (streamData != null) {
			byte[] dataCopy = new byte[streamData.length]; // allocate new buffer
			System.arraycopy(streamData, 0, dataCopy, 0, dataCopy.length); // copy buffer
			result.streamData = dataCopy;  // set data
			// decrypt is only copied along with loaded or lazy stream data. A copy of a bodiless
			// dictionary keeps the default false.
			result.decrypt = this.decrypt;
		}
        if(lazyStream && streamRange !=null){
            result.lazyStream =true;
            result.streamRange =new PdfStreamRange(streamRange.getStart(), streamRange.getEnd());
            result.decrypt = this.decrypt;
        }
		result.document = document; //Needs to be set, if this dictionary is part of a pdf
		result.setObjectRef(objectNumber, generationNumber); //Copy object ref, too
		return result;
	}

	/**
	 * Branch order matters. Without a document the result is null. In an unencrypted document, the
	 * unencrypted type returns raw bytes before any encryption dictionary is checked.
	 */
	private final byte[] getDecryptedBytes() throws ParseException, SignerIOException, PdfFormatException {
		//return decrypted bytes on open
		if(null==document)
			return null;
		else if (!document.isEncrypted() && isType(PdfName.UNENCRYPTED_TYPE))
			return loadStreamBytes();
		else if(lazyStream && document.hasEncryptDict()) {
			return document.decryptBytes(loadStreamBytes(), getObjectNumber(), getGenerationNumber());
		} else if (streamData != null && document!=null && document.hasEncryptDict()) {
			return document.decryptBytes(streamData, getObjectNumber(), getGenerationNumber());
		} else
			return null;
	}
    /**
     * Returns the stream associated with the dictionary.
     * @return Returns the streamData.
     * @throws ParseException if the stream data could not be decrypted
     */
     public byte[] getBytes() throws ParseException {
        //return decrypted bytes on read
        if (decrypt) {
			try {
				return getDecryptedBytes();
			} catch (SignerIOException | PdfFormatException ex) {
				Logger.error(ex);
				throw new ParseException(ex.getMessage(), 0);
			}
		} else
            return loadStreamBytes();
    }

    /**
     * Returns the decoded version of the stream.
     * @return The decoded version of the stream, or null if there is no stream content.
     * @throws ParseException if the stream could not be read or decoded
     */
     public byte[] getDecodedBytes() throws ParseException {
        // If it's decoded already, return the stored result, otherwise decode it
        if(this.decoded !=null)
            return this.decoded;
        // Missing or empty stream data returns null and is not cached. setRawStream and
        // setEncodedStream clear the cache.
        byte[] sd = getBytes();
        if( sd == null || sd.length < 1 )
            return null;

        PdfObject filters = getResolved(PdfName.FILTER);
        if(null != filters)
        {
            PdfName[] tabFlt;
            if(filters instanceof PdfName)
               tabFlt =new PdfName[]{ (PdfName)filters};
            else if (filters instanceof PdfArray){
                PdfArray array = (PdfArray)filters;
                tabFlt=new PdfName[array.size()];
                for(int i=0;i<array.size();i++)
					tabFlt[i]=(PdfName)array.get(i);
            }else
                throw new ParseException("Filter of PDF object is of type "+ PdfObject2.typeName(filters), 0);
            try {
                // DecodeParms falls back to the short key DP. A single dictionary is passed to
                // every filter; an array of parameters passes null.
                PdfObject DecodeParms = getResolved(PdfName.DECODE_PARMS);
				if (null==DecodeParms)
					DecodeParms = getResolved(PdfName.DP);

                PdfDictionary dic=null;
                if(DecodeParms instanceof PdfDictionary)
                    dic=(PdfDictionary)DecodeParms;
                // Filters are applied in array order, each on the previous output.
                for(PdfName filter : tabFlt)
                    sd = PdfStreamFilters.decode(sd, filter, dic);
            } catch (Exception ex) {
				Logger.error(ex, "Error decoding object "+ getObjectNumber() + " " + getGenerationNumber() + " obj using "+Arrays.toString(tabFlt));
                throw new ParseException("Error decoding object "+ getObjectNumber() + " " + getGenerationNumber() + " obj using "+Arrays.toString(tabFlt)+": "+ex.getMessage(), 0);
            }
        }
        this.decoded = sd;  // store decoded result
        return this.decoded;
    }

     @Override
     public void setObjectRef(int referenceNbr, int generationNbr) {
        super.setObjectRef(referenceNbr, generationNbr);
        // propagate to sub dictionaries
        for (PdfObject entry : entries.values()) {
            // Every direct entry gets the same numbers, recursively for nested dictionaries.
            entry.setObjectRef(referenceNbr, generationNbr);
        }
    }

    /**
     * Sets the stream data for this dictionary and encodes it.
     * @param byteArray the raw stream data
     * @throws ParseException if the data could not be compressed
     */
     public void setEncodedStream(byte[] byteArray) throws ParseException {
        if (byteArray == null)
			return;
		// The filter becomes FlateDecode alone, replacing any earlier filter chain. decrypt is
		// cleared, so getBytes returns these bytes as stored.
		streamData = PdfDeflater.deflate(byteArray);
        this.put(PdfName.FILTER,PdfName.FLATE_DECODE);
        this.decoded = null;
        this.decrypt = false;
        this.put(PdfName.LENGTH,PdfInteger.valueOf(this.streamData.length));
    }


    /**
     * Sets the stream data for this dictionary without modifying it.
     * @param byteArray the stream data in raw format
     */
     public void setRawStream(byte[] byteArray) {
        if(byteArray==null)
            return;
        // The array is stored as given, not copied. The Filter entry is left unchanged, so these
        // bytes must match whatever Filter is present.
        this.streamData=byteArray;
        this.decoded = null;     // undefined
        this.decrypt=false;
        this.put(PdfName.LENGTH, PdfInteger.valueOf(this.streamData.length));
    }

     @Override
     public void writeTo(@NotNull ByteArrayOutputStream ba, EncryptionHandler encryptionHandler) throws IOException {
		//Encrypt the content if wanted
		byte[] encryptedData;
		try {
			// getBytes yields decrypted bytes when decrypt is set. They are encrypted again with
			// this object's numbers when a handler is given.
			encryptedData = getBytes();
		} catch (ParseException ex) {
			throw new SignerIOException(ex.getMessage(), ex);
		}
		if (null != encryptionHandler && null != encryptedData) {
			try {
				encryptedData = encryptionHandler.encrypt(encryptedData, getObjectNumber(), getGenerationNumber(), false);
			} catch (ParseException | PdfFormatException ex) {
				throw new SignerIOException("Streamcontent could not be encrypted: "+ex.getMessage(), ex);
			}
		}

        ba.write(PdfKeywords.dictStartToken);

        for (Map.Entry<PdfName, PdfObject> entry : entries.entrySet()) {
            final PdfName key = entry.getKey();
            // ignore /Prop_*, except for /Prop_Build
            if(key.getName().startsWith("Prop_")) {
                if(!PdfName.PROP_BUILD.equals(key))
                    continue;
            }
            PdfObject value = entry.getValue();

            //Set the correct stream length, if it has been changed
            if (encryptedData != null && PdfName.LENGTH.equals(key)) {
                // Length is rewritten from the bytes actually written, since encryption may change
                // the size. Without stream data the stored Length is written as is.
                value = PdfInteger.valueOf(encryptedData.length);
            }
            key.writeTo(ba, encryptionHandler);
            // these values need a space after the key
            if (value instanceof PdfNull || value instanceof PdfNumber || value instanceof PdfReference || value instanceof PdfBoolean)
                ba.write(PdfKeywords.spaceToken);
            value.writeTo(ba, encryptionHandler);
        }

        ba.write(PdfKeywords.dictEndToken);

        /*
         * Now check if the dictionary includes a stream and write it as well.
         */
        if (null != encryptedData) {
            ba.write(PdfKeywords.streamStartKeyword);
            ba.write(encryptedData);
            ba.write(PdfKeywords.streamEndKeyword);
        }
    }

     @Override
     public int length() {
        // Counts loaded data only. An unloaded lazy stream reports 0 here, unlike rawLength().
        if(streamData != null)
            return (streamData.length);
        return 0;
    }

    @Override
     public String toString() {
        // Entries only; stream data is not shown.
        return entries.entrySet().stream().map(entry -> entry.getKey() + " " + entry.getValue()).collect(Collectors.joining(" ", "<<", ">>"));
    }

    final void release() {
        // After release the dictionary cannot be used again: entries and document are null.
        this.document=null;
        this.streamData=this.decoded=null;
        if(entries!=null) {
            PdfObject2.releaseAll(entries.values());
            this.entries.clear();
            this.entries=null;
        }
    }

    public PdfObject resolve(PdfReference ref) throws ParseException {
        // A null reference resolves to PdfNull rather than null.
        if (ref == null)
            return PdfNull.INSTANCE;

        return ref.resolve(document);
    }

}

package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a single page of a PDF document.
 */
public class PdfPage extends PdfObject2 {

	/** Dictionary of this page. */
	private PdfDictionary pageDictionary;
	/** Optional merged contents of the page. */
	private PdfDictionary contents;
	/** Possibly inherited resource dictionary. */
	private PdfDictionary resources;
	/** Page annotations. */
	private List<PdfDictionary> annotations = new ArrayList<>();
	/** Possibly inherited media box. */
	private FloatRectangle mediaBox;
	/** Possibly inherited crop box. */
	private FloatRectangle cropBox;
	/** The reader. */
	private PdfDocument reader;

	/**
	 * Creates a new PDFPage.
	 *
	 * @param document The document that holds the page.
	 * @param number The number
	 * @param gen The generation
	 * @param dictionary The dictionary
	 *
	 * @throws ParseException
	 * @throws PdfFormatException if the MediaBox is not declared either in the
	 * 		page's dictionary or a parent page tree node.
	 */
	public PdfPage(PdfDocument document, int number, int gen, PdfDictionary dictionary) throws ParseException, PdfFormatException {
		objectNumber = number;
		generationNumber = gen;
		pageDictionary = dictionary;
		reader = document;
		// The type check runs first, so a dictionary that is neither Page nor Template fails with
		// ParseException before any contents, resources or box lookups are tried.
		if(!pageDictionary.isType(PdfName.PAGE) && !pageDictionary.isType(PdfName.TEMPLATE)) {
			PdfName t = (PdfName) pageDictionary.getObject(PdfName.TYPE);
			throw new ParseException(
					"PDF page object " + number + " is not of type Page or Template, but " + t, 0);
		}
		// The contents may be a single stream or an array of streams, which are merged.
		PdfObject contentsObj = pageDictionary.getResolved(PdfName.CONTENTS);
		// A Contents entry that is neither a stream dictionary nor an array leaves contents null,
		// and getContentBytes then returns null.
		if(contentsObj instanceof PdfDictionary) {
			contents = (PdfDictionary) contentsObj;
		} else if(contentsObj instanceof PdfArray) {
			contents = mergeContentStreams((PdfArray) contentsObj);
		}
		// Resources may be declared on a parent page tree node, so the lookup walks up the page
		// hierarchy.
		PdfDictionary res = ObjectLookup.findInheritedValue(pageDictionary, PdfName.RESOURCES, PdfDictionary.class);
		if(res == null) {
			// Treat missing resources dictionary as empty resources dictionary.
			Logger.warn("PDFPage object " + number + " has no required resources dictionary in page hierarchy!"
					+ " Using empty fallback resource dictionary.");
			// From here on this constructor always leaves a non-null resources dictionary.
			res = new PdfDictionary();
		}
		resources = res;
		PdfArray annots = pageDictionary.getTyped(PdfName.ANNOTS, PdfArray.class);
		if(annots != null) {
			loadAnnotations(annots);
		}
		// The media box is loaded eagerly and last, so a page with no MediaBox anywhere in its
		// hierarchy fails construction with PdfFormatException.
		loadMediaBox();
	}

	/**
	 * Creates a new instance from the given dictionary only.
	 *
	 * @param document The document that holds the page.
	 * @param dictionary The dictionary of the page.
	 * @throws ParseException
	 * @throws PdfFormatException
	 */
	PdfPage(PdfDocument document, PdfDictionary dictionary) throws ParseException, PdfFormatException {
		// This constructor reads only the type and the media box; contents and resources stay
		// null, annotations stay empty, and objectNumber is not assigned here.
		pageDictionary = dictionary;
		reader = document;
		if(!pageDictionary.isType(PdfName.PAGE) && !pageDictionary.isType(PdfName.TEMPLATE)) {
			PdfName t = (PdfName) pageDictionary.getObject(PdfName.TYPE);
			throw new ParseException(
					"PDF page object " + objectNumber + " is not of type Page or Template, but " + t, 0);
		}

		loadMediaBox();
	}

	/**
	 * Loads all annotations dictionaries of this page.
	 *
	 * @param annots contains all indirect references to the annotations of this page.
	 *
	 * @throws ParseException
	 */
	private final void loadAnnotations(PdfArray annots) throws ParseException {
		// Only indirect references are resolved; direct entries in the array and references that
		// resolve to null are skipped.
		for(PdfObject2 r : annots) {
			if(r instanceof PdfReference) {
				PdfDictionary annotation = ((PdfReference) r).resolve(reader, PdfDictionary.class);
				if(annotation != null) {
					annotations.add(annotation);
				}
			}
		}
	}

	/**
	 * Merges all content streams into one.
	 *
	 * @param sourceStreams content streams, whose content should be merged to a single stream.
	 * @return A stream dictionary, which contains the bytes of the merged streams.
	 * @throws ParseException if the stream dictionaries are broken or not readable.
	 */
	private final PdfDictionary mergeContentStreams(PdfArray sourceStreams) throws ParseException {
		// Every stream, including the first, is preceded by one space so tokens at stream
		// boundaries do not run together. Streams "abc" and "de" give " abc de", 7 bytes.
		byte[] buffer = new byte[0];
		for(int i = 0; i < sourceStreams.size(); i++) {
			// Each element must be an indirect reference to a stream dictionary, otherwise the
			// casts throw ClassCastException. A stream whose decoded bytes are null adds only its
			// separator space.
			PdfReference indirectStream = (PdfReference) sourceStreams.get(i);
			PdfDictionary contentStream = (PdfDictionary) reader.getObject(indirectStream.getObjectNumber());
			byte[] sourceBuf = contentStream.getDecodedBytes();
			int emptySpaceIndex = buffer.length + 1;
			int sourceLength = sourceBuf == null ? 0 : sourceBuf.length;
			buffer = Arrays.copyOf(buffer, emptySpaceIndex);
			buffer[buffer.length - 1] = ' ';
			// The streams are separated by a space.
			buffer = Arrays.copyOf(buffer, buffer.length + sourceLength);
			if(sourceBuf != null) {
				System.arraycopy(sourceBuf, 0, buffer, emptySpaceIndex, sourceLength);
			}
		}
		return new PdfDictionary(reader, buffer);
	}

	/**
	 * @return The merged contents of this PDF page.
	 * @throws ParseException
	 */
	public byte[] getContentBytes() throws ParseException {
		if(contents == null) {
			return null;
		} else {
			return contents.getDecodedBytes();
		}
	}

	/**
	 * @return The rotation (clockwise) in degrees.
	 */
	public int getRotation() {
		// Rotate is inheritable; a missing entry or a read error yields 0, so callers never see an
		// exception.
		try {
			PdfInteger rotation = ObjectLookup.findInheritedValue(pageDictionary, PdfName.ROTATE, PdfInteger.class);
			return rotation == null ? 0 : rotation.intValue();
		} catch(ParseException e) {
			Logger.error(e, "Cannot access/read rotation of pdf page.");
			return 0;
		}
	}

	/**
	 * @return The size of the page, according to its crop box, whereas the width is the PDF points width of the rotated
	 * page.
	 */
	public FloatSize getSize() {
		FloatRectangle crop = getCropBox();
		if(crop == null) {
			return new FloatSize(0, 0);
		} else {
			// 90, 270 and -90 all give abs % 180 == 90 and swap the sides: a 600x800 crop box at
			// Rotate 90 reports 800x600. Values that are not quarter turns, such as 45, count as
			// unrotated.
			return Math.abs(getRotation()) % 180 == 90 ? new FloatSize(crop.height, crop.width) : new FloatSize(
					crop.width, crop.height);
		}
	}

	/**
	 *
	 * @return The width of the page's crop box in PDF points.
	 */
	public float getCropWidth() {
		// Unlike getWidth, there is no null check here, so this throws NullPointerException when
		// no crop box can be loaded.
		return getCropBox().width;
	}

	/**
	 * This returns the width of the rotated page.
	 *
	 * @return The width of the page after applying the rotation.
	 */
	public float getWidth() {
		FloatRectangle crop = getCropBox();
		return crop != null
				? (Math.abs(getRotation()) % 180 == 90 ? crop.height : crop.width)
				: 0;
	}

	/**
	 * @return The height of the page's crop box in PDF points.
	 */
	public float getCropHeight() {
		return getCropBox().height;
	}

	/**
	 * This returns the height of the rotated page.
	 *
	 * @return The height of the page after applying the rotation.
	 */
	public float getHeight() {
		FloatRectangle crop = getCropBox();
		return crop != null
				? (Math.abs(getRotation()) % 180 == 90 ? crop.width : crop.height)
				: 0;
	}

	/**
	 * This returns the x origin of the page after applying the rotation.
	 *
	 * @return The rotated crop box x origin.
	 */
	public float getRotatedCropX() {
		FloatRectangle crop = getCropBox();
		// For quarter turns the origin coordinates are swapped as well, matching the swapped width
		// and height.
		return crop != null
				? (Math.abs(getRotation()) % 180 == 90 ? crop.originY : crop.originX)
				: 0;
	}

	/**
	 * This returns the y origin of the page after applying the rotation.
	 *
	 * @return The y origin after applying the rotation.
	 */
	public float getRotatedCropY() {
		FloatRectangle crop = getCropBox();
		return crop != null
				? (Math.abs(getRotation()) % 180 == 90 ? crop.originX : crop.originY)
				: 0;
	}

	/**
	 * Returns the media box of this page.
	 *
	 * @return The media box.
	 */
	public FloatRectangle getMediaBox() {
		// A failed load is only logged, so this may return null.
		if(mediaBox == null) {
			try {
				loadMediaBox();
			} catch(ParseException | PdfFormatException e) {
				Logger.error(e);
			}
		}
		return mediaBox;
	}

	/**
	 * Returns the media box of this page after rotation. Width and height are swapped if the page is rotated by 90 or
	 * 270 degrees; the origin is kept.
	 *
	 * @return Either the rotated mediabox ({@link #getMediaBox()}) or the unmodified one, depending on the rotation of
	 * the page.
	 */
	public FloatRectangle getRotatedMediaBox() {
		// The width and the height of the rotated rectangle, is only based on the rotation.
		FloatRectangle mBox = getMediaBox();
		// Only width and height are swapped; the origin stays as in the unrotated media box.
		if(Math.abs(getRotation()) % 180 == 90) {
			// The rotation is 90 or -90 so width and height must be swapped
			float height = mBox.height;
			float width = mBox.width;
			return new FloatRectangle(mBox.originX, mBox.originY, height, width);
		}

		return mBox;
	}

	/**
	 * Returns the x value of the point <code>ll</code> in the PDF specification. This value does not change, when the
	 * page
	 * han been rotated by {@link #getRotation()}.
	 *
	 * @return The x value of <code>ll</code>.
	 */
	public float getCropX() {
		return getCropBox().originX;
	}

	/**
	 * Returns the y value of the point <code>ll</code> in the PDF specification. This value does not change, when the
	 * page
	 * has been rotated by {@link #getRotation()}.
	 *
	 * @return The y value of <code>ll</code>.
	 */
	public float getCropY() {
		return getCropBox().originY;
	}

	/**
	 * Returns the crop box of this page.
	 *
	 * @return The crop box.
	 */
	public FloatRectangle getCropBox() {
		// Loaded on first request and cached. On failure the error is logged and null is returned,
		// which the rotated getters turn into 0.
		if(cropBox == null) {
			try {
				loadCropBox();
			} catch(ParseException | PdfFormatException e) {
				Logger.error(e);
			}
		}
		return cropBox;
	}

	/**
	 * Checks whether any annotation of this page is a file attachment, sound or movie, or has additional actions.
	 *
	 * @return True, if there are any interactive steps, otherwise false.
	 */
	public boolean hasInteractiveAnnotations() {

		boolean contains = false;
		// Returns true at the first file attachment, sound or movie annotation, or at the first
		// one with an AA entry. Each annotation must carry a Subtype name.
		for(PdfDictionary annotation : getAnnotations()) {
			if(contains) {
				break;
			}
			if(annotation.getObject(PdfName.TYPE) != null) {
				PdfName type = (PdfName) annotation.getObject(PdfName.TYPE);
				if(type.getName().equals("Action")) {
				}
			}

			String subtype = ((PdfName) annotation.getObject(PdfName.SUBTYPE)).getName();
			if(subtype.equals("FileAttachment") || subtype.equals("Sound") || subtype.equals("Movie")) {
				return true;
			}

			PdfObject action = annotation.getObject(PdfName.ACTION);
			if(action != null && action instanceof PdfDictionary) {
			}

			if(annotation.getObject(PdfName.ADDITIONAL_ACTIONS) != null) {
				return true;
			}

		}
		return contains;
	}

	/**
	 * @return The annotation dictionaries of this page.
	 */
	public List<PdfDictionary> getAnnotations() {
		return annotations;
	}

	/**
	 * Loads the media box of this page from the page dictionary. This is a mandatory but possibly inherited attribute.
	 *
	 * @throws ParseException
	 * @throws PdfFormatException if the MediaBox is not found in the page dictionary and also not in any parent page
	 * 		tree node.
	 */
	private final void loadMediaBox() throws ParseException, PdfFormatException {
		// MediaBox may be inherited from a parent page tree node.
		PdfArray mediaBoxArray = ObjectLookup.findInheritedValue(pageDictionary, PdfName.MEDIA_BOX, PdfArray.class);
		if(mediaBoxArray == null) {
			throw new PdfFormatException("PDFPage object " + objectNumber + "  does not contain required MediaBox");
		} else {
			mediaBox = FloatRectangle.fromArray(mediaBoxArray);
		}
	}

	/**
	 * Loads the crop box of this page from the page dictionary. If this is not defined, the media box will be assigned.
	 *
	 * @throws ParseException
	 * @throws PdfFormatException if the MediaBox is not found in the page dictionary, as required, and also not in any
	 * 		parent page tree node.
	 */
	private final void loadCropBox() throws ParseException, PdfFormatException {
		PdfArray cropBoxArray = ObjectLookup.findInheritedValue(pageDictionary, PdfName.CROP_BOX, PdfArray.class);
		if(cropBoxArray == null) {
			// Without a CropBox the crop box is the very same object as the media box.
			cropBox = getMediaBox();
		} else {
			cropBox = FloatRectangle.fromArray(cropBoxArray);
		}
	}

	/**
	 * Resolves the given object with the reader of this page.
	 *
	 * @param obj the object that needs the reader to be resolved.
	 * @return The resolved {@link PdfObject}.
	 * @throws ParseException
	 */
	public PdfObject resolveObject(PdfObject2 obj) throws ParseException {
		return reader.resolveObject(obj);
	}

	@Override
	public int getObjectNumber() {
		// The number comes from the page dictionary, not from the number given to the constructor.
		return pageDictionary.getObjectNumber();
	}

	/**
	 * @return The possibly merged stream of contents.
	 */
	public PdfDictionary getContents() {
		return contents;
	}

	/**
	 * @return The possibly inherited resources dictionary.
	 */
	public PdfDictionary getResources() {
		return resources;
	}

	/**
	 * @return The dictionary of this page.
	 */
	public PdfDictionary getPageDictionary() {
		return pageDictionary;
	}

	@Override
	public boolean equals(Object other) {
		// Identity equality: two page objects over the same dictionary are not equal.
		return this == other;
	}

	/**
	 * Disposes the page and finally frees all associated memory.
	 */
	final void dispose() {
		// After this, getters return null and the annotations field holds whatever
		// CollectionUtil.dispose returns; the page must not be used again.
		reader = null;
		pageDictionary = null;
		contents = null;
		resources = null;
		annotations = CollectionUtil.dispose(annotations);
	}
}

/*
 * Builds an image-only PDF from one or more rendered images, with one page per image, and adds the
 * XMP metadata and sRGB output intent that the catalog refers to. convert picks the page list: the
 * pages of a MultiPageImage, or a one-page wrapper around any other image. It hands that list to
 * createPdfFromImages, which creates the trailer, catalog, info dictionary and page tree. For each
 * image it then encodes the pixels, adds a page with a content stream that paints the image, and
 * adds an image XObject. createXmpMetadata and createIccColorSpace supply the catalog's Metadata
 * and OutputIntents entries. The finished document is serialized and read back as a new
 * PdfDocument.
 */
package welroren.secsignerext;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * An image-only PDF-creation.
 */
public final class ImagePdfBuilder {
	
	/**
	 * When pageBox is given it is the media box of every page; otherwise each page is its image
	 * size plus 100 units. The images list is read for the page count and the loop, so it must not
	 * be null. Encoding failures become IOException, and a failure to read back the written bytes
	 * becomes ParseException.
	 */
	private static PdfDocument createPdfFromImages(
			List<? extends RenderedImage> images,
			FloatRectangle pageBox)
					throws IOException, ParseException {
		Logger.info(
				"Create pdf document from images ("
				+ ((images!=null)?images.size():0) + "pages)");
		
		PdfDocument pdf = new PdfDocument();
		// root becomes the trailer dictionary when setTrailer is called at the end; catalog, info
		// and pages are the other top-level dictionaries, each registered as an indirect object
		// where it is first referenced.
		PdfDictionary root = new PdfDictionary(pdf);
		PdfDictionary catalog = new PdfDictionary(pdf);
		PdfDictionary info = new PdfDictionary(pdf);
		PdfDictionary pages = new PdfDictionary(pdf);
		PdfArray kids = new PdfArray();
		
		// trailer
		root.put(
				PdfName.ROOT,
				pdf.addIndirectObject((PdfObject) catalog));
		root.put(
				PdfName.INFO,
				pdf.addIndirectObject((PdfObject) info));
		// One hex string from createDocumentId fills both elements of the ID array, the permanent
		// and the changing identifier, because the file is newly created.
		PdfStringObject documentId =
				PdfStringObject.fromBytes(
						PdfWriter.createDocumentId(), PdfString.StringForm.HEX);
		root.put(PdfName.ID, new PdfArray(new PdfObject[] {documentId, documentId}));
		PdfDictionary transGroup = new PdfDictionary(pdf);
		transGroup.put(PdfName.TYPE, PdfName.GROUP);
		
		// Pages-Tree
		Date createDate = new Date();
		// The same creation time feeds the info dictionary's CreationDate and the XMP CreateDate,
		// so both metadata sources state one moment.
		PdfDateString pdfDate = new PdfDateString(createDate);
		catalog.put(PdfName.TYPE, PdfName.CATALOG);
		catalog.put(PdfName.PAGES, pdf.addIndirectObject((PdfObject) pages));
		// Metadata points to the XMP stream declaring PDF/A part 1 conformance A; OutputIntents is
		// the array from createIccColorSpace, placed directly in the catalog.
		catalog.put(PdfName.METADATA, pdf.addIndirectObject((PdfObject) createXmpMetadata(pdf, createDate)));
		catalog.put(PdfName.LANG, PdfStringObject.fromText("de-DE"));
		catalog.put(PdfName.OUTPUTINTENTS, createIccColorSpace(pdf));
		catalog.put(PdfName.GROUP, pdf.addIndirectObject((PdfObject) transGroup));
		
		// Document-Info
		info.put(PdfName.PRODUCER,
				PdfStringObject.fromText("ExampleSoft PDFConverter"));
		info.put(PdfName.TITLE,
				PdfStringObject.fromText("ExampleSoft PDFConverter"));
		info.put(PdfName.CREATION_DATE, pdfDate);
		
		// Pages-Root
		pages.put(PdfName.TYPE, PdfName.PAGES);
		pages.put(PdfName.KIDS, kids);
		// Count equals the number of images because each loop round appends exactly one page to
		// Kids.
		pages.put(PdfName.COUNT, PdfInteger.valueOf(images.size()));
		
		// A single resources dictionary and a single XObject dictionary are shared by every page,
		// and each round adds its image under a new name. Every page's resources therefore list
		// all images, and each content stream selects its own image by name.
		PdfDictionary resources = new PdfDictionary(pdf);
		PdfDictionary imageObjects = new PdfDictionary(pdf);
		final String imageName = "I";
		DecimalFormat imageNumFormat = new DecimalFormat("000");
		for(int i=0;i<images.size();i++) {
			final String imageIndex = imageName+imageNumFormat.format(i);
			RenderedImage image = images.get(i);
			final int width = image.getWidth();
			final int height = image.getHeight();
			// Without pageBox the page is the image size plus 100 units in each direction; an 800
			// x 600 image gives a 900 x 700 page.
			final int space = 100;
			FloatRectangle pageAreaForImage;
			if(pageBox == null) {
				pageAreaForImage = new FloatRectangle(
						0.0F, 0.0F, width + space, height + space);
			}
			else {
				pageAreaForImage = pageBox;
			}
			// Both margins are fractions of the page width, truncated to int. For a 900-wide page,
			// 900 * 0.055 = 49.5 gives 49, and 900 * 0.0278 = 25.02 gives 25.
			int imageMarginToPage = (int)(pageAreaForImage.width * 0.055);
			int imageMarginToBottom = (int)(pageAreaForImage.width * 0.0278);
			// create image data stream
			boolean withAlpha = ImageUtils.hasAlpha(image);
			int predictor = 4;
			boolean flate = false;
			boolean dct = false;
			// imageData is an array of byte arrays because the Flate encoder returns that shape;
			// every branch below writes only element 0 into the stream.
			byte[][] imageData = new byte[1][];
			int bitsPerComponent;
			if(withAlpha) {
				bitsPerComponent = 1;
				flate = true;
				// create flate stream
				FlateEncodeParams params = new FlateEncodeParams();
				params.setColored(false);
				params.setMonochrome(true);
				try {
					// setPredictor may reject the value. The exception is ignored and the
					// predictor that params actually holds is read back, so the DecodeParms entry
					// written later matches params.
					params.setPredictor(predictor);
				} catch(Exception e) {
				}
				predictor = params.getPredictor();
				FlateImageEncoder encoder =
						new FlateImageEncoder(params);
				try {
					imageData = encoder.encodeImage(image);
				}
				catch(Exception e) {
					throw new IOException(
							"Cannot encode imagedata: "+e.getMessage(),e);
				}
			}
			else {
				bitsPerComponent = 8;
				dct = true;
				try {
					imageData[0] = JpegImageEncoder.toJpeg(
							image, true);
				}
				catch(Exception e) {
					throw new IOException(
							"Cannot encode imagedata: "+e.getMessage(),e);
				}
			}
			// write page
			PdfDictionary pageDict = new PdfDictionary(pdf);
			// Each page dictionary is registered and its reference appended to Kids in loop order,
			// so page i shows images.get(i).
			kids.add(new PdfObject[] {
				pdf.addIndirectObject(
					(PdfObject) pageDict)});
			// MediaBox is [0 0 w h], with the page width and height truncated to int; for the 900
			// x 700 example it is [0 0 900 700].
			PdfArray page = new PdfArray();
			page.add(new PdfObject[] {PdfInteger.valueOf(0L)});
			page.add(new PdfObject[] {PdfInteger.valueOf(0L)});
			page.add(new PdfObject[] {PdfInteger.valueOf(
					(int) pageAreaForImage.width)});
			page.add(new PdfObject[] {PdfInteger.valueOf(
					(int) pageAreaForImage.height)});
			PdfDictionary pageStream = new PdfDictionary(pdf);
			pageDict.put(PdfName.TYPE, PdfName.PAGE);
			pageDict.put(PdfName.RESOURCES, resources);
			pageDict.put(PdfName.MEDIA_BOX, page);
			pageDict.put(PdfName.CONTENTS, pdf.addIndirectObject((PdfObject) pageStream));
			// Parent reuses the reference already stored under the catalog's Pages key, so every
			// page points to the same pages node without registering it again.
			pageDict.put(PdfName.PARENT, catalog.getObject(PdfName.PAGES));
			String creator = "ExampleSoft PDFConverter";
			String title = "pdf page";
			// Images that are a TaggedImage carrying tag 37000 get a different creator and the
			// title Certificate in their page metadata; all other images keep the defaults above.
			if(image instanceof TaggedImage && ((TaggedImage)image).getTags().getTag(37000)!=null) {
				creator = "ExampleSoft";
				title = "Certificate";
			}
			// Each page gets its own metadata stream, with the XML built by string concatenation
			// and creator and title placed inside the dc elements.
			PdfDictionary meta = new PdfDictionary(pdf);
			meta.put(PdfName.TYPE, PdfName.METADATA);
			meta.put(PdfName.SUBTYPE, PdfName.XML);
			String metadata =
					"<?xpacket begin='' id='W5M0MpCehiHzreSzNTczkc9d'?>"
					+"\n<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:iX='http://ns.adobe.com/iX/1.0/'>"
					+"\n\n<rdf:Description about='' xmlns='http://purl.org/dc/elements/1.1/' xmlns:dc='http://purl.org/dc/elements/1.1/'>";
			metadata += "\n<dc:creator>"+creator+"</dc:creator>";
			metadata += "\n<dc:title>"+title+"</dc:title>";
			metadata += "\n</rdf:Description>";
			metadata += "\n\n</rdf:RDF>";
			metadata += "\n<?xpacket end='r'?>";
			meta.setRawStream(
					metadata.getBytes(StandardCharsets.UTF_8));
			pageDict.put(PdfName.METADATA, pdf.addIndirectObject((PdfObject) meta));
			// The cm operator scales the unit image square to the page size minus
			// imageMarginToPage and shifts it right by imageMarginToBottom, with no vertical
			// shift. In the 900 x 700 example the operands are 851.0 0 0 651.0 25 0, since the
			// float size prints with a decimal point. Do then paints the named image inside two
			// nested q/Q pairs.
			String contentCommand =
					"q "
					+"q "+"\n"
					+(pageAreaForImage.width - imageMarginToPage)+" 0 0 "+(pageAreaForImage.height - imageMarginToPage)+" "+imageMarginToBottom+" 0 cm "
					+"/"+imageIndex+" Do "
					+"\n"
					+"Q Q";
			byte[] contentStream = contentCommand.getBytes(StandardCharsets.UTF_8);
			pageStream.setEncodedStream(contentStream);
			// create image dictionary
			PdfDictionary obj=  new PdfDictionary(pdf);
			resources.put(PdfName.XOBJECT, imageObjects);
			// The key must equal the imageIndex used by this page's Do operator, or the content
			// stream cannot resolve its image.
			imageObjects.putByName(imageIndex, pdf.addIndirectObject((PdfObject) obj));
			obj.put(PdfName.TYPE, PdfName.XOBJECT);
			obj.put(PdfName.SUBTYPE, PdfName.IMAGE);
			obj.put(PdfName.NAME, new PdfName(imageIndex));
			obj.put(PdfName.WIDTH, PdfInteger.valueOf(width));
			obj.put(PdfName.HEIGHT, PdfInteger.valueOf(height));
			// The color space follows the encoder choice: Flate data is gray and JPEG data is RGB.
			if(flate)
				obj.put(PdfName.COLOR_SPACE, PdfName.DEVICE_GRAY);
			else
				obj.put(PdfName.COLOR_SPACE, PdfName.DEVICE_RGB);
			obj.put(PdfName.BITS_PER_COMPONENT,
					PdfInteger.valueOf(bitsPerComponent));
			if(flate) {
				int colors = -1;
				if(predictor==3)
					colors = 0;
				else if(predictor==2)
					colors = 1;
				// DecodeParms gives the predictor read back from params, Columns as the image
				// width in pixels, and a single color component.
				PdfDictionary dict = new PdfDictionary(pdf);
				dict.put(PdfName.PREDICTOR, PdfInteger.valueOf(predictor));
				dict.put(PdfName.COLUMNS, PdfInteger.valueOf(width));
				dict.put(PdfName.COLORS, PdfInteger.valueOf(1));
				obj.put(PdfName.DECODE_PARMS, (PdfObject) dict);
				obj.put(PdfName.FILTER, PdfName.FLATE_DECODE);
				obj.setRawStream(imageData[0]);
			}
			else if(dct) {
				obj.put(PdfName.FILTER,PdfName.DCT_DECODE);
				obj.setRawStream(imageData[0]);
			}
			else
				obj.setEncodedStream(imageData[0]);
		}
		pdf.setTrailer(root);
		// The document is serialized and parsed again, so the caller receives a PdfDocument built
		// from the written bytes. A SignerException while reading becomes a ParseException that
		// carries the exception's error code as its offset.
		byte[] b = pdf.toBytes();
		try {
			return new PdfDocument(b);
		} catch (SignerException e) {
			throw new ParseException(e.getMessage(), e.getErrorCode());
		}
	}
	
	/**
	 * Creates the XMP metadata stream declaring PDF/A-1a conformance.
	 * @param doc Document.
	 * @param createDate Date created.
	 * @return The dictionary containing XMP metadata.
	 * @throws ParseException Failure.
	 */
	private static PdfDictionary createXmpMetadata(
			PdfDocument doc,
			Date createDate)
				throws ParseException {
		// The tree is x:xmpMeta containing rdf:RDF, with three rdf:Description elements: the PDF/A
		// identification, the producer, and the creator tool together with the create date.
		final XmlElement xmp =
				new XmlElement("x", "xmpMeta");
		xmp.declareNamespace("x","adobe:ns:meta/");
		final XmlElement rdf =
				new XmlElement("rdf", "RDF");
		rdf.declareNamespace("rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		xmp.addChild((XmlNode) rdf);
		
		final XmlElement pdfA = new XmlElement("rdf", "Description");
		pdfA.setAttribute("rdf:about","");
		pdfA.declareNamespace("pdfaid","http://www.aiim.org/pdfa/ns/id/");
		rdf.addChild((XmlNode) pdfA);
		
		final XmlElement pdfA1 = new XmlElement("pdfaid", "part");
		pdfA1.addChild(new XmlText("1"));
		pdfA.addChild((XmlNode) pdfA1);
		final XmlElement pdfA2 = new XmlElement("pdfaid", "conformance");
		pdfA2.addChild(new XmlText("A"));
		pdfA.addChild((XmlNode) pdfA2);
		
		final XmlElement pdf1 = new XmlElement("rdf", "Description");
		pdf1.setAttribute("rdf:about","");
		pdf1.declareNamespace("pdf","http://ns.adobe.com/pdf/1.3/");
		rdf.addChild((XmlNode) pdf1);
		
		final XmlElement pdf2 = new XmlElement("pdf", "Producer");
		pdf2.addChild(new XmlText("ExampleSoft PDFConverter"));
		pdf1.addChild((XmlNode) pdf2);
		
		final XmlElement xap = new XmlElement("rdf", "Description");
		xap.setAttribute("rdf:about","");
		xap.declareNamespace("xmp","http://ns.adobe.com/xap/1.0/");
		rdf.addChild((XmlNode) xap);
		
		final XmlElement xap1 = new XmlElement("xmp", "CreatorTool");
		xap1.addChild(new XmlText("ExampleSoft PDFConverter"));
		xap.addChild((XmlNode) xap1);
		
		final XmlElement xap2 = new XmlElement("xmp", "CreateDate");
		SimpleDateFormat sdfm =
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		String zoneId = sdfm.format(createDate);
		// Insert the colon into the zone offset: +hhmm -> +hh:mm
		zoneId = zoneId.substring(0, zoneId.length()-2) + ":" + zoneId.substring(zoneId.length()-2);
		xap2.addChild(new XmlText(zoneId));
		xap.addChild((XmlNode) xap2);
		
		// The serialized tree is wrapped in xpacket processing instructions; begin holds a
		// byte-order mark, and end="w" marks the packet as writable.
		final String result =
				"<?xpacket begin=\"\uFEFF\" "
				+ "id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
				+ xmp.toXmlString()
				+ "<?xpacket end=\"w\"?>";
		
		PdfDictionary pdfDict = new PdfDictionary(doc);
		pdfDict.put(PdfName.TYPE, PdfName.METADATA);
		pdfDict.put(PdfName.SUBTYPE, PdfName.XML);
		pdfDict.setRawStream(result.getBytes(StandardCharsets.UTF_8));
		
		return pdfDict;
	}
	
	/**
	 * Creates the output intents array with an sRGB ICC profile.
	 * @param pdf Document.
	 * @return The output intents array.
	 * @throws ParseException Failure.
	 */
	private static PdfArray createIccColorSpace(PdfDocument pdf) throws ParseException {
		// OutputIntents holds one indirect OutputIntent dictionary whose DestOutputProfile stream
		// carries the JDK's built-in sRGB ICC profile.
		PdfArray outputIntArray = new PdfArray();
		PdfDictionary outputInt = new PdfDictionary(pdf);
		outputIntArray.add(new PdfObject[] {
			pdf.addIndirectObject(
					(PdfObject) outputInt)});
		ICC_Profile profile = ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB);
		PdfDictionary iccProfile = new PdfDictionary(pdf);
		// N is the profile's number of color components, 3 for sRGB, which the ICC stream
		// dictionary must state.
		iccProfile.put(PdfName.N, PdfInteger.valueOf(profile.getNumComponents()));
		iccProfile.setEncodedStream(profile.getData());
		outputInt.put(PdfName.TYPE, PdfName.OUTPUTINTENT);
		outputInt.put(PdfName.S, PdfName.GTS_PDFA1);
		outputInt.put(PdfName.OUTPUTCONDITIONIDENTIFIER, PdfStringObject.fromText("sRGB IEC61966-2.1"));
		outputInt.put(PdfName.DESTOUTPUTPROFILE, pdf.addIndirectObject((PdfObject) iccProfile));
		return outputIntArray;
	}
	
	/**
	 * Converts the given images in a pdf document, one page per image.
	 * @param img A single image or a {@link MultiPageImage}.
	 * @param pageBox Page size. May be null.
	 * @return PDF document.
	 * @throws IOException Failure.
	 * @throws ParseException Failure.
	 */
	public static PdfDocument convert(
			RenderedImage img, FloatRectangle pageBox)
					throws IOException, ParseException {
		// A MultiPageImage is split into its pages. Any other image becomes one page.
		if(img instanceof MultiPageImage) {
			return createPdfFromImages(
					((MultiPageImage)img).getPages(), pageBox);
		}
		// A plain image is wrapped in a one-page EditableMultiPageImage, so both paths pass a page
		// list to createPdfFromImages.
		final EditableMultiPageImage source =
				new EditableMultiPageImage();
		source.addPage(img);
		return createPdfFromImages(
				source.getPages(), pageBox);
	}
}

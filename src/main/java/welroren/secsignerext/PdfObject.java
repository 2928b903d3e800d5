package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for all other pdf objects
 */
 public abstract class PdfObject extends PdfObject2 implements Cloneable{


    /**
     * Parses an PDF's object
     * @param pdfObjTokenizer A pdf objects tokenizer
     * @param pdfDoc The pdf document the content stands in
     * @param readStreamBody read the stream content too, if it is a dictionary or written as stream
     * @param resolveRefs If set, numbers are not combined to object references
     * @param keepStringSequence Keep sequenes of pdf strings write to file in the same order. This is necessary for /O /OE /U /UE strings
     * @param decrypt Decrypt all strings and stream data
     * @return The object, if anything could be parsed at the tokenizers current position.
     * @throws ParseException thrown, if the tokenizers character stream is damaged
     */
     public static PdfObject parse(PdfTokenizer pdfObjTokenizer, PdfDocument pdfDoc, boolean readStreamBody, boolean resolveRefs, boolean keepStringSequence, boolean decrypt) throws ParseException {
        // Tokenizer index errors become a ParseException at offset 0, so callers handle only one
        // exception type.
        try {
			pdfObjTokenizer.nextToken();
		} catch (ArrayIndexOutOfBoundsException ex) {
			Logger.error(ex);
			throw new ParseException("PDF object tokenizer failed at first token: ArrayIndexOutOfBoundsException: "+ex.getMessage(), 0);
		}

        switch (pdfObjTokenizer.ttype) {
            case -3: // word token
                PdfNumber firstObj = PdfNumber.parse(pdfObjTokenizer.sval);
                if(null != firstObj) {
                    // Only when resolveRefs is false are "n g R" token triples combined into a
                    // PdfReference. Otherwise every number is returned alone.
                    if(!resolveRefs)
                    {
                        pdfObjTokenizer.nextToken();
                        PdfNumber secondObj=null;
                        if((pdfObjTokenizer.ttype==PdfTokenizer.TT_WORD) && ((secondObj=PdfNumber.parse(pdfObjTokenizer.sval))!= null)) {
                            pdfObjTokenizer.nextToken();
                            if (pdfObjTokenizer.ttype == PdfTokenizer.TT_WORD) {
                                String pdfcharseq = pdfObjTokenizer.sval;
								if(null == PdfNumber.parse(pdfcharseq) && "R".equals(pdfcharseq))
                                  {
                                    // A real in either position before R is an error, not a
                                    // fallback to two numbers.
                                    if(!(firstObj instanceof PdfInteger))
                                        throw new ParseException("first num of object ref has comma: " + firstObj, 0);
                                    if(!(secondObj instanceof PdfInteger))
                                        throw new ParseException("second num of object ref has comma: " + secondObj, 0);

                                    return new PdfReference(firstObj.intValue(), secondObj.intValue());
                                }
                            }
                            // Together with the pushBack below, this hands back the tokens read
                            // past the first number, so the next parse sees them again.
                            pdfObjTokenizer.pushBack();
                        }
                    }
                    //if there has not been found a reference, then handle the first one as number
                    if(!resolveRefs)
                        pdfObjTokenizer.pushBack();
                    return firstObj;
                }else {
                    switch (pdfObjTokenizer.sval) {
                        case "false":
                            return PdfBoolean.FALSE;
                        case "true":
                            return PdfBoolean.TRUE;
                        case "null":
                            return PdfNull.INSTANCE;
                        default:
                            throw new ParseException("Do not know the type of string " + pdfObjTokenizer.sval + " (" + HexUtil.toHex(pdfObjTokenizer.sval.getBytes(StandardCharsets.UTF_8)) + ")", 0);
                    }
                }
            case '(':
                EncryptionHandler encryptionHandler = decrypt?pdfDoc.getSecurityHandler():null;
                // With keepStringSequence the string is read without a decryption handler, even
                // when decrypt is set. The dictionary parser sets it for /O, /OE, /U and /UE.
                if(keepStringSequence)
                 return (new PdfLiteralString(pdfObjTokenizer.getInputStream(), null, true));
                else
                    return (new PdfLiteralString(pdfObjTokenizer.getInputStream(), encryptionHandler, false));
            case '/':
                pdfObjTokenizer.nextToken();
                String pdfName="";
				// A name token counts only when glued to the slash. "/" followed by whitespace
				// yields an empty name.
				if (pdfObjTokenizer.ttype == PdfTokenizer.TT_WORD && !pdfObjTokenizer.afterWhitespace)
					pdfName = pdfObjTokenizer.sval;
				else
					pdfObjTokenizer.pushBack();

                return (new PdfName(pdfName.getBytes(StandardCharsets.ISO_8859_1)));
            case '[':
                return (new PdfArray(pdfObjTokenizer, pdfDoc, decrypt));
            case '<':
                pdfObjTokenizer.nextToken();
                switch (pdfObjTokenizer.ttype){
                    case '<': //'<<'
                        return (new PdfDictionary(pdfObjTokenizer, pdfDoc, readStreamBody, decrypt));
                    case '>': //'<>'
                        return(new HexString(""));
                    case -3:
                        // A hex string may arrive as several word tokens. They are joined until
                        // the closing '>'.
                        StringBuilder builder=new StringBuilder(pdfObjTokenizer.sval);
                        pdfObjTokenizer.nextToken();
                        while(pdfObjTokenizer.ttype != '>') {
                            if(pdfObjTokenizer.ttype != PdfTokenizer.TT_WORD)
                                throw new ParseException("PDF tokenizer found type " + pdfObjTokenizer.ttype + "='" + (char)pdfObjTokenizer.ttype + "' after hex string.", 0);
                            builder.append(pdfObjTokenizer.sval);
                            pdfObjTokenizer.nextToken();
                        }
                        return(new HexString(builder.toString()));
                    default:
                        throw new ParseException("PDF tokenizer found type "+ pdfObjTokenizer.ttype +"='" + (char)pdfObjTokenizer.ttype + "' after first '<'", 0);
                }
            default:
                throw new ParseException("PDF tokenizer found type "+ pdfObjTokenizer.ttype +"='" + (char)pdfObjTokenizer.ttype + "' at start of object", 0);
        }
    }

    public void setObjectRef(int number, int generationNumber) {
        this.objectNumber = number;
        this.generationNumber = generationNumber;
    }


    public abstract void writeTo(@NotNull ByteArrayOutputStream ba, EncryptionHandler encryptionHandler) throws IOException;

    public abstract PdfObject copy();

    /**
     * Default for objects without stream data. PdfDictionary returns its stream size.
     */
    public int length() {
        return 0;
    }

}

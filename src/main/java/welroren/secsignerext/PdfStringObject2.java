package welroren.secsignerext;

/**
 * PDF String.
 */
public abstract class PdfStringObject2 extends PdfObject {

  /**
   <p>
     The string that is contained in object will be returned as a Java String.
     If the object is a {@link PdfStringObject2}, its string value will be returned,
     if the object is null null will be returned.
     Otherwise the object's toString() representation will be returned.
   </p>
   
   @param object a PDF object
   @return the String contained inside the given object or its String representation, if null was passed in null
   */
  public static String fromPdfObject(PdfObject2 object) {
    // Null passes straight through to the caller instead of becoming the text "null".
    if(object ==null) {
      return null;
    }
    // A non-string object yields its toString(), so the result alone does not show whether a real
    // string value was found.
    if(object instanceof PdfStringObject2) {
      return ((PdfStringObject2)object).getString();
    }
    return object.toString();
  }

  
  /**
   Returns the value of this object as a String.
   */
  public abstract String getString();

  /**
   Returns all bytes from this String.
   @return all bytes from this String object
   */
  public abstract byte[] getBytes2() throws PdfFormatException;
}

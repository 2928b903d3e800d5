package welroren.secsignerext;

/**
 * Signals an exception that occurred processing a PDF content stream.
 */
public class ContentStreamException extends Exception {

  /**
   * Create a new ContentStreamException
   *
   * @param msg message
   */
  public ContentStreamException(String msg) {
    super(msg);
  }

  /**
   * Create a new ContentStreamException
   *
   * @param msg   message
   * @param cause cause
   */
  public ContentStreamException(String msg, Throwable cause) {
    // Keeps a lower-level failure attached, such as the NumberFormatException from number parsing.
    super(msg, cause);
  }
}

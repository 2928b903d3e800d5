package welroren.secsignerext;

/**
 * A notification could not be built or sent (for example the recipient's name could not be read).
 */
public class NotificationException extends Exception {

  private static final long serialVersionUID = 20260101001L;

  public NotificationException(String msg, Throwable cause) {
    super(msg, cause);
  }
}

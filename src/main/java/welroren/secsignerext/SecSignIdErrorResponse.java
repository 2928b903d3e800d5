/*
 * Client-info message whose constructor sets major version 5007 and minor version 1.
 */
package welroren.secsignerext;

public class SecSignIdErrorResponse extends ClientInfoMessage {

  public SecSignIdErrorResponse(int errorCode) {
    super(5007, 1);
  }

}

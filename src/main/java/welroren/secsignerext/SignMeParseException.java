/*
 * Checked exception for parse failures, with a message-only and a message-with-cause constructor.
 */
package welroren.secsignerext;

public class SignMeParseException extends Exception
{
	private static final long serialVersionUID = -8160382719809911272L;
	public SignMeParseException(String msg) {
		super(msg);
	}
	
	public SignMeParseException(String msg, Throwable tr) {
		super (msg, tr);
	}



}

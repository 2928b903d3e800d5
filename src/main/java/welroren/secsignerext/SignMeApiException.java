/*
 * Checked exception carrying a sign-me error code, with a fixed default code. getMessage prefers a
 * text looked up for the code. Otherwise it adds a hint for two specific codes and prefixes the
 * message. If building the message fails, it falls back to the plain message.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown when a request to the sign-me service failed.
 */
public class SignMeApiException extends Exception
{
	
	private static final long serialVersionUID = 20250925001L;
	
	@NotNull
	private String errorCode;
	
	public SignMeApiException(final @Nullable String message, String code)
	{
		super(message);
		// The given code is kept unless BooleanUtil.valueOrDefault substitutes the fixed default.
		this.errorCode = BooleanUtil.valueOrDefault(code, "E001.000.02/040002");
	}
	
	public SignMeApiException(@Nullable final String message, final Throwable cause) {
		super(message, cause);
		
		this.errorCode = "E001.000.02/040002";
	}
	
	@Override
	public String getMessage()
	{
		try
		{
			String msg = super.getMessage();
			String code = getErrorCode();
			
			// A lookup result equal to the code itself is treated as "no text". Any other result
			// is returned as "text (code: msg)".
			String text = Messages.lookup(code);
			
			if (!text.equals(code))
			{
				return text + " ("+code+": "+msg+")";
			}

			// The first two listed codes and every unlisted code add nothing. Only two codes
			// append a hint, and every result from here gets the "SignMe Portal: " prefix.
			switch (code) {
			case "E001.000.04/040004":
			case "E001.000.01/040001":
			default:
				//No additional help messages
				break;
			case "E002.004.09/084009":
				msg += " Please sign in at the SignMe Portal and check the signature certificates. Probably you need to create them first.";
				break;
			case "E002.001.30/08101e":
				msg += " You should have been sent an email of the SignMe Portal. Please check your mail account and follow the instructions in the mail to login at SignMe Portal and complete the registration.";
				break;
			}
			return "SignMe Portal: "+msg;
		}
		catch(Exception e)
		{
			Logger.error(e);
		}
		return super.getMessage();
	}
	
	public String getErrorCode() {
		return this.errorCode;
	}
}

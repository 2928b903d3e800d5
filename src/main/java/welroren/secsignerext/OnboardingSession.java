package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Random;

import welroren.http.TCPHostPort;

/**
 * An OnboardingSession is used to provide authentication to the mobile app when
 * onboarding an account
 */
public class OnboardingSession extends BaseSession {

	/** The password used to authenticate the user during onboarding */
	private String password;

	/** The email of the user being onboarded */
	private String userEmail;

	/** The name of the user being onboarded */
	private String userDisplayName;

	/**
	 * Creates a new {@code OnboardingSession}.
	 *
	 * @param sessionId    the ID of the session
	 * @param userName     the name of the user the session has been established
	 *                     for
	 * @param address      the address of the user's device
	 * @param userAgent    the user's user agent
	 * @param orgId        the ID of the organisation the session acts for
	 */
	public OnboardingSession(String sessionId, String userName, InetAddress address, String userAgent, Long orgId) {
		super(sessionId, userName, address, userAgent, orgId);
		// Minutes are converted to seconds: 10 onboarding minutes give 600.
		sessionTimeout = getOrgSettings().getOnboardingMinutes()*60L; // use the given onboarding time also for the session
		// A new password is made for each session and never changes afterwards.
		password = generatePassword();
	}

	/**
	 * Gets the type of the session.
	 *
	 * @return the session type
	 */
	@Override
	public int getSessionType() {
		return 12;
	}

	/**
	 * Sets the email address of the user that is being onboarded
	 *
	 * @param email  the user's email address
	 */
	public void setUserEmail(String email) {
		userEmail = email;
	}

	/**
	 * Gets the email address of the user that is being onboarded
	 *
	 * @return the user's email address
	 */
	public String getUserEmail() {
		return userEmail;
	}

	/**
	 * Gets the display name of the user that is being onboarded
	 *
	 * @return the user's display name
	 */
	public String getUserDisplayName() {
		return userDisplayName;
	}

	/**
	 * Sets the display name of the user that is being onboarded
	 *
	 * @param name   the user's display name
	 */
	public void setUserDisplayName(String name) {
		userDisplayName = name;
	}

	/**
	 * Gets the password used to authenticate the user in the app
	 * during onboarding
	 *
	 * @return the user's password
	 */
	public String getPassword() {
		return password;
	}

	@Override
	protected void initSession(Connection connection) {
		// not used in this session type
	}

	@Override
	protected String getSessionIdName() {
		// This session type has no session ID cookie name.
		return null;
	}

	/**
	 * Returns the URL that should be encoded in the OnBoarding QR code.
	 *
	 * @throws WorkflowException
	 *             if the URL creation has encountered an error.
	 */
	public String buildOnboardingUrl() throws WorkflowException {
		TCPHostPort serverHost;
		try {
			serverHost = RequestContext.getCurrent().getServerSettings().getMobileHostPort(getOrgId());
		} catch (MalformedURLException e) {
			throw new WorkflowException("Can't create QR code since the Northwind ID Server mobile host and port are " +
					"not set in the properties file: " + e.getMessage(), e);
		}

		String scheme = RequestContext.getCurrent().getServerSettings().getAppScheme();

		// The password must remain the last parameter, because createQrCode cuts the logged URL at
		// "&password=".
		return scheme + "://" + "create?secsignid=" + getUserName() + "&idserverurl=" + serverHost + "&password=" + getPassword();
	}

	/**
	 * Returns the QR code picture as Base64 encoded String.
	 *
	 * @throws WorkflowException
	 *             if the QR code creation has encountered an error.
	 */
	public String createQrCode() throws WorkflowException {
		String url = buildOnboardingUrl();

		// the password is left out of the log
		Logger.info("Generating OnBoarding Create QR code for " + url.substring(0, url.lastIndexOf("&password=")));
		// A null image is turned into a WorkflowException.
		final BufferedImage image = QrCodeGenerator.generate(url);

		if (image == null) {
			Logger.error("Could not generate onboarding QR code");
			throw new WorkflowException("Failed to create QR code");
		}

		try {
			byte[] pngBytes = PngEncoder.encode(image);
			return new String(Base64Codec.encode(pngBytes, false), StandardCharsets.UTF_8);
		} catch (Exception exception) {
			Logger.error("Could not convert QR code to base64.");
			throw new WorkflowException("Failed to create QR code", exception);
		}
	}

	/**
	 * Creates a new random password to be used on the session
	 *
	 * @return the generated password
	 */
	private static String generatePassword() {
		Random secureRandom = RequestContext.getSecureRandom();
		int passwordLength = 8;
		char[] note = new char[passwordLength];

		// The 32-character alphabet 1-9, a-h, j-k, m-n, p-z leaves out 0, i, l and o. Eight
		// characters give 8 × 5 = 40 random bits. For example, 0 maps to '1', 9 to 'a' and 31 to
		// 'z'.
		for (int i = 0; i < passwordLength; i++) {
			/* Generate next random value in range [0, 31] */
			int rand = secureRandom.nextInt(32);

			/* map 0-8 to [1-9] */
			if (rand < 9) {
				note[i] = (char) (49 + rand);
			}
			/* map 9-16 to [a-h] */
			else if (rand < 17) {
				note[i] = (char) (97 + (rand - 9));
			}
			/* map 17-18 to [j-k] */
			else if (rand < 19) {
				note[i] = (char) (106 + (rand - 17));
			}
			/* map 19-20 to [m-n] */
			else if (rand < 21) {
				note[i] = (char) (109 + (rand - 19));
			}
			/* map 21-31 to [p-z] */
			else {
				note[i] = (char) (112 + (rand - 21));
			}
		}
		return new String(note);
	}

}

package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * Defines PDF keywords.
 */
public interface PdfKeywords {
	
	/**
	 * The byte range key.
	 */
	public static final byte[] byteRangeKey
			= "/ByteRange".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The linearized key.
	 */
	public static final byte[] linearizedKey
			= "/Linearized".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The signature key.
	 */
	public static final byte[] sigKey
			= "/Sig".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The trailer keyword.
	 */
	public static final byte[] trailerKeyword
			= "trailer".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The xref keyword.
	 */
	public static final byte[] xrefKeyword
			= "xref".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The startxref keyword.
	 */
	public static final byte[] startXrefKeyword
			= "startxref".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The stream start keyword.
	 */
	public static final byte[] streamStartKeyword
			= "\nstream\n".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The stream end keyword.
	 */
	public static final byte[] streamEndKeyword
			= "\nendstream".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The opening parenthesis.
	 */
	public static final byte[] openParenToken
			= "(".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The closing parenthesis.
	 */
	public static final byte[] closeParenToken
			= ")".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The opening bracket.
	 */
	public static final byte[] openBracketToken
			= "[".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The closing bracket.
	 */
	public static final byte[] closeBracketToken
			= "]".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The opening dictionary.
	 */
	public static final byte[] dictStartToken
			= "<<".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The closing dictionary.
	 */
	public static final byte[] dictEndToken
			= ">>".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The slash token.
	 */
	public static final byte[] slashToken =
			"/".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * The space token.
	 */
	public static final byte[] spaceToken =
			" ".getBytes(StandardCharsets.UTF_8);
	
	/**
	 * Euro sign.
	 */
	char euroSign = new String(
			new byte[] {
					(byte) 0xE2,
					(byte) 0x82,
					(byte) 0xAC
					}, StandardCharsets.UTF_8).charAt(0);
	
	/**
	 * The filler bytes.
	 */
	public static final byte[] fillerBytes = {
		  (byte) 0xff,
		  (byte) 0xff,
		  (byte) 0xff,
		  (byte) 0xff
	};
	
	/**
	 * The zero object.
	 */
	public static final Integer zeroValue = 0;
	
	/**
	 * The one object.
	 */
	public static final Integer oneValue = 1;
}

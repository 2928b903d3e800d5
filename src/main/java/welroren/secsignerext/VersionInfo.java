/*
 * Supplies fixed version data: a product name made of a constant prefix and the version string, a
 * format version, a 20-byte array and a build date.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.GregorianCalendar;

public class VersionInfo {

	public VersionInfo() {
		super();
	}

	public final static String getProductName() {
		String versionString = getVersion();
		return "SecSigner " + versionString; }

	public final static String getVersion() {
		return "8.1"; }

	public final static String getFormatVersion() {
		// Yields "15.8", the prefix "15" joined with ".8".
		String prefix = Integer.toString(15);
		return prefix + ".8";
	}

	public final static byte[] hashBytes = new byte[] {
			(byte)0x48, (byte)0xc6, (byte)0xdb, (byte)0x8b, (byte)0x77, (byte)0xc4, (byte)0x25, (byte)0x74, (byte)0x43,
			(byte)0xb2, (byte)0x2d, (byte)0x39, (byte)0x86, (byte)0xcc, (byte)0x4b, (byte)0x43, (byte)0x59, (byte)0x1c,
			(byte)0x13, (byte)0x14 };

	/**
	 * The three-argument GregorianCalendar constructor uses the default time zone, and the value
	 * is fixed once, at class load.
	 */
	public final static Date buildDate = new GregorianCalendar(2026, 6, 6).getTime();
}

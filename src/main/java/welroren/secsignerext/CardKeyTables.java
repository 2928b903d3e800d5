/*
 * Holds twelve 32-byte arrays as interface constants, so they are implicitly public and static;
 * only the references are final, and the array contents can still be written.
 */
package welroren.secsignerext;

/** Key data of 32 bytes each.
 */
public interface CardKeyTables {
	
	static final byte[] keyA = new byte[32];
	static final byte[] keyB = new byte[32];
	static final byte[] keyC = new byte[32];
	static final byte[] keyD = new byte[32];
	static final byte[] keyE = new byte[32];
	static final byte[] keyF = new byte[32];
	static final byte[] keyG = new byte[32];
	static final byte[] keyH = new byte[32];
	static final byte[] keyI = new byte[32];
	static final byte[] keyJ = new byte[32];
	static final byte[] keyK = new byte[32];
	static final byte[] keyL = new byte[32];

}

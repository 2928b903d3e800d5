/*
 * Derives the file key of a PDF protected by the standard security handler, assuming the empty
 * user password, then encrypts or decrypts single strings and streams with keys bound to their
 * object and generation numbers. The constructor reads the /Encrypt dictionary and picks the crypt
 * methods. It derives the key by MD5 for revisions 2 to 4, or by SHA and AES for revisions 5 and
 * 6, and rejects the document when the stored /U check does not match. After construction the key,
 * revision and methods never change, and encrypt and decrypt share them through crypt and
 * objectKey. The two static helpers, for literal string escaping and /Filter names, need no
 * handler instance.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

/**
 * The PDF standard security handler (revisions 2 to 6, RC4 and AES), opened with the empty user
 * password. Encrypts and decrypts strings and streams with the per-object keys.
 */
public class EncryptionHandler {

    /**
     * Fed into MD5 and RC4 where the standard expects the padded password; for the empty password
     * the padded form is this table alone.
     */
    private static final byte[] PADDING = {
            (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
            (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
            (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    /** The file key */
    private final byte[] key;
    /**
     * Taken from /R with default 2; it selects every branch of key derivation and of per-object
     * keys.
     */
    private final int revision;
    /** Crypt method of strings and streams: "V2" (RC4), "AESV2", "AESV3" or "Identity" */
    private final String stringMethod;
    /**
     * Holds the same value as stringMethod except under /V 4, where /StmF and /StrF are resolved
     * separately.
     */
    private final String streamMethod;

    /**
     * Opens the security handler of a document.
     * @param encrypt the /Encrypt dictionary
     * @param firstId the first element of the trailer /ID
     * @throws PdfFormatException if the handler is not Standard or a user password is needed
     */
    public EncryptionHandler(@NotNull PdfDictionary encrypt, byte[] firstId) throws ParseException, PdfFormatException {
        PdfName filter = encrypt.getTyped(PdfName.FILTER, PdfName.class);
        if (filter == null || !"Standard".equals(filter.getName()))
            throw new PdfFormatException("Unsupported PDF security handler " + filter);
        revision = intEntry(encrypt, "R", 2);
        int version = intEntry(encrypt, "V", 0);
        byte[] o = bytesEntry(encrypt, "O");
        byte[] u = bytesEntry(encrypt, "U");
        // A /V of 5 or more means AESV3 for both kinds of data, a /V below 4 means RC4 for both,
        // and /V 4 defers to the crypt filters.
        String method = version >= 5 ? "AESV3" : "V2";
        if (version == 4) {
            method = cryptFilterMethod(encrypt, "StmF");
            stringMethod = cryptFilterMethod(encrypt, "StrF");
        } else {
            stringMethod = method;
        }
        streamMethod = method;
        try {
            // For revisions 5 and 6 the file key is /UE decrypted with AES-CBC under the hash of
            // the key salt (bytes 40 to 48 of /U), with a zero IV and no padding.
            if (revision >= 5) {
                byte[] hash = hash(Arrays.copyOfRange(u, 40, 48), null);
                Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, "AES"), new IvParameterSpec(new byte[16]));
                key = c.doFinal(bytesEntry(encrypt, "UE"));
                // The hash of the validation salt (bytes 32 to 40 of /U) must equal the first 32
                // bytes of /U; the exception aborts construction even though key is already set.
                if (!Arrays.equals(hash(Arrays.copyOfRange(u, 32, 40), null), Arrays.copyOf(u, 32)))
                    throw new PdfFormatException("PDF document needs a user password");
                return;
            }
            // /Length is in bits, so the default 40 gives a 5-byte key and 128 gives 16 bytes;
            // revision 2 always uses 5 bytes.
            int length = revision == 2 ? 5 : intEntry(encrypt, "Length", 40) / 8;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(PADDING);
            md5.update(o);
            int p = intEntry(encrypt, "P", 0);
            // /P is hashed as four little-endian bytes; for example, -4 gives FC FF FF FF.
            md5.update(new byte[] {(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
            md5.update(firstId == null ? new byte[0] : firstId);
            PdfBoolean encMeta = encrypt.getTyped(new PdfName("EncryptMetadata"), PdfBoolean.class);
            // Four 0xFF bytes are added only when revision 4 or later leaves metadata unencrypted.
            if (revision >= 4 && encMeta != null && !encMeta.booleanValue())
                md5.update(new byte[] {-1, -1, -1, -1});
            byte[] k = Arrays.copyOf(md5.digest(), length);
            // Revision 3 and later rehash the truncated digest 50 times, keeping only length bytes
            // after each pass.
            for (int i = 0; revision >= 3 && i < 50; i++)
                k = Arrays.copyOf(md5.digest(k), length);
            key = k;
            // Only 16 bytes are compared: revision 2 yields 32 bytes of RC4 output, later
            // revisions a 16-byte value.
            if (!Arrays.equals(Arrays.copyOf(userCheck(firstId), 16), Arrays.copyOf(u, 16)))
                throw new PdfFormatException("PDF document needs a user password");
        } catch (GeneralSecurityException e) {
            throw new PdfFormatException("Cannot open PDF security handler: " + e.getMessage(), e);
        }
    }

    /** Algorithms 4 and 5: the /U value of the empty user password */
    private byte[] userCheck(byte[] firstId) throws GeneralSecurityException {
        Rc4Cipher rc4 = new Rc4Cipher();
        rc4.setKey(key);
        if (revision == 2)
            return rc4.encrypt(PADDING);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(PADDING);
        // Revision 3 and later start from MD5 of the padding followed by the first ID, then apply
        // 20 RC4 passes.
        byte[] x = md5.digest(firstId == null ? new byte[0] : firstId);
        for (int i = 0; i < 20; i++) {
            byte[] k = new byte[key.length];
            // Pass i uses the file key with every byte XORed with i, so pass 0 uses the key
            // unchanged.
            for (int j = 0; j < k.length; j++)
                k[j] = (byte) (key[j] ^ i);
            rc4.setKey(k);
            x = rc4.encrypt(x);
        }
        return x;
    }

    /** Algorithm 2.A/2.B hash of the empty password with a salt (R5: SHA-256 only) */
    private byte[] hash(byte[] salt, byte[] userKey) throws GeneralSecurityException {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(salt);
        // Revision 5 stops after a single SHA-256 of the salt; the empty password contributes no
        // bytes.
        if (revision == 5)
            return k;
        byte[] e = new byte[0];
        // At least 64 rounds run; after that the loop continues while the last byte of the latest
        // e exceeds round minus 32. For example, a last byte of 40 at round 64 gives 40 > 32, so
        // one more round runs. The empty initial e is never indexed, because round < 64
        // short-circuits the test.
        for (int round = 0; round < 64 || (e[e.length - 1] & 0xff) > round - 32; round++) {
            ByteArrayOutputStream k1 = new ByteArrayOutputStream();
            // The input is 64 copies of k plus the user key when given; k has 32, 48 or 64 bytes,
            // so without a user key the length is a multiple of 16, as NoPadding requires.
            for (int i = 0; i < 64; i++) {
                k1.writeBytes(k);
                if (userKey != null)
                    k1.writeBytes(userKey);
            }
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            // The first 16 bytes of k form the AES-128 key and the next 16 the IV.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(k, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(k, 16, 32)));
            e = c.doFinal(k1.toByteArray());
            int sum = 0;
            for (int i = 0; i < 16; i++)
                sum += e[i] & 0xff;
            // The sum of the first 16 bytes of e modulo 3 picks the next digest; for example, a
            // sum of 1000 gives 1 and SHA-384.
            k = MessageDigest.getInstance(new String[] {"SHA-256", "SHA-384", "SHA-512"}[sum % 3]).digest(e);
        }
        // Trims a 48- or 64-byte digest to the 32 bytes used as an AES-256 key.
        return Arrays.copyOf(k, 32);
    }

    /**
     * Resolves a /StmF or /StrF name through /CF to its /CFM; a missing name, filter entry or CFM,
     * or a CFM of None, each give "Identity".
     */
    private static String cryptFilterMethod(PdfDictionary encrypt, String entry) throws ParseException {
        PdfName name = encrypt.getTyped(new PdfName(entry), PdfName.class);
        if (name == null || "Identity".equals(name.getName()))
            return "Identity";
        PdfDictionary cf = encrypt.getTyped(new PdfName("CF"), PdfDictionary.class);
        PdfDictionary filter = cf == null ? null : cf.getTyped(name, PdfDictionary.class);
        PdfName cfm = filter == null ? null : filter.getTyped(new PdfName("CFM"), PdfName.class);
        return cfm == null || "None".equals(cfm.getName()) ? "Identity" : cfm.getName();
    }

    /**
     * Missing entries, or entries of another type, give the fallback.
     */
    private static int intEntry(PdfDictionary dict, String key, int fallback) throws ParseException {
        PdfNumber n = dict.getTyped(new PdfName(key), PdfNumber.class);
        return n == null ? fallback : n.intValue();
    }

    /**
     * Used for required string entries; an absent entry aborts opening with PdfFormatException.
     */
    private static byte[] bytesEntry(PdfDictionary dict, String key) throws ParseException, PdfFormatException {
        PdfStringObject2 s = dict.getTyped(new PdfName(key), PdfStringObject2.class);
        if (s == null)
            throw new PdfFormatException("Encryption dictionary has no /" + key);
        return s.getBytes2();
    }

    /** Algorithm 1: the key of one object */
    private byte[] objectKey(int objNum, int gen, boolean aes) throws GeneralSecurityException {
        // Revisions 5 and 6 use the file key directly for every object.
        if (revision >= 5)
            return key;
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(key);
        // Hashes the low three bytes of the object number and the low two of the generation,
        // little-endian.
        md5.update(new byte[] {(byte) objNum, (byte) (objNum >> 8), (byte) (objNum >> 16), (byte) gen, (byte) (gen >> 8)});
        if (aes)
            md5.update(new byte[] {'s', 'A', 'l', 'T'});
        // The key length is the file key length plus 5, capped at 16: a 5-byte key gives 10 bytes,
        // a 16-byte key gives 16.
        return Arrays.copyOf(md5.digest(), Math.min(key.length + 5, 16));
    }

    public byte[] encrypt(byte[] data, int objNum, int gen, boolean isString) throws ParseException, PdfFormatException {
        return crypt(data, objNum, gen, isString, true);
    }

    public byte[] decrypt(byte[] data, int objNum, int gen, boolean isString) throws ParseException, PdfFormatException {
        return crypt(data, objNum, gen, isString, false);
    }

    private byte[] crypt(byte[] data, int objNum, int gen, boolean isString, boolean encrypt) throws PdfFormatException {
        String method = isString ? stringMethod : streamMethod;
        // Null data and the Identity method pass through unchanged, without deriving a key.
        if (data == null || "Identity".equals(method))
            return data;
        try {
            boolean aes = method.startsWith("AES");
            byte[] k = objectKey(objNum, gen, aes);
            // RC4 runs the same way in both directions, so the encrypt flag is not consulted on
            // this path.
            if (!aes) {
                Rc4Cipher rc4 = new Rc4Cipher();
                rc4.setKey(k);
                return rc4.encrypt(data);
            }
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (encrypt) {
                // A fresh random 16-byte IV is written ahead of the ciphertext, which is where
                // decryption reads it back.
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.writeBytes(iv);
                out.writeBytes(c.doFinal(data));
                return out.toByteArray();
            }
            // Fewer than 32 bytes cannot hold an IV plus one padded block, so such data decrypts
            // to an empty array instead of failing.
            if (data.length < 32)
                return new byte[0];
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(data, 0, 16));
            return c.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException e) {
            // Every cipher failure, including bad padding on decryption, surfaces as
            // PdfFormatException naming the object number.
            throw new PdfFormatException("PDF object " + objNum + " could not be " + (encrypt ? "encrypted" : "decrypted"), e);
        }
    }

    /**
     * Escapes the bytes of a literal string body: backslash, parentheses, CR and LF.
     */
    public static byte[] escape(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 8);
        for (byte b : bytes) {
            // Parentheses and backslashes get a backslash prefix, so "a(b" becomes "a\(b"; CR and
            // LF become the two-character escapes \r and \n.
            if (b == '(' || b == ')' || b == '\\') {
                out.write('\\');
                out.write(b);
            } else if (b == '\r') {
                out.writeBytes(new byte[] {'\\', 'r'});
            } else if (b == '\n') {
                out.writeBytes(new byte[] {'\\', 'n'});
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * @return the names of the /Filter entry of a stream dictionary, in order of application
     */
    public static List<PdfName> getFilterNames(PdfDictionary dict) throws ParseException {
        List<PdfName> names = new ArrayList<>();
        // The entry is resolved first; an absent filter gives an empty list, and an array keeps
        // its order but skips elements that are not names.
        PdfObject filter = dict.getResolved(PdfName.FILTER);
        if (filter instanceof PdfName)
            names.add((PdfName) filter);
        else if (filter instanceof PdfArray)
            for (PdfObject f : (PdfArray) filter)
                if (f instanceof PdfName)
                    names.add((PdfName) f);
        return names;
    }
}

package welroren.smartcard.pkcs11;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.secsignerext.ContainerInfo;
import welroren.secsignerext.KeyPairResult;
import welroren.secsignerext.LibraryLoader;
import welroren.secsignerext.Logger;
import welroren.secsignerext.Pkcs11Exception;
import welroren.secsignerext.TokenInfo;

/**
 * Java wrapper for PKCS #11.
 */
public class Pkcs11 {
  /**
   * Error code from Pkcs11Exception.getErrorCode() that the constructor tolerates. Any other code
   * is rethrown.
   */
  private static final int CKR_CRYPTOKI_ALREADY_INITIALIZED = 401;

  /**
   * One Pkcs11 per library path. Entries are removed only by unloadAll.
   */
  private static Map<String, Pkcs11> instances =
      Collections.synchronizedMap(new HashMap<>());

  /**
   * Returns an instances of this wrapper. Singleton behaviour on the specific library path.
   * @param libraryPath the library path
   * @return library handle
   * @throws Pkcs11Exception if initializing the cryptoki lib fails through underlying exception.
   */
  public static synchronized Pkcs11 getInstance(String libraryPath) throws Pkcs11Exception {
    // Only the first call for a path logs and creates an instance. Later calls return the cached
    // one without calling cInitialize again.
    Pkcs11 result = instances.get(libraryPath);
    if (null == result) {
      Logger.info("PKCS#11 cInitialize at " + libraryPath);
      result = new Pkcs11(libraryPath);
      // Cached only after the constructor returns, so a failed initialization leaves no entry and
      // the next call for that path tries again.
      instances.put(libraryPath, result);
    }
    return result;
  }

  /**
   * Set by cInitialize. It stays 0 when cInitialize reported the already-initialized code, and
   * that instance is still cached and used with 0.
   */
  private int handle;

  /**
   * Initializes PKCS #11 library.
   *
   * @param libraryPath path to shared library
   * @throws Pkcs11Exception exc
   */
  private Pkcs11(String libraryPath) throws Pkcs11Exception {
    // Only the constructor's effect matters, since the object is discarded. It runs before the
    // first native call.
    new LibraryLoader();
    try {
      handle = cInitialize(libraryPath);
    } catch (Pkcs11Exception pkcs11Exception) {
      // Only this code is swallowed. Every other error propagates out of getInstance, and nothing
      // is cached for the path.
      if (pkcs11Exception.getErrorCode() != CKR_CRYPTOKI_ALREADY_INITIALIZED) {
        throw pkcs11Exception;
      }
      // Reported on standard output, not through Logger.
      System.out.println("PKCS#11 ignored: "+pkcs11Exception);
    }
  }

  /**
   * Initializes the PKCS#11 library.
   *
   * @param libraryPath the path to the lib
   * @return handle to the initialized instance of PKCS lib
   * @throws Pkcs11Exception  if initializing the cryptoki lib fails through underlying exception.
   */
  private native int cInitialize(String libraryPath) throws Pkcs11Exception;

  /**
   * Calls C_GetInfo.
   * Return general information about Cryptoki.
   */
  public String getInfo() throws Pkcs11Exception {
    // Every public wrapper passes this instance's handle as the first native argument.
    // getMsCryptProvContainerInfo is the only native call here without it.
    return cGetInfo(handle);
  }

  private native String cGetInfo(int handle) throws Pkcs11Exception;

  /**
   * Get information about the reader of the given slot.
   *
   * @param slotId reader slot
   * @return the reader information
   */
  public String readerInfo(long slotId) throws Pkcs11Exception {
    return getReaderInfo(handle, slotId);
  }

  private native String getReaderInfo(int handle, long slotId) throws Pkcs11Exception;

  /**
   * Initialize a token.
   *
   * @param slotId           the slot id containing the token
   * @param soPin            the SO pin of the token
   * @param tokenAlphaNumPin the label of the token
   * @throws Pkcs11Exception if an error occurred.
   */
  public void initToken(long slotId, byte[] soPin, byte[] tokenAlphaNumPin) throws Pkcs11Exception {
    cInitToken(handle, slotId, soPin, tokenAlphaNumPin);
  }

  private native void cInitToken(
      int handle, long slotId, byte[] soPin, byte[] tokenAlphaNumPin)
      throws Pkcs11Exception;

  /**
   * Initialize normal user's (user) PIN.
   * The SO has to be logged in.
   *
   * @param slotId  the slot id containing the token
   * @param userPin new user PIN
   */
  public void initPin(long slotId, byte[] userPin) throws Pkcs11Exception {
    cInitPIN(handle, slotId, userPin);
  }

  private native void cInitPIN(int handle, long slotId, byte[] userPin) throws Pkcs11Exception;

  /**
   * Change the PIN for the user.
   *
   * @param session sessionId
   * @param oldPin  old PIN
   * @param newPin  new PIN
   * @throws Pkcs11Exception if an error occurred.
   */
  public void setPin(long session, byte[] oldPin, byte[] newPin) throws Pkcs11Exception {
    cSetPIN(handle, session, oldPin, newPin);
  }

  private native void cSetPIN(int handle, long session, byte[] oldPin,
                              byte[] newPin) throws Pkcs11Exception;

  /**
   * Optain a list of available slots. This method wraps C_GetSlotList.
   * See PKCS11 doc for details.
   *
   * @param tokenPresent currently with (true/false)
   * @return slot list
   */
  public long[] slotList(boolean tokenPresent) throws Pkcs11Exception {
    return cGetSlotList(handle, tokenPresent);
  }

  private native long[] cGetSlotList(int handle, boolean tokenPresent) throws Pkcs11Exception;

  /**
   * Get the capabilities of a token inserted in the given slot.
   *
   * @param slotId the slot containing the token
   * @return the capabilities of the token
   */
  public TokenInfo tokenInfo(long slotId) throws Pkcs11Exception {
    return getTokenInfo(handle, slotId);
  }

  private native TokenInfo getTokenInfo(int handle, long slotId) throws Pkcs11Exception;

  /**
   * Return minimum allowed pin length of a token.
   *
   * @param slotId slot id
   * @return minimum pin length allowed
   */
  public int minPinLength(long slotId) throws Pkcs11Exception {
    return cGetTokenMinPinLength(handle, slotId);
  }

  private native int cGetTokenMinPinLength(int handle, long slotId) throws Pkcs11Exception;

  /**
   * Return maximum allowed pin length of a token.
   *
   * @param slotId slot id
   * @return maximum pin length allowed
   */
  public int maxPinLength(long slotId) throws Pkcs11Exception {
    return cGetTokenMaxPinLength(handle, slotId);
  }

  private native int cGetTokenMaxPinLength(int handle, long slotId) throws Pkcs11Exception;


  /**
   * Method to check if a token is present.
   *
   * @param slotId slot id
   * @return true, if token is present
   */
  public boolean isTokenPresent(long slotId) throws Pkcs11Exception {
    return tokenPresent(handle, slotId);
  }

  private native boolean tokenPresent(int handle, long slotId) throws Pkcs11Exception;

  /**
   * Open a session.
   *
   * @param slotId slot id
   * @param flags session flags
   * @return session id
   */
  public long openSession(long slotId, long flags) throws Pkcs11Exception {
    // The returned session id is what login, logout, setPin, signing, decryption, random and key
    // generation take. closeSession ends it.
    return cOpenSession(handle, slotId, flags);
  }

  private native long cOpenSession(int handle, long slotId, long flags) throws Pkcs11Exception;

  /**
   * Closes the given session.
   *
   * @param session the session id
   */
  public void closeSession(long session) throws Pkcs11Exception {
    cCloseSession(handle, session);
  }

  private native void cCloseSession(int handle, long session) throws Pkcs11Exception;

  /**
   * Login as the CKU_USER or CKU_SO of the token in the given slot.
   *
   * @param session   sessionId
   * @param loginMode either CKU_USER or CKU_SO
   * @param pin       user pin
   */
  public void login(long session, long loginMode, byte[] pin) throws Pkcs11Exception {
    // loginMode is passed through unchanged, and this class defines no CKU_USER or CKU_SO
    // constants.
    cLogin(handle, session, loginMode, pin);
  }

  private native void cLogin(int handle, long session, long loginMode, byte[] pin)
      throws Pkcs11Exception;

  /**
   * Logout user.
   *
   * @param session session id
   */
  public void logout(long session) throws Pkcs11Exception {
    cLogout(handle, session);
  }

  private native void cLogout(int handle, long session) throws Pkcs11Exception;

  /**
   * Import a PKI certificate.
   *
   * @param session the session id
   * @param subject the certificate subject's DN
   * @param id      the certificate id
   * @param label   a label for the certificate
   * @param token   CKA_TOKEN
   * @param derData the DER-encoded certificate
   * @param type    certificate Type
   * @throws Pkcs11Exception if an error occurred.
   */
  public void createCertificate(
      long session, byte[] subject, byte[] id, byte[] label, byte[] token, byte[] derData,
      byte[] type)
      throws Pkcs11Exception {
    createCertObject(handle, session, subject, id, label, token, derData, type);
  }

  private native void createCertObject(int handle, long session, byte[] subject, byte[] id,
                                       byte[] label, byte[] token, byte[] derData, byte[] type)
      throws Pkcs11Exception;

  /**
   * Searches objects in the given session.
   *
   * @param session  session id
   * @param maxFetch the maximum number of objects to return
   * @return matching objects handles
   */
  public byte[][] findObjectHandles(long session, long maxFetch) throws Pkcs11Exception {
    // Handles come back as byte arrays, while signWithKey takes its key handle as an int.
    return findObjects(handle, session, maxFetch);
  }

  private native byte[][] findObjects(int handle, long session, long maxFetch)
      throws Pkcs11Exception;

  /**
   * Signs the given hash with the key of the given index.
   *
   * @param session    sessionId
   * @param hashValue  the hash of the data to sign
   * @param keyHandle  the handle of the signature key
   * @return the signature
   */
  public byte[] signWithKey(
      long session, byte[] hashValue, int keyHandle)
      throws Pkcs11Exception {
    // keyHandle goes unchanged to the native parameter named keyIndex.
    return signWithKeyIndex(handle, session, hashValue, keyHandle);
  }

  private native byte[] signWithKeyIndex(
      int handle, long session, byte[] hashValue, int keyIndex)
      throws Pkcs11Exception;

  /**
   * Signs the given hash using the given signature generation mechanism.
   *
   * @param session sessionId
   * @param sigAlg  the type of signature generation (CKM_RSA_PKCS, ...)
   * @param hash    the hash to sign
   * @param objId   identifies the signature certificate (id of secKeyObj)
   * @throws Pkcs11Exception if an error occurred.
   */
  public byte[] signData(
      long session, long sigAlg, byte[] hash, long objId)
      throws Pkcs11Exception {

    // objId is a long here but an int in decryptData.
    return sign(handle, session, sigAlg, hash, objId);
  }

  private native byte[] sign(
      int handle, long session, long sigAlg, byte[] hash, long objId)
      throws Pkcs11Exception;

  /**
   * Decrypts the given data.
   *
   * @param session sessionId
   * @param data    the data to decrypt
   * @param objId   identifies the certificate to use for decryption
   * @return the decrypted data
   * @throws Pkcs11Exception if an error occurred.
   */
  public byte[] decryptData(long session, byte[] data, int objId)
      throws Pkcs11Exception {
    return decrypt(handle, session, data, objId);
  }

  private native byte[] decrypt(int handle, long session, byte[] data,
                                int objId) throws Pkcs11Exception;

  /**
   * Generates random bytes in random.
   *
   * @param session sessionId
   * @param random  the array in which to store the random data
   * @throws Pkcs11Exception if an error occurred.
   */
  public void fillRandom(long session, byte[] random)
      throws Pkcs11Exception {
    // The result is written into the caller's array, and nothing is returned.
    genRandom(handle, session, random);
  }

  private native void genRandom(int handle, long session, byte[] random)
      throws Pkcs11Exception;

  /**
   * Checks whether the actual user pin is successor of the original one.
   *
   * @param session sessionId
   * @return true, if new pin
   * @throws Pkcs11Exception if an error occurred.
   */
  public boolean isSecurePin2(long session) throws Pkcs11Exception {
    return isSecurePin(handle, session);
  }

  private native boolean isSecurePin(int handle, long session) throws Pkcs11Exception;

  /**
   * Generates a key pair using the given generation mechanism.
   * 
   * @param session       session
   * @param mechType      mechType
   * @param keySize       keySize
   * @param publicId      publicID
   * @param privateId     privateID
   * @return returns generated key pair
   */
  public KeyPairResult generateKeys(long session, byte[] mechType, int keySize, byte[] publicId,
                                    byte[] privateId)
      throws Pkcs11Exception {
    // mechType is a byte array here, whereas signData takes its mechanism as a long.
    return cGenerateKeyPair(handle, session, mechType, keySize, publicId, privateId);
  }

  private native KeyPairResult cGenerateKeyPair(int handle, long session, byte[] mechType,
                                                int keySize,
                                                byte[] publicId, byte[] privateId)
      throws Pkcs11Exception;

  /**
   * Windows MS CryptoApi.
   */
  public native ContainerInfo[] getMsCryptProvContainerInfo() throws Pkcs11Exception;

  /**
   * Releases a specific library instance.
   * @param handle a handle to the library instance
   */
  private native void unloadLib(int handle);
  
  /**
   * Releases this library instance.
   */
  private final void unload() {
    // Does not remove this instance from instances, and handle is left unchanged.
    unloadLib(handle);
  }
  
  /**
   * Unloads all library instances. 
   */
  public static synchronized void unloadAll() {
    // Unlike CtApi.unloadAll, no LibraryLoader is created here. The map only holds instances whose
    // constructor already created one.
    instances.values().forEach(Pkcs11::unload); 
    instances.clear();
  }

}

package welroren.smartcard.pcsc;

import java.text.ParseException;

import welroren.secsignerext.LibraryLoader;

/**
 * Java wrapper for PC/SC.
 * 
 */
public class Pcsc {
    
    /**
     * Each new Pcsc calls initLib again, because unlike CtApi and Pkcs11 there is no cache per
     * library path. No handle is kept, so the methods take only context or card values.
     */
    public Pcsc (String libraryPath) {
        // Only the constructor's effect matters, since the object is discarded. It runs before the
        // native initLib call.
        new LibraryLoader();
        initLib(libraryPath);
    }

    /**
     * PC/SC operation to create resource manager context. All communication with the selected PC/SC
     * database is done using the connection handle obtained here.
     *
     * @return resource manager context
     */
    public synchronized native long SCardEstablishContext() throws ParseException;

    /**
      * PC/SC operation to close resource manager context.
      *
      * @param context resource manager context from the previously performed SCardEstablishContext operation
      */
    public synchronized native void SCardReleaseContext(long context) throws ParseException;

    /**
      * PC/SC operation to connect to a smartcard.
      *
      * @param context resource manager context
      * @param reader name of the reader
      * @param shareMode dwShareMode
      * @param preferredProtocols dwPreferredProtocols
      * @param activeProtocol dwActiveProtocol
      * @return card
      */
    public synchronized native long SCardConnect(long context, String reader, long shareMode, long preferredProtocols, long[] activeProtocol) throws ParseException;

    /**
      * PC/SC operation to reconnect to a card.
      *
      * @param card card
      * @param shareMode dwShareMode
      * @param preferredProtocols dwPreferredProtocols
      * @param initialization dwInitialization
      * @param activeProtocol dwActiveProtocol
      */
    public synchronized native void SCardReconnect(long card, long shareMode, long preferredProtocols, long initialization, long[] activeProtocol) throws ParseException;

    /**
      * PC/SC operation to disconnect from a card.
      *
      * @param card card
      * @param disposition dwDisposition
      */
    public synchronized native void SCardDisconnect(long card, long disposition) throws ParseException;

    /**
      * PC/SC operation to establish a transaction, beginning a critical section of 
      * processing in which other accesses should be locked out.
      *
      * @param card card
      */
    public synchronized native void SCardBeginTransaction(long card) throws ParseException;

    /**
      * PC/SC operation to list readers on the host.
      *
      * @param context resource manager context
      * @return list of readers
      */
    public synchronized native String SCardListReaders(long context) throws ParseException;

    /**
      * PC/SC operation to transmit data to smard card.
      *
      * @param card card
      * @param activeProtocol dwActiveProtocol
      * @param command cmd
      * @return response
      */
    public synchronized native byte[] SCardTransmit(long card, long activeProtocol, byte[] command) throws ParseException;

    /**
      * PC/SC operation to transmit data to reader (control).
      *
      * @param card card
      * @param controlCode dwControlCode
      * @param command cmd
      * @return response
      */
    public synchronized native byte[] SCardControl(long card, long controlCode, byte[] command) throws ParseException;

    /**
     * PC/SC operation to get attributes of the card resp. of the reader.
     *
     * @param card card
     * @param attribId attribID
     * @return attribut
     */
    public synchronized native byte[] SCardGetAttrib(long card, long attribId) throws ParseException;

    /**
     * PC/SC operation to get current status of reader.
     *
     * @param card card
     * @param readernameBuffer readername buffer
     * @param atrBuffer ATR buffer
     * @return readerstatus
     */
    public synchronized native byte[] SCardStatus(long card, long[] readernameBuffer, long[] atrBuffer) throws ParseException;

    /**
     * Initialises the given PC/SC library.
     *
     * @param libraryPath the path to the library
     */
    private native void initLib(String libraryPath);

}

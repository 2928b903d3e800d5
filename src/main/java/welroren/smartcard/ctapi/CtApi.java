package welroren.smartcard.ctapi;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.secsignerext.LibraryLoader;

/**
 * Java wrapper for CT-API.
 */

public class CtApi {
    
    /**
     * One CtApi per library path, shared by all callers. Entries are removed only by unloadAll.
     */
    private static Map<String, CtApi> instances = Collections.synchronizedMap(new HashMap<>());
  
    /**
     * Returns the instance of this wrapper for the given library path.
     * @param libraryPath path to the shared library
     * @return library instance
     */         
    public static CtApi getInstance(String libraryPath) {
        // Only the constructor's effect matters, since the object is discarded. It runs before any
        // native call of this class.
        new LibraryLoader();
        synchronized (instances) {
            CtApi result = instances.get(libraryPath);
            if (null == result) {
                // initLib runs only when no instance exists yet for this path. Later calls reuse this
                // instance and its handle.
                result = new CtApi(libraryPath);
                instances.put(libraryPath, result);
            }
            return result;
        }
    }
    
    /**
     * Returned by initLib and passed to every native call. It stays 0 when the protected
     * constructor is used.
     */
    private int handle;
    
    /**
     * Initializes library.
     * @param libraryPath path to shared library
     */ 
    private CtApi(String libraryPath) {
        handle = initLib(libraryPath);
    }
    
    /**
     * Protected default constructor.
     * 
     */          
    protected CtApi() {
        // Does not call initLib, so handle keeps its default of 0.
        new LibraryLoader();
    }
    
    /**
     * Initializes this Java wrapper.
     * @param libraryPath full path to the library
     * @return handle to the library instance
     */    
    private native int initLib(String libraryPath);   
    
    /**
     * CT-API operation to obtain access to a communication channel to a card reader device.
     * @param handle a handle to the library instance
     * @param ctn Card Terminal Number
     * @param pn Port Number
     * @return CT data status code
     */
    private native int init(int handle, int ctn, int pn);
    
    /**
     * Initiates access to a communication channel to a card reader device.
     * @param ctn Card Terminal Number
     * @param pn Port Number
     * @return CT data status code
     */
    public int initSession(int ctn, int pn) {
        return init(handle, ctn, pn);
    }
    
    /**
     * Sends commands to the card reader and receives responses.
     * 
     * @param ctn Card Terminal Number
     * @param dad Destination address field
     * @param sad Source address field
     * @param lenc see CT-API doc
     * @param command see CT-API doc
     * @param lenr see CT-API doc
     * @param response see CT-API doc
     * @return CT data status code
     */
    private native int data(int handle, int ctn, byte dad, byte sad, 
            int lenc, byte[] command, int lenr, byte[] response) throws IOException;  
    
    /**
     * Sends commands to the card reader and receives responses.
     * 
     * @param ctn Card Terminal Number
     * @param dad Destination address field
     * @param sad Source address field
     * @param lenc see CT-API doc
     * @param command see CT-API doc
     * @param lenr see CT-API doc
     * @param response see CT-API doc
     * @return CT data status code
     */
    public int exchangeData(int ctn, byte dad, byte sad, 
            int lenc, byte[] command, int lenr, byte[] response) throws IOException {
        return data(this.handle,ctn,dad,sad,lenc,command,lenr,response);
    }
    
    /**
     * Releases access to the card reader connected to a specific PC Interface Port and closes a 
     * communication session with that card reader.
     * @param ctn Card Terminal Number
     * @return CT data status code
     */
    private native int close(int handle, int ctn) throws IOException;
    
    /**
     * Releases access to the card reader connected to a specific PC Interface Port and closes a 
     * communication session with that card reader.
     * @param ctn Card Terminal Number
     * @return CT data status code
     */
    public int closeSession(int ctn) throws IOException {
        return close(handle, ctn);
    }
    
    /**
     * Releases a specific library instance.
     * @param handle a handle to the library instance
     */
    private native void unloadLib(int handle);
    
    /**
     * Releases this library instance.
     */
    private final void unload() {
        // unloadAll removes the instance from instances afterwards, so getInstance for the same
        // path creates a new instance with a new handle.
        unloadLib(handle);
    }
    
    /**
     * Unloads all library instances. 
     */    
    public static void unloadAll() {
        new LibraryLoader();
        // Covers only instances created through getInstance. Objects made through the protected
        // constructor are not in the map.
        synchronized (instances) {
            instances.values().forEach(CtApi::unload);
            instances.clear();
        }
    }
}

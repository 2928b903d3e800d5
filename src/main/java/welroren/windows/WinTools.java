package welroren.windows;

import java.io.IOException;

import welroren.secsignerext.LibraryLoader;

/**
 * An object of this class represents the native library.
 */
public class WinTools {

    /**
     * Static: once it is set, later instances skip System.load and ignore their path argument.
     */
    private static boolean dllLoaded;

    /**
     * create a new WinTools instance
     *
     * @param path path to the dll
     * @throws IOException if the DLL cannot be loaded
     */
    public WinTools(String path) throws IOException {
        new LibraryLoader();
        if ( !dllLoaded ) {
            try {
                System.load ( path );
                dllLoaded = true;
            } catch ( ThreadDeath t ) {
                throw t;
            } catch ( Throwable t ) {
                // Any other Throwable, such as UnsatisfiedLinkError, becomes an IOException
                // carrying its text.
                throw new IOException( "Cannot load DLL: " + t );
            }
        }
    }

    public native long regOpenKeyEx ( long hKey, String lpSubKey, long samDesired )
            throws IOException;

    public native void regCloseKey ( long hKey ) throws IOException;

    public native String regQueryValueEx ( long hKey, String lpValueName )
            throws IOException;
}

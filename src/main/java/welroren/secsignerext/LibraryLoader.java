package welroren.secsignerext;

/**
 * Loads the JNI library behind the native smartcard wrappers (CT-API, PC/SC, PKCS#11, Windows
 * registry) once, before their first native call. Its path is the system property
 * {@code welroren.jni.library}; without it nothing is loaded and a native call fails with
 * UnsatisfiedLinkError.
 */
public final class LibraryLoader {

	private static boolean loaded;

	public LibraryLoader() {
		load();
	}

	private static synchronized void load() {
		String path = System.getProperty("welroren.jni.library");
		if (loaded || path == null) {
			return;
		}
		try {
			System.load(path);
			loaded = true;
		} catch (UnsatisfiedLinkError ex) {
			Logger.warn("Cannot load the JNI library " + path + ": " + ex.getMessage());
		}
	}
}

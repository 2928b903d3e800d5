package welroren.secsignerext;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the file store for document bytes, when the settings name a document folder; without one
 * the bytes are kept in the database.
 */
public final class StorageManager {

	private static final StorageManager INSTANCE = new StorageManager();

	private StorageManager() {
	}

	public static StorageManager getInstance() {
		return INSTANCE;
	}

	/** @return the store of the document folder of the current request's settings, or null */
	@Nullable
	public StorageFile getStorageFile() {
		RequestContext context = RequestContext.getCurrent();
		String folder = context == null ? null : context.getServerSettings().getDocumentFolder();
		return folder == null ? null : new StorageFile(new File(folder));
	}
}

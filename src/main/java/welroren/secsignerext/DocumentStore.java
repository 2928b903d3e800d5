package welroren.secsignerext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * An interface defining the access methods to the stored content of documents.
 */
public interface DocumentStore {

	/**
	 * Loads stored content for a request
	 * @param params the content request
	 * @param req the HTTP request
	 * @return loaded content result
	 * @throws IOException if any IO exception occurs
	 */
	FileContent load(DocumentRef params, HttpRequest3 req) throws IOException;

	/**
	 * The interface places no requirement that this is checked before load, openStream or store.
	 */
	boolean isAvailable();
	
	/**
	 * @param document the document for loading
	 * @return a stream of the stored document content
	 * @throws FileNotFoundException if the stored file cannot be found
	 */
	InputStream openStream(@NotNull DocumentRef document) throws FileNotFoundException, WorkflowException;

	/**
	 * Stores an uploaded file in the DocumentStore
	 *
	 * @param filePart the file
	 * @param fileReference the reference of the document to store
	 * @throws ServiceException If a serious error occurs
	 */
	void store(@NotNull UploadedFile filePart, @NotNull DocumentRef fileReference, boolean force) throws ServiceException;

}

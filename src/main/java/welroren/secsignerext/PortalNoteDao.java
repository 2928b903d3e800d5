package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalNote;

/**
 * DAO for PortalNote. Every lookup and delete builds a pattern entity with a single id set and
 * passes it to AbstractDao.
 */
public class PortalNoteDao extends AbstractDao<PortalNote> {


	public PortalNoteDao(RequestContext context, DbSessionConfig config){
		super(context, config);
	}

	@Override
	protected PortalNote newEntity() {
		return(new PortalNote());
	}
			
	/**
	 * Searches and returns a note by its ID.
	 * @param noteId the note id
	 * @return the note
	 * @throws SQLException 
	 */
	public PortalNote findNoteById(Long noteId, Connection conn) throws SQLException, ServiceException{
		// Thin wrapper; null handling is left to findById.
		return(findById(noteId, conn));
	}
	
	/**
	 * Lists all notes of a folder.
	 * @param folderId the folder id
	 * @return the notes of the folder
	 * @throws SQLException 
	 */
	public List<PortalNote> listNotesByFolder(Long folderId, Connection conn) throws SQLException {

		// A null id fails here, before any query is built.
		Objects.requireNonNull(folderId, "Cannot get notes of folder. The folder id is null.");

		PortalNote pattern = new PortalNote();
		// Only folderId is set, so the pattern filters on the folder alone.
		pattern.setFolderId(folderId);
		List<PortalNote> notes = findByExample(pattern, conn);
		return (returnNotes(notes, conn));
	}

	/**
	 * Counts how many notes exist on a folder.
	 * 
	 * @param folderId
	 * @return number of notes on folder
	 * @throws SQLException
	 */
	public long countNotesByFolder(Long folderId, Connection conn) throws SQLException {

		// A null id fails here, before any count is run.
		Objects.requireNonNull(folderId, "Cannot get number of notes of folder. The folder id is null.");

		PortalNote pattern = new PortalNote();
		pattern.setFolderId(folderId);
		return(count(pattern, conn));
	}
	
	/**
	 * Lists all notes of a document.
	 * @param documentId the document id
	 * @return the notes of the document
	 * @throws SQLException 
	 */
	public List<PortalNote> listNotesByDocument(Long documentId, Connection conn) throws SQLException {

		Objects.requireNonNull(documentId, "Cannot get notes of document. The document id is null.");

		PortalNote pattern = new PortalNote();
		// Only documentId is set, so the pattern filters on the document alone.
		pattern.setDocumentId(documentId);
		List<PortalNote> notes = findByExample(pattern, conn);
		return (returnNotes(notes, conn));
	}
	
	/**
	 * Counts how many notes exist on a document.
	 * 
	 * @param documentId
	 * @return number of notes on document
	 * @throws SQLException
	 */
	public long countNotesByDocument(Long documentId, Connection conn) throws SQLException {

		// A null id fails here, before any count is run.
		Objects.requireNonNull(documentId, "Cannot get number of notes of document. The document id is null.");

		PortalNote pattern = new PortalNote();
		pattern.setDocumentId(documentId);
		return(count(pattern, conn));
	}
	
	// Last step in listNotesByFolder() and listNotesByDocument(): returns the notes unchanged.
	private final List<PortalNote> returnNotes(@NotNull List<PortalNote> notes, Connection conn) {
		return (notes);
	}
	
	/**
	 * Deletes a note.
	 * @param noteId the note id
	 * @throws DeleteException 
	 * @throws SQLException 
	 */
	public void deleteNote(Long noteId, Connection conn) throws DeleteException, ServiceException, SQLException {

		// A null id fails here, before the delete is built.
		Objects.requireNonNull(noteId, "Cannot delete note. The note id is null.");

		PortalNote pattern = new PortalNote();
		pattern.setNoteId(noteId);
		delete(pattern, conn);
	}
	
	/**
	 * Deletes all notes on a document.
	 * 
	 * @param documentId A document ID
	 * @throws ServiceException 
	 * @throws SQLException 
	 */
	public void deleteNotesOnDocument(Long documentId, Connection conn) throws ServiceException, SQLException {

		Objects.requireNonNull(documentId, "Cannot delete notes on document. The document id is null.");
		PortalNote pattern = new PortalNote();
		pattern.setDocumentId(documentId);
		
		// Zero deleted notes is not an error; the count is only logged.
		long amount = delete(pattern, conn);
		
		Logger.info( "Deleted " + amount + " notes on document with ID " + documentId + ".");
		
	}
	
	/**
	 * Deletes all notes on a folder.
	 * 
	 * @param folderId A folder ID
	 * @throws ServiceException 
	 * @throws SQLException 
	 */
	public void deleteNotesOnFolder(Long folderId, Connection conn) throws ServiceException, SQLException {

		// A null id fails here, before the delete is built.
		Objects.requireNonNull(folderId, "Cannot delete notes on folder. The folder id is null.");
		PortalNote pattern = new PortalNote();
		pattern.setFolderId(folderId);
		
		// Zero deleted notes is not an error; the count is only logged.
		long amount = delete(pattern, conn);
		
		Logger.info( "Deleted " + amount + " notes on folder with ID " + folderId + ".");
		
	}
	
}

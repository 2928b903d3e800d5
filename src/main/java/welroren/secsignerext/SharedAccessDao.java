package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.SharedAccessState;

/**
 * DAO for SharedAccess. Every delete removes the dependent SharedAccessState rows before the
 * SharedAccess rows, all on the caller's connection.
 */
public class SharedAccessDao extends AbstractDao<SharedAccess> {

	public SharedAccessDao(RequestContext context, DbSessionConfig config){
		super(context, config);
	}

	@Override
	protected SharedAccess newEntity() {
		return(new SharedAccess());
	}
	
	
	/**
	 * Delete all shared access objects on a document.
	 * 
	 * @param documentId The ID of the document
	 * @param orgId The organization ID of the user
	 * @throws SQLException 
	 * @throws ServiceException 
	 */
	public void deleteSharedAccessOnDocument(@NotNull Long documentId, @NotNull Long orgId, Connection conn) throws ServiceException, SQLException {

		Objects.requireNonNull(documentId, "Cannot delete shared acccess object on document. DocumentId is null.");
		Objects.requireNonNull(orgId, "Cannot delete shared acccess object on document. OrgId is null.");

		// Delete records in the associated table SharedAccessState
		deleteSharedAccessStates(null, documentId, orgId, conn);

		// Delete record in table ShareAccess
		SharedAccess pattern = new SharedAccess();
		// This must run after the states are deleted. deleteSharedAccessStates finds its rows
		// through these SharedAccess rows, so reversing the order would leave states behind.
		pattern.setDocumentId(documentId);
		pattern.setOrgId(orgId);
		long amount = delete(pattern, conn);
		
		// Zero deleted objects is not an error; the count is only logged.
		Logger.info( "Deleted " + amount + " shared access objects on document with ID '" + documentId + "'.");
		
	}
	
	/**
	 * Delete all shared access objects on a given folder.
	 * 
	 * @param folderId The ID of the folder
	 * @throws SQLException 
	 * @throws ServiceException 
	 */
	public void deleteSharedAccessOnFolder(@NotNull Long folderId, @NotNull Long orgId, Connection conn) throws ServiceException, SQLException {
		
		Objects.requireNonNull(folderId, "Cannot delete shared acccess object on folder. FolderId is null.");
		Objects.requireNonNull(orgId, "Cannot delete shared acccess object on folder. OrgId is null.");

		// Delete records in the associated table SharedAccessState
		deleteSharedAccessStates(folderId, null, orgId, conn);

		// Delete record in table ShareAccess
		SharedAccess pattern = new SharedAccess();
		// This must run after the states are deleted, for the same reason as on documents.
		pattern.setFolderId(folderId);
		pattern.setOrgId(orgId);
		long amount = delete(pattern, conn);
		
		Logger.info( "Deleted " + amount + " shared access objects on folder with ID '" + folderId + "'.");
		
	}
	
	// Deletes the shared access states that belong to the shared access objects
	// of a document or a folder.
	private final void deleteSharedAccessStates(Long folderId, Long documentId, Long orgId, Connection conn) throws ServiceException, SQLException {

		// Build the filter for the table SharedAccess.
		SharedAccess personalizedSharedAccessPattern = new SharedAccess();
		personalizedSharedAccessPattern.setId(Long.valueOf(1));

		SharedAccess sharedAccessOnDocumentOrFolderPattern = new SharedAccess();
		sharedAccessOnDocumentOrFolderPattern.setOrgId(orgId);
		// If both ids are given, documentId wins and folderId is ignored.
		if (documentId != null) {
			sharedAccessOnDocumentOrFolderPattern.setDocumentId(documentId);
		} else if (folderId != null) {
			sharedAccessOnDocumentOrFolderPattern.setFolderId(folderId);
		} else {
			// At least one of documentId or folderId must be non-null.
			throw new ServiceException("Cannot delete shared access states. Neither document id nor folder id " + " of the shared access objects were specified.");
		}
		
		sharedAccessOnDocumentOrFolderPattern.setSelectListPattern(personalizedSharedAccessPattern);
		// The table name is set because the pattern is used as a sub-pattern in the query on
		// SharedAccessState.
		sharedAccessOnDocumentOrFolderPattern.setTableName("SharedAccess");
		
		// Build the filter for the table SharedAccessState.
		// The filter is based on the other table SharedAccess.
		SharedAccessState qbeSharedAccessState = new SharedAccessState();
		try {
			qbeSharedAccessState.addCondition("SharedAccessId",
					12, sharedAccessOnDocumentOrFolderPattern);
		} catch (ValidationException e) {
			// The ValidationException is kept as the cause.
			throw new ServiceException(
					"Cannot set QBE pattern for sharedAccessId to delete a shared access object on a document or folder: " + e.getMessage(),
					e);
		}

		// Uses the same connection, so this delete is part of the caller's unit of work.
		DaoFactory.getDao(SharedAccessStateDao.class).delete(qbeSharedAccessState, conn);
				
	}
	
	/**
	 * Delete shared access object with sharedAccessId and its associated
	 * records in the table SharedAccessState.
	 * 
	 * @param sharedAccessId
	 * @throws SQLException
	 * @throws ServiceException
	 */
	public void deleteSharedAccessById(@NotNull Long sharedAccessId, @NotNull Long orgId, Connection conn)
			throws ServiceException, SQLException {

		Objects.requireNonNull(sharedAccessId, "Cannot delete shared acccess object. SharedAccessId is null.");
		Objects.requireNonNull(orgId, "Cannot delete shared acccess object. OrgId is null.");

		// Delete from SharedAccessState where sharedAccessId = ...
		SharedAccessState sharedAccessState = new SharedAccessState();
		sharedAccessState.setSharedAccessId(sharedAccessId);
		// The states go first; they reference the SharedAccess row deleted next.
		DaoFactory.getDao(SharedAccessStateDao.class).delete(sharedAccessState, conn);
				
		// Delete the entry in table SharedAccess
		SharedAccess pattern = new SharedAccess();
		pattern.setId(sharedAccessId);
		long amount = delete(pattern, conn);
		
		// Exactly one row must be affected
		if (amount != 1) {
			throw new ServiceException(
					"Deleted " + amount + " shared access objects with ID '" + sharedAccessId + "'. Must be exactly 1!");
		}
		
	}

	
}

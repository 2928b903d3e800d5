package welroren.secsignerext;

import java.util.List;

/**
 * Gives a document processor access to information about the
 * environment and lets it store signatures.
 * 
 */

public interface ProcessHandler {
	
	/**
	 * Returns the session context.
	 * 
	 * @return The current session context.
	 */
	
	CmpSession getContext();
	
	/**
	 * Returns the index of the current page.
	 * 
	 * @return The index of the current page.
	 */
	
	int getPageIndex();
	
	/**
	 * Returns the number of pages of the current document.
	 * 
	 * @return The number of pages of the current document.
	 */
	
	int getPageCount();
	
	/**
	 * Returns the owner of the document.
	 * 
	 * @return The owner of the document.
	 */
	
	IconSource getOwner();
	
	/**
	 * Stores a signature for the current document.
	 * 
	 * @param signedData       The signed data.
	 * @param signatureCount   The signature count.
	 * @param version          The version.
	 * @param userText         The user text.
	 * @throws LicenceExhaustedException 
	 * @throws ContingencyException 
	 */
	void signDocument(SignedData signedData, Long signatureCount,
					   Long version, String userText)
					   throws LicenceExhaustedException, ContingencyException;
	
	/**
	 * Returns all signatures to the current document.
	 * 
	 * @return The list of signatures.
	 */
	
	List<byte[]> getSignatures();
}

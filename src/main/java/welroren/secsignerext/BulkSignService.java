package welroren.secsignerext;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.BulkSignProcess;

/**
 * Service for managing bulk signing processes.
 */
public interface BulkSignService {

	/**
	 * The flag is a boxed Boolean and may arrive as null.
	 */
	void startBulkSign(List<UploadedFile> documentFiles, Boolean useAutoSignaturePosition)
			throws ParseException, IOException, WorkflowException, SQLException, ValidationException;

	/**
	 * groupName is required, while contactDirGroupId may be null. The result is annotated not null, so
	 * callers need not check it.
	 */
	@NotNull
	Map<String, List<String>> getSignersByDocument(@NotNull String groupName, @Nullable Long contactDirGroupId)
			throws SQLException, ServiceException, WorkflowException;

	/**
	 * The result is annotated not null.
	 */
	@NotNull
	Map<String, List<String>> getSignerMap(String secSignId) throws WorkflowException;

	/**
	 * The result is annotated not null, even though the input map carries no annotation.
	 */
	@NotNull
	Map<String, List<String>> resolveSigners(Map<String, List<String>> signers) throws WorkflowException;

	void placeSignatures(Map<String, List<String>> signerMap, PlacementOptions.PlacementMode placementMode, UploadedFile csvFile, String origin, String groupName, Boolean allowExternalSigners) throws WorkflowException, SQLException, ValidationException;

	void notifySigners(Map<String, Object> options) throws WorkflowException, SQLException, ValidationException;

	/**
	 * Declares CloneNotSupportedException in addition to the lookup failures.
	 */
	BulkSignProcess getBulkSignProcess(Long portfolioId) throws ServiceException, SQLException, ValidationException, WorkflowException, CloneNotSupportedException;

	/**
	 * @param bulkSignProcessId ID of the bulk sign process.
	 */
	void cancelBulkSign(Long portfolioId, Long bulkSignProcessId) throws SQLException, ServiceException, ValidationException;

	BulkSignProcess findBulkSignProcess(Long portfolioId) throws ValidationException, SQLException, ServiceException, WorkflowException;

	void purgeExpired();

	/**
	 * @param e           the {@link WorkflowException} that caused the error
	 * @param portfolioId ID of the bulk signature portfolio
	 */
	void handleError(WorkflowException e, Long portfolioId);

	/**
	 * Update an instance of {@link BulkSignProcess}
	 *
	 * @param bulkSignProcess the instance to update.
	 * @throws WorkflowException if an error occurs during the update.
	 */
	void updateBulkSignProcess(BulkSignProcess bulkSignProcess) throws WorkflowException;

	/**
	 * @param bulkSignProcessId ID of the bulk sign process.
	 */
	void abortBulkSign(Long portfolioId, Long bulkSignProcessId) throws ServiceException, SQLException, ValidationException, WorkflowException;

	/**
	 * workflowPortfolioId and signerMail must not be null; signerName may be.
	 */
	boolean checkAccess(@NotNull Long workflowPortfolioId, @Nullable String signerName, @NotNull String signerMail, boolean externalSigner) throws WorkflowException;

	void refreshCache();

	Map<String, Object> buildSummary();
}

package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Dynamically updates a {@link WflPfStepSigner} by applying a request map of
 * attribute/value pairs to it.
 */

public class StepSignerUpdateHandler extends ExternalSignWorkflow {
	/**
	 * Workflow states in which step signers may be updated.
	 */
	
	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return PORTAL_SESSION_TYPES;
	}
	
	/**
	 * Rejects the request as it is not supported.
	 */
	
	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws WorkflowException {
		throw methodNotAllowed();
	}
	
	/**
	 * Rejects the request as it is not supported.
	 */
	
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws WorkflowException {
		throw methodNotAllowed();
	}
	
	/**
	 * Rejects the request as it is not supported.
	 */
	
	@Override
	protected void doDelete( RequestContext requestContext, Connection connection) throws WorkflowException {
		throw methodNotAllowed();
	}
	
	/**
	 * Updates a workflow step signer with the attributes given in the request
	 * parameters.
	 * 
	 * The step signer ID is taken from the first path parameter.
	 */
	
	@Override
	protected void doPut(RequestContext requestContext, Connection connection) throws ServiceException, WorkflowException {
		if (!hasUsableSession()) {
			throw new WorkflowException("The session may not update step signers.", 403);
		}
		
		Long wflStepSignerId = getPathSegmentAsLong(0);
		Map<String, Object> fields = getParameters();
		
		updateDocumentIndexes(wflStepSignerId, fields, requestContext, connection);
	}
	
	/**
	 * An exception is thrown if the current user has not enough rights for
	 * changing the portfolio.
	 */
	
	private final void updateDocumentIndexes(Long stepSignerId, Map<String, Object> map, RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException {
		if (!hasPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio")) {
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update workflow portfolio, changing step signer attributes with ID " + stepSignerId + ".", 403);
		}
		
		try {
			WflPfStepSigner oldSigner = new StepSignerDao(requestContext, getDatabase()).findById(stepSignerId, connection);
			WflPfStepSigner backupSigner = new WflPfStepSigner();
			AbstractDao.copyFields(oldSigner, backupSigner, true);
			
			Map<String, Object> signerFields = buildDelegateUser(map);
			WflPfStepSigner newSigner = AbstractDao.populate(signerFields, backupSigner);
			WorkflPortfolio oldPortfolio = loadPortfolio(oldSigner.getWorkflPortfolioId());
			WorkflPfStep oldPortfolioStep = loadStep(oldSigner.getWorkflPfStepId());
			
			List oldActions = new ArrayList<>();
			Map<String, Object> parameters = new HashMap<>();
			List<Map<String, Object>> parametersForSignatureService = new ArrayList<>();
			parameters.put("signers", parametersForSignatureService);
			
			Map<String, Object> newSignerDescription = toSignerAttributes(newSigner);
			parametersForSignatureService.add(newSignerDescription);
			
			newSignerDescription.put("modified", "true");
			newSignerDescription.put("originalState", toSignerAttributes(oldSigner));
			
			updateStepSigners(oldPortfolioStep, parameters, oldActions, oldPortfolio, requestContext, connection);
			addSignerEntries(oldActions, requestContext, connection);
		} catch (ColumnNotFoundException columnException) {
			throw new ServiceException("Error while trying to dynamically set attributes " + map + " for WflPfStepSigner instance. Reason: " + columnException.getLocalizedMessage(), columnException);
		} catch (SQLException columnException) {
			throw new ServiceException("Error while updating WflPfStepSigner with wflStepSignerId " + stepSignerId + " Reason: " + columnException.getLocalizedMessage(), columnException);
		}
	}
	/**
	 * Adjusts field names contained within the given map in order to be used as
	 * database parameters or signature service parameters.
	 */

	private static void mapSignerFields(Map<String, Object> map, boolean forSigner) {
		for (String fieldSuffix : WorkflStepSignerDao.FIELD_SUFFIXES) {
			
			if (forSigner) {
				if (map.containsKey(fieldSuffix)) {
					map.put("signer" + fieldSuffix, map.get(fieldSuffix));
				}
			} else {
				map.put(fieldSuffix, map.get("signer" + fieldSuffix));
			}
			
		}
		
		if (forSigner) {
			if (map.containsKey("signeraddress1")) {
				map.put("signerstreet", map.get("signeraddress1"));
			}
		} else {
			map.put("street", map.get("address1"));
		}
	}
	
	/**
	 * Prepares the signer parameters by adjusting the field names.
	 */

	private static Map<String, Object> buildDelegateUser(Map<String, Object> map) {
		map = new HashMap<>(map);
		mapSignerFields(map, true);
		
		if (map.containsKey("signer_type")) {
			String shortForm = String.valueOf(map.get("signer_type"));
			if (shortForm.equals("external")) {
				map.put("signer_type", (long) SignerType.EXTERNAL_SIGNER.getTypeId());
			}
			if (shortForm.equals("group")) {
				map.put("signer_type", (long) SignerType.GROUP.getTypeId());
			}
			if (shortForm.equals("placeholder")) {
				map.put("signer_type", (long) SignerType.PLACEHOLDER.getTypeId());
			}
			if (shortForm.equals("user")) {
				map.put("signer_type", (long) SignerType.USER.getTypeId());
			}
		}
		return map;
	}
	
	/**
	 * Converts the given step signer into a map which describes the attributes
	 * of the step signer.
	 */

	private static Map<String, Object> toSignerAttributes(WflPfStepSigner signer) {
		Map<String,Object> map = AbstractDao.toMap(signer);
		mapSignerFields(map, false);
		
		SignerType signerType = SignerType.fromCode(signer.getSignerTypeId().intValue());
		switch (signerType) {
			case EXTERNAL_SIGNER:
				map.put("signer_type", "external");
				break;
			case GROUP:
				map.put("signer_type", "group");
				break;
			case PLACEHOLDER:
				map.put("signer_type", "placeholder");
				break;
			case USER:
				map.put("signer_type", "user");
				break;
			default:
				break;
		}
		
		return map;
	}

}

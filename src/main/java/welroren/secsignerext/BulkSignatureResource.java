package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The signature portal's bulk signature API ({@code BulkSignature}, permission key
 * {@code BulkSignature.ApiStart}): a client starts a bulk signature with the signers of uploaded
 * CSV files ({@code POST BulkSignature}), with signers it names ({@code POST BulkSignature/Signers},
 * one list parameter per signer column) or by notifying the signers it sends
 * ({@code POST BulkSignature/Notify}). The answer is the bulk signature's summary.
 */
public class BulkSignatureResource extends AbstractWorkflowPortfolioPreparer {

	private static final String API_START = "welroren.secsignid.rest.signatureportal.v1.BulkSignature.ApiStart";

	@Override
	protected void doPost(RequestContext requestContext, Connection conn) throws SQLException, ServiceException, WorkflowException {
		requirePermission(API_START);
		final BulkSignService service = ServiceLocator.getInstance().getBulkSignService();
		try {
			if (hasPathSegment("Notify")) {
				service.notifySigners(getParameters());
			} else if (hasPathSegment("Signers")) {
				final Map<String, List<String>> signers = new LinkedHashMap<>();
				for (String column : BulkSignUtil.SIGNER_KEYS) {
					final List<Object> values = MapUtil.getList(getParameters(), column);
					signers.put(column, values == null ? new java.util.ArrayList<>()
							: values.stream().map(String::valueOf).collect(Collectors.toList()));
				}
				service.placeSignatures(service.resolveSigners(signers), PlacementOptions.PlacementMode.DIRECT, null,
						getParameter("origin"), getParameter("groupname"), getBooleanParameter("allowexternalsigners"));
			} else {
				final List<UploadedFile> files = request.getUploadedFiles();
				if (files.isEmpty()) {
					throw badRequest("A bulk signature needs the signers' CSV files.");
				}
				service.startBulkSign(files, getBooleanParameter("autosigpos"));
			}
		} catch (IOException | ParseException e) {
			throw new WorkflowException("Cannot read the signers of the bulk signature: " + e.getMessage(), 400, e);
		} catch (ValidationException e) {
			throw new WorkflowException("Cannot start the bulk signature: " + e.getMessage(), 400, e);
		}
		responseData = service.buildSummary();
	}
}

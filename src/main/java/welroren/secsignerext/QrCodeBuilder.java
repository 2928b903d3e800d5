package welroren.secsignerext;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Builds the content of the QR code put on a signed PDF: the protocol code of a portfolio step,
 * made of the org, the portfolio, the step and the portfolio's transaction ID, e.g.
 * "SecSignSP-1-12-Step-34-TX4711". The code is built from these values only; the request context
 * and the connection are not read.
 */
public class QrCodeBuilder {

	private String payload;

	public QrCodeBuilder(RequestContext context) {
	}

	@NotNull
	public QrCodeBuilder build(Long orgId, Long stepId, @NotNull WorkflPortfolio portfolio, Connection dbConn) {
		payload = "SecSignSP-" + orgId + "-" + portfolio.getId() + "-Step-" + stepId + "-" + portfolio.getTransactionId();
		return this;
	}

	/** @return the protocol code, null before build */
	public String getPayload() {
		return payload;
	}
}

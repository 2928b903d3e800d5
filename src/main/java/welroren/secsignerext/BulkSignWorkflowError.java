package welroren.secsignerext;

/**
 * A bulk signature that failed on a step: the history records the signer's email address and the
 * step, without change rows.
 */
public class BulkSignWorkflowError extends BulkSignBaseException {
}
